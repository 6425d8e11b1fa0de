package inform.agent.web;

import inform.agent.mtd.nodes.ServerNode;

/**
 * The web side's settings. This program runs no HTTP server; it keeps the server settings that
 * the web side works with (realm, NTLM, web user, session timeout, default node).
 */
public final class HttpServer {

    private static ServerNode.Descriptor settings;

    private HttpServer() {
    }

    /**
     * Takes the new server settings once they are saved.
     */
    public static void serverNodeUpdated(ServerNode.Descriptor descriptor) {
        settings = descriptor;
    }

    public static ServerNode.Descriptor settings() {
        return settings;
    }
}

package inform.agent.net;

/**
 * A connected client. Runs without a client (server scripts started by the server) have none.
 */
public class Client {
}

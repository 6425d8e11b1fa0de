package inform.agent.mtd;

import inform.adt.InformException;
import inform.agent.Ini;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.ServerNode;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The metadata node tree of the server, loaded whole from the database of the settings at start.
 */
public final class MtdEngine {

    private static MtdCache cache;

    private MtdEngine() {
    }

    /**
     * Opens the database of the settings (creating the node table when missing) and loads every
     * node, replacing a tree loaded before.
     */
    public static synchronized MtdCache start() throws SQLException, InterruptedException {
        if (cache != null) {
            cache.close();
            cache = null;
        }
        // set before the load: nodes reach the database through it while the tree is built
        cache = new MtdCache(Ini.DbUrl, Ini.DbUser, Ini.DbPassword);
        cache.load();
        return cache;
    }

    public static MtdCache cache() {
        return cache;
    }

    public static ServerNode serverNode() {
        return (ServerNode) getValidNode(2.0);
    }

    /**
     * @throws InformException when there is no such node or it is in the trash
     */
    public static Node getValidNode(double id) {
        Node node = cache.nodes().get(id);
        if (node == null || node.isInTrashRecursive(cache)) {
            throw new InformException("node " + (long) id + " not found");
        }
        return node;
    }

    public static byte[] getNodeContent(double id) throws IOException {
        return getValidNode(id).getContent();
    }

    /**
     * @return the node's name, or null when there is no such node
     */
    public static String tryGetNodeName(double id) {
        Node node = cache == null ? null : cache.nodes().get(id);
        return node == null ? null : node.getName();
    }
}

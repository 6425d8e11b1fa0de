/*
 * Holds one open JDBC connection to the node database and the node table filled from it. The
 * constructor connects and runs the schema script. load then reads every node header through
 * NodeRecord, turns each into a node subclass and builds the table's derived data. nodes and
 * connection are used by other code once the tree is loaded.
 */
package inform.agent.mtd;

import inform.agent.Core;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.nodes.LostFoundNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.NodeHashTable;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.SystemNode;
import inform.agent.mtd.nodes.UserNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * The loaded node tree and the database that keeps it.
 */
public class MtdCache {

    private final Connection connection;
    /**
     * The table gets this cache so that nodes can reach the connection while the tree is built.
     */
    private final NodeHashTable nodes = new NodeHashTable(this);

    public MtdCache(String url, String user, String password) throws SQLException {
        // The connection stays open until close and keeps the JDBC default of auto-commit.
        connection = DriverManager.getConnection(url, user, password);
        createSchema(connection);
    }

    /**
     * Creates the node table when it is missing, with the root node 0 and the server node 2.
     */
    public static void createSchema(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            // RUNSCRIPT is an H2 command; the script is read from the classpath.
            st.execute("RUNSCRIPT FROM 'classpath:/inform/agent/mtd/schema.sql'");
        }
    }

    /**
     * Every node is put in the table before init and the child and role building run, because a
     * node's parent can come later in the id order.
     */
    void load() throws SQLException, InterruptedException {
        List<NodeRecord> records = NodeRecord.loadAll(connection);
        for (NodeRecord record : records) {
            nodes.put(createNode(record));
        }
        nodes.init(this);
        nodes.buildChildrenCache();
        nodes.buildRoles();
        // The suffix is added to the format text itself when node 9 exists, so the three
        // placeholders still line up with the three counts.
        Core.logger.info("node tree loaded: {} nodes, {} accounts, {} lost nodes" + (nodes.get(9.0) == null ? "" : " (in lost+found)"),
                records.size(), nodes.getAccounts().length, nodes.getLostNodes().length);
    }

    private static Node createNode(NodeRecord record) {
        // Ids 0 and 9 are checked before the type, so these nodes get their own classes whatever
        // type their rows hold.
        if (record.getId() == 0.0) {
            return new SystemNode(record);
        }
        if (record.getId() == 9.0) {
            return new LostFoundNode(record);
        }
        switch (record.getType()) {
            case 3:
                return new UserNode(record);
            case AccountNode.TYPE_GROUP:
                return new AccountNode(record);
            case 6:
                return new ServerNode(record);
            case FindNode.NODE_TYPE:
                return new FindNode(record);
            default:
                return new BasicNode(record);
        }
    }

    public NodeHashTable nodes() {
        return nodes;
    }

    /**
     * The connection to the node table, in auto-commit.
     */
    public Connection connection() {
        return connection;
    }

    void close() throws SQLException {
        connection.close();
    }
}

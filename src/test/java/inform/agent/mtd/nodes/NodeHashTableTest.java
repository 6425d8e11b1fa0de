/*
 * Starts MtdEngine on in-memory databases seeded through TestMtd and checks how NodeHashTable
 * builds the node tree and answers lookups. The first test covers child ordering, ident names,
 * nested group membership and the lost+found node that collects nodes whose parent does not exist,
 * including that it is stored and reloaded by the next start. The second covers finding users by
 * name, the exclusion of blocked and deleted accounts, renaming, and names that come from an SQL
 * users table named by the server node.
 */
package inform.agent.mtd.nodes;

import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.TestMtd;
import org.junit.jupiter.api.Test;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import static inform.agent.mtd.TestMtd.node;
import static inform.agent.mtd.TestMtd.tagged;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NodeHashTableTest {

    /**
     * Small builders so order and flags can be set inline inside the argument list of
     * TestMtd.start.
     */
    private static NodeRecord ordered(NodeRecord record, int orderNo) {
        record.setOrderNo(orderNo);
        return record;
    }

    private static NodeRecord flagged(NodeRecord record, int flags) {
        record.setFlags(flags);
        return record;
    }

    @Test
    void treeLoadedAtStartWithLostFound() throws Exception {
        NodeRecord folder = node(10, 0, 0, "folder", null);
        folder.setIdentName("docs");
        // Children of folder 10 follow orderNo: 12 (a) and 13 (c) share order 1 and come before 11
        // with order 2. User 30 is in group 20, which is itself in 21, so its effective groups are
        // 20 and 21. Node 50 names parent 777, which does not exist, so it ends up under node 9,
        // the lost+found node placed under server node 2.
        MtdCache cache = TestMtd.start(folder,
                ordered(node(11, 10, 0, "b", null), 2),
                ordered(node(13, 10, 0, "c", null), 1),
                ordered(node(12, 10, 0, "a", null), 1),
                node(20, 0, AccountNode.TYPE_GROUP, "staff", tagged(out -> out.putDouble(AccountNode.TAG_GROUP, 21))),
                node(21, 0, AccountNode.TYPE_GROUP, "all", null),
                node(30, 0, 3, "ivan", tagged(out -> out.putDouble(AccountNode.TAG_GROUP, 20))),
                node(50, 777, 0, "orphan", null));
        NodeHashTable nodes = cache.nodes();
        assertArrayEquals(new double[]{12, 13, 11}, ((BasicNode) nodes.get(10)).getChildren());
        assertSame(nodes.get(10), nodes.getByIdent("docs"));
        assertArrayEquals(new double[]{20, 21}, nodes.getAccount(30).effectiveGroups());
        assertArrayEquals(new double[]{50}, nodes.getLostNodes());
        assertArrayEquals(new double[]{50}, ((BasicNode) nodes.get(9)).getChildren());
        assertArrayEquals(new double[]{9}, ((BasicNode) nodes.get(2)).getChildren());
        // the nodes that need a content attribute are handed out once
        nodes.getUnsettedContentAttrNodes();
        assertNull(nodes.getUnsettedContentAttrNodes());

        // lost+found is stored, and the next start loads it rather than making it again
        try (Statement st = cache.connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT parent_id, name FROM mtd_node WHERE id = 9")) {
            assertTrue(rs.next());
            assertEquals(2, rs.getLong(1));
            assertEquals("lost+found", rs.getString(2));
        }
        // MtdEngine.start reuses Ini.DbUrl, and DB_CLOSE_DELAY=-1 keeps the in-memory database
        // alive, so this start reads the rows the first one wrote.
        nodes = MtdEngine.start().nodes();
        assertTrue(nodes.get(9) instanceof LostFoundNode);
        assertArrayEquals(new double[]{50}, ((BasicNode) nodes.get(9)).getChildren());
        assertArrayEquals(new double[]{9}, ((BasicNode) nodes.get(2)).getChildren());
    }

    @Test
    void userLookups() throws Exception {
        // Role 1 content, given to the accounts that containsAdminAccount should consider.
        byte[] admin = tagged(out -> out.putInt32(AccountNode.TAG_ROLE, 1));
        // Server content whose tag-12 stream points the users table at node 40 with field ids 1
        // and 7 and switches it on.
        byte[] usersTable = tagged(out -> {
            out.putRaw(12, tagged(t -> {
                t.putDouble(ServerNode.Descriptor.TAG_SYSTEM_TABLE_ID, 40);
                t.putInt32(ServerNode.Descriptor.TAG_SYSTEM_TABLE_FIELD, 1);
                t.putInt32(ServerNode.Descriptor.TAG_SYSTEM_TABLE_FIELD_ID, 7);
                t.putBool(ServerNode.Descriptor.TAG_SYSTEM_TABLE_USE, true);
            }));
        });
        // Content of table node 40, naming the SQL table app_users and its login column that the
        // second part creates.
        byte[] table = tagged(out -> {
            out.putString(1, "app_users");
            out.putInt32(3, 7);
            out.putString(4, "login");
        });
        NodeHashTable nodes = TestMtd.start(
                node(10, 0, 0, "users", null),
                node(11, 10, 3, "ivan", null),
                flagged(node(12, 10, 3, "petr", admin), NodeRecord.FLAG_BLOCKED),
                flagged(node(13, 0, 0, "trash", null), NodeRecord.FLAG_DELETED),
                node(14, 13, 3, "olga", admin),
                node(40, 0, 12, "app users", table)).nodes();
        assertEquals("ivan", nodes.getUserNodeByName("ivan", true).getName());
        assertNull(nodes.getUserNodeByName("IVAN", false));
        assertEquals(Arrays.asList(nodes.get(11)), Arrays.asList(nodes.findUsersIgnoreCase("IVAN")));
        // petr is blocked and olga sits under the deleted node 13, so neither is found by name or
        // by the case-insensitive search, while getAccounts still counts all three of 11, 12 and
        // 14.
        assertNull(nodes.getUserNodeByName("petr", false));
        assertNull(nodes.getUserNodeByName("olga", false));
        assertEquals(0, nodes.findUsersIgnoreCase("Olga").length);
        assertEquals(3, nodes.getAccounts().length);
        // the only admins are blocked or in the trash
        assertFalse(nodes.containsAdminAccount());
        // a renamed account replaces the old one under its id
        nodes.put(new UserNode(node(11, 10, 3, "ivan.p", null)));
        assertNull(nodes.getUserNodeByName("ivan", false));
        assertEquals("ivan.p", nodes.getUserNodeByName("ivan.p", false).getName());
        assertEquals(3, nodes.getAccounts().length);

        // A fresh database whose server node turns the users table on; ivan holds role 1 and is
        // neither blocked nor deleted, so an admin now exists.
        MtdCache cache = TestMtd.start(node(2, 0, 6, "server", usersTable), node(40, 0, 12, "app users", table),
                node(11, 0, 3, "ivan", admin));
        nodes = cache.nodes();
        assertTrue(nodes.containsAdminAccount());
        // The table is created after start, so the lookup must query it when asked rather than at
        // load time.
        try (Statement st = cache.connection().createStatement()) {
            st.execute("CREATE TABLE app_users (login VARCHAR(50))");
            st.execute("INSERT INTO app_users VALUES ('vera')");
        }
        UserNode vera = nodes.getUserNodeByName("vera", true);
        assertTrue(vera instanceof VirtualUser);
        assertEquals("vera", vera.getName());
        // Only the call with true finds the table row; ivan, who has a node, is found with true as
        // well.
        assertNull(nodes.getUserNodeByName("vera", false));
        assertEquals("ivan", nodes.getUserNodeByName("ivan", true).getName());
        // with the table in use, a table hit is the only answer
        assertEquals("vera", nodes.findUsersIgnoreCase("vera")[0].getName());
    }
}

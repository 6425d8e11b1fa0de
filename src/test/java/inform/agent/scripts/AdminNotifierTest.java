/*
 * Tests that AdminNotifier.execute runs the script module named in the server node's settings and
 * hands it the message as notify_message. A metadata cache is started with one module node, whose
 * script writes rows into a table on the cache connection. The test checks three states in order:
 * no module configured, a working module, and a module that throws.
 */
package inform.agent.scripts;

import inform.adt.LittleEndian;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.TestMtd;
import inform.agent.mtd.nodes.ModifyNodeArg;
import inform.agent.mtd.nodes.Node;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static inform.agent.mtd.TestMtd.node;
import static inform.agent.mtd.TestMtd.tagged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminNotifierTest {

    /**
     * @return the content of a module node: the script, and string parameters with ids from 1
     */
    static byte[] module(String source, String... parameters) throws IOException {
        // The source string comes first, then a nested tagged block. For each parameter, that
        // block holds an 8-byte raw entry under tag 1, with the id i + 1 and the value 3 as
        // little-endian ints, followed by the parameter name under tag 16. So ("other",
        // "notify_message") gives ids 1 and 2.
        return tagged(out -> {
            out.putString(ServerTask.TAG_SOURCE, source);
            out.putRaw(ServerTask.TAG_PARAMETERS, tagged(p -> {
                for (int i = 0; i < parameters.length; i++) {
                    byte[] raw = new byte[8];
                    LittleEndian.setInteger(i + 1, raw, 0);
                    LittleEndian.setInteger(3, raw, 4);
                    p.putRaw(1, raw);
                    p.putString(16, parameters[i]);
                }
            }));
        });
    }

    /**
     * Sorted by text, so the expected lists do not depend on insertion order.
     */
    private static List<String> rows(MtdCache cache) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement st = cache.connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT text FROM msg ORDER BY text")) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    @Test
    void notifyRunsTheModuleOfTheSettings() throws Exception {
        // notify_message is the second parameter, after other, yet it receives the message. The
        // script inserts the message at once, then sets onExecute to after, which inserts a second
        // row.
        MtdCache cache = TestMtd.start(node(100, 0, ServerTask.NODE_TYPE, "notify", module(
                "var st = createSqlStatement(0);\n"
                        + "st.execute('INSERT INTO msg VALUES (?)', notify_message);\n"
                        + "onExecute = 'after';\n"
                        + "function after() { st.execute('INSERT INTO msg VALUES (?)', 'after ' + notify_message); }",
                "other", "notify_message")));
        try (Statement st = cache.connection().createStatement()) {
            // The table is created on the same cache connection that rows() reads from and that
            // the script's inserts reach.
            st.execute("CREATE TABLE msg (text VARCHAR(100))");
        }
        // no module in the settings
        assertFalse(AdminNotifier.execute("disk full"));
        assertEquals(List.of(), rows(cache));

        // Setting tag 17 to 100 in the server node's settings names node 100 as the module. After
        // that, execute returns true and both rows exist; sorted, "after disk full" comes first.
        MtdEngine.serverNode().setContent(tagged(out -> out.putDouble(17, 100)), null, new ModifyNodeArg());
        assertTrue(AdminNotifier.execute("disk full"));
        assertEquals(List.of("after disk full", "disk full"), rows(cache));

        Node module = MtdEngine.getValidNode(100);
        module.setContent(module("createSqlStatement(0).execute('INSERT INTO msg VALUES (?)', notify_message);\n"
                + "throw new Error('boom');", "notify_message"), null, new ModifyNodeArg());
        // The replacement script inserts and then throws. execute returns false, and the table
        // still holds only the two earlier rows.
        assertFalse(AdminNotifier.execute("again"));
        assertEquals(List.of("after disk full", "disk full"), rows(cache));
    }
}

/*
 * Checks script datasources over a table node by running module scripts through
 * AdminNotifier.execute and reading the table back after each run. Node 50 describes table NOTE,
 * node 60 is a search node over it, and node 100 is the module that run rewrites each time. The
 * table is created on the cache's own connection, and the server node gets 100 under tag 17 before
 * any run. The three scenarios share that table, so each expected list builds on the one before.
 */
package inform.agent.scripts;

import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.TestMtd;
import inform.agent.mtd.nodes.ModifyNodeArg;
import inform.agent.mtd.nodes.Node;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static inform.agent.mtd.TestMtd.node;
import static inform.agent.mtd.TestMtd.tagged;
import static inform.agent.scripts.AdminNotifierTest.module;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatasourceTest {

    /**
     * Formats each row as id, a space, then text, ordered by id; for example (3, 'c') becomes "3
     * c".
     */
    private static List<String> rows(MtdCache cache) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement st = cache.connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT id, text FROM note ORDER BY id")) {
            while (rs.next()) {
                rows.add(rs.getInt(1) + " " + rs.getString(2));
            }
        }
        return rows;
    }

    /**
     * Rewrites the content of node 100 from the script source with notify_message as the message
     * name, then returns AdminNotifier.execute's result for message.
     */
    private static boolean run(String source, String message) throws Exception {
        Node module = MtdEngine.getValidNode(100);
        module.setContent(module(source, "notify_message"), null, new ModifyNodeArg());
        return AdminNotifier.execute(message);
    }

    @Test
    void datasourceOfATableNode() throws Exception {
        // the table node 50 of the table NOTE, the search node 60 over it, the module 100 of the settings
        MtdCache cache = TestMtd.start(
                node(50, 0, 12, "note", tagged(out -> {
                    // Tag 1 holds the table name, and each tag 3 number is followed by a tag 4
                    // field name, declaring fields ID and TEXT.
                    out.putString(1, "NOTE");
                    out.putInt32(3, 1);
                    out.putString(4, "ID");
                    out.putInt32(3, 2);
                    out.putString(4, "TEXT");
                })),
                node(60, 0, 13, "notes", tagged(out -> out.putDouble(151, 50))),
                node(100, 0, ServerTask.NODE_TYPE, "notify", module("")));
        try (Statement st = cache.connection().createStatement()) {
            st.execute("CREATE TABLE note (id INT, text VARCHAR(100))");
            st.execute("INSERT INTO note VALUES (1, 'a'), (2, NULL), (3, 'c')");
        }
        MtdEngine.serverNode().setContent(tagged(out -> out.putDouble(17, 100)), null, new ModifyNodeArg());

        // Trace: row 1 takes the message "disk full", row 2 has a NULL TEXT and is deleted, and
        // row 3 stays; append adds (4, 'new'), and save commits all of it.
        assertTrue(run("var ds = createDatasource(50, 0);\n"
                + "while (ds.next()) {\n"
                + "  if (ds.getValue('ID') == 1) ds.setValue('TEXT', notify_message);\n"
                + "  else if (ds.getValue('TEXT') == null) ds.delete();\n"
                + "}\n"
                + "ds.append(); ds.setValue('ID', 4); ds.setValue('TEXT', 'new');\n"
                + "save();", "disk full"));
        assertEquals(List.of("1 disk full", "3 c", "4 new"), rows(cache));

        // changes without save: nothing of the run is committed, and the warning is logged
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The warning goes to System.err, so it is captured here; the finally restores the stream
        // even if the assertion fails.
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            // Neither the direct insert of row 5 nor the edit through search node 60 shows up
            // afterwards, so without save even the plain SQL statement is not committed.
            assertTrue(run("createSqlStatement(0).execute('INSERT INTO note VALUES (?, ?)', 5, notify_message);\n"
                    + "var ds = createDatasource(60, 0);\n"
                    + "ds.next(); ds.setValue('TEXT', notify_message);", "lost"));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString("UTF-8").contains("Имеются несохраненные модификации в модуле notify"), log.toString("UTF-8"));
        assertEquals(List.of("1 disk full", "3 c", "4 new"), rows(cache));

        // a node that holds no table
        assertFalse(run("createDatasource(100, 0).next(); save();", "none"));
        assertEquals(List.of("1 disk full", "3 c", "4 new"), rows(cache));
    }
}

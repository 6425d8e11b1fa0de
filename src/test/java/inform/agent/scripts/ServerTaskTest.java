/*
 * Checks the global functions that a ServerTask's scope gives scripts. A library module 100 and an
 * empty main module 101 are cached, and table t is created. Then a ServerTask for 101 is built on
 * a connection manager and loaded. With a Rhino context entered, its parent scope is set to
 * ScriptableRequest's top-level scope before any snippet is evaluated with the task as scope.
 * Cleanup exits the context, closes the task and releases the connection manager.
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.TestMtd;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.Function;

import static inform.agent.mtd.TestMtd.node;
import static inform.agent.scripts.AdminNotifierTest.module;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerTaskTest {

    @Test
    void scriptFunctions() throws Exception {
        MtdCache cache = TestMtd.start(
                node(100, 0, ServerTask.NODE_TYPE, "lib", module("function twice(v) { return 2 * v; }")),
                node(101, 0, ServerTask.NODE_TYPE, "main", module("")));
        try (Statement st = cache.connection().createStatement()) {
            st.execute("CREATE TABLE t (v INT)");
        }
        AdminNotifier.SSHost host = new AdminNotifier.SSHost(101, 0);
        ConnectionManager cm = ConnectionManager.create(host, "test");
        ServerTask task = new ServerTask(null, 101, host, cm, null);
        task.load();
        Context cx = Core.asmoJsContextFactory.enterContext();
        try {
            task.setParentScope(ScriptableRequest.createTopLevelScope(cx, task, host, cm));
            // Evaluating with the task as scope lets names from the parent top-level scope
            // resolve.
            Function<String, Object> eval = source -> cx.evaluateString(task, source, "test", 1, null);
            // The second argument is a power of ten: 0 rounds to units, 2 to hundreds, -2 to
            // hundredths. roundTo takes ties to even (2.5 to 2, 1250 to 1200), while simpleRoundTo
            // takes them away from zero (2.5 to 3, -1.005 to -1.01).
            assertEquals(2.0, eval.apply("roundTo(2.5, 0)"));
            assertEquals(1200.0, eval.apply("roundTo(1250, 2)"));
            assertEquals(1.23, eval.apply("roundTo(1.2345, -2)"));
            assertEquals(3.0, eval.apply("simpleRoundTo(2.5, 0)"));
            assertEquals(1300.0, eval.apply("simpleRoundTo(1250, 2)"));
            assertEquals(-1.01, eval.apply("simpleRoundTo(-1.005, -2)"));
            assertEquals(-2.0, eval.apply("Int(-2.7)"));
            // The zero tolerance lies between 1e-13 and 1e-11.
            assertEquals(true, eval.apply("isNumberZero(1e-13) && !isNumberZero(1e-11)"));
            assertEquals(true, eval.apply("isNumberEquals(1e6, 1e6 + 1e-7) && isNumberEquals(0.1 + 0.2, 0.3)"
                    + " && !isNumberEquals(1, 1 + 1e-11)"));
            assertEquals(true, eval.apply("typeof getTickCount() == 'number' && TRANSACTION_READ_COMMITTED == 2"
                    + " && TRANSACTION_REPEATABLE_READ == 4 && TRANSACTION_SERIALIZABLE == 8"));
            assertEquals(36, eval.apply("createGuid()").toString().length());

            // Trace: 1 is inserted before the transaction, 2 inside it is rolled back, so the
            // query sees only 1 and join gives "1".
            assertEquals("1", eval.apply("var st = createSqlStatement(0);\n"
                    + "st.execute('INSERT INTO t VALUES (?)', 1);\n"
                    + "startTransaction();\n"
                    + "st.execute('INSERT INTO t VALUES (?)', 2);\n"
                    + "rollbackTransaction();\n"
                    + "st.open('SELECT v FROM t ORDER BY v');\n"
                    + "var seen = [];\n"
                    + "while (st.next()) seen.push(st.getValue(1));\n"
                    + "commitTransaction();\n"
                    + "seen.join()"));
            // Read on the cache's own connection, this confirms that only one row stayed after
            // commit.
            try (Statement st = cache.connection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT count(*) FROM t")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }

            // createScript(100) exposes lib's functions, so twice(21) gives 42.
            assertEquals(42.0, ((Number) eval.apply("createScript(100).twice(21)")).doubleValue());
            // Node 100 is a module, not a table node, so making a datasource from it throws.
            assertThrows(RhinoException.class, () -> eval.apply("createDatasource(100, 0)"));
        } finally {
            Context.exit();
            task.close();
            cm.release();
        }
    }
}

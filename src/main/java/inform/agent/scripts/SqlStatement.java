/*
 * Lets a script run SQL on one JDBC connection through a single prepared statement that each
 * execute or open replaces. Both calls go through prepare, which closes the previous statement and
 * binds the remaining arguments by position. open keeps the query's rows for next and getValue, so
 * open must come before them. closeStatement serves both the script's close and the owning task,
 * and resets both fields.
 */
package inform.agent.scripts;

import inform.agent.Core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The script object of createSqlStatement and createCallableStatement: SQL on one connection of
 * the run, values bound as parameters. execute(sql, values...) gives the update count (-1 for a
 * result); open(sql, values...) runs a query whose rows next() walks and getValue(column) reads,
 * the column by number from 1 or by name; close().
 */
public class SqlStatement extends ScriptableObject {

    /**
     * Rhino looks each name up as a public static method with the (Context, Scriptable, Object[],
     * Function) signature, so every name here must match one of the static methods below.
     */
    private static final String[] FUNCTIONS = {"execute", "open", "next", "getValue", "close"};

    private final Connection connection;
    private final boolean callable;
    private PreparedStatement statement;
    private ResultSet rows;

    SqlStatement(Scriptable scope, Connection connection, boolean callable) {
        this.connection = connection;
        this.callable = callable;
        setParentScope(scope);
        setPrototype(getObjectPrototype(scope));
        // READONLY keeps scripts from overwriting these functions on the object.
        defineFunctionProperties(FUNCTIONS, SqlStatement.class, READONLY);
    }

    @Override
    public String getClassName() {
        return callable ? "CallableStatement" : "SqlStatement";
    }

    private PreparedStatement prepare(Object[] args) throws SQLException {
        // Closing first means that a new execute or open drops the rows of an earlier open.
        closeStatement();
        String sql = Context.toString(args.length == 0 ? null : args[0]);
        statement = callable ? connection.prepareCall(sql) : connection.prepareStatement(sql);
        // Argument i binds to JDBC parameter i, both counted from 1 after the SQL: execute(sql,
        // "x", 5) binds "x" to the first ? and 5 to the second.
        for (int i = 1; i < args.length; i++) {
            Object v = args[i];
            // JavaScript null and undefined both bind as SQL NULL.
            if (v == null || v instanceof Undefined) {
                statement.setObject(i, null);
            } else if (v instanceof CharSequence) {
                statement.setString(i, v.toString());
            } else {
                // Other values, such as numbers and booleans, are unwrapped from their script form
                // before binding.
                statement.setObject(i, Context.jsToJava(v, Object.class));
            }
        }
        return statement;
    }

    public static Object execute(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws SQLException {
        PreparedStatement st = ((SqlStatement) thisObj).prepare(args);
        st.execute();
        // JDBC gives -1 here when the statement produced a result set rather than an update count.
        return st.getUpdateCount();
    }

    public static Object open(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws SQLException {
        SqlStatement self = (SqlStatement) thisObj;
        self.rows = self.prepare(args).executeQuery();
        return Undefined.instance;
    }

    public static Object next(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws SQLException {
        return ((SqlStatement) thisObj).rows.next();
    }

    public static Object getValue(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws SQLException {
        SqlStatement self = (SqlStatement) thisObj;
        Object column = args.length == 0 ? null : args[0];
        // A number picks the column by position from 1, so 2.0 becomes column 2; any other value
        // is turned into a string and used as the column label.
        Object v = column instanceof Number ? self.rows.getObject(((Number) column).intValue())
                : self.rows.getObject(Context.toString(column));
        return Context.javaToJS(v, self.getParentScope());
    }

    public static Object close(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ((SqlStatement) thisObj).closeStatement();
        return Undefined.instance;
    }

    /**
     * Closes the statement and its rows. Never throws.
     */
    void closeStatement() {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            // A close failure is only logged, and the fields are still reset below so that the
            // object can prepare again.
            Core.logger.error("SqlStatement.close", e);
        }
        statement = null;
        rows = null;
    }
}

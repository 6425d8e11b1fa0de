package inform.agent.db;

import inform.agent.Core;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The transaction of one run over the connections it opened, one a database, none in auto-commit.
 * A transaction that a script starts sets a savepoint on the open connections: its rollback goes
 * back to there, and work of the run before it stays for the commit at the end.
 */
public abstract class AbstractConnectionManager {

    public enum IsolationLevel {
        TRANSACTION_READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED),
        TRANSACTION_REPEATABLE_READ(Connection.TRANSACTION_REPEATABLE_READ),
        TRANSACTION_SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE);

        private final int value;

        IsolationLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    protected final String name;
    protected final Map<Double, Connection> connections = new LinkedHashMap<>();
    private final Map<Connection, Savepoint> savepoints = new HashMap<>();

    protected AbstractConnectionManager(String name) {
        this.name = name;
    }

    public synchronized void startTransaction() throws SQLException {
        savepoints.clear();
        for (Connection c : connections.values()) {
            savepoints.put(c, c.setSavepoint());
        }
    }

    public synchronized void commit() throws SQLException {
        savepoints.clear();
        for (Connection c : connections.values()) {
            c.commit();
        }
    }

    public synchronized void rollback() throws SQLException {
        for (Connection c : connections.values()) {
            Savepoint savepoint = savepoints.get(c);
            if (savepoint == null) {
                c.rollback();
            } else {
                c.rollback(savepoint);
            }
        }
        savepoints.clear();
    }

    /**
     * Rolls back what is not committed and closes the connections. Never throws.
     */
    public synchronized void release() {
        for (Connection c : connections.values()) {
            try {
                try {
                    c.rollback();
                } finally {
                    c.close();
                }
            } catch (SQLException e) {
                Core.logger.error("{}: release", name, e);
            }
        }
        connections.clear();
        savepoints.clear();
    }
}

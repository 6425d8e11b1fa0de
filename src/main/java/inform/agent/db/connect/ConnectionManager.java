package inform.agent.db.connect;

import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.scripts.Datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The connections of one run to the databases it uses, opened on first use with the login of the
 * host's user.
 */
public class ConnectionManager extends AbstractConnectionManager {

    private final ServerSideHost host;
    private final List<Datasource> datasources = new ArrayList<>();

    private ConnectionManager(ServerSideHost host, String name) {
        super(name);
        this.host = host;
    }

    public static ConnectionManager create(ServerSideHost host, String name) throws SQLException {
        return new ConnectionManager(host, name);
    }

    public synchronized Connection getConnection(double databaseId) throws SQLException {
        Connection c = connections.get(databaseId);
        if (c == null) {
            DatabaseDescriptor database = DatabaseDescriptor.get(databaseId);
            DatabaseDescriptor login = host.getDBLogin(database);
            if (login != null) {
                database = login;
            }
            c = DriverManager.getConnection(database.url, database.user, database.password);
            c.setAutoCommit(false);
            connections.put(databaseId, c);
        }
        return c;
    }

    /**
     * Adds a data source of the run: save writes its edits, hasModifications reports them.
     */
    public synchronized void addDatasource(Datasource datasource) {
        datasources.add(datasource);
    }

    /**
     * Writes the edits of the run's data sources.
     */
    public synchronized void save() throws SQLException {
        for (Datasource datasource : datasources) {
            datasource.save();
        }
    }

    /**
     * @return true when a data source of the run holds edits that save has not written
     */
    public synchronized boolean hasModifications() {
        for (Datasource datasource : datasources) {
            if (datasource.isModified()) {
                return true;
            }
        }
        return false;
    }
}

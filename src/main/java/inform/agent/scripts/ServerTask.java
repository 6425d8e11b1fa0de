package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * The scope that a server script module runs in. A module is a node of type 10 whose content holds
 * the script (tag 1, a string) and its parameters (tag 2, a stream as ParametersList reads it).
 * The script sees its parameters by name, and names in onExecute a function to run after its code.
 */
public class ServerTask extends BaseServerSideExecutable {

    public static final int NODE_TYPE = 10;
    public static final int TAG_SOURCE = 1;
    public static final int TAG_PARAMETERS = 2;

    private final double nodeId;
    private final ScriptableHost host;
    private final ConnectionManager cm;
    private final ParametersList input;
    private final ParametersList parameters = new ParametersList();
    private final List<SqlStatement> statements = new ArrayList<>();
    private final List<ServerTask> children = new ArrayList<>();
    private BasicNode node;

    /**
     * @param owner the task whose createScript makes this one, which closes it; or null
     * @param input values for the module's parameters by id, or null
     */
    public ServerTask(ServerTask owner, double nodeId, ScriptableHost host, ConnectionManager cm, ParametersList input) {
        this.nodeId = nodeId;
        this.host = host;
        this.cm = cm;
        this.input = input;
        defineProperty("onExecute", "", 0);
        if (owner != null) {
            owner.children.add(this);
        }
    }

    /**
     * Reads the module node: its parameters with their default values, then the input values.
     */
    public void load() throws IOException {
        Node n = MtdEngine.getValidNode(nodeId);
        if (n.getType() != NODE_TYPE) {
            throw new InformException(n.toLogString() + " is not a script module");
        }
        node = (BasicNode) n;
        TaggedReader in = new TaggedReader(node.getContent());
        while (in.next()) {
            if (in.getCurrentTag() == TAG_PARAMETERS) {
                parameters.load(this, in.getSubStreamReader(), host);
            }
        }
        if (input != null) {
            for (Parameter p : input.values()) {
                Parameter own = parameters.get(p.getId());
                if (own != null) {
                    own.setValue(p.getValue());
                }
            }
        }
    }

    public ParametersList getParameters() {
        return parameters;
    }

    public String getOnExecute() {
        Object name = get("onExecute", this);
        return name instanceof CharSequence ? name.toString() : null;
    }

    private Parameter parameter(String name) {
        // null while the base constructor defines the functions
        if (parameters != null) {
            for (Parameter p : parameters.values()) {
                if (name.equals(p.getName())) {
                    return p;
                }
            }
        }
        return null;
    }

    @Override
    public boolean has(String name, Scriptable start) {
        return parameter(name) != null || super.has(name, start);
    }

    @Override
    public Object get(String name, Scriptable start) {
        Parameter p = parameter(name);
        return p == null ? super.get(name, start) : Context.javaToJS(p.getValue(), getParentScope());
    }

    /**
     * Closes the statements and child scripts of the run. Never throws.
     */
    public void close() {
        for (ServerTask child : children) {
            child.close();
        }
        for (SqlStatement statement : statements) {
            statement.closeStatement();
        }
        children.clear();
        statements.clear();
    }

    @Override
    public String toString() {
        return "ServerTask(" + (node == null ? String.valueOf((long) nodeId) : node.toLogString()) + ")";
    }

    @Override
    public void startTransaction() {
        try {
            cm.startTransaction();
        } catch (SQLException e) {
            throw InformException.wrap(e);
        }
    }

    @Override
    public void commitTransaction() throws Exception {
        cm.commit();
    }

    @Override
    public void rollbackTransaction() throws SQLException {
        cm.rollback();
    }

    @Override
    public void save() throws Exception {
        cm.save();
    }

    /**
     * Sleeps, in steps of at most 100 ms; stops with an error when the host is cancelled.
     */
    @Override
    public void sleep(int millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            if (host.isCancelled()) {
                throw new InformException("cancelled: " + host.getCancelReason());
            }
            Thread.sleep(Math.min(left, 100));
        }
    }

    /**
     * Gives the records of the table that the node names: a table node, or a search node by its
     * root table. save writes their changes.
     */
    @Override
    public Object createDatasource(double nodeId, double restore) {
        Node n = MtdEngine.getValidNode(nodeId);
        double tableId = n instanceof FindNode ? ((FindNode) n).getDescriptor().getRootTableId() : nodeId;
        TableDescriptor table = TableDescriptor.getIfExists(tableId);
        if (table == null) {
            throw new InformException(n.toLogString() + " holds no table");
        }
        try {
            Datasource datasource = new Datasource(getParentScope(), table, cm.getConnection(0));
            cm.addDatasource(datasource);
            return datasource;
        } catch (SQLException e) {
            throw InformException.wrap(e);
        }
    }

    /**
     * Runs the module node in a child task of this one, on the same connections, and gives it.
     */
    @Override
    public Object createScript(double nodeId) {
        ServerTask child = new ServerTask(this, nodeId, host, cm, null);
        try {
            child.load();
            child.setParentScope(getParentScope());
            CompiledScriptsCache.get(child.node).exec(Context.getCurrentContext(), child);
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
        return child;
    }

    @Override
    public Scriptable createSqlStatement(double datasourceID) throws SQLException {
        SqlStatement statement = new SqlStatement(getParentScope(), cm.getConnection(datasourceID), false);
        statements.add(statement);
        return statement;
    }

    @Override
    public Scriptable createCallableStatement(double datasourceID) throws SQLException {
        SqlStatement statement = new SqlStatement(getParentScope(), cm.getConnection(datasourceID), true);
        statements.add(statement);
        return statement;
    }
}

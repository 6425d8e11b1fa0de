package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The script object of createDatasource: the records of a table node's table, read when it is
 * made. next() moves to the next record (false after the last), getValue(ident) and
 * setValue(ident, value) read and set a field of the current record, append() adds a record and
 * makes it current, delete() deletes the current one. save writes the changes, values as
 * parameters; a record is found by the values it was read with.
 */
public class Datasource extends ScriptableObject {

    private static final String[] FUNCTIONS = {"next", "getValue", "setValue", "append", "delete"};

    private static class Record {
        /** the values as the database holds them; null for an appended record */
        Object[] stored;
        Object[] values;
        boolean changed;
    }

    private final TableDescriptor table;
    private final Connection connection;
    private final List<String> idents = new ArrayList<>();
    private final List<Record> records = new ArrayList<>();
    private final List<Record> deleted = new ArrayList<>();
    private int current = -1;

    Datasource(Scriptable scope, TableDescriptor table, Connection connection) throws SQLException {
        this.table = table;
        this.connection = connection;
        setParentScope(scope);
        setPrototype(getObjectPrototype(scope));
        defineFunctionProperties(FUNCTIONS, Datasource.class, READONLY);
        for (FieldDescriptor field : table.getFields()) {
            idents.add(field.getIdent());
        }
        try (PreparedStatement st = connection.prepareStatement("SELECT " + String.join(", ", idents) + " FROM " + table.getName());
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                Record r = new Record();
                r.values = new Object[idents.size()];
                for (int i = 0; i < r.values.length; i++) {
                    r.values[i] = rs.getObject(i + 1);
                }
                r.stored = r.values.clone();
                records.add(r);
            }
        }
    }

    @Override
    public String getClassName() {
        return "Datasource";
    }

    private int field(Object ident) {
        int i = idents.indexOf(Context.toString(ident));
        if (i < 0) {
            throw new InformException("table " + table.getName() + " has no field " + Context.toString(ident));
        }
        return i;
    }

    private Record record() {
        if (current < 0 || current >= records.size()) {
            throw new InformException("datasource of " + table.getName() + ": no current record");
        }
        return records.get(current);
    }

    private static Object arg(Object[] args, int i) {
        return i < args.length ? args[i] : Undefined.instance;
    }

    public static Object next(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        Datasource self = (Datasource) thisObj;
        if (self.current < self.records.size()) {
            self.current++;
        }
        return self.current < self.records.size();
    }

    public static Object getValue(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        Datasource self = (Datasource) thisObj;
        return Context.javaToJS(self.record().values[self.field(arg(args, 0))], self.getParentScope());
    }

    public static Object setValue(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        Datasource self = (Datasource) thisObj;
        Record r = self.record();
        Object v = arg(args, 1);
        r.values[self.field(arg(args, 0))] = v instanceof Undefined ? null
                : v instanceof CharSequence ? v.toString() : Context.jsToJava(v, Object.class);
        r.changed = true;
        return Undefined.instance;
    }

    public static Object append(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        Datasource self = (Datasource) thisObj;
        Record r = new Record();
        r.values = new Object[self.idents.size()];
        r.changed = true;
        self.records.add(r);
        self.current = self.records.size() - 1;
        return Undefined.instance;
    }

    /**
     * Deletes the current record; next() then moves to the one that followed it.
     */
    public static Object delete(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        Datasource self = (Datasource) thisObj;
        Record r = self.record();
        self.records.remove(self.current--);
        if (r.stored != null) {
            self.deleted.add(r);
        }
        return Undefined.instance;
    }

    /**
     * @return true while the records hold changes that save has not written
     */
    public boolean isModified() {
        if (!deleted.isEmpty()) {
            return true;
        }
        for (Record r : records) {
            if (r.changed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the deleted, changed and appended records on the connection it was read from.
     */
    public void save() throws SQLException {
        for (Record r : deleted) {
            execute("DELETE FROM " + table.getName() + where(r), new ArrayList<>(), r);
        }
        deleted.clear();
        for (Record r : records) {
            if (!r.changed) {
                continue;
            }
            List<Object> values = new ArrayList<>(Arrays.asList(r.values));
            if (r.stored == null) {
                execute("INSERT INTO " + table.getName() + " (" + String.join(", ", idents) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(idents.size(), "?")) + ")", values, null);
            } else {
                execute("UPDATE " + table.getName() + " SET " + String.join(" = ?, ", idents) + " = ?" + where(r), values, r);
            }
            r.stored = r.values.clone();
            r.changed = false;
        }
    }

    private String where(Record r) {
        List<String> terms = new ArrayList<>();
        for (int i = 0; i < idents.size(); i++) {
            terms.add(idents.get(i) + (r.stored[i] == null ? " IS NULL" : " = ?"));
        }
        return " WHERE " + String.join(" AND ", terms);
    }

    /**
     * Runs the SQL with the values, then the stored values of the record that its WHERE names.
     */
    private void execute(String sql, List<Object> values, Record where) throws SQLException {
        if (where != null) {
            for (Object v : where.stored) {
                if (v != null) {
                    values.add(v);
                }
            }
        }
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                st.setObject(i + 1, values.get(i));
            }
            st.executeUpdate();
        }
    }
}

package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.nodes.ServerNode;

import java.io.IOException;

/**
 * The users table of the server settings (tag 12): a table node (sub-tag 1), and its fields for
 * the system fields (sub-tag 2, the system field, then sub-tag 3, the table's field id). Used, it
 * must name an existing table node and the field that holds the login name.
 */
public class UsersTable {

    /** the system field of the login name */
    public static final int FIELD_LOGIN = 1;

    /** null when the users table is not used */
    public final TableDescriptor table;
    public final FieldDescriptor login;

    public UsersTable(ServerNode.Descriptor d) throws IOException {
        double tableId = 0;
        int field = 0;
        int loginId = 0;
        TaggedReader in = new TaggedReader(d.usersTable);
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case ServerNode.Descriptor.TAG_SYSTEM_TABLE_ID:
                    tableId = in.getNodeID();
                    break;
                case ServerNode.Descriptor.TAG_SYSTEM_TABLE_FIELD:
                    field = in.getInt();
                    break;
                case ServerNode.Descriptor.TAG_SYSTEM_TABLE_FIELD_ID:
                    if (field == FIELD_LOGIN) {
                        loginId = in.getInt();
                    }
                    break;
            }
        }
        if (!d.useUsersTable) {
            table = null;
            login = null;
            return;
        }
        table = TableDescriptor.getIfExists(tableId);
        if (table == null) {
            throw new InformException("users table: no table node " + (long) tableId);
        }
        login = table.getFieldDescriptor(loginId);
        if (login == null) {
            throw new InformException("users table " + table.getName() + ": no login field " + loginId);
        }
    }
}

package inform.agent.mtd.nodes;

import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.request.NodeStatus;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A user that is not in the tree: a row of the users table that the server settings name.
 */
public class VirtualUser extends UserNode {

    public VirtualUser(NodeRecord record) {
        super(record);
    }

    /**
     * @return the user whose login name is the given one, or null when the table has none
     */
    public static VirtualUser getUser(String name) throws IOException, SQLException {
        UsersTable users = new UsersTable(MtdEngine.serverNode().descriptor());
        String column = users.login.getIdent();
        try (PreparedStatement st = MtdEngine.cache().connection().prepareStatement(
                "SELECT " + column + " FROM " + users.table.getName() + " WHERE " + column + " = ?")) {
            st.setString(1, name);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                NodeRecord record = new NodeRecord(NodeStatus.LOADED);
                record.setType(3);
                record.setName(rs.getString(1));
                return new VirtualUser(record);
            }
        }
    }
}

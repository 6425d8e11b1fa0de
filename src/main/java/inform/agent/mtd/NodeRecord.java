/*
 * Maps one row of mtd_node to fields and back over a caller's JDBC connection. loadAll reads only
 * the header columns of every row and marks each record UNLOADED. loadContent later fills content
 * and the DSL text and sets LOADED. save writes the whole row and saveContent writes only the
 * content columns. The setters change only the object until one of the save methods writes it.
 */
package inform.agent.mtd;

import inform.agent.mtd.request.NodeStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The row of a node in the table mtd_node: its header, and its content and DSL text once loaded.
 */
public class NodeRecord {

    /**
     * The same column list is used by the select in loadAll and the MERGE in save, so column
     * positions 1 to 10 match the parameter indexes in both.
     */
    private static final String HEADER = "id, parent_id, type, name, ident, order_no, flags, creation_time, content_time, attribute_time";

    /**
     * flags is a bit set and these are its bits.
     */
    public static final int FLAG_BLOCKED = 1;
    /** the node is in the trash */
    public static final int FLAG_DELETED = 2;

    /**
     * UNLOADED after loadAll, LOADED after loadContent or save. saveContent does not change it.
     */
    private NodeStatus status;
    /**
     * Ids are held as double but read and written as long, so a fraction would be lost in the
     * database.
     */
    private double id;
    private double parentId;
    private int type;
    private String name;
    private String identName;
    private int orderNo;
    private int flags;
    private long creationTime;
    private long modificationContentTime;
    private long modificationAttributeTime;
    private byte[] content;
    private String dslContent;

    public NodeRecord(NodeStatus status) {
        this.status = status;
    }

    /**
     * Reads the headers of every node; content and DSL text are read on demand by loadContent.
     */
    static List<NodeRecord> loadAll(Connection c) throws SQLException {
        List<NodeRecord> records = new ArrayList<>();
        // Rows come back in ascending id order, so the list is sorted by id.
        try (PreparedStatement st = c.prepareStatement("SELECT " + HEADER + " FROM mtd_node ORDER BY id");
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                NodeRecord r = new NodeRecord(NodeStatus.UNLOADED);
                r.id = rs.getLong(1);
                r.parentId = rs.getLong(2);
                r.type = rs.getInt(3);
                r.name = rs.getString(4);
                r.identName = rs.getString(5);
                r.orderNo = rs.getInt(6);
                r.flags = rs.getInt(7);
                r.creationTime = rs.getLong(8);
                r.modificationContentTime = rs.getLong(9);
                r.modificationAttributeTime = rs.getLong(10);
                records.add(r);
            }
        }
        return records;
    }

    public void loadContent(Connection c) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("SELECT content, dsl_content FROM mtd_node WHERE id = ?")) {
            st.setLong(1, (long) id);
            try (ResultSet rs = st.executeQuery()) {
                // When no row has this id, content and the DSL text keep their old values, yet the
                // status still becomes LOADED.
                if (rs.next()) {
                    content = rs.getBytes(1);
                    dslContent = rs.getString(2);
                }
            }
        }
        status = NodeStatus.LOADED;
    }

    /**
     * Inserts or updates the whole row.
     */
    public void save(Connection c) throws SQLException {
        // H2's MERGE with KEY (id) updates the row with this id, or inserts it when it is missing.
        // The 12 parameters are the 10 header columns, then content and the DSL text.
        try (PreparedStatement st = c.prepareStatement("MERGE INTO mtd_node (" + HEADER
                + ", content, dsl_content) KEY (id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            st.setLong(1, (long) id);
            st.setLong(2, (long) parentId);
            st.setInt(3, type);
            st.setString(4, name);
            st.setString(5, identName);
            st.setInt(6, orderNo);
            st.setInt(7, flags);
            st.setLong(8, creationTime);
            st.setLong(9, modificationContentTime);
            st.setLong(10, modificationAttributeTime);
            st.setBytes(11, content);
            st.setString(12, dslContent);
            st.executeUpdate();
        }
        status = NodeStatus.LOADED;
    }

    public void saveContent(Connection c, byte[] content, String dslContent, long time) throws SQLException {
        // Only the content columns and the content time are written. When no row has this id,
        // nothing is changed in the database and no error is raised.
        try (PreparedStatement st = c.prepareStatement("UPDATE mtd_node SET content = ?, dsl_content = ?, content_time = ? WHERE id = ?")) {
            st.setBytes(1, content);
            st.setString(2, dslContent);
            st.setLong(3, time);
            st.setLong(4, (long) id);
            st.executeUpdate();
        }
        // The fields change only after the update returns, so a failed update leaves the object as
        // it was.
        this.content = content;
        this.dslContent = dslContent;
        this.modificationContentTime = time;
    }

    public NodeStatus getStatus() {
        return status;
    }

    public double getId() {
        return id;
    }

    public void setId(double id) {
        this.id = id;
    }

    public double getParentId() {
        return parentId;
    }

    public void setParentId(double parentId) {
        this.parentId = parentId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentName() {
        return identName;
    }

    public void setIdentName(String identName) {
        this.identName = identName;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setModificationContentTime(long modificationContentTime) {
        this.modificationContentTime = modificationContentTime;
    }

    public void setModificationAttributeTime(long modificationAttributeTime) {
        this.modificationAttributeTime = modificationAttributeTime;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * Changes only the object; save writes it, and loadContent overwrites it when the row is read
     * again.
     */
    public void setContent(byte[] content) {
        this.content = content;
    }
}

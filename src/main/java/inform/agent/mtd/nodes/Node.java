package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.request.NodeStatus;

import java.sql.SQLException;

/**
 * A node of the metadata tree. Its header is loaded at start; its content on first use.
 */
public abstract class Node implements DoubleHash.Keyed {

    protected final NodeRecord record;

    public Node(NodeRecord record) {
        this.record = record;
    }

    @Override
    public double key() {
        return record.getId();
    }

    public double getId() {
        return record.getId();
    }

    public double getParentId() {
        return record.getParentId();
    }

    public int getType() {
        return record.getType();
    }

    public String getName() {
        return record.getName();
    }

    public String getIdentName() {
        return record.getIdentName();
    }

    public int getOrderNo() {
        return record.getOrderNo();
    }

    /**
     * Reads the content and DSL text from the database when only the header is loaded.
     */
    public synchronized void checkLoaded() {
        if (record.getStatus() == NodeStatus.UNLOADED) {
            try {
                record.loadContent(MtdEngine.cache().connection());
            } catch (SQLException e) {
                throw InformException.wrap(e);
            }
        }
    }

    /**
     * @return true when this node or one of its ancestors is in the trash
     */
    public boolean isInTrashRecursive(MtdCache mtdCache) {
        for (Node node = this; node != null; node = mtdCache.nodes().get(node.getParentId())) {
            if ((node.record.getFlags() & NodeRecord.FLAG_DELETED) != 0) {
                return true;
            }
            if (node.getId() == 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Runs once the whole tree is loaded; the nodes here need nothing more.
     */
    public void initNode(MtdCache mtdCache) throws InterruptedException {
    }

    /**
     * @return true when a value derived from the content is still to be made; no node here has one
     */
    public boolean needCreateContentAttr() {
        return false;
    }

    /**
     * Only a BasicNode has children; others ignore the list.
     */
    public void setChildrenCache(double[] children) {
    }

    /**
     * Runs after a system node is created at start; the system nodes here need nothing more.
     */
    public void afterCreateSystem() {
    }

    /**
     * Writes the record when it is modified, inserting its row when missing.
     */
    public synchronized void applyChanges() {
        if (record.getStatus() == NodeStatus.MODIFIED) {
            try {
                record.save(MtdEngine.cache().connection());
            } catch (SQLException e) {
                throw InformException.wrap(e);
            }
        }
    }

    public byte[] getContent() {
        checkLoaded();
        return record.getContent();
    }

    public synchronized void setContent(byte[] buffer, String dslContent, ModifyNodeArg arg) throws SQLException {
        checkLoaded();
        record.saveContent(MtdEngine.cache().connection(), buffer, dslContent, System.currentTimeMillis());
    }

    public String toLogString() {
        return getName() + " (id " + (long) getId() + ", type " + getType() + ")";
    }
}

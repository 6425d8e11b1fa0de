package inform.agent.db;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A database table as a table node (type 12) describes it. The content: tag 1 the SQL name of the
 * table, tag 2 (empty) periodic storage, tag 3 (int) the id of a field, which tags 4 (its column
 * name) and 5 (its caption) that follow describe.
 */
public class TableDescriptor {

    public static final int NODE_TYPE = 12;

    private final double id;
    private String name;
    private boolean hasPeriodicStorage;
    private final Map<Integer, FieldDescriptor> fields = new LinkedHashMap<>();

    public TableDescriptor(double id, byte[] content) throws IOException {
        this.id = id;
        TaggedReader in = new TaggedReader(content);
        FieldDescriptor field = null;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    name = in.getString();
                    break;
                case 2:
                    hasPeriodicStorage = true;
                    break;
                case 3:
                    field = new FieldDescriptor(in.getInt());
                    fields.put(field.getId(), field);
                    break;
                case 4:
                case 5:
                    if (field == null) {
                        throw new IOException("table " + (long) id + ": field tag " + in.getCurrentTag() + " before a field id");
                    }
                    if (in.getCurrentTag() == 4) {
                        field.setIdent(in.getString());
                    } else {
                        field.setCaption(in.getString());
                    }
                    break;
            }
        }
    }

    /**
     * @return the table of the table node with that id, or null when there is no such table node
     */
    public static TableDescriptor getIfExists(double tableNodeId) {
        Node node = MtdEngine.cache().nodes().get(tableNodeId);
        if (node == null || node.getType() != NODE_TYPE) {
            return null;
        }
        try {
            return new TableDescriptor(tableNodeId, node.getContent());
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
    }

    /**
     * @return the SQL name of the table
     */
    public String getName() {
        return name;
    }

    public boolean isHasPeriodicStorage() {
        return hasPeriodicStorage;
    }

    public Collection<FieldDescriptor> getFields() {
        return fields.values();
    }

    public FieldDescriptor getFieldDescriptor(int fieldId) {
        return fields.get(fieldId);
    }
}

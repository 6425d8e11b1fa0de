/*
 * Models one datasource in a form's datamodel: it reads and writes its table node, search node and
 * sub-type as tagged records 10 to 12 on top of its parent's content, and prints under its script
 * name when it has one.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A datasource of the datamodel: the rows of a table node, or of a search node over it. A
 * datasource with a name prints as a declaration of that name.
 */
public class DDatasource extends DDatamodelNode {

    /**
     * Builds the DSL name from the type: type 5, as DBuildupDatasource passes, gives
     * "MtdForm.buildupDatasource"; a type outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    public DDatasource(DProperty object, int nodeType, DDatamodelNode parent) {
        this(object, nodeType, parent, "MtdForm." + DATAMODEL_NODE_TYPE_NAMES[nodeType]);
    }

    public DDatasource(DProperty object, int nodeType, DDatamodelNode parent, String dsl) {
        super(object, null, 32, parent, dsl);
        // The type field belongs to the parent class, so it can only be set once the parent
        // constructor has run.
        this.nodeType.value = nodeType;
    }

    static final int DDATASOURCE_TAG_TABLE_NODE = 10;
    static final int DDATASOURCE_TAG_SEARCH_NODE = 11;
    static final int DDATASOURCE_TAG_SUB_TYPE = 12;

    @Override
    public boolean isTextNameStorable() {
        return !scriptName.isEmpty();
    }

    @Override
    public StringBuilder storeTextName(StringBuilder out) {
        return out.append(scriptName.value);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case DDATASOURCE_TAG_TABLE_NODE: tableNode.loadTaggedContent(in); break;
            case DDATASOURCE_TAG_SEARCH_NODE: searchNode.loadTaggedContent(in); break;
            case DDATASOURCE_TAG_SUB_TYPE: subType.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    /**
     * Parent content comes first, then records 10, 11 and 12, the same tags loadTag routes back to
     * these three properties.
     */
    @Override
    protected void internalStoreTaggedContent(TaggedWriter out) throws IOException {
        super.internalStoreTaggedContent(out);
        tableNode.storeTaggedContentAs(DDATASOURCE_TAG_TABLE_NODE, out);
        searchNode.storeTaggedContentAs(DDATASOURCE_TAG_SEARCH_NODE, out);
        subType.storeTaggedContentAs(DDATASOURCE_TAG_SUB_TYPE, out);
    }

    protected final DPropertyNodeRef tableNode = new DPropertyNodeRef(this, "tableNode", 2);
    protected final DPropertyNodeRef searchNode = new DPropertyNodeRef(this, "searchNode", 2);
    protected final DPropertyInt subType = new DPropertyInt(this, "subType", 32770);
}

/*
 * Keeps lists of datasource and parameter synchronisations in two DArray properties and converts
 * them to and from a flat run of tagged records. Loading builds each entry from a leading record
 * (47 or 52) and fills it from the records after it, through the index the add methods return;
 * storing writes each entry back in that same lead-first order, so a later load rebuilds the same
 * lists.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * What follows a change of datasource: datasources of the launched form to synchronise (record 47
 * with the kind, 48 the source datasource, 49 the target's name) and its parameters (52 the name,
 * 51 the source parameter). Stored as a nested stream.
 */
public class DDatasourceSynchronizer extends DObject {

    public DDatasourceSynchronizer(DProperty object, String name) {
        super(object, name, 2);
    }

    /**
     * @return the index of the new synchronization
     */
    public int addDatasourceSync(int kind) {
        // The sync is created with the array as its owning property and appended, so the returned
        // index is the old size: 0 for the first call.
        DatasourceSync sync = new DatasourceSync(datasources);
        sync.kind.value = kind;
        datasources.properties.add(sync);
        return datasources.properties.size() - 1;
    }

    public void setSourceDatasourceId(int index, int id) {
        // An index of -1 means no sync has been started yet, so the value is dropped.
        if (index != -1) {
            ((DatasourceSync) datasources.properties.get(index)).sourceDatasourceId.value = id;
        }
    }

    public void setTargetDatasourceName(int index, String name) {
        if (index != -1) {
            ((DatasourceSync) datasources.properties.get(index)).targetDatasourceName.value = name;
        }
    }

    public int addParamSync(String name) {
        ParamSync sync = new ParamSync(params);
        sync.name.value = name;
        params.properties.add(sync);
        return params.properties.size() - 1;
    }

    public void setSourceParamId(int index, int id) {
        if (index != -1) {
            ((ParamSync) params.properties.get(index)).sourceParamId.value = id;
        }
    }

    @Override
    public boolean isDefault() {
        // Unhandled records do not count here: only both lists being empty, plus the base option
        // check, makes this default.
        return checkPropOptions(2) && datasources.properties.isEmpty() && params.properties.isEmpty();
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Both start at -1, so a 48, 49 or 51 record before any 47 or 52 is ignored; for 47, 48,
        // 49, 47, 48 the second sync gets its source id but keeps its target name as constructed.
        int datasourceIndex = -1;
        int paramIndex = -1;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 47: datasourceIndex = addDatasourceSync(in.getInt()); break;
                case 48: setSourceDatasourceId(datasourceIndex, in.getInt()); break;
                case 49: setTargetDatasourceName(datasourceIndex, in.getString()); break;
                case 52: paramIndex = addParamSync(in.getString()); break;
                case 51: setSourceParamId(paramIndex, in.getInt()); break;
                // Records of other tags are kept through addUnhandled rather than lost.
                default: addUnhandled().loadTaggedContent(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Every sync writes all three records, even for a field never set on load; the base
        // content goes last, after the known records.
        for (DProperty p : datasources.properties) {
            DatasourceSync sync = (DatasourceSync) p;
            out.putInt32(47, sync.kind.value);
            out.putInt32(48, sync.sourceDatasourceId.value);
            out.putString(49, sync.targetDatasourceName.value);
        }
        for (DProperty p : params.properties) {
            ParamSync sync = (ParamSync) p;
            out.putString(52, sync.name.value);
            out.putInt32(51, sync.sourceParamId.value);
        }
        super.storeTaggedContent(out);
    }

    /**
     * The stream form: an empty record of the tag, then the content in a record 202.
     */
    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        storeTaggedContentAsNonEmptyStream(tag, out);
    }

    protected static class DatasourceSync extends DObject {
        public DatasourceSync(DProperty object) {
            super(object, null, 32);
        }

        protected final DPropertyEnum kind = new DPropertyEnum(this, "kind", 32768, DATASOURCE_SYNC_KINDS);
        protected final DPropertyInt sourceDatasourceId = new DPropertyInt(this, "sourceDatasourceId", 32768);
        protected final DPropertyString targetDatasourceName = new DPropertyString(this, "targetDatasourceName", 2097152);
    }

    protected static class ParamSync extends DObject {
        public ParamSync(DProperty object) {
            super(object, null, 32);
        }

        protected final DPropertyString name = new DPropertyString(this, "name", 2097152);
        protected final DPropertyInt sourceParamId = new DPropertyInt(this, "sourceParamId", 32768);
    }

    /**
     * Supplying the item type lets DArray create DatasourceSync entries when loading a script
     * array or assigning from another synchronizer.
     */
    protected final DArray datasources = new DArray(this, "datasources", 2) {
        @Override
        public DProperty getDefaultArrayItem() {
            return new DatasourceSync(this);
        }
    };
    protected final DArray params = new DArray(this, "params", 2) {
        @Override
        public DProperty getDefaultArrayItem() {
            return new ParamSync(this);
        }
    };
}

/*
 * Search entry that takes rows either straight from a table or from a stored search node:
 * entryKind reports Find whenever the node id differs from tableId, otherwise Table. For a find
 * entry, the input parameter list of the node's descriptor is parsed into searchParameters, either
 * in the constructor or lazily in updateParametersList. Loading a script, or assigning from a
 * non-datasource entry, clears that cache so it is rebuilt. Tag loading handles the join, link,
 * parameters, CTE and field-bind data one tag per call and hands other tags to DSearchEntry;
 * storing writes them around the base entry tags.
 */
package inform.agent.mtd.obj.search;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.sql.engine.SearchEntry;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DReturnedFields;
import inform.agent.scripts.ParametersList;

import org.mozilla.javascript.ScriptableObject;

//------------------------------------------------------------------------------
// D S E A R C H   D A T A S O U R C E   E N T R Y
//------------------------------------------------------------------------------

public class DSearchDatasourceEntry extends DSearchEntry {

  /**
   * Empty entry with entry and table ids of zero, used for script loading and copying; only this
   * and the last constructor set entryBindable.
   */
  public DSearchDatasourceEntry(DProperty object, DSearchEntry parent, boolean entryBindable) {
    super(object, parent, 0, 0.0, 0.0);
    parameters.entryBindable = entryBindable;
  }

  /**
   * Plain table entry built from a stream header; the parameters keep their default bindability.
   */
  public DSearchDatasourceEntry(DProperty object, DSearchEntry parent, int entryId, double tableId) {
    super(object, parent, entryId, tableId, 0.0);
  }

  /**
   * searchId becomes the node and the table id comes from the descriptor's root table. An
   * IOException while parsing the input parameters is rethrown through InformException.wrap, since
   * the constructor declares none.
   */
  public DSearchDatasourceEntry(DProperty object, DSearchEntry parent, int entryId, double searchId, FindNode.Descriptor descriptor, boolean entryBindable) {
    super(object, parent, entryId, descriptor.getRootTableId(), searchId);
    parameters.entryBindable = entryBindable;
    if(descriptor != null) {
      searchParameters = new ParametersList();
      try {
        searchParameters.load(null, new TaggedReader(descriptor.getInputParams()), Core.serverTimeZoneHost);
      } catch(java.io.IOException e) {
        throw InformException.wrap(e);
      }
    }
  }

  //............................................................................

  public int entryKind() { return node.getValue() != tableId ? SearchEntry.Kind.Find.typeId : SearchEntry.Kind.Table.typeId; }

  /**
   * Handles only the current tag, because loadEntries calls it once for each tag of the entry;
   * tags 9, 10 and 13 carry substreams.
   */
  @SuppressWarnings("fallthrough")
  public void loadTaggedContent(TaggedReader in) throws java.io.IOException {
    switch(in.getCurrentTag()) {
      case 8:
        join.loadTaggedContent(in);
        break;

      case 3:
        link.loadTaggedContent(in);
        break;

      case 9:
        parameters.loadTaggedContent(in.getSubStreamReader());
        break;

      case 18:
        useCTE.loadTaggedContent(in);
        break;

      case 10:
        fieldBinds.loadTaggedContent(in.getSubStreamReader());
        break;

      case 13:
        returnedFields.loadTaggedContent(in.getSubStreamReader());
        break;

      default: super.loadTaggedContent(in);
    }
  }

  //............................................................................

  protected boolean updateParametersList() {
    // Rebuilds only when nothing is cached and a node is set. A node that is not a FindNode leaves
    // the cache null, so each later call looks again; the result is true only for a non-empty
    // list.
    if(searchParameters == null && this.node.getValue() != 0.0) {
      // try to restore search parameters from cached descriptor
      Node node = MtdEngine.getValidNode(this.node.getValue());
      if(node instanceof FindNode) {
        FindNode.Descriptor descriptor = ((FindNode)node).getDescriptor();
        // update tableId to actual
        this.tableId = descriptor.getRootTableId();

        searchParameters = new ParametersList();
        try {
          searchParameters.load(null, new TaggedReader(descriptor.getInputParams()), Core.serverTimeZoneHost);
        } catch(java.io.IOException e) {
          throw InformException.wrap(e);
        }
      }
    }

    return searchParameters != null && !searchParameters.isEmpty();
  }

  //............................................................................

  public void loadScriptContent(ScriptableObject obj) {
    // Cleared before the base load so that a node read from the script drives the next
    // updateParametersList lookup.
    searchParameters = null; // reset cached parameters descriptor
    super.loadScriptContent(obj);
  }

  //............................................................................

  protected void doAssign(DItem obj) {
    if(obj instanceof DSearchDatasourceEntry) {
      // Shares the source's list object rather than parsing again, and updates the parameters from
      // it before the base copy runs.
      searchParameters = ((DSearchDatasourceEntry)obj).searchParameters;
      parameters.update(searchParameters);
    }
    else {
      searchParameters = null; // reset cached parameters descriptor
    }
    super.doAssign(obj);
  }

  //............................................................................

  protected void storeEntryTags(TaggedWriter out) throws java.io.IOException {
    link.storeTaggedContentAs(3, out);

    // The join type is written only when a link is set or the field binds are non-default.
    if(link.getValue() != 0 || !fieldBinds.isDefault()) {
      join.storeTaggedContentAs(8, out);
    }

    super.storeEntryTags(out);

    parameters.storeTaggedContentAsNonEmptyStream(9, out);
    // useCTE is stored only for find entries, where the node id differs from tableId.
    if(node.getValue() != tableId) useCTE.storeTaggedContentAs(18, out);
    fieldBinds.storeTaggedContentAsNonEmptyStream(10, out);
  }

  //............................................................................

  protected void storeReturnedFields(TaggedWriter out) throws java.io.IOException {
    // Tag 13 is written only when there are returned fields.
    if(!returnedFields.isEmpty())
      returnedFields.storeTaggedContentAsNonEmptyStream(13, out);
  }

  //............................................................................

  protected final DPropertyEnum join         = new DPropertyEnum(this, "join", 4098, JOIN_TYPE);
  protected final DPropertyInt link          = new DPropertyInt(this, "link", 32770);
  protected final DReturnedFields returnedFields  = new DReturnedFields(this, "returnedFields", null);
  protected final DPropertyBool useCTE       = new DPropertyBool(this, "useCTE", 4098);
  protected final DSearchFieldBinds fieldBinds  = new DSearchFieldBinds(this, "fieldBinds");

  protected ParametersList searchParameters                          = null; // cache for node parameters
  protected final DSearchEntryParameters parameters = new DSearchEntryParameters(this);
}

//------------------------------------------------------------------------------

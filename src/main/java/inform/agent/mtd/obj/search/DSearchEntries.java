/*
 * Ordered list of search entries, used as the children of an entry or as the root's subject list.
 * Entries come from a tagged stream through loadEntries, from script array items, or by copying
 * another list, and each path picks DSearchDirectoryEntry or DSearchDatasourceEntry. Children are
 * written inline between tags 5 and 6, which loadEntries reads back recursively, while subjects go
 * into a separate substream.
 */
package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.SearchEntry;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

import org.mozilla.javascript.ScriptableObject;

//------------------------------------------------------------------------------
// D S E A R C H   E N T R I E S
//------------------------------------------------------------------------------

public class DSearchEntries extends DArray {

  /**
   * entryBindable is forwarded to the datasource entries this list creates from script or by
   * copying.
   */
  public DSearchEntries(DProperty object, String name, boolean entryBindable) {
    super(object, name, 2);
    this.entryBindable = entryBindable;
  }

  //............................................................................

  public DSearchEntry findEntry(int entryId) {
    // Depth-first: each entry is asked in order and the first non-null result is returned.
    for(DProperty property: properties) {
      if(property instanceof DSearchEntry) {
        DSearchEntry entry = ((DSearchEntry)property).findEntry(entryId);
        if(entry != null) return entry;
      }
    }
    return null;
  }

  //............................................................................

  @SuppressWarnings("fallthrough")
  static public void loadEntries(DSearchEntry entry, DObject object, DSearchEntry parent, DSearchEntries subjects, TaggedReader in) throws java.io.IOException {
    // Two modes: with subjects null it reads an entry tree nested through tags 5 and 6; otherwise
    // it reads a flat list into subjects.
    while(in.next()) {
      switch(in.getCurrentTag()) {
        case 1: {
          byte[] raw = in.getRaw();
          // Header layout: entry id in bytes 0 to 3, entry kind in bytes 4 to 7; the node id comes
          // from its own tag.
          int id = LittleEndian.getInt(raw, 0);
          int kind = LittleEndian.getInt(raw, 4);
          double nodeId = in.getDouble(TaggedReader.NODE_ID_TAG);
          // A caller-supplied entry, such as the root entry, gets its id, table id and node set in
          // place instead of a new entry being made.
          if(entry != null) {
            entry.entryId.setValue(id);
            entry.tableId = nodeId;
            entry.node.setValue(nodeId);
          }
          else {
            // In subject mode only find entries are created, marked bindable; directory and table
            // headers leave entry null.
            switch(SearchEntry.Kind.fromInt(kind)) {
              case Directory: { if(subjects == null) entry = new DSearchDirectoryEntry(object, parent, id, nodeId); break; }
              case Find: entry = new DSearchDatasourceEntry(object, parent, id, nodeId, new FindNode.Descriptor(MtdEngine.getNodeContent(nodeId)), subjects != null); break;
              default: { if(subjects == null) entry = new DSearchDatasourceEntry(object, parent, id, nodeId); break; }
            }
          }

          // A null entry skips this header, and in subject mode its later tags are dropped by the
          // default branch.
          if(entry == null) continue;
          // Attached to the parent's children, or to subjects at the top; a top-level entry
          // outside subject mode is not attached here.
          if(parent != null) parent.entries.properties.add(entry);
          else {
            if(subjects != null) subjects.properties.add(entry);
          }
          break;
        }

        case 2:
          // Tag 2 closes the current entry, so that the next header starts a new sibling.
          entry = null;
          break;

        case 5:
          // Tag 5 opens the children of the current entry, read by a nested call until its tag 6
          // returns.
          if(subjects == null) loadEntries(null, object, entry, null, in);
          break;

        case 6:
          // In subject mode tag 6 does not stop reading.
          if(subjects == null) return;
          break;

        default:
          if(subjects == null) {
            // In tree mode each content tag must follow a header.
            assert(entry != null);
            entry.loadTaggedContent(in);
          }
          else {
            if(entry != null) entry.loadTaggedContent(in);
          }
      }
    }
  }

  //............................................................................

  protected final boolean entryBindable;

  //............................................................................

  public DProperty loadScriptArrayItem(Object obj) {
    // Script items holding referenceFieldId become directory entries and others datasource
    // entries, but only when this list belongs to an entry.
    if(obj instanceof ScriptableObject && object instanceof DSearchEntry) {
      ScriptableObject item = (ScriptableObject)obj;

      DSearchEntry entry;
      if(item.has("referenceFieldId", null)) entry = new DSearchDirectoryEntry(object, (DSearchEntry)object);
      else entry = new DSearchDatasourceEntry(object, (DSearchEntry)object, entryBindable);
      entry.loadScriptContent(item);

      return entry;
    }
    return super.loadScriptArrayItem(obj);
  }

  //............................................................................

  protected void doAssign(DItem source) {
    // Each source entry is copied into a fresh entry of the same kind owned by this list's owner,
    // its table id refreshed from the copied node, then appended.
    if(checkAssignType(source, getClass())) {
      DSearchEntry parent = object instanceof DSearchEntry ? (DSearchEntry)object : null;
      for(DProperty sourceProperty: ((DSearchEntries)source).properties) {
        if(sourceProperty instanceof DSearchEntry) {
          DSearchEntry sourceEntry = (DSearchEntry)sourceProperty;
          DSearchEntry entry = SearchEntry.Kind.Directory.typeId == sourceEntry.entryKind() ?
            new DSearchDirectoryEntry(object, parent) : new DSearchDatasourceEntry(object, parent, entryBindable);
          entry.assign(sourceEntry);
          entry.updateTableId();
          properties.add(entry);
        }
      }
    }
  }

  //............................................................................

  protected void store(TaggedWriter out) throws java.io.IOException {
    // A default list writes nothing; otherwise tags 5 and 6 bracket the entries, matching
    // loadEntries.
    if(isDefault()) return;
    out.putEmpty(5);
    for(DProperty property: properties) {
      if(property instanceof DSearchEntry) ((DSearchEntry)property).store(out);
    }
    out.putEmpty(6);
  }

  //............................................................................

  protected void storeSubjectsAs(int tag, TaggedWriter out) throws java.io.IOException {
    if(isDefault()) return;

    // Entries go to a separate buffer, and the tag and substream are emitted only when it holds
    // bytes.
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    TaggedWriter stream = new TaggedWriter(data);
    for(DProperty property: properties) {
      if(property instanceof DSearchEntry) ((DSearchEntry)property).store(stream);
    }
    stream.flush();

    if(data.size() != 0) {
      out.putEmpty(tag);
      out.putRaw(TaggedReader.SUBSTREAM_TAG, data);
    }
  }
}

//------------------------------------------------------------------------------

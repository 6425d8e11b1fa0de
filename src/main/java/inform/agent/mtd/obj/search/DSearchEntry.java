/*
 * Models one node of a search's entry tree: each entry carries an id, a metadata node, flags,
 * database options and child entries, and can write itself as a tagged record. The constructors
 * fix the parent and, for child entries, seed both tableId and the node property; updateTableId
 * later re-derives tableId from whatever node is set. store writes a header record, then fixed
 * tags, then subclass hooks, and ends with an empty tag 2. loadTaggedContent is called once per
 * tag and routes each tag to its property, so tags it does not name fall into addUnhandled.
 */
package inform.agent.mtd.obj.search;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.obj.DActualPoint;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyMetadataNode;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public abstract class DSearchEntry extends DObject {

	public static final String[] KIND_NAMES = new String[] {
			"table", "union", "directory", "error", "none", "search",
	};
	public static final String[] JOIN_TYPE = new String[] {
			"inner", "leftOuter",
	};

	/**
	 * Root table of this entry; it differs from node when node refers to a non-table node, and it
	 * decides in store whether actualPoint is written.
	 */
	protected double tableId = 0;

	/**
	 * Stays null for entries built with the named constructor.
	 */
	protected final DSearchEntry parent;
	protected final DPropertyInt entryId = new DPropertyInt(this, "entryId", 0x8000);
	protected final DPropertyMetadataNode node = new DPropertyMetadataNode(this, "node");

	protected final DPropertyString scriptName = new DPropertyString(this, "name", 0x200002);
	protected final DPropertyString description = new DPropertyString(this, "description", 0x200002);
	protected final DPropertyBool excludeUnusedFields = new DPropertyBool(this, "excludeUnusedFields", 0x1002);

	protected final DPropertyBool excludable = new DPropertyBool(this, "excludable", 0x2002, true);
	protected final DPropertyBool excludableByCondition = new DPropertyBool(this, "excludableByCondition", 0x2002, true);

	protected final DSearchEntryDatabaseOptions databaseOptions = new DSearchEntryDatabaseOptions(this, "databaseOptions");
	protected final DActualPoint actualPoint = new DActualPoint(this, "actualPoint");
	protected final DSearchEntries entries = new DSearchEntries(this, "children", false);

	public abstract int entryKind();

	/**
	 * Builds a named entry with no parent, such as the rootEntry of a search root; tableId and
	 * node keep their defaults.
	 */
	public DSearchEntry(DProperty object, String name) {
		super(object, name, 0);
		this.parent = null;
	}

	public DSearchEntry(DProperty object, DSearchEntry parent, int entryId, double tableId) {
		super(object, null, 0x20);
		this.parent = parent;
		this.tableId = tableId;
		this.node.setValue(tableId);
		this.entryId.setValue(entryId);
	}

	/**
	 * When searchId is nonzero the node points at it while tableId still holds the table; with
	 * searchId 0 the node falls back to tableId, so tableId 5 and searchId 0 give node 5.
	 */
	public DSearchEntry(DProperty object, DSearchEntry parent, int entryId, double tableId, double searchId) {
		super(object, null, 0x20);
		this.parent = parent;
		this.tableId = tableId;
		this.node.setValue((searchId == 0) ? tableId : searchId);
		this.entryId.setValue(entryId);
	}

	public void updateTableId() {
		// A zero node leaves tableId as it was.
		if (node.getValue() == 0) return;
		Node node = MtdEngine.getValidNode(this.node.getValue());
		// node type 12 is a table itself; otherwise the root table is extracted from the node content
		if (node.getType() == TableDescriptor.NODE_TYPE) {
			this.tableId = this.node.getValue();
		} else {
			try {
				// The root table id is parsed from the node's content; read failures surface
				// wrapped in InformException.
				this.tableId = SqlGenerator.extractRootTableId(MtdEngine.getNodeContent(this.node.getValue()));
			} catch (IOException e) {
				throw InformException.wrap(e);
			}
		}
	}

	/**
	 * Depth-first: this entry is checked before its child list is searched.
	 */
	public DSearchEntry findEntry(int entryId) {
		return this.entryId.getValue() == entryId ? this : entries.findEntry(entryId);
	}

	// *********************************************************************
	// Tagged Input / Output
	// *********************************************************************
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {

		// The reader is already positioned on a tag and the caller advances it, so this method
		// handles only the current tag.
		switch (in.getCurrentTag()) {
		case 2 :
			// Tag 2 is the empty terminator that store writes last, so it carries nothing to load.
			break;

		case 4 :
			description.loadTaggedContent(in);
			break;

		case 11 :
			excludableByCondition.loadTaggedContent(in);
			break;

		case 12 :
			// The actual point is stored as its own substream under tag 12, so it is read through
			// a sub-reader.
			actualPoint.loadTaggedContent(in.getSubStreamReader());
			break;

		case 14 :
			excludeUnusedFields.loadTaggedContent(in);
			break;

		case 15 :
			excludable.loadTaggedContent(in);
			break;

		case 17 :
			// database options are stored as a nested tagged stream
			TaggedReader stream = in.getSubStreamReader();
			while (stream.next()) {
				switch (stream.getCurrentTag()) {
				case 1 : databaseOptions.oracle.joinType.loadTaggedContent(stream); break;
				case 2 : databaseOptions.oracle.index.loadTaggedContent(stream); break;
				// Unknown option tags are kept on databaseOptions rather than on the entry.
				default : databaseOptions.addUnhandled().loadTaggedContent(stream); break;
				}
			}
			break;

		default:
			addUnhandled().loadTaggedContent(in);
			break;
		}
	}
	
	// *********************************************************************
	// JavaScript
	// *********************************************************************
	@Override
	public void loadScriptContent(ScriptableObject obj) {
		if (obj.has(node.getPropName(), null)) {
			// The node is loaded and tableId refreshed before the generic load, so tableId already
			// matches the script's node when super.loadScriptContent handles the remaining
			// properties.
			node.loadScriptValue(obj.get(node.getPropName(), null));
			updateTableId();
		}
		super.loadScriptContent(obj);
	}

	// *********************************************************************
	// File storage
	// *********************************************************************
	protected void storeEntryTags(TaggedWriter out) throws IOException {
		// By default this writes the child entries; subclasses can override it to write other tags
		// at this point.
		entries.store(out);
	}

	/**
	 * Empty hook that subclasses override to write returned fields between actualPoint and the
	 * exclusion flags.
	 */
	protected void storeReturnedFields(TaggedWriter out) throws IOException {
	}

	protected final void store(TaggedWriter out) throws IOException {
		int kind = entryKind();

		// Header tag 1 holds eight bytes: entryId at offset 0 and entryKind at offset 4, each
		// little-endian, so entryId 3 and kind 1 give 03 00 00 00 01 00 00 00.
		byte[] raw = new byte[8];
		LittleEndian.setInteger(entryId.getValue(), raw, 0);
		LittleEndian.setInteger(kind, raw, 4);

		out.putRaw(1, raw);

		node.storeTaggedContentAs(TaggedReader.NODE_ID_TAG, out);
		description.storeTaggedContentAs(4, out);

		storeEntryTags(out);

		// Tag 17 holds the nested options stream that loadTaggedContent reads back through a
		// sub-reader.
		databaseOptions.storeTaggedContentAsNonEmptyStream(17, out);
		
		TableDescriptor table = TableDescriptor.getIfExists(tableId);
		// actualPoint is written only for a table known to TableDescriptor that has periodic
		// storage; an unknown tableId yields null and skips it.
		if (table != null && table.isHasPeriodicStorage()) {
			actualPoint.storeTaggedContentAsNonEmptyStream(12, out);
		}

		storeReturnedFields(out);
		excludeUnusedFields.storeTaggedContentAs(14, out);
		excludable.storeTaggedContentAs(15, out);
		excludableByCondition.storeTaggedContentAs(11, out);

		// An empty tag 2 marks the end of the record.
		out.putEmpty(2);
	}

	protected final void storeAs(int tag, TaggedWriter out) throws IOException {
		// The entry is first serialized into a separate buffer so it can be embedded as a single
		// substream.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter stream = new TaggedWriter(data);

		store(stream);

		// Flushing makes sure everything written to stream has reached data before data.size() is
		// read.
		stream.flush();

		// The outer record is the given tag with no payload, followed by the substream tag holding
		// the serialized entry.
		out.putEmpty(tag);
		out.putRaw(TaggedReader.SUBSTREAM_TAG, data.internalBuffer(), data.size());
	}

}

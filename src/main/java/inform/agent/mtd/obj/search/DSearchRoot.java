/*
 * Top-level container of a search's entry tree, holding a root table entry, a list of subject
 * entries and the result fields. It answers entry lookups by id from the root entry's tree. Before
 * any binary or text storage, it uses the owning search's kind to decide whether fields are
 * stored.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.Search;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DSearchRoot extends DObject implements DSearchEntryContainer {

	// *********************************************************************
	// Properties
	// *********************************************************************
	protected final DSearch search;

	protected final DSearchTableEntry rootEntry = new DSearchTableEntry(this, "rootEntry");
	protected final DSearchEntries subjects = new DSearchEntries(this, "subjects", true);
	protected final DSearchRootFields fields = new DSearchRootFields(this, "fields");

	// *********************************************************************
	// Constructor and properties
	// *********************************************************************
	public DSearchRoot(DProperty object, DSearch search, int propOptions) {
		super(object, "union", propOptions);
		this.search = search;
	}

	@Override
	public DSearchEntry findEntry(int entryId) {
		// The lookup covers rootEntry and its descendants only; subjects are not searched.
		return rootEntry.findEntry(entryId);
	}
	
	// *********************************************************************
	// Tagged Input
	// *********************************************************************
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		super.loadTaggedContent(in);
	}

	// *********************************************************************
	// File storage
	// *********************************************************************
	private void beforeStore() {
		// Fields are stored only for Advanced searches; any other kind leaves them out.
		fields.setStorable(search.kind.getValue() == Search.Kind.Advanced.toInt());
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		beforeStore();

		// The root entry is written as tag 2 followed by its substream; subjects go under tag 11,
		// and fields go under tag 6 only when non-empty.
		rootEntry.storeAs(2, out);
		subjects.storeSubjectsAs(11, out);
		fields.storeTaggedContentAsNonEmptyStream(6, out);
	}

	// *********************************************************************
	// Text File storage
	// *********************************************************************
	@Override
	public int storeTextContentProperties(int textOptions, StringBuilder out, int level) {
		// The same storable rule as in the binary form applies, so text output includes fields
		// under the same condition.
		beforeStore();
		return super.storeTextContentProperties(textOptions, out, level);
	}

}

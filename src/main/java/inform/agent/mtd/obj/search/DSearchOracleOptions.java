/*
 * Holds Oracle-specific tuning options for a search: index caching, index cost adjustment, a hint
 * string and a leading list of search entries. Each option is written under its own tag, 1 to 3,
 * followed by one tag 4 per leading entry. isDefault reports whether any storable option differs
 * from its default.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DSearchOracleOptions extends DObject {

	// *********************************************************************
	// Types
	// *********************************************************************
	public class DLeading extends DArray {

		/**
		 * Owning options object, kept alongside the generic owner.
		 */
		final DSearchOracleOptions options;

		public DLeading(DSearchOracleOptions object, String name, int propOptions) {
			super(object, name, propOptions);
			this.options = object;
		}

		@Override
		public void loadTaggedContent(TaggedReader in) throws IOException {
			// Each call adds exactly one entry built from the current tag.
			DPropertySearchEntry item = new DPropertySearchEntry(this, null, 0x20);
			item.loadTaggedContent(in);

			properties.add(item);
		}

		@Override
		public DProperty loadScriptArrayItem(Object obj) {
			// Each script array element becomes one search-entry reference owned by this list.
			DPropertySearchEntry entry = new DPropertySearchEntry(this, null, 0x20);
			entry.loadScriptValue(obj);

			return entry;
		}

		@Override
		protected void doAssign(DItem source) {
			// Copies are appended, and source items that are not DPropertySearchEntry are skipped.
			if (!checkAssignType(source, getClass())) return;

			for (DProperty sourceProperty : ((DLeading) source).properties) {
				if (!checkAssignType(sourceProperty, DPropertySearchEntry.class)) continue;

				DPropertySearchEntry sourceItem = (DPropertySearchEntry) sourceProperty;
				DPropertySearchEntry item = new DPropertySearchEntry(this, null, 0x20);
				item.assign(sourceItem);

				properties.add(item);
			}
		}

		/**
		 * One tag 4 for each entry, as loadTaggedContent reads them.
		 */
		@Override
		public void storeTaggedContent(TaggedWriter out) throws IOException {
			for (DProperty p : properties) p.storeTaggedContentAs(4, out);
		}

	}

	// *********************************************************************
	// Properties
	// *********************************************************************
	protected final DPropertyString indexCaching = new DPropertyString(this, "indexCaching", 0x200002);
	protected final DPropertyString indexCostAdj = new DPropertyString(this, "indexCostAdj", 0x200002);
	protected final DPropertyString hint = new DPropertyString(this, "hint", 0x200002);
	protected final DLeading leading = new DLeading(this, "leading", 2);

	// *********************************************************************
	// Constructor and properties
	// *********************************************************************
	public DSearchOracleOptions(DProperty object, String name, int propOptions) {
		super(object, name, propOptions);
	}

	// *********************************************************************
	// Output to File
	// *********************************************************************
	@Override
	public boolean isDefault() {
		// The options count as default only when every property is at its default or not storable;
		// a single storable non-default property makes them non-default.
		for (DProperty p : properties) {
			if (!p.isDefault() && p.isStorable()) return false;
		}

		return true;
	}

	/**
	 * The records that DSearch reads from its tag 25 stream.
	 */
	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		indexCaching.storeTaggedContentAs(1, out);
		indexCostAdj.storeTaggedContentAs(2, out);
		hint.storeTaggedContentAs(3, out);
		// Leading entries come last, each under its own tag 4.
		leading.storeTaggedContent(out);
	}

}

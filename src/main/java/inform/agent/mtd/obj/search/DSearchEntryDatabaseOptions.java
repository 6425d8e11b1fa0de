/*
 * Holds a search entry's database options as one nested Oracle object with a join type and an
 * index. On writing, the two Oracle values go straight out under tags 1 and 2 before what the base
 * class stores, so the nested object never writes a stream of its own. Reading is not overridden
 * here and is left to DObject.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

/**
 * Database options of a search entry (its tag 17 stream): tag 1 the Oracle join type, tag 2 the
 * Oracle index; other tags are kept as read.
 */
public class DSearchEntryDatabaseOptions extends DObject {

	public class Oracle extends DObject {

		public Oracle(DProperty object, String name) {
			super(object, name, 2);
		}

		@Override
		public boolean isDefault() {
			return joinType.isDefault() && index.isDefault();
		}

		protected final DPropertyInt joinType = new DPropertyInt(this, "joinType", 0x8002);
		protected final DPropertyString index = new DPropertyString(this, "index", 0x200002);
	}

	public DSearchEntryDatabaseOptions(DProperty object, String name) {
		super(object, name, 2);
	}

	@Override
	public boolean isDefault() {
		// An entry is default only when both Oracle values are default and no unrecognised item
		// was kept, so stray tags alone still make it count as set.
		return oracle.isDefault() && unhandledItems.isEmpty();
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		oracle.joinType.storeTaggedContentAs(1, out);
		oracle.index.storeTaggedContentAs(2, out);
		super.storeTaggedContent(out);
	}

	protected final Oracle oracle = new Oracle(this, "oracle");
}

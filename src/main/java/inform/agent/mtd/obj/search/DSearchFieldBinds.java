package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

/**
 * The join of an entry to its parent entry: pairs of a field of the entry's table and a field of
 * the parent's table that must be equal. In the tagged stream tag 1 (the entry's field) starts a
 * pair, tag 2 is the parent's field.
 */
public class DSearchFieldBinds extends DArray {

	public class Bind extends DObject {

		public Bind(DProperty object) {
			super(object, null, 0x20);
		}

		@Override
		public void storeTaggedContent(TaggedWriter out) throws IOException {
			field.storeTaggedContentAs(1, out);
			parentField.storeTaggedContentAs(2, out);
		}

		protected final DPropertySearchField field = new DPropertySearchField(this, "field", 0, entry);
		protected final DPropertySearchField parentField = new DPropertySearchField(this, "parentField", 0, entry.parent);
	}

	public DSearchFieldBinds(DProperty object, String name) {
		super(object, name, 2);
		this.entry = (DSearchEntry) object;
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		Bind bind = null;
		while (in.next()) {
			switch (in.getCurrentTag()) {
			case 1 :
				bind = new Bind(this);
				bind.field.loadTaggedContent(in);
				properties.add(bind);
				break;
			case 2 :
				if (bind == null) throw new IllegalStateException();
				bind.parentField.loadTaggedContent(in);
				break;
			}
		}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		for (DProperty p : properties) {
			p.storeTaggedContent(out);
		}
	}

	@Override
	public DProperty getDefaultArrayItem() {
		return new Bind(this);
	}

	protected final DSearchEntry entry;
}

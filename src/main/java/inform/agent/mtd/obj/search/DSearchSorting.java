/*
 * Reads and writes the sort keys of a search. Loading opens a Key at each tag 1 and fills its
 * field and direction from the tags 2 and 3 that follow. Storing has each Key write tags 1, 2 and
 * 3 in that order, so the stream reads back into the same keys. A key's field is resolved through
 * the key's own entry reference.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;

import java.io.IOException;

/**
 * The order of a search's rows: by fields of its entries, each ascending or descending. In the
 * tagged stream tag 1 (the entry id) starts a key, tag 2 is the field id, an empty tag 3 means
 * descending.
 */
public class DSearchSorting extends DArray {

	public class Key extends DObject {

		public Key(DProperty object) {
			super(object, null, 0x20);
		}

		@Override
		public void storeTaggedContent(TaggedWriter out) throws IOException {
			entry.storeTaggedContentAs(1, out);
			field.storeTaggedContentAs(2, out);
			descending.storeTaggedContentAs(3, out);
		}

		/**
		 * entry must be declared before field, because field takes it in its constructor; field
		 * initialisers run in order, so reordering them would hand field a null reference.
		 */
		protected final DPropertySearchEntry entry = new DPropertySearchEntry(this, "entry", 0);
		protected final DPropertySearchField field = new DPropertySearchField(this, "field", 0, entry);
		protected final DPropertyBool descending = new DPropertyBool(this, "descending", 4098);
	}

	public DSearchSorting(DProperty object, String name) {
		super(object, name, 2);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		Key key = null;
		while (in.next()) {
			switch (in.getCurrentTag()) {
			case 1 :
				key = new Key(this);
				key.entry.loadTaggedContent(in);
				properties.add(key);
				break;
			case 2 :
				// Tags 2 and 3 need a key opened by an earlier tag 1, else IllegalStateException.
				if (key == null) throw new IllegalStateException();
				key.field.loadTaggedContent(in);
				break;
			case 3 :
				if (key == null) throw new IllegalStateException();
				key.descending.loadTaggedContent(in);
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
		return new Key(this);
	}
}

/*
 * Keeps a list of DLayoutItem entries in the inherited properties list. On load, each stream entry
 * is read through its own sub-stream reader. On store, each child is written back as a stream
 * under tag 1. Script array elements and assigned sources become new DLayoutItem children owned by
 * this list.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DLayoutItems extends DObject   {


	public DLayoutItems(DProperty object, String name) {
		super(object, name, 18);
	}

	@Override
	public boolean isDefault() {
		// Default only when option bit 2 is set and the list holds no items.
		return checkPropOptions(2) && properties.isEmpty();
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		while (in.next()) {
			TaggedReader stream = in.getSubStreamReader();
			final DLayoutItem item = new DLayoutItem(this);
			item.loadTaggedContent(stream);
			properties.add(item);
		}
	}

	@Override
	public DProperty loadScriptArrayItem(Object obj) {
		final DLayoutItem item = new DLayoutItem(this);
		item.loadScriptValue(obj);
		return item;
	}

	@Override
	protected void doAssign(DItem source) {
		if (checkAssignType(source, getClass())) {
			// Copies are appended to the current properties, and source entries that fail the
			// DLayoutItem type check are skipped.
			for (DProperty sourceProperty: ((DLayoutItems) source).properties) {
				if (checkAssignType(sourceProperty, DLayoutItem.class)) {
					DLayoutItem sourceField = (DLayoutItem) sourceProperty;
					// A new item owned by this list is filled from the source item, so the two
					// lists do not share children.
					DLayoutItem field = new DLayoutItem(this);
					field.assign(sourceField);
					properties.add(field);
				}
			}
		}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		for (DProperty p : properties)
			p.storeTaggedContentAsStream(1, out);
	}

}

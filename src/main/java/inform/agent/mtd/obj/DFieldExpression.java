/*
 * Holds one term of a field expression: an optional header plus a constant string, a field, an
 * external value and an operation argument, under tags 1 to 5. Loading reads tags until 0 into the
 * matching property; storing writes them directly into the given stream, without a substream
 * wrapper.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFieldExpression extends DObject {

	public DFieldExpression(DProperty object, String name) {
		super(object, name, 2);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		while ((tag = in.getNextTag()) != 0)
			switch (tag) {
				case 1: header.loadTaggedContent(in); break;
				case 3: field.loadTaggedContent(in); break;
				case 2: constValue.loadTaggedContent(in); break;
				case 4: externalValue.loadTaggedContent(in); break;
				case 5: operationArg.loadTaggedContent(in); break;
			}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		// Only the header is left out when default; tags 2 to 5 are always written, in numeric
		// order.
		if (!header.isDefault())
			header.storeTaggedContentAs(1, out);
		constValue.storeTaggedContentAs(2, out);
		field.storeTaggedContentAs(3, out);
		externalValue.storeTaggedContentAs(4, out);
		operationArg.storeTaggedContentAs(5, out);
	}

	@Override
	public boolean isDefault() {
		// A non-storable property never makes the term non-default, whatever its value.
		for (DProperty p : properties)
			if (!p.isDefault() && p.isStorable())
				return false;
		return true;
	}

	protected final DTagTermHeader header = new DTagTermHeader(this, "header");
	protected final DPropertyString constValue = new DPropertyString(this, "constValue", 2097154);
	protected final DPropertyDouble field = new DPropertyDouble(this, "field", 2);
	protected final DPropertyInt externalValue = new DPropertyInt(this, "externalValue", 2);
	protected final DPropertyDouble operationArg = new DPropertyDouble(this, "operationArg", 2);

}

/*
 * Loads and stores a search's computed fields, each an id, a name and an expression made of terms.
 * Loading walks a flat tag stream and attaches each tag to the item the last starting tag opened.
 * This happens at field level, and again at term level inside the nested stream of tag 3. Storing
 * has each item write itself in list order. A tag that arrives before any starting tag throws
 * IllegalStateException, and tags not listed are skipped.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.FieldExpression;
import inform.agent.db.types.DataType;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

/**
 * The fields of an advanced search, each an expression over its entries. In the tagged stream tag
 * 1 (the field id) starts a field, tag 2 is its name and tag 3 its expression, a nested stream.
 */
public class DSearchRootFields extends DArray {

	public class Field extends DObject {

		public Field(DProperty object) {
			super(object, null, 0x20);
		}

		@Override
		public void storeTaggedContent(TaggedWriter out) throws IOException {
			// The id is written with putInt32 every time, even at zero, because tag 1 is what
			// opens a field on reading; without it the name and expression would attach to the
			// previous field or throw.
			out.putInt32(1, id.getValue());
			name.storeTaggedContentAs(2, out);
			expression.storeTaggedContentAsNonEmptyStream(3, out);
		}

		protected final DPropertyInt id = new DPropertyInt(this, "id", 0x8000);
		protected final DPropertyString name = new DPropertyString(this, "name", 0x200002);
		protected final Expression expression = new Expression(this, "expression");
	}

	/**
	 * Reads back the terms that DSearchFieldExprItem writes: tag 7 (the kind) starts a term.
	 */
	public static class Expression extends DSearchFieldExpression {

		public Expression(DProperty object, String name) {
			super(object, name);
		}

		@Override
		public void loadTaggedContent(TaggedReader in) throws IOException {
			DSearchFieldExprItem item = null;
			while (in.next()) {
				if (in.getCurrentTag() == 7) {
					// Each term is created with this expression's parent (object, the Field) as
					// its parent, not with the expression itself.
					item = new DSearchFieldExprItem(object);
					// as after an assign: the scale is kept, and the tags below say which value slot
					item.scale.setStorable(true);
					item.kind.loadTaggedContent(in);
					properties.add(item);
					continue;
				}
				// A value tag seen before any tag 7 has no term to go into.
				if (item == null) throw new IllegalStateException();
				switch (in.getCurrentTag()) {
				case 3 : item.braceCount.loadTaggedContent(in); break;
				case 4 : item.entry.loadTaggedContent(in); break;
				case 5 : item.field.loadTaggedContent(in); break;
				case 6 : item.function.loadTaggedContent(in); break;
				case 15 : item.scale.loadTaggedContent(in); break;
				case 16 : item.parameter.loadTaggedContent(in); break;
				case 17 : item.typeCast.loadTaggedContent(in); break;
				case 18 : item.dataType.loadTaggedContent(in); break;
				case 10 :
					// Tag 10 serves both booleans and integers, and the term's dataType picks the
					// slot. That only works if tag 18 came earlier in the same term; if it comes
					// later or is missing, the value lands in valueInt.
					if (item.dataType.getValue() == DataType.BOOLEAN.toInt()) {
						// Any non-zero integer reads as true.
						item.valueBool.setValue(in.getInt() != 0);
						item.valueBool.setStorable(true);
					} else {
						item.valueInt.loadTaggedContent(in);
						item.valueInt.setStorable(true);
					}
					break;
				case 11 :
					item.valueDouble.loadTaggedContent(in);
					item.valueDouble.setStorable(true);
					break;
				case 13 :
					item.valueDateTime.loadTaggedContent(in);
					item.valueDateTime.setStorable(true);
					break;
				case 12 : {
					// The text goes to valueString for a TypedValue term and to value for every
					// other kind, so tag 7 must come before tag 12, as the loop requires anyway.
					DPropertyString value = item.kind.getValue() == FieldExpression.Kind.TypedValue.toInt() ? item.valueString : item.value;
					value.loadTaggedContent(in);
					value.setStorable(true);
					break;
				}
				}
			}
		}
	}

	public DSearchRootFields(DProperty object, String name) {
		super(object, name, 2);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		Field field = null;
		while (in.next()) {
			switch (in.getCurrentTag()) {
			case 1 :
				field = new Field(this);
				field.id.loadTaggedContent(in);
				properties.add(field);
				break;
			case 2 :
				if (field == null) throw new IllegalStateException();
				field.name.loadTaggedContent(in);
				break;
			case 3 :
				if (field == null) throw new IllegalStateException();
				// The expression has its own sub-stream reader, so term tags such as 3 or 12
				// inside it are not taken for field tags.
				field.expression.loadTaggedContent(in.getSubStreamReader());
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
		// A blank Field parented to this list, used when the array needs a new item.
		return new Field(this);
	}
}

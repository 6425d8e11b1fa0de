/*
 * Stores a field expression as an ordered array of DSearchFieldExprItem terms. When loading from
 * script, each element's kind is inferred from which property it carries, and for literals the
 * matching typed slot is marked storable so the item later writes the right value tag. Copying
 * rebuilds each item, and storing writes the items' tags back to back.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.FieldExpression;
import inform.agent.db.types.DataType;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DSearchFieldExpression extends DArray {

	// *********************************************************************
	// Properties
	// *********************************************************************
	public DSearchFieldExpression(DProperty object, String name) {
		super(object, name, 2);
	}

	// *********************************************************************
	// JavaScript
	// *********************************************************************
	@Override
	public DProperty loadScriptArrayItem(Object obj) {
		// Elements are expected to be script objects; the cast fails otherwise.
		ScriptableObject source = (ScriptableObject) obj;
		// Items are owned by this array's owner, not by the array itself.
		DSearchFieldExprItem item = new DSearchFieldExprItem(object);

		// The first property found wins, in this order: entry, parameter, func, then the typed
		// values; for example, an element holding both entry and valueInt becomes a Field.
		if (source.has(item.entry.getPropName(), null)) {
			item.kind.setValue(FieldExpression.Kind.Field.toInt());
		} else if (source.has(item.parameter.getPropName(), null)) {
			item.kind.setValue(FieldExpression.Kind.Parameter.toInt());
		} else if (source.has(item.function.getPropName(), null)) {
			item.kind.setValue(FieldExpression.Kind.Function.toInt());
		} else if (source.has(item.valueInt.getPropName(), null)) {
			// For a typed literal, dataType is set and only valueInt is marked storable, so the
			// item's storeTaggedContent writes tag 10.
			item.kind.setValue(FieldExpression.Kind.TypedValue.toInt());
			item.dataType.setValue(DataType.INTEGER.toInt());
			item.valueInt.setStorable(true);
		} else if (source.has(item.valueBool.getPropName(), null)) {
			item.kind.setValue(FieldExpression.Kind.TypedValue.toInt());
			item.dataType.setValue(DataType.BOOLEAN.toInt());
			item.valueBool.setStorable(true);
		} else if (source.has(item.valueDouble.getPropName(), null)) {
			item.kind.setValue(FieldExpression.Kind.TypedValue.toInt());
			item.dataType.setValue(DataType.FLOAT.toInt());
			item.valueDouble.setStorable(true);
		} else if (source.has(item.valueDateTime.getPropName(), null)) {
			item.kind.setValue(FieldExpression.Kind.TypedValue.toInt());
			item.dataType.setValue(DataType.DATE_TIME.toInt());
			item.valueDateTime.setStorable(true);
		} else if (source.has(item.valueString.getPropName(), null)) {
			item.kind.setValue(FieldExpression.Kind.TypedValue.toInt());
			item.dataType.setValue(DataType.STRING.toInt());
			item.valueString.setStorable(true);
		} else {
			// An element with none of the checked properties is treated as an untyped value with
			// dataType 0 and is written from value.
			item.kind.setValue(FieldExpression.Kind.Value.toInt());
			item.dataType.setValue(0);
			item.value.setStorable(true);
		}
		
		// Kind and storable flags are set before the element's properties are read in.
		item.loadScriptValue(obj);

		return item;
	}

	@Override
	public void loadScriptContent(ScriptableObject obj) {
		super.loadScriptContent(obj);

		// The owner chain must reach a DSearchRoot exactly three levels up; otherwise the cast
		// throws ClassCastException.
		DSearch search = ((DSearchRoot) object.object.object).search;
		search.getRootTableDescriptor();
	}

	// *********************************************************************
	// Assign
	// *********************************************************************
	@Override
	protected void doAssign(DItem source) {
		if (!checkAssignType(source, getClass())) return;

		// Source items of other types are skipped, and copies are appended.
		for (DProperty sourceProperty : ((DSearchFieldExpression) source).properties) {
			if (!(sourceProperty instanceof DSearchFieldExprItem)) continue;

			DSearchFieldExprItem sourceItem = (DSearchFieldExprItem) sourceProperty;
			DSearchFieldExprItem item = new DSearchFieldExprItem(object);
			item.assign(sourceItem);

			properties.add(item);
		}
	}

	// *********************************************************************
	// Output to file
	// *********************************************************************
	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		// No count or separator is written, so each item's tags follow directly after the previous
		// item's.
		for (DProperty p : properties) {
			if (p instanceof DSearchFieldExprItem) {
				p.storeTaggedContent(out);
			}
		}
	}
}

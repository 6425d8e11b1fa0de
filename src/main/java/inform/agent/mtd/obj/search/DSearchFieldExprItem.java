/*
 * Represents one term of a search field expression: a field reference, function, parameter, system
 * field or literal, with a brace count and an optional type cast. Literal values live in several
 * typed slots, and their storable flags, set when the item is built or copied, decide which single
 * slot storeTaggedContent writes. storeTaggedContent emits fixed tags for the descriptive
 * properties, then the scale only for truncating and rounding functions, then at most one value
 * tag.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.sql.engine.Function;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDateTime;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DSearchFieldExprItem extends DObject {

	// *********************************************************************
	// Types
	// *********************************************************************
	public static final String[] KIND_NAMES = new String[] { "field", "function", "value", "parameter", "systemField", "typedValue" };
	public static final String[] TYPE_CAST_NAMES = new String[] { "", "bool", "number" };
	public static final String[] FUNCTION_NAMES = new String[] { "", "add", "div", "mul", "sub",
			"day", "month", "year", "roundTo", "notNullValue", "abs",
			"hour", "minute", "second", "extractDate", "firstValue",
			"blobSize", "mod", "inline", "quarter", "trunc",
			"monthsBetween", "truncDateYear", "truncDateMonth", "truncDateQuarter", "truncDateHour", 
			"toDate", "toNumber",
			"addMonths", "regexpSubstr", "addSeparators", "daysBetween", "numberToString",
			"truncDateWeek", "addDays", "dateValue", "pramValues", "delimiter", "monthEndDate",
	};

	// *********************************************************************
	// Properties
	// *********************************************************************
	protected final DPropertyEnum kind = new DPropertyEnum(this, "kind", 0x8004, KIND_NAMES);
	protected final DPropertyInt braceCount = new DPropertyInt(this, "braceCount", 0x8002);

	protected final DPropertySearchEntry entry = new DPropertySearchEntry(this, "entry", 2);
	/**
	 * field is tied to entry, so the field it names belongs to the entry selected above.
	 */
	protected final DPropertySearchField field = new DPropertySearchField(this, "field", 2, entry);
	/**
	 * The parameter reuses the search-field property in its Parameter kind.
	 */
	protected final DPropertySearchField parameter = new DPropertySearchField(this, "parameter", 2, DPropertySearchField.Kind.Parameter);
	protected final DPropertyEnum typeCast = new DPropertyEnum(this, "typeCast", 0x8002, TYPE_CAST_NAMES);
	protected final DPropertyEnum function = new DPropertyEnum(this, "func", 0x8002, FUNCTION_NAMES);
	protected final DPropertyInt scale = new DPropertyInt(this, "scale", 0x8008);

	protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 0x8006, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
	protected final DPropertyBool valueBool = new DPropertyBool(this, "valueBool", 0x8008);
	protected final DPropertyInt valueInt = new DPropertyInt(this, "valueInt", 0x8008);
	protected final DPropertyDouble valueDouble = new DPropertyDouble(this, "valueDouble", 0x8);
	protected final DPropertyDateTime valueDateTime = new DPropertyDateTime(this, "valueDateTime", 0x8);
	protected final DPropertyString valueString = new DPropertyString(this, "valueString", 0x8);

	/**
	 * Untyped literal, used when no typed slot is storable.
	 */
	protected final DPropertyString value = new DPropertyString(this, "value", 0x8);

	// *********************************************************************
	// Constructor and Properties
	// *********************************************************************
	public DSearchFieldExprItem(DProperty object) {
		// The item has no property name because items are reached as array elements.
		super(object, null, 0x120);
	}

	// *********************************************************************
	// Assign
	// *********************************************************************
	@Override
	protected void doAssign(DItem obj) {
		super.doAssign(obj);
		DSearchFieldExprItem source = (DSearchFieldExprItem) obj;
		
		// kind and dataType are copied explicitly, and the storable flags are mirrored from the
		// source so the copy writes the same value slot as the original.
		kind.assign(source.kind);
		dataType.assign(source.dataType);

		// scale is marked storable whatever the source's flag.
		scale.setStorable(true);
		value.setStorable(source.value.isStorable());
		valueInt.setStorable(source.valueInt.isStorable());
		valueBool.setStorable(source.valueBool.isStorable());
		valueDouble.setStorable(source.valueDouble.isStorable());
		valueDateTime.setStorable(source.valueDateTime.isStorable());
		valueString.setStorable(source.valueString.isStorable());
	}

	// *********************************************************************
	// File storage
	// *********************************************************************
	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		kind.storeTaggedContentAs(7, out);
		braceCount.storeTaggedContentAs(3, out);

		entry.storeTaggedContentAs(4, out);
		field.storeTaggedContentAs(5, out);
		function.storeTaggedContentAs(6, out);
		parameter.storeTaggedContentAs(16, out);
		typeCast.storeTaggedContentAs(17, out);
		dataType.storeTaggedContentAs(18, out);
		
		// The scale under tag 15 matters only for Trunc and RoundTo, so other functions never
		// write it.
		if (function.getValue() == Function.Trunc.toInt() || function.getValue() == Function.RoundTo.toInt()) {
			scale.storeTaggedContentAs(15, out);
		}

		// Slots are tried in a fixed order and only the first storable one is written; if none is
		// storable, no value tag appears.
		if (valueInt.isStorable()) {
			valueInt.storeTaggedContentAs(10, out);
		} else if (valueBool.isStorable()) {
			// A boolean shares tag 10 with integers and is written as 1 for true and 0 for false.
			out.putInt32(10, valueBool.getValue() ? 1 : 0);
		} else if (valueDouble.isStorable()) {
			valueDouble.storeTaggedContentAs(11, out);
		} else if (valueDateTime.isStorable()) {
			valueDateTime.storeTaggedContentAs(13, out);
		} else if (valueString.isStorable()) {
			valueString.storeTaggedContentAs(12, out);
		} else if (value.isStorable()) {
			// The untyped value is also written under tag 12, the same tag as valueString.
			value.storeTaggedContentAs(12, out);
		}
	}
}

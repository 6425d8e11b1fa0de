/*
 * Holds a search entry's parameter bindings as an array of DSearchEntryParameter items, which are
 * read from a flat tagged stream, copied, loaded from script and written back. loadTaggedContent
 * treats each tag 1 record as the start of a new parameter and applies every later tag to that
 * most recent parameter until the next tag 1. update refreshes data types from a ParametersList by
 * id. storeTaggedContent writes a tag 150 marker followed by each parameter's own tags, and writes
 * nothing when the array is default.
 */
package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;

import java.io.IOException;

public class DSearchEntryParameters extends DArray {

	// *********************************************************************
	// Constructor and properties
	// *********************************************************************
	public DSearchEntryParameters(DProperty object) {
		super(object, "parameters", 2);
	}

	protected boolean entryBindable = false;

	// *********************************************************************
	// Tagged Input / Output
	// *********************************************************************
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		// Most recent parameter started by tag 1; later tags attach to it.
		DSearchEntryParameter param = null;

		while (in.next()) {
			switch (in.getCurrentTag()) {
			case 1 :
				in.checkCurrentTag(1, 8);

				// The eight-byte record holds id at offset 0 and dataType at offset 4, both read
				// as little-endian ints.
				byte[] raw = in.getRaw();
				int offset = 0;

				param = new DSearchEntryParameter(this);
				properties.add(param);

				param.id.setValue(LittleEndian.getInt(raw, offset)); offset += 4;
				param.dataType.setValue(LittleEndian.getInt(raw, offset));

				break;

			case 7 :
				// A tag arriving before any tag 1 has no parameter to attach to, so it throws
				// IllegalStateException.
				if (param == null) throw new IllegalStateException();
				param.ignored.loadTaggedContent(in);
				break;

			case 9 :
				if (param == null) throw new IllegalStateException();
				param.dateFunction.loadTaggedContent(in);
				break;

			case 10 :
				if (param == null) throw new IllegalStateException();
				// Tags 10 to 14 and 38 each append one value in stream order, so a run of tags
				// builds a list; for example 10, 10, 12 gives two ints and then a string.
				param.values.value.add(in.getInt());
				break;

			case 11 :
				if (param == null) throw new IllegalStateException();
				param.values.value.add(in.getDouble());
				break;

			case 12 :
				if (param == null) throw new IllegalStateException();
				param.values.value.add(in.getString());
				break;

			case 13 :
				if (param == null) throw new IllegalStateException();
				// Dates are read in the server time zone held by Core.
				param.values.value.add(in.getDate(Core.serverTimeZoneHost));
				break;

			case 14 :
				if (param == null) throw new IllegalStateException();
				// Tag 14 appends an explicit null entry to the list.
				param.values.value.add(null);
				break;

			case 15 :
				if (param == null) throw new IllegalStateException();
				// Tag 15 empties the values gathered so far for this parameter; later value tags
				// start a new list.
				param.values.value.clear();
				break;

			case 17 :
				if (param == null) throw new IllegalStateException();
				param.constant.loadTaggedContent(in);
				break;

			case 21 :
				param.parameterBind.loadTaggedContent(in);
				break;

			case 32 : {
				if (param == null) throw new IllegalStateException();
				param.entryBind.loadTaggedContent(in);
				break;
			}

			case 33 : {
				if (param == null) throw new IllegalStateException();
				param.fieldBind.loadTaggedContent(in);
				break;
			}

			case 38 :
				if (param == null) throw new IllegalStateException();
				param.values.value.add(in.getRaw());
				break;
			}
		}
	}

	// *********************************************************************
	// Assign
	// *********************************************************************
	@Override
	protected void doAssign(DItem source) {
		// Copies are appended to this array's existing items, and source items that are not
		// DSearchEntryParameter are skipped.
		if (!checkAssignType(source, getClass())) return;

		for (DProperty sourceProperty : ((DSearchEntryParameters) source).properties) {
			if (!checkAssignType(sourceProperty, DSearchEntryParameter.class)) continue;

			DSearchEntryParameter sourceParameter = (DSearchEntryParameter) sourceProperty;
			// Each parameter is rebuilt with this array as owner and filled by assign, rather than
			// shared with the source.
			DSearchEntryParameter parameter = new DSearchEntryParameter(this);
			parameter.assign(sourceParameter);

			properties.add(parameter);
		}
	}

	// *********************************************************************
	// JavaScript
	// *********************************************************************
	@Override
	public DProperty loadScriptArrayItem(Object obj) {
		DSearchEntryParameter parameter = new DSearchEntryParameter(this);
		parameter.loadScriptValue(obj);
		return parameter;
	}

	protected void update(ParametersList parameters) {
		// A null or empty list changes nothing.
		if (parameters == null || parameters.isEmpty()) return;

		for (DProperty property : properties) {
			if (property instanceof DSearchEntryParameter) {
				DSearchEntryParameter bind = (DSearchEntryParameter) property;

				// Parameters are matched by id; a binding whose id is not in the list keeps its
				// stored dataType.
				Parameter parameter = parameters.get(bind.id.getValue());
				if (parameter == null) continue;

				bind.dataType.setValue(parameter.getDataType().toInt());
			}
		}
	}

	// *********************************************************************
	// Output to file
	// *********************************************************************
	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		// A default array writes no tags at all, not even the 150 marker.
		if (isDefault()) return;

		out.putEmpty(150);

		for (DProperty p : properties) {
			if (p instanceof DSearchEntryParameter) {
				p.storeTaggedContent(out);
			}
		}
	}

	// *********************************************************************
	// Factory
	// *********************************************************************
	@Override
	public DProperty getDefaultArrayItem() {
		// The template item has no owner.
		return new DSearchEntryParameter(null);
	}

}

package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyValues;

import java.io.IOException;

/**
 * The value that an entry over another search gives to one of that search's parameters: fixed
 * values, a parameter of this search, or a field of one of its entries. Written in the records
 * that DSearchEntryParameters reads.
 */
public class DSearchEntryParameter extends DObject {

	public DSearchEntryParameter(DProperty object) {
		super(object, null, 0x20);
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		byte[] header = new byte[8];
		LittleEndian.setInteger(id.getValue(), header, 0);
		LittleEndian.setInteger(dataType.getValue(), header, 4);
		out.putRaw(1, header);
		ignored.storeTaggedContentAs(7, out);
		dateFunction.storeTaggedContentAs(9, out);
		values.storeTaggedValues(out);
		constant.storeTaggedContentAs(17, out);
		parameterBind.storeTaggedContentAs(21, out);
		entryBind.storeTaggedContentAs(32, out);
		fieldBind.storeTaggedContentAs(33, out);
	}

	protected final DPropertyInt id = new DPropertyInt(this, "id", 0x8000);
	protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 0x8000, 1, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
	protected final DPropertyBool ignored = new DPropertyBool(this, "ignored", 4098);
	protected final DPropertyEnum dateFunction = new DPropertyEnum(this, "dateFunction", 32770, DATE_TIME_FUNCTION_NAMES);
	/** dataType must stay above values, which takes it */
	protected final DPropertyValues values = new DPropertyValues(this, "values", dataType);
	protected final DPropertyBool constant = new DPropertyBool(this, "constant", 4098);
	protected final DPropertySearchField parameterBind = new DPropertySearchField(this, "parameterBind", 2, DPropertySearchField.Kind.Parameter);
	protected final DPropertySearchEntry entryBind = new DPropertySearchEntry(this, "entryBind", 2);
	protected final DPropertySearchField fieldBind = new DPropertySearchField(this, "fieldBind", 2, entryBind);
}

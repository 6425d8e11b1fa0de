/*
 * Groups the settings of one datamodel field, which are a name, event scripts, a value of one of
 * several kinds, sort and null flags, and moves them to and from a tagged stream as a nested
 * block. storeTaggedContent writes fieldId under tag 30, then each non-default child under its own
 * tag, then an empty tag 31. loadTaggedContent reads child tags until it meets tag 31 or a zero
 * tag. The three flag properties use presence option 1<<12, so their tags carry no payload.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DPropertyDatamodelField extends DObject
{
	public DPropertyDatamodelField(DProperty object)
	{
		super(object,null,32);
	}
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Reads until getNextTag returns 0 or the closing tag 31 appears; a tag missing from the
		// switch passes through without any action.
		int tag; while( (tag = in.getNextTag())!=0 )
		{
			switch( tag )
			{
				case 32 : fieldName.loadTaggedContent(in); break;
				case 33 : fieldOnChange.loadTaggedContent(in); break;
				case 45 : fieldOnBeforeChange.loadTaggedContent(in); break;
				case 48 : fieldMustInputMessage.loadTaggedContent(in); break;
				case 49 : fieldOnValidate.loadTaggedContent(in); break;
				case 39 : valueFieldDs.loadTaggedContent(in); break;
				case 40 : valueFieldId.loadTaggedContent(in); break;
				case 42 : valueConst.loadTaggedContent(in); break;
				case 37 : valueString.loadTaggedContent(in); break;
				case 35 : valueInt.loadTaggedContent(in); break;
				case 36 : valueDouble.loadTaggedContent(in); break;
				case 38 : valueDatatime.loadTaggedContent(in); break;
				// Flag tags 41, 46 and 43 carry no payload: their presence alone sets the flag,
				// which matches the empty tag that DPropertyBool writes under option 1<<12.
				case 41 : valueRecord.value = true; break;
				case 46 : valueNull.value = true; break;
				case 43 : notNull.value = true; break;
				case 52 : sortModificator.loadTaggedContent(in); break;
				case 31 : return;
			}
		}
	}
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		// When every storable child is at its default, nothing is written, not even tag 30 or the
		// closing tag.
		if( isDefault() ) return;
		// Once the block is being written, fieldId always goes first as a plain 32-bit int, with
		// no default check.
		out.putInt32(30,fieldId.value);
		if( !fieldName.isDefault() ) fieldName.storeTaggedContentAs(32,out);
		if( !fieldOnChange.isDefault() ) fieldOnChange.storeTaggedContentAs(33,out);
		if( !valueString.isDefault() ) valueString.storeTaggedContentAs(37,out);
		if( !fieldOnBeforeChange.isDefault() ) fieldOnBeforeChange.storeTaggedContentAs(45,out);
		if( !fieldMustInputMessage.isDefault() ) fieldMustInputMessage.storeTaggedContentAs(48,out);
		if( !fieldOnValidate.isDefault() ) fieldOnValidate.storeTaggedContentAs(49,out);
		if( !valueFieldDs.isDefault() ) valueFieldDs.storeTaggedContentAs(39,out);
		if( !valueFieldId.isDefault() ) valueFieldId.storeTaggedContentAs(40,out);
		if( !valueConst.isDefault() ) valueConst.storeTaggedContentAs(42,out);
		if( !valueInt.isDefault() ) valueInt.storeTaggedContentAs(35,out);
		if( !sortModificator.isDefault() ) sortModificator.storeTaggedContentAs(52,out);
		if( !valueDouble.isDefault() ) valueDouble.storeTaggedContentAs(36,out);
		if( !valueDatatime.isDefault() ) valueDatatime.storeTaggedContentAs(38,out);
		if( !valueRecord.isDefault() ) valueRecord.storeTaggedContentAs(41,out);
		if( !notNull.isDefault() ) notNull.storeTaggedContentAs(43,out);
		if( !valueNull.isDefault() ) valueNull.storeTaggedContentAs(46,out);
		// Empty tag 31 closes the block and loadTaggedContent returns on it, so it must stay the
		// last write.
		out.putEmpty(31);
	}
	public boolean isDefault()
	{
		// Only storable children count here; a non-default child that is not storable does not
		// make the field non-default.
		for(DProperty p:properties) if( !p.isDefault() && p.isStorable() ) return false;
		return true;
	}

	/**
	 * String children default to "" under option bit 2, so an empty string counts as default and
	 * is skipped on store.
	 */
	protected final DPropertyString fieldName  = new DPropertyString(this,"fieldName",(1<<19)|2,"");
	protected final DPropertyString fieldOnChange = new DPropertyString(this,"fieldOnChange",(1<<19)|2,"");
	protected final DPropertyString valueString = new DPropertyString(this,"valueString",(1<<19)|2,"");
	protected final DPropertyString fieldOnBeforeChange = new DPropertyString(this,"fieldOnBeforeChange",(1<<19)|2,"");
	protected final DPropertyString fieldMustInputMessage = new DPropertyString(this,"fieldMustInputMessage",(1<<19)|2,"");
	protected final DPropertyString fieldOnValidate = new DPropertyString(this,"fieldOnValidate",(1<<19)|2,"");
	protected final DPropertyInt    fieldId    = new DPropertyInt(this,"fieldId",(1<<15)|2);
	protected final DPropertyInt    valueFieldDs = new DPropertyInt(this,"valueFieldDs",(1<<15)|2);
	protected final DPropertyInt    valueFieldId = new DPropertyInt(this,"valueFieldId",(1<<15)|2);
	protected final DPropertyInt    valueConst = new DPropertyInt(this,"valueConst",(1<<15)|2);
	protected final DPropertyInt	  valueInt   = new DPropertyInt(this,"valueInt",(1<<15)|2);
	protected final DPropertyInt	  sortModificator = new DPropertyInt(this,"sortModificator",2);
	protected final DPropertyDouble valueDouble = new DPropertyDouble(this,"valueDouble",2);
	protected final DPropertyDouble valueDatatime = new DPropertyDouble(this,"valueDatatime",2);
	/**
	 * Flags default to false and, under 1<<12, are written as an empty tag only when true.
	 */
	protected final DPropertyBool   valueRecord = new DPropertyBool(this,"valueRecord",(1<<1)|(1<<12));
	protected final DPropertyBool   notNull    = new DPropertyBool(this,"isNotNull",(1<<1)|(1<<12));
	protected final DPropertyBool   valueNull  = new DPropertyBool(this,"isValueNull",(1<<1)|(1<<12));
}

/*
 * Boolean property stored either as a tagged bool or, under option bit 1<<12 or 1<<13, as the bare
 * presence of an empty tag. Values also come from scripts and generic objects through ValueCaster,
 * and from another DPropertyBool through doAssign.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

public class DPropertyBool extends DProperty
{
	public DPropertyBool(DProperty object,String name,int tagOption)
	{
		this(object,name,tagOption,false);
	}
	public DPropertyBool(DProperty object,String name,int tagOption,boolean defaultValue)
	{
		super(object,name,tagOption);
		this.defaultValue = defaultValue;
		this.value        = defaultValue;
	}
	public boolean getValue()
	{
		return value;
	}
	public void setValue(boolean value)
	{
		this.value = value;
	}
	public void assignValue(Object value)
	{
		this.value = ValueCaster.toBoolean(value);
	}
	@Override
	public boolean isDefault()
	{
		return checkPropOptions(2) && value==defaultValue;
	}
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Under 1<<12 the tag's presence means true and under 1<<13 it means false, and no payload
		// is read. The options must match those that storeTaggedContentAs used when writing.
		if( checkPropOptions(1<<12) ) value = true;
		else if( checkPropOptions(1<<13) ) value = false;
		else value = in.getBoolean();
	}
	protected void doAssign(DItem source)
	{
		// When checkAssignType rejects the source, nothing is copied and the current value stays.
		if( !checkAssignType(source,getClass()) ) return;
		value = ((DPropertyBool)source).value;
	}
	@Override
	public void loadScriptValue(Object obj)
	{
		value = ValueCaster.toBoolean(obj);
	}
	public void storeTaggedContentAs(int tag,TaggedWriter out) throws IOException
	{
		if( !isStorable() || isDefault() ) return;
		// Under a presence option, only the value that the tag stands for is written as an empty
		// tag; the other value writes no tag at all.
		if( checkPropOptions(1<<12) ) { if(value) out.putEmpty(tag); }
		else if( checkPropOptions(1<<13) ) { if(!value) out.putEmpty(tag); }
		else out.putBool(tag,value);
	}
	@Override
	public int storeTextContent(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		addComma(textContentAddProp(textOptions,out,level,name,value),needComma);
		return 1;
	}
	@Override
	public int storeSpec(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		// Spec output names the type as bool.
		addComma(textContentAddPropName(textOptions,out,level,name,"bool"),needComma);
		return 1;
	}

	protected boolean value, defaultValue;
}

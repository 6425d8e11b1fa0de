/*
 * A double property with a default. Its value comes from a tagged record, a script value or
 * another property of the same class. It is written as a tagged double, as text followed by an
 * optional comment from getComment, or as a "double" spec entry. The tagged record is skipped when
 * the value still equals its default under option 2.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

public class DPropertyDouble extends DProperty
{
	public DPropertyDouble(DProperty object,String name,int propOptions)
	{
		this(object,name,propOptions,0);
	}
	public DPropertyDouble(DProperty object,String name,int propOptions,double defaultValue)
	{
		super(object,name,propOptions);
		this.defaultValue = defaultValue;
		this.value        = defaultValue;
	}
	public double getValue()
	{
		return value;
	}
	public void setValue(double value)
	{
		this.value = value;
	}
	@Override
	public boolean isDefault()
	{
		// Without option 2 the value never counts as default, so storeTaggedContentAs does not
		// skip it on that ground. The comparison is exact: a NaN default never matches.
		return checkPropOptions(2) && value==defaultValue;
	}
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		value = in.getDouble();
	}
	protected void doAssign(DItem source)
	{
		// When checkAssignType rejects the source, the current value is kept.
		if( !checkAssignType(source,getClass()) ) return;
		value = ((DPropertyDouble)source).value;
	}
	@Override
	public void loadScriptValue(Object obj)
	{
		value = ValueCaster.toDouble(obj);
	}
	public void storeTaggedContentAs(int tag,TaggedWriter out) throws IOException
	{
		if( !isStorable() || isDefault() ) return;
		out.putDouble(tag,value);
	}
	@Override
	public int storeTextContent(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		addComma(addComment(textContentAddProp(textOptions,out,level,name,value),getComment()),needComma);
		return 1;
	}
	@Override
	public int storeSpec(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		addComma(textContentAddPropName(textOptions,out,level,name,"double"),needComma);
		return 1;
	}
	protected String getComment()
	{
		return null;
	}

	protected double value, defaultValue;
}

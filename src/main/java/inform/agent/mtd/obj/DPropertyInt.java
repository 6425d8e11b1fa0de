/*
 * An int property whose options choose both its tagged width and its text format. Reading and
 * writing test the width options in the same order, so a value written as a byte or short is read
 * back at that width. In hex mode, script input is cut to 32 bits and the text is printed as hex.
 * getComment lets subclasses print what the value refers to after it.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

/**
 * An integer property. The options choose its tagged width (1<<17 a byte, 1<<16 a short, else an
 * int) and hex text (1<<14).
 */
public class DPropertyInt extends DProperty
{
	public DPropertyInt(DProperty object,String name,int propOptions)
	{
		this(object,name,propOptions,0);
	}
	public DPropertyInt(DProperty object,String name,int propOptions,int defaultValue)
	{
		super(object,name,propOptions);
		this.defaultValue = defaultValue;
		this.value        = defaultValue;
	}
	public int getValue()
	{
		return value;
	}
	public void setValue(int value)
	{
		this.value = value;
	}
	@Override
	public boolean isDefault()
	{
		return checkPropOptions(2) && value==defaultValue;
	}
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// The byte option is tested first, so when both 1<<17 and 1<<16 are set the value is a
		// byte.
		if( checkPropOptions(1<<17) ) value = in.getByte();
		else if( checkPropOptions(1<<16) ) value = in.getShort();
		else value = in.getInt();
	}
	protected void doAssign(DItem source)
	{
		if( !checkAssignType(source,getClass()) ) return;
		value = ((DPropertyInt)source).value;
	}
	@Override
	public void loadScriptValue(Object obj)
	{
		// In hex mode the number is taken as a long and cut to its low 32 bits. For example,
		// 0xFFFFFFFF (4294967295) becomes -1.
		if( isHexFormat() ) value = (int)ValueCaster.toNumber(obj).longValue();
		else value = ValueCaster.toInt(obj);
	}
	public void storeTaggedContentAs(int tag,TaggedWriter out) throws IOException
	{
		if( !isStorable() || isDefault() ) return;
		// The casts keep only the low 8 or 16 bits. For example, 300 written as a byte becomes 44,
		// and it reads back as 44.
		if( checkPropOptions(1<<17) ) out.putInt08(tag,(byte)value);
		else if( checkPropOptions(1<<16) ) out.putInt16(tag,(short)value);
		else out.putInt32(tag,value);
	}
	@Override
	public int storeTextContent(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		if( isHexFormat() ) textContentAddHexProp(textOptions,out,level,name,value);
		else textContentAddProp(textOptions,out,level,name,value);
		// The comment and comma are added after the value in both the hex and the decimal branch.
		addComma(addComment(out,getComment()),needComma);
		return 1;
	}
	@Override
	public int storeSpec(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		addComma(textContentAddPropName(textOptions,out,level,name,"int"),needComma);
		return 1;
	}
	/**
	 * @return what the value refers to, printed after it as a comment, or null
	 */
	protected String getComment()
	{
		return null;
	}

	protected int value, defaultValue;
}

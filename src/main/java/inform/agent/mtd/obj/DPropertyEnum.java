/*
 * Integer property limited to a named set of values: mapNames gives the names and mapValues, when
 * present, the matching codes; without mapValues a name's index is its code. stringToValue turns
 * strings into codes and mapValue turns codes back into names, and these feed setValue, the
 * comments in text output and the spec listing. The tagged form is a byte, short or int chosen by
 * option bits, or a bare tag under 1<<12.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

public class DPropertyEnum extends DProperty
{
	public DPropertyEnum(DProperty object,String name,int propOptions,String[] mapNames)
	{
		this(object,name,propOptions,0,null,mapNames);
	}
	public DPropertyEnum(DProperty object,String name,int propOptions,int[] mapValues,String[] mapNames)
	{
		this(object,name,propOptions,0,mapValues,mapNames);
	}
	public DPropertyEnum(DProperty object,String name,int propOptions,int defaultValue,String[] mapNames)
	{
		this(object,name,propOptions,defaultValue,null,mapNames);
	}
	public DPropertyEnum(DProperty object,String name,int propOptions,int defaultValue,int[] mapValues,String[] mapNames)
	{
		this(object,name,propOptions,defaultValue,mapValues,mapNames,null);
	}
	public DPropertyEnum(DProperty object,String name,int propOptions,int defaultValue,int[] mapValues,String[] mapNames,String[] mapTranslatedNames)
	{
		super(object,name,propOptions);
		this.mapValues = mapValues;
		this.mapNames = mapNames;
		this.mapTranslatedNames = mapTranslatedNames;
		this.defaultValue = defaultValue;
		this.value        = defaultValue;
	}
	public static String mapValue(int value,String[] mapNames)
	{
		return mapValue(value,null,mapNames);
	}
	/**
	 * Without mapValues the value is an index into mapNames; with mapValues, the first equal code
	 * is found and the name at that index is returned. The result is null when nothing matches, as
	 * with value 5 and only three names.
	 */
	public static String mapValue(int value,int[] mapValues,String[] mapNames)
	{
		if( mapValues==null )
		{
			if( 0 <= value && value < mapNames.length ) return mapNames[value];
		}
		else for(int index=0;index<mapValues.length;index++) if( mapValues[index]==value ) return mapNames[index];
		return null;
	}
	public int getValue()
	{
		return value;
	}
	public void setValue(int value)
	{
		this.value = value;
	}
	public void setValue(String value)
	{
		this.value = stringToValue(value);
	}
	public void setDefaultValue(int value)
	{
		// Sets both the current and the default value, so the property counts as default right
		// afterwards.
		this.value = defaultValue = value;
	}
	public void assignValue(Object value)
	{
		setValue(ValueCaster.toString(value));
	}
	@Override
	public boolean isDefault()
	{
		return checkPropOptions(2) && value==defaultValue;
	}
	public boolean scriptable()
	{
		// Under option 1<<9, a property still at its default value is not scriptable.
		return super.scriptable() && (!checkPropOptions(1<<9) || value!=defaultValue);
	}
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Under 1<<12 the tag has no payload and its presence means 1. Otherwise 1<<17 reads a
		// byte, 1<<16 a short and anything else an int, and storeTaggedContentAs must pick the
		// same width.
		if( checkPropOptions(1<<12) ) value = 1;
		else if( checkPropOptions(1<<17) ) value = in.getByte();
		else if( checkPropOptions(1<<16) ) value = in.getShort();
		else value = in.getInt();
	}
	protected void doAssign(DItem source)
	{
		if( !checkAssignType(source,getClass()) ) return;
		value = ((DPropertyEnum)source).value;
	}
	@Override
	public void loadScriptValue(Object obj)
	{
		// Under 1<<14 the number goes through a long and is narrowed to int, keeping the low 32
		// bits, so 4294967295 becomes -1.
		if( checkPropOptions(1<<14) ) value = (int)ValueCaster.toNumber(obj).longValue();
		else value = ValueCaster.toInt(obj);
	}
	public void storeTaggedContentAs(int tag,TaggedWriter out) throws IOException
	{
		if( !isStorable() || isDefault() ) return;
		// Under 1<<12 only the value 1 is written, as an empty tag. The narrower widths cast the
		// value, so 300 written as a byte becomes 44.
		if( checkPropOptions(1<<12) ) { if(value==1) out.putEmpty(tag); }
		else if( checkPropOptions(1<<17) ) out.putInt08(tag,(byte)value);
		else if( checkPropOptions(1<<16) ) out.putInt16(tag,(short)value);
		else out.putInt32(tag,value);
	}
	@Override
	public int storeTextContent(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		if( isHexFormat() ) textContentAddHexProp(textOptions,out,level,name,value);
		else textContentAddProp(textOptions,out,level,name,value);
		final String v = mapValue(value);
		if( v != null ) out.append("/*").append(v).append("*/");
		addComma(out,needComma);
		return 1;
	}
	@Override
	public int storeSpec(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		// When bit 0x10 of textOptions is set, the name and colon prefix are left out.
		if( (textOptions&0x10)==0 ) addTextShiftLn(textOptions,out,level).append(name).append(": ");
		addTextShiftLn(textOptions,out,level).append("<");
		for(int i=0;i<mapNames.length;i++)
		{
			addComma(out,i!=0);
			// Without mapValues, each name's code is its index.
			final int value = mapValues!=null ? mapValues[i]:i;
			if( isHexFormat() ) { addTextShiftLn(textOptions,out,level+1).append("0x").append(Integer.toHexString(value)); }
			else {addTextShiftLn(textOptions,out,level+1).append(value); }
			out.append(" /*").append(mapNames[i]).append("*/");
		}
		addTextShiftLn(textOptions,out,level).append(">");
		return 1;
	}
	protected int stringToValue(String value)
	{
		// Remembers the first case-insensitive match, which is used only when no exact match is
		// found.
		int validIndex = -1;
		if( !Strings.isVoid(value) )
		{
			for(int index=0;index<mapNames.length;index++)
			{
				final String name = mapNames[index];
				// An exact, case-sensitive match returns at once.
				if( value.equals(name) ) return mapValues==null ? index:mapValues[index];
				if( validIndex<0 && value.equalsIgnoreCase(name) ) validIndex = index;
			}
		}
		if( validIndex < 0 )
		{
			// With no name match, the string must be a decimal integer, and any parse failure, a
			// null string included, becomes IllegalArgumentException. With names off and on, "on"
			// gives 1, "ON" gives 1 through the fallback, and "7" gives 7.
			try { return Integer.parseInt(value); }
			catch(Throwable e) { throw new IllegalArgumentException("Illegal value \""+value+"\""); }
		}
		return mapValues==null ? validIndex:mapValues[validIndex];
	}
	protected String mapValue(int value)
	{
		return mapValue(value,mapValues,mapNames);
	}

	protected final int[]    mapValues;
	protected final String[] mapNames;
	protected final String[] mapTranslatedNames;
	protected int value, defaultValue;
}

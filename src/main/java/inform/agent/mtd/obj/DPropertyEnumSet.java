/*
 * Enum property whose value is a bit set, where each name's code is a bit position. setValue
 * parses a list of names into OR-ed bits, and storeTextContent lists the names of the bits that
 * are set. Tagged storage, the spec and the other setters are inherited from DPropertyEnum.
 */
package inform.agent.mtd.obj;

public class DPropertyEnumSet extends DPropertyEnum
{
	public DPropertyEnumSet(DProperty object,String name,int tagOption,int defaultValue,String[] mapNames)
	{
		super(object,name,tagOption,defaultValue,mapNames);
	}
	public DPropertyEnumSet(DProperty object,String name,int tagOption,int defaultValue,int[] mapValues,String[] mapNames)
	{
		super(object,name,tagOption,defaultValue,mapValues,mapNames);
	}
	public DPropertyEnumSet(DProperty object,String name,int tagOption,String[] mapNames)
	{
		super(object,name,tagOption,mapNames);
	}
	public DPropertyEnumSet(DProperty object,String name,int tagOption,int[] mapValues,String[] mapNames)
	{
		super(object,name,tagOption,mapValues,mapNames);
	}
	public void setValue(String value)
	{
		// Clears the set first, then reads words separated by spaces, commas, semicolons or
		// brackets; for example, "[a, c]" with names a, b, c sets bits 0 and 2, giving 5.
		this.value = 0; int start = skipSeparators(value,0), count = value.length();
		while( start<count )
		{
			final int end = nextWord(value,start); if( end==start ) break;
			// Each word goes through stringToValue, so a word that is neither a name nor an
			// integer throws, and the bits set before it stay set.
			final int v = stringToValue(value.substring(start,end));
			start = end;
			this.value |= (1<<v);
			start = skipSeparators(value,start);
		}
	}
	public int storeTextContent(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		textContentAddHexProp(textOptions,out,level,name,value);
		boolean comma = false;
		// Bits 0 to 31 are checked in turn; a set bit with no name is shown by its number.
		for(int i=0;i<32;i++)
			if( (value&(1<<i))!=0 )
			{
				if( comma ) out.append(", ");
				else { comma = true; out.append("/*"); }
				final String v = mapValue(i);
				if( v!=null ) out.append(v);
				else out.append(i);
			}
		if( comma ) out.append("*/");
		addComma(out,needComma);
		return 1;
	}
	private static int skipSeparators(String name,int offset)
	{
		final int count = name.length(); while( offset<count )
			switch( name.charAt(offset) )
			{
				case ' ' : case ',' : case ';' : case '[' : case ']' : offset++; break;
				default : return offset;
			}
		return offset;
	}
	private static int nextWord(String name,int offset)
	{
		final int count = name.length(); while( offset<count )
			switch( name.charAt(offset) )
			{
				case ' ' : case ',' : case ';' : case '[' : case ']' : return offset;
				default : offset++; break;
			}
		return offset;
	}
}

/*
 * Keeps the security settings as an opaque byte array. Tagged records are read and written as a
 * raw payload, text output prints the bytes as hex, and script input parses a hex string back into
 * bytes. Under option 2 the property counts as default when Memory.isVoid holds for the array.
 */
package inform.agent.mtd.obj;

import inform.adt.Memory;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

/**
 * Security settings kept as the payload of their record, printed as hex.
 */
public class DPropertySecurity extends DProperty
{
	public DPropertySecurity(DProperty object,String name)
	{
		super(object,name,2);
	}
	@Override
	public boolean isDefault()
	{
		return checkPropOptions(2) && Memory.isVoid(value);
	}
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		value = in.getRaw();
	}
	public void storeTaggedContentAs(int tag,TaggedWriter out) throws IOException
	{
		if( !isStorable() || isDefault() ) return;
		out.putRaw(tag,value);
	}
	protected void doAssign(DItem source)
	{
		if( !checkAssignType(source,getClass()) ) return;
		value = ((DPropertySecurity)source).value;
	}
	@Override
	public void loadScriptValue(Object obj)
	{
		final String hex = ValueCaster.toString(obj);
		// Each pair of hex digits gives one byte, so "0a0b" becomes {10, 11}. A null string yields
		// an empty array. A trailing odd digit is dropped by the division, and a non-hex pair
		// makes Integer.parseInt throw NumberFormatException.
		value = new byte[hex==null ? 0:hex.length()/2];
		for(int i=0;i<value.length;i++) value[i] = (byte)Integer.parseInt(hex.substring(2*i,2*i+2),16);
	}
	@Override
	public int storeTextContent(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		addComma(textContentAddProp(textOptions,out,level,name,toHex(value)),needComma);
		return 1;
	}

	/**
	 * Starts as an empty array, not null.
	 */
	protected byte[] value = new byte[0];
}

/*
 * Holds an action reference as a component, a namespace code and an action id, and packs all three
 * into one fixed 6-byte raw tagged value. loadTaggedContent and storeTaggedContentAs share the
 * same layout: 4 bytes of little-endian component value, then 1 byte of namespace code, then 1
 * byte of action id.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DPropertyAction extends DObject
{
	public DPropertyAction(DProperty object,String name)
	{
		super(object,name,2);
	}
	public boolean isDefault()
	{
		// Counts as default only when option bit 2 is set and the component value is 0; namespace
		// and actionId play no part.
		return checkPropOptions(2) && component.value==0;
	}
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		byte[] content = in.getRaw();
		int offset = 0;
		component.setValue(LittleEndian.getInt(content,offset)); offset+=4;
		namespace = NS.get(content[offset]); offset++;
		// Masked with 0xFF so that a byte of 0xC8 reads as 200, not -56.
		actionId.setValue(content[offset] & 0xFF);
	}
	public void storeTaggedContentAs(int tag,TaggedWriter out) throws IOException
	{
		if( !isStorable() || isDefault() ) return;
		int offset = 0;
		byte[] raw = new byte[6];
			LittleEndian.setInteger(component.value,raw,offset); offset+=4;
			raw[offset++] = (byte)namespace.value;
			raw[offset] = (byte)actionId.value;
		out.putRaw(tag,raw);
	}

				protected enum NS
				{
					none(0),common(1),components(2),datamodel(3); private final int value; NS(int value)
					{
						this.value = value;
					}
					public int toInt()
					{
						return value;
					}
					public static NS get(int value)
					{
						for(NS t:values()) if( t.toInt()==value ) return t;
						return none;
					}
				}
	protected NS namespace = NS.none;
	protected final DPropertyComponent component = new DPropertyComponent(this,"component");
	protected final DPropertyInt actionId = new DPropertyInt(this,"actionId",1<<15);
}

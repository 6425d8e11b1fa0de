package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * The action of a tab sheet, stored as record 52: an int action id followed by a nested stream.
 */
public class DPropertyTabAction extends DObject
{
	public DPropertyTabAction(DProperty object,String name,int propOptions)
	{
		super(object,name,propOptions);
	}
	public void setActionId(int actionId)
	{
		this.actionId.value = actionId;
	}
	@Override
	public boolean isDefault()
	{
		return checkPropOptions(2) && actionId.value==0 && unhandledItems.isEmpty();
	}
	/**
	 * Writes the whole record 52.
	 */
	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final byte[] id = new byte[4];
		LittleEndian.setInteger(actionId.value,id,0);
		data.write(id);
		final TaggedWriter stream = new TaggedWriter(data);
		super.storeTaggedContent(stream);
		stream.flush();
		out.putRaw(52,data);
	}

	protected final DPropertyInt actionId = new DPropertyInt(this,"actionId",1<<15);
}

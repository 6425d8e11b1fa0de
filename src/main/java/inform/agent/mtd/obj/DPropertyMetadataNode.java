package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

/**
 * A node reference read from the current record, or from the record 151 that follows an empty
 * marker.
 */
public class DPropertyMetadataNode extends DPropertyNodeRef
{
	public DPropertyMetadataNode(DProperty object,String name)
	{
		this(object,name,0);
	}
	public DPropertyMetadataNode(DProperty object,String name,int propOptions)
	{
		super(object,name,propOptions);
	}
	public DPropertyMetadataNode(DProperty object,String name,int propOptions,double defaultValue)
	{
		super(object,name,propOptions,defaultValue);
	}
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		value = in.getNodeID();
	}
}

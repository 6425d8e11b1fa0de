package inform.agent.mtd.obj;

import inform.agent.mtd.MtdEngine;

/**
 * A reference to a metadata node by its id; the node's name is printed after it.
 */
public class DPropertyNodeRef extends DPropertyDouble
{
	public DPropertyNodeRef(DProperty object,String name,int propOptions)
	{
		super(object,name,propOptions);
	}
	public DPropertyNodeRef(DProperty object,String name,int propOptions,double defaultValue)
	{
		super(object,name,propOptions,defaultValue);
	}
	@Override
	protected String getComment()
	{
		return value != 0 ? MtdEngine.tryGetNodeName(value) : null;
	}
}

/*
 * Integer property holding a datasource id, able to describe itself in a readable comment by
 * looking the id up in the enclosing component container.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.agent.mtd.MtdEngine;

public class DPropertyDatasource extends DPropertyInt
{
	public DPropertyDatasource(DProperty object,String name)
	{
		this(object,name,(1<<15)|2);
	}
	public DPropertyDatasource(DProperty object,String name,int propOptions)
	{
		// Bit 1<<15 is always OR-ed into the caller's options; the shorter constructor also adds
		// option 2.
		super(object,name,(1<<15)|propOptions);
	}
	protected String getComment()
	{
		// A value of 0 gives no comment, and -1 stands for the parameters entry.
		if( value==0 ) return null;
		if( value==-1 ) return "parameters";
		DComponentContainer componentContainer = getComponentContainer();
		DDatasource datasource = componentContainer != null ? componentContainer.findDatasource(value):null;
		if( datasource != null )
		{
			String caption = datasource.description.value;
			// When there is no description, the caption is the node name of searchNode, or of
			// tableNode when searchNode is 0.
			if( Strings.isVoid(caption) ) caption = MtdEngine.tryGetNodeName(datasource.searchNode.value==0 ? datasource.tableNode.value:datasource.searchNode.value);
			if( !Strings.isVoid(datasource.scriptName.value) )
			{
				if( Strings.isVoid(caption) ) caption = "";
				return caption+" ["+datasource.scriptName.value+"]";
			}
			if( !Strings.isVoid(caption) ) return caption;
		}
		// Reached when no datasource matches, or when one matches but has neither a caption nor a
		// script name.
		return "???";
	}
	protected Class componentClass = null;
}

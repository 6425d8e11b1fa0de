/*
 * Integer property holding a field id whose readable comment is resolved in one of three ways:
 * from the table behind a datasource, from datamodel parameters, or through a lookup in the
 * component container. Each constructor fixes one source, which is datasource, uid or tableNodeId,
 * and leaves the other two null. getComment tries them in the order tableNodeId, then the
 * datasource's type, then uid.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;

public class DPropertyField extends DPropertyInt
{
	public DPropertyField(DProperty object,String name,int tagOption,DDatamodelNode datasource)
	{
		super(object,name,(1<<15)|tagOption);
		this.datasource = datasource;
		this.uid = null;
		this.tableNodeId = null;
	}
	public DPropertyField(DProperty object,String name,int tagOption,DPropertyInt uid)
	{
		super(object,name,(1<<15)|tagOption);
		this.datasource = null;
		this.uid = uid;
		tableNodeId = null;
	}
	public DPropertyField(DProperty object,String name,int tagOption,DPropertyDouble tableNodeId)
	{
		super(object,name,(1<<15)|tagOption);
		this.datasource = null;
		this.uid = null;
		this.tableNodeId = tableNodeId;
	}
	protected String getComment()
	{
		if( value != 0 )
		{
			// A value of 0 here means no table was found, and the field lookup below runs only for
			// a non-zero table id.
			double tableId = 0;
			if( tableNodeId != null )
			{
				tableId = tableNodeId.value;
			}
			else if( datasource instanceof DDatasource )
					{ tableId = ((DDatasource)datasource).tableNode.value; }
			else if( datasource instanceof DDatamodel )
			{
				final DDatamodel datamodel = (DDatamodel)datasource;
				// A datamodel source resolves the value directly as a parameter id and returns
				// here, never reaching the table lookup. With only a caption, the comment is the
				// caption; with only a script name, it is [name].
				for(DProperty p:datamodel.parameters.properties) if( p instanceof DParameter )
				{
					final DParameter parameter = (DParameter)p;
					if( parameter.id.value==value )
					{
						final String caption = parameter.caption.value;
						final String scriptName = parameter.scriptName.value;
						if( Strings.isVoid(caption) ) return Strings.isVoid(scriptName) ? null:"["+scriptName+"]";
						if( Strings.isVoid(scriptName) ) return caption;
						return caption+" ["+scriptName+"]";
					}
				}
			}
			else if( uid!=null && uid.value != 0 )
			{
				final DComponentContainer componentContainer = getComponentContainer();
				if( componentContainer != null )
				{
					// A uid of -1 selects a container parameter rather than a datasource; this is
					// the same -1 that DPropertyDatasource shows as parameters.
					if( uid.value==-1 )
					{
						final DParameter parameter = componentContainer.findParameter(value);
						if( parameter != null )
						{
							final String n = parameter.scriptName.value;
							if( !Strings.isVoid(n) ) return parameter.caption.value+" ["+n+"]";
							else return parameter.caption.value;
						}
					}
					else { final DDatasource datasource = componentContainer.findDatasource(uid.value);
						if( datasource != null ) tableId = datasource.tableNode.value; }
				}
			}
			if( tableId != 0 )
			{
				final TableDescriptor table = TableDescriptor.getIfExists(tableId);
				if( table != null )
				{
					final FieldDescriptor field = table.getFieldDescriptor(value);
					if( field != null )
					{
						final String n = field.getIdent();
						if( !Strings.isVoid(n) ) return field.getCaption()+" ["+n+"]";
						else return field.getCaption();
					}
				}
			}
			// A non-zero value that resolves to no parameter or field still gets ???, while a
			// value of 0 gets no comment.
			return "???";
		}
		return null;
	}
	protected final DDatamodelNode datasource;
	protected final DPropertyInt uid;
	protected final DPropertyDouble tableNodeId;
}

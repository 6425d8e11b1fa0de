package inform.agent.mtd.obj;

/**
 * A reference to a component of the form by its id.
 */
public class DPropertyComponent extends DPropertyInt
{
	public DPropertyComponent(DProperty object,String name)
	{
		super(object,name,(1<<15)|2);
	}
}

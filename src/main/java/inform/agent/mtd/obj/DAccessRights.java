package inform.agent.mtd.obj;

/**
 * Access rights, kept as the payload of their record.
 */
public class DAccessRights extends DPropertySecurity
{
	public DAccessRights(DProperty object,String name)
	{
		super(object,name);
	}
}

/*
 * Object-style property with option 2, holding a metadata node, a DDmBinding, and integer
 * datasource, field and control references.
 */
package inform.agent.mtd.obj;

public class DParamAssocForm extends DObject {

	public DParamAssocForm(DProperty object, String name) {
		super(object,  name, 2);
	}
	
	
	@Override
	public boolean isDefault() {
		// Default depends only on option bit 2 and the node; parameters and the three integer
		// fields are not checked.
		return checkPropOptions( 2 ) && node.isDefault();
	}
	
	protected final DPropertyMetadataNode node = new DPropertyMetadataNode(this, "node", 2);
	protected final DDmBinding parameters = new DDmBinding(this);	
	protected final DPropertyInt datasource = new DPropertyInt(this, "datasource",  32770);
	protected final DPropertyInt field = new DPropertyInt(this, "field",  32770);
	protected final DPropertyInt control = new DPropertyInt(this, "control",  32770);
	
}

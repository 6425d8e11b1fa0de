/*
 * One step of a field path, pairing a metadata table with a field property bound to that table.
 */
package inform.agent.mtd.obj;

public class DFieldPathItem extends DObject {

	public DFieldPathItem(DProperty object) {
		super(object, null, 32);
	}

	protected DPropertyMetadataNode table = new DPropertyMetadataNode(this, "table");
	protected DPropertyField field = new DPropertyField(this, "field", 32768, table);

}

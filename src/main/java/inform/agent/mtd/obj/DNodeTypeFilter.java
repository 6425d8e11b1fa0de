/*
 * Array of integer node types. Script elements and assigned entries become unnamed DPropertyInt
 * children with options 32800. Text output always has bit 0x10 set.
 */
package inform.agent.mtd.obj;

public class DNodeTypeFilter extends DArray {

	public DNodeTypeFilter(DProperty object, String name) {
		super(object, name, 258);
	}

	@Override
	public DProperty loadScriptArrayItem(Object obj) {
		DPropertyInt nodeType = new DPropertyInt(this, null, 32800);
		nodeType.loadScriptValue(obj);
		return nodeType;
	}
	
	@Override
	protected void doAssign(DItem source) {
		if (checkAssignType(source, getClass())) {
			for (DProperty sourceProperty: ((DNodeTypeFilter) source).properties) {
				// Source entries that are not DPropertyInt are skipped, and each kept entry is
				// copied into a new child.
				if (checkAssignType(sourceProperty, DPropertyInt.class)) {
					DPropertyInt sourceItem = (DPropertyInt) sourceProperty;
					DPropertyInt item = new DPropertyInt(this, null, 32800);
					item.assign(sourceItem);
					properties.add(item);
				}
			}
		}
	}

	@Override
	public int storeTextContent(int textOptions, StringBuilder sb, int level, boolean needComma) {
		// Bit 0x10 is ORed into whatever options the caller passed before delegating.
		return super.storeTextContent(textOptions | 0x10, sb, level, needComma);
	}

	@Override
	public DProperty getDefaultArrayItem() {
		// The default item uses options 0, unlike the 32800 given to loaded and assigned items.
		return new DPropertyInt(this, null, 0);
	}

}

package inform.agent.mtd.obj.search;

import inform.adt.Strings;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;

/**
 * A reference to an entry of the enclosing search by its entry id.
 */
public class DPropertySearchEntry extends DPropertyInt {

	public DPropertySearchEntry(DProperty object, String name, int propOptions) {
		super(object, name, (1 << 15) | propOptions);
	}

	/**
	 * @return the entry, or null; a property outside the root (sorting, search options) looks in
	 *         the root of its search
	 */
	public DSearchEntry getEntry() {
		DSearchEntryContainer container = DSearch.findEntryContainer(this);
		for (DProperty p = object; container == null && p != null; p = p.object) {
			if (p instanceof DSearch) container = ((DSearch) p).root;
		}
		return container != null ? container.findEntry(value) : null;
	}

	@Override
	protected String getComment() {
		if (value == 0) return null;
		DSearchEntry entry = getEntry();
		if (entry != null) {
			if (!Strings.isVoid(entry.scriptName.getValue())) return entry.scriptName.getValue();
			if (!Strings.isVoid(entry.description.getValue())) return entry.description.getValue();
			String name = MtdEngine.tryGetNodeName(entry.node.getValue());
			if (!Strings.isVoid(name)) return name;
		}
		return "???";
	}
}

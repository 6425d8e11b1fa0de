package inform.agent.mtd.obj.search;

import inform.agent.db.sql.engine.SearchEntry;
import inform.agent.mtd.obj.DProperty;

/**
 * The root entry of a search: the table that it searches.
 */
public class DSearchTableEntry extends DSearchEntry {

	public DSearchTableEntry(DProperty object, String name) {
		super(object, name);
	}

	@Override
	public int entryKind() {
		return SearchEntry.Kind.Table.typeId;
	}
}

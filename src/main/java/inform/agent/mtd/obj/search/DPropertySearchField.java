package inform.agent.mtd.obj.search;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;

/**
 * A field id of a search entry's table (the entry fixed, or named by another property), or the id
 * of a parameter of the enclosing search.
 */
public class DPropertySearchField extends DPropertyInt {

	public enum Kind {
		Field,
		Parameter
	}

	public DPropertySearchField(DProperty object, String name, int propOptions, DSearchEntry entry) {
		this(object, name, propOptions, Kind.Field, entry, null);
	}

	public DPropertySearchField(DProperty object, String name, int propOptions, DPropertySearchEntry entryRef) {
		this(object, name, propOptions, Kind.Field, null, entryRef);
	}

	public DPropertySearchField(DProperty object, String name, int propOptions, Kind kind) {
		this(object, name, propOptions, kind, null, null);
	}

	private DPropertySearchField(DProperty object, String name, int propOptions, Kind kind, DSearchEntry entry, DPropertySearchEntry entryRef) {
		super(object, name, (1 << 15) | propOptions);
		this.kind = kind;
		this.entry = entry;
		this.entryRef = entryRef;
	}

	/**
	 * A field prints its caption and column name; a parameter prints nothing.
	 */
	@Override
	protected String getComment() {
		if (value == 0 || kind == Kind.Parameter) return null;
		DSearchEntry e = entryRef != null ? entryRef.getEntry() : entry;
		TableDescriptor table = e != null ? TableDescriptor.getIfExists(e.tableId) : null;
		FieldDescriptor field = table != null ? table.getFieldDescriptor(value) : null;
		if (field == null) return "???";
		return field.getCaption() + " [" + field.getIdent() + "]";
	}

	protected final Kind kind;
	protected final DSearchEntry entry;
	protected final DPropertySearchEntry entryRef;
}

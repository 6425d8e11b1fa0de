package inform.agent.mtd.obj.search;

/**
 * An object that holds a tree of search entries and finds them by id.
 */
public interface DSearchEntryContainer {

	DSearchEntry findEntry(int entryId);
}

package inform.agent.db.sql.engine;

/**
 * An entry of a search: a table, a directory or another search joined into it.
 */
public final class SearchEntry {

    private SearchEntry() {
    }

    /**
     * The kind of an entry as its header stores it; the code is the index in DSearchEntry.KIND_NAMES.
     */
    public enum Kind {
        Table(0),
        Union(1),
        Directory(2),
        Error(3),
        None(4),
        Find(5);

        public final int typeId;

        Kind(int typeId) {
            this.typeId = typeId;
        }

        /**
         * @return the kind of the code; an unknown code is taken as None
         */
        public static Kind fromInt(int typeId) {
            for (Kind kind : values()) {
                if (kind.typeId == typeId) {
                    return kind;
                }
            }
            return None;
        }
    }
}

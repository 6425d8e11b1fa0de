package inform.agent.db.sql.engine;

/**
 * A saved search as the SQL engine runs it.
 */
public final class Search {

    private Search() {
    }

    /**
     * The kind of a search; its code is the index in DSearch.KIND_NAMES.
     */
    public enum Kind {
        Standard,
        Advanced,
        Procedure;

        public int toInt() {
            return ordinal();
        }

        /**
         * @return the kind of the code, or null for an unknown code
         */
        public static Kind fromInt(int value) {
            return value >= 0 && value < values().length ? values()[value] : null;
        }
    }
}

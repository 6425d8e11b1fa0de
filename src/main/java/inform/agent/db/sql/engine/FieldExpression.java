package inform.agent.db.sql.engine;

/**
 * An expression over the fields of a search.
 */
public final class FieldExpression {

    private FieldExpression() {
    }

    /**
     * The kind of a term; its code is the index in DSearchFieldExprItem.KIND_NAMES.
     */
    public enum Kind {
        Field,
        Function,
        Value,
        Parameter,
        SystemField,
        TypedValue;

        public int toInt() {
            return ordinal();
        }
    }
}

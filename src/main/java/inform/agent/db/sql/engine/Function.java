package inform.agent.db.sql.engine;

/**
 * Functions of field expressions that take a scale; the code is the index in
 * DSearchFieldExprItem.FUNCTION_NAMES.
 */
public enum Function {
    RoundTo(8),
    Trunc(20);

    private final int code;

    Function(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}

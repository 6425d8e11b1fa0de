package inform.agent.db.types;

import inform.adt.InformException;

import java.sql.Types;

/**
 * The data type of a value: its code in the stored metadata and its SQL type.
 */
public enum DataType {
    INTEGER(1, Types.INTEGER),
    FLOAT(2, Types.DOUBLE),
    STRING(3, Types.VARCHAR),
    DATE_TIME(4, Types.DATE),
    BOOLEAN(5, Types.BOOLEAN);

    private final int code;
    private final int sqlType;

    DataType(int code, int sqlType) {
        this.code = code;
        this.sqlType = sqlType;
    }

    public int toInt() {
        return code;
    }

    public int getSqlType() {
        return sqlType;
    }

    public static DataType fromInt(int code) {
        for (DataType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        throw new InformException("unknown data type " + code);
    }
}

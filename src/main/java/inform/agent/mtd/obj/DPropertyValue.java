/*
 * Holds one property value whose kind (null, integer, double, date or string) is set first, either
 * directly or from an SQL column type. That kind then decides how the value is read from a tagged
 * stream, cast from a script value and written as text. Both kind setters clear the stored value,
 * so the kind must be set before loading. Date values are read from the stream as doubles, the
 * same as Double values. When written as text, a date becomes a quoted, formatted string.
 */
package inform.agent.mtd.obj;

import inform.adt.DateTime;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;
import java.sql.Types;
import java.util.Date;

public class DPropertyValue extends DProperty {
    /**
     * Value kinds that select the read, cast and text-output branch in the methods below.
     */
    public enum Type {
        Null,
        Integer,
        Double,
        Date,
        String
    }

    public DPropertyValue(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    public Type getType() {
        return type;
    }

    /**
     * Clears the value so a value of the old kind is never kept under the new kind.
     */
    public void setType(Type type) {
        this.type = type;
        this.value = null;
    }

    /**
     * Maps the column's SQL type to a kind. NVARCHAR and VARCHAR map to String, and INTEGER and
     * BOOLEAN both map to Integer, so a boolean column holds an int. Any other SQL type, for
     * example BIGINT or TIMESTAMP, falls to Null, and the value is cleared in every case.
     */
    public void setDataType(DataType dt) {
        switch (dt.getSqlType()) {
            case Types.NVARCHAR:
            case Types.VARCHAR:
                type = Type.String;
                break;
            case Types.INTEGER:
            case Types.BOOLEAN:
                type = Type.Integer;
                break;
            case Types.DOUBLE:
                type = Type.Double;
                break;
            case Types.DATE:
                type = Type.Date;
                break;
            default:
                type = Type.Null;
                break;
        }
        this.value = null;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean isDefault() {
        // True whenever a kind is set, including the initial Null kind. It is false only after
        // setType(null).
        return type != null;
    }

    @Override
    public boolean isStorable() {
        // A property with no kind is never written, whatever the superclass allows.
        return type != null && super.isStorable();
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Reads exactly one stream value, chosen by the current kind. A Null kind reads nothing
        // from the stream.
        if (type != null) {
            switch (type) {
                case Null:
                    value = null;
                    break;
                case Integer:
                    value = in.getInt();
                    break;
                case Double:
                case Date:
                    value = in.getDouble();
                    break;
                case String:
                    value = in.getString();
                    break;
            }
        }
    }

    @Override
    public void loadScriptValue(Object val) {
        // A null script value resets the kind to Null. Any other value keeps the current kind and
        // is cast to the matching DataType, for example an Integer kind casts through
        // DataType.INTEGER.
        if (val == null) {
            type = Type.Null;
            value = null;
        } else {
            switch (type) {
                case Null:
                    value = null;
                    break;
                case Integer:
                    value = DPropertyValues.getCastedValue(DataType.INTEGER, val);
                    break;
                case Double:
                    value = DPropertyValues.getCastedValue(DataType.FLOAT, val);
                    break;
                case String:
                    value = DPropertyValues.getCastedValue(DataType.STRING, val);
                    break;
                case Date:
                    value = DPropertyValues.getCastedValue(DataType.DATE_TIME, val);
                    break;
            }
        }
    }

    @Override
    protected void doAssign(DItem item) {
        // Copies the value and kind only when checkAssignType accepts the source for this class.
        // The same value reference is assigned, not a new object.
        if (checkAssignType(item, getClass())) {
            DPropertyValue src = (DPropertyValue) item;
            value = src.value;
            type = src.type;
        }
    }

    @Override
    public int storeTextContent(int cmdOptions, StringBuilder txt, int indentLevel, boolean comma) {
        // Returns 1 when one "name: value" line was appended and 0 when nothing was written. The
        // comment from getComment and a trailing comma (controlled by the flag) are added to that
        // line.
        if (isStorable()) {
            switch (type) {
                case Null:
                    addComma(addComment(textContentAddProp(cmdOptions, txt, indentLevel, name, "null"), getComment()), comma);
                    return 1;
                case Integer:
                    addComma(addComment(textContentAddProp(cmdOptions, txt, indentLevel, name, ValueCaster.toInt(value)), getComment()), comma);
                    return 1;
                case Double:
                    addComma(addComment(textContentAddProp(cmdOptions, txt, indentLevel, name, ValueCaster.toDouble(value)), getComment()), comma);
                    return 1;
                case Date:
                    // Dates are written by hand as a quoted string. The format comes from
                    // DPropertyValues.createFormat, which is given the date itself converted
                    // through DateTime.fromUnixTime.
                    Date dt = ValueCaster.toDate(value);
                    addComma(addComment(addTextShiftLn(cmdOptions, txt, indentLevel).append(name).append(": ").append('"').append(DPropertyValues.createFormat(DateTime.fromUnixTime(dt.getTime())).format(dt)).append('"'), getComment()), comma);
                    return 1;
                case String:
                    addComma(addComment(textContentAddProp(cmdOptions, txt, indentLevel, name, ValueCaster.toString(value)), getComment()), comma);
                    return 1;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Hook for subclasses; here no comment is attached to the text line.
     */
    protected String getComment() {
        return null;
    }

    /**
     * Starts as Null, so a fresh instance is storable if the superclass allows it, and writes
     * "null".
     */
    protected Type type = Type.Null;
    protected Object value = null;
}

package inform.agent.scripts;

import inform.agent.db.types.DataType;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * A parameter of a script module or a search: its id, data type, script name and value.
 */
public class Parameter {

    private final int id;
    private final DataType dataType;
    private String name;
    private Object value;

    public Parameter(int id, DataType dataType) {
        this.id = id;
        this.dataType = dataType;
    }

    public int getId() {
        return id;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * @return the name that scripts know the parameter by
     */
    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Sets the value from its text, converted to the parameter's data type (a date and time as
     * 2024-05-31T14:30, in the server's time zone); null or empty text clears it.
     */
    public void setAsString(String text) {
        if (text == null || text.isEmpty()) {
            value = null;
            return;
        }
        switch (dataType) {
            case INTEGER:
                value = Integer.parseInt(text.trim());
                break;
            case FLOAT:
                value = Double.parseDouble(text.trim());
                break;
            case BOOLEAN:
                value = Boolean.parseBoolean(text.trim());
                break;
            case DATE_TIME:
                value = Date.from(LocalDateTime.parse(text.trim()).atZone(ZoneId.systemDefault()).toInstant());
                break;
            default:
                value = text;
        }
    }
}

package inform.agent.schemes.converters.vsdx;

/**
 * A row of the Field section, shown in the text where a fld marker with its IX stands.
 */
public class VsdxField {
    private final String ix;
    String Value;
    String Format;

    public VsdxField(String ix) {
        this.ix = ix;
    }

    public String getIX() {
        return ix;
    }

    void applyProperties(VsdxField src) {
        if (src == null) {
            return;
        }
        Value = VsdxUtils.pick(Value, src.Value, false);
        Format = VsdxUtils.pick(Format, src.Format, false);
    }

    /**
     * The field's value as text, or the given default when the field has none.
     */
    public String getText(String def) {
        return Value == null ? def : Value;
    }
}

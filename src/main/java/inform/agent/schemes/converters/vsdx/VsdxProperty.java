/*
 * Holds one Shape Data row as strings, lets a later row overlay an inherited one field by field,
 * and turns the row into a PrimParam.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.PrimParam;
import inform.agent.schemes.SchemeUtils;

/**
 * A row of the Shape Data (Property) section.
 */
public class VsdxProperty {
    String Name;
    String Del;
    public String Label;
    public String Prompt;
    public String Type;
    public String Format;
    public String Value;
    public String SortKey;
    public String Invisible;

    public VsdxProperty() {
    }

    public String getName() {
        return Name;
    }

    /**
     * Only the exact text "1" counts as deleted, so null, "0" or "true" all read as not deleted.
     */
    public boolean isDel() {
        return "1".equals(Del);
    }

    public boolean isVisible() {
        // An unset Invisible means visible; only "1" hides the row.
        return !"1".equals(Invisible);
    }

    /**
     * Each field of src that is not null replaces this row's value, because pick with skipUnset
     * false keeps the current value only for null. An empty string in src therefore still
     * overrides. A null src leaves the row as it is.
     */
    void applyProperties(VsdxProperty src) {
        if (src == null) {
            return;
        }
        Name = VsdxUtils.pick(Name, src.Name, false);
        Del = VsdxUtils.pick(Del, src.Del, false);
        Label = VsdxUtils.pick(Label, src.Label, false);
        Prompt = VsdxUtils.pick(Prompt, src.Prompt, false);
        Type = VsdxUtils.pick(Type, src.Type, false);
        Format = VsdxUtils.pick(Format, src.Format, false);
        Value = VsdxUtils.pick(Value, src.Value, false);
        SortKey = VsdxUtils.pick(SortKey, src.SortKey, false);
        Invisible = VsdxUtils.pick(Invisible, src.Invisible, false);
    }

    /**
     * The row as a parameter of a primitive: its name, label as caption, prompt, type, format,
     * value and sort key.
     */
    public PrimParam createPrimParam() {
        PrimParam param = new PrimParam();
        param.Name = Name;
        param.Caption = Label;
        param.Prompt = Prompt;
        // Type is the only field turned into a number; Del and Invisible are not carried into the
        // parameter.
        param.Type = SchemeUtils.convertInt(Type);
        param.Format = Format;
        param.Value = Value;
        param.SortKey = SortKey;
        return param;
    }
}

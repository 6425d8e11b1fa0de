package inform.agent.schemes.converters.vsdx;

/**
 * A row of the Character section. Size is in inches; Style bits: 1 bold, 2 italic, 4 underline.
 */
public class VsdxCharacter {
    public String IX;
    public String Font;
    public String Size;
    public String Style;
    public String Color;
    public String Case;
    public String Strikethru;
    public String FontScale;
    public String ColorTrans;
    public String Pos;
    public String DoubleULine;
    public String DoubleStrikethrough;

    public VsdxCharacter() {
    }

    void applyProperties(VsdxCharacter src) {
        applyProperties(src, false);
    }

    /**
     * Copies the set cells of src, but not IX. With skipUnset, empty and "Themed" values do not
     * overwrite either.
     */
    void applyProperties(VsdxCharacter src, boolean skipUnset) {
        if (src == null) {
            return;
        }
        Font = VsdxUtils.pick(Font, src.Font, skipUnset);
        Size = VsdxUtils.pick(Size, src.Size, skipUnset);
        Style = VsdxUtils.pick(Style, src.Style, skipUnset);
        Color = VsdxUtils.pick(Color, src.Color, skipUnset);
        Case = VsdxUtils.pick(Case, src.Case, skipUnset);
        Strikethru = VsdxUtils.pick(Strikethru, src.Strikethru, skipUnset);
        FontScale = VsdxUtils.pick(FontScale, src.FontScale, skipUnset);
        ColorTrans = VsdxUtils.pick(ColorTrans, src.ColorTrans, skipUnset);
        Pos = VsdxUtils.pick(Pos, src.Pos, skipUnset);
        DoubleULine = VsdxUtils.pick(DoubleULine, src.DoubleULine, skipUnset);
        DoubleStrikethrough = VsdxUtils.pick(DoubleStrikethrough, src.DoubleStrikethrough, skipUnset);
    }

    /**
     * Case 1 gives capitals, 2 capitals at the start of each word; anything else leaves the text.
     */
    public String applyCase(String text) {
        if (text == null) {
            return null;
        }
        switch (Case == null ? "" : Case) {
            case "1":
                return text.toUpperCase();
            case "2": {
                StringBuilder sb = new StringBuilder(text);
                for (int i = 0; i < sb.length(); i++) {
                    if (i == 0 || Character.isWhitespace(sb.charAt(i - 1))) {
                        sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
                    }
                }
                return sb.toString();
            }
            default:
                return text;
        }
    }
}

/*
 * Holds one Paragraph section row as raw cell strings and lays another row's values over it field
 * by field through VsdxUtils.pick.
 */
package inform.agent.schemes.converters.vsdx;

/**
 * A row of the Paragraph section; indents and spacing in inches.
 */
public class VsdxParagraph {
    /**
     * The row index; applyProperties leaves it unchanged, so a merged row keeps its own position.
     */
    public String IX;
    public String IndFirst;
    public String IndLeft;
    public String IndRight;
    public String SpLine;
    public String SpBefore;
    public String SpAfter;
    public String HorzAlign;
    public String Bullet;
    public String BulletStr;
    public String BulletFont;
    public String BulletFontSize;
    public String TextPosAfterBullet;
    public String Flags;

    public VsdxParagraph() {
    }

    /**
     * Shorthand for the two-argument form with skipUnset false.
     */
    void applyProperties(VsdxParagraph src) {
        applyProperties(src, false);
    }

    /**
     * Copies the set cells of src, but not IX; see VsdxCharacter.applyProperties.
     */
    void applyProperties(VsdxParagraph src, boolean skipUnset) {
        // A null src leaves every field as it was.
        if (src == null) {
            return;
        }
        // Each field takes the same pick call with the same skipUnset flag; a field added to the
        // class must also be added here, or it will not be merged.
        IndFirst = VsdxUtils.pick(IndFirst, src.IndFirst, skipUnset);
        IndLeft = VsdxUtils.pick(IndLeft, src.IndLeft, skipUnset);
        IndRight = VsdxUtils.pick(IndRight, src.IndRight, skipUnset);
        SpLine = VsdxUtils.pick(SpLine, src.SpLine, skipUnset);
        SpBefore = VsdxUtils.pick(SpBefore, src.SpBefore, skipUnset);
        SpAfter = VsdxUtils.pick(SpAfter, src.SpAfter, skipUnset);
        HorzAlign = VsdxUtils.pick(HorzAlign, src.HorzAlign, skipUnset);
        Bullet = VsdxUtils.pick(Bullet, src.Bullet, skipUnset);
        BulletStr = VsdxUtils.pick(BulletStr, src.BulletStr, skipUnset);
        BulletFont = VsdxUtils.pick(BulletFont, src.BulletFont, skipUnset);
        BulletFontSize = VsdxUtils.pick(BulletFontSize, src.BulletFontSize, skipUnset);
        TextPosAfterBullet = VsdxUtils.pick(TextPosAfterBullet, src.TextPosAfterBullet, skipUnset);
        Flags = VsdxUtils.pick(Flags, src.Flags, skipUnset);
    }
}

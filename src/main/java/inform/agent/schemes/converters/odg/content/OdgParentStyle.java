package inform.agent.schemes.converters.odg.content;

/**
 * The parent of a style (style:parent-style-name); style is null when the drawing does not
 * declare it.
 */
public class OdgParentStyle {

    public final OdgStyleStyle style;

    public OdgParentStyle(String parentStyleName) {
        style = new OdgAutomaticStyles(parentStyleName).getStyleByName(parentStyleName);
    }
}

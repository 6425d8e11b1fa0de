package inform.agent.schemes;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

/**
 * The computing context of a scheme: transforms of its objects and text measuring. GTM maps
 * scheme coordinates to the device.
 */
public class SchemeEngine {

    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    /** fonts are measured at this size in points and scaled */
    private static final float MEASURE_SIZE = 100f;

    public final Scheme scheme;
    public AffineTransform GTM = new AffineTransform();

    public SchemeEngine(Scheme scheme) {
        this.scheme = scheme;
    }

    /**
     * Resets the temporary state before a computation: the device transform to identity.
     */
    public void InitTmpProps() {
        GTM = new AffineTransform();
    }

    /**
     * Maps the object's coordinates to its parent's: p' = Org + Rotate(Angle) * Scale * (p + Center).
     */
    public static AffineTransform GenTransform(BaseGraphic bg) {
        AffineTransform t = AffineTransform.getTranslateInstance(bg.OrgX, bg.OrgY);
        TransformProps p = bg.TransProps;
        if (p != null) {
            t.rotate(Math.toRadians(p.Angle));
            t.scale(p.ScaleX, p.ScaleY);
            t.translate(p.CenterX, p.CenterY);
        }
        return t;
    }

    /**
     * @param points x, y pairs
     * @return the pairs through tm, in a new array
     */
    public static double[] MulPointsTM(AffineTransform tm, double[] points) {
        double[] result = new double[points.length];
        tm.transform(points, 0, result, 0, points.length / 2);
        return result;
    }

    /**
     * @return the angle in [0, 360)
     */
    public static double NormAngle(double degrees) {
        double a = degrees % 360d;
        return a < 0 ? a + 360d : a;
    }

    /**
     * Whether (x, y) lies in the rectangle, edges included, whichever way its sides are given.
     */
    public static boolean IsPointInRect(double left, double top, double right, double bottom, double x, double y) {
        return x >= Math.min(left, right) && x <= Math.max(left, right)
                && y >= Math.min(top, bottom) && y <= Math.max(top, bottom);
    }

    /**
     * The width in mm of text in a font of the given height in mm.
     *
     * @param style bits 1 bold, 2 italic
     */
    static double textWidth(String text, String fontName, int style, double heightMM) {
        if (text == null || text.isEmpty() || heightMM <= 0d)
            return 0d;
        Font font = new Font(fontName, style & (Font.BOLD | Font.ITALIC), (int) MEASURE_SIZE);
        return font.getStringBounds(text, FRC).getWidth() * heightMM / MEASURE_SIZE;
    }
}

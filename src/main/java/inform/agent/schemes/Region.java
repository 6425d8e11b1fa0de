package inform.agent.schemes;

/**
 * Closed sections of Bezier curves; each section's points run as in Spline.
 */
public class Region extends Polygon {

    @Override
    public int shapeType() {
        return 213;
    }
}

package inform.agent.schemes;

/**
 * An open chain of cubic Bezier segments: a start point, then two control points and an end
 * point per segment. Points left over after the last whole segment join by straight lines.
 */
public class Spline extends Polyline {

    private static final int STEPS = 16;

    @Override
    public int shapeType() {
        return 212;
    }

    /**
     * @return the curve as x, y pairs in own coordinates
     */
    public double[] calcPoints() {
        int n = Points.length;
        if (n == 0)
            return new double[0];
        int segments = (n - 1) / 3;
        int rest = n - 1 - segments * 3;
        double[] result = new double[(segments * STEPS + rest + 1) * 2];
        result[0] = Points[0].X;
        result[1] = Points[0].Y;
        int k = 2;
        for (int s = 0; s < segments; s++) {
            RealPoint p0 = Points[s * 3];
            RealPoint p1 = Points[s * 3 + 1];
            RealPoint p2 = Points[s * 3 + 2];
            RealPoint p3 = Points[s * 3 + 3];
            for (int i = 1; i <= STEPS; i++) {
                double t = (double) i / STEPS;
                double u = 1 - t;
                double a = u * u * u;
                double b = 3 * u * u * t;
                double c = 3 * u * t * t;
                double d = t * t * t;
                result[k++] = a * p0.X + b * p1.X + c * p2.X + d * p3.X;
                result[k++] = a * p0.Y + b * p1.Y + c * p2.Y + d * p3.Y;
            }
        }
        for (int i = n - rest; i < n; i++) {
            result[k++] = Points[i].X;
            result[k++] = Points[i].Y;
        }
        return result;
    }
}

package inform.agent.schemes;

/**
 * Rotation (Angle in degrees, about the origin), scale, and the shift of the content (CenterX,
 * CenterY, in own coordinates) of a graphic; see SchemeEngine.GenTransform.
 */
public class TransformProps {
    public double CenterX = 0d;
    public double CenterY = 0d;
    public double ScaleX = 1d;
    public double ScaleY = 1d;
    public double Angle = 0d;
}

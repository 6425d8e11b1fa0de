package inform.agent.schemes;

/**
 * A dimension line. The import makes none; it only tells them apart from other shapes.
 */
public abstract class Dimension extends BaseShape {
}

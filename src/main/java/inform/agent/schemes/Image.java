package inform.agent.schemes;

/**
 * A picture in the shape's box.
 */
public abstract class Image extends BaseShape {
}

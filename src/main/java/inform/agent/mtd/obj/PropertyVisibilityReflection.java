package inform.agent.mtd.obj;

/**
 * An owner that alone decides which of its properties are stored.
 */
public interface PropertyVisibilityReflection {

    boolean isPropVisible(DProperty property);
}

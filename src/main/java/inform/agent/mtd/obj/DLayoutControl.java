package inform.agent.mtd.obj;

/**
 * A control that places its children by a layout.
 */
public interface DLayoutControl {

    int getLayoutType();
}

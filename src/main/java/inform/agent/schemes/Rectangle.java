/*
 * A shape whose type code in scheme documents is 214.
 */
package inform.agent.schemes;

public class Rectangle extends BaseShape {

    @Override
    public int shapeType() {
        return 214;
    }
}

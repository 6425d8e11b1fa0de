/*
 * Registers a non-visual component of kind 7 with no properties of its own.
 */
package inform.agent.mtd.obj;

public class DSecurityComponent extends NonVisualComponent {
    public DSecurityComponent(int id, int options) {
        super(7, id, options);
    }
}

package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.List;

/**
 * The child shapes of a group.
 */
public class VsdxShapes {
    public final List<VsdxShape> shapes = new ArrayList<>();

    public void add(VsdxShape shape) {
        shapes.add(shape);
    }

    public int size() {
        return shapes.size();
    }

    public VsdxShape get(int index) {
        return shapes.get(index);
    }

    /**
     * A direct child with this ID, or null.
     */
    public VsdxShape get(String id) {
        for (VsdxShape s : shapes) {
            if (id.equals(s.ID)) {
                return s;
            }
        }
        return null;
    }
}

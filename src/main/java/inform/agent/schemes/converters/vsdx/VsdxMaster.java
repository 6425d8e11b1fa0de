package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.List;

/**
 * A master of the document or stencil with its top-level shapes.
 */
public class VsdxMaster {
    public final Vsdx vsdx;
    public String ID;
    public String Name;
    public String PageScale;
    public String DrawingScale;
    public boolean isHidden;
    public boolean isPatternFlags;
    public final List<VsdxShape> shapes = new ArrayList<>();

    public VsdxMaster(Vsdx vsdx) {
        this.vsdx = vsdx;
    }
}

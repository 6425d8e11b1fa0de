package inform.agent.schemes.converters.odg.content;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A draw:g, or the root that holds a page: its groups and shapes in document order.
 */
public class OdgGraphicGroup extends OdgFigure {

    public final List<OdgFigure> childShape = new ArrayList<>();

    public OdgGraphicGroup() {
    }

    public OdgGraphicGroup(Element element) {
        super(element);
    }

    public void add(OdgFigure figure) {
        childShape.add(figure);
    }
}

package inform.agent.schemes;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.VsdxGradientStops;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public class VsdxReader {

    private boolean isEmbeddingsVsdx = false;

    private boolean currentLayerColor;

    private double currentPageScale;
    private double koefScale = 1.0;

    private double currentLayerID;
    private Map<Double, PhxLayer> layers;

    private Map<String, BaseGraphic> containerObjects;
    /**
     * This map is consulted only as a fallback for relationship types 4 to 6.
     */
    private final Map<String, BaseGraphic> containerObjectsByName = new HashMap<>();
    private Map<String, VsdxShape> containerShapes;

    private VsdxUtils.VsdxShapeStyle currentShapeStyle = new VsdxUtils.VsdxShapeStyle();

    private SchemeEngine engine;


    /**
     * Does nothing unless both containerShapes and containerObjects are set. Objects are looked up
     * by the same shape id used as the key in containerShapes.
     */
    private void initContainers() {

        if (containerShapes == null || containerObjects == null)
            return;

        containerShapes.forEach((shapeId, shape) -> {

            BaseGraphic shapeObj = containerObjects.get(shapeId);

            Container container = null;

            if (shapeObj instanceof Container) {
                container = ((Container) shapeObj);
                if (container.Objects == null)
                    container.Objects = new ArrayList<>();

                // An empty container gets a placeholder rectangle sized to the shape in mm, on the
                // container's own layer.
                if (container.Objects.isEmpty()) {
                    Rectangle rect = new Rectangle();

                    rect.PenPattern = 5;
                    rect.BrushPattern = 1;
                    BaseGraphic.RealPoint size = shape.getShapeSizeMM();
                    rect.SideX = size.X;
                    rect.SideY = size.Y;

                    rect.setEngine(engine);
                    rect.ID = Core.generateId();
                    rect.LayerID = container.LayerID;
                    container.Objects.add(rect);
                }
            }

            if (container != null && shape.shapes != null) {

                int cntk = shape.shapes.size();
                for (int k = 0; k < cntk; k++) {
                    VsdxShape child = shape.shapes.get(k);
                    if (child == null)
                        continue;
                    if (child.getContainerType() == VsdxShape.ContainerType.HEADING) {
                        Container.HeadingContainer h = new Container.HeadingContainer();
                        h.id = child.avesID;

                        // Right maps to 1, Top to 2 and Bottom to 3. Anything else, null included,
                        // maps to 0.
                        if ("Right".equals(child.msvSDContainerHeadingEdge))
                            h.edge = 1;
                        else if ("Top".equals(child.msvSDContainerHeadingEdge))
                            h.edge = 2;
                        else if ("Bottom".equals(child.msvSDContainerHeadingEdge))
                            h.edge = 3;
                        else
                            h.edge = 0;

                        if (container.Headings == null)
                            container.Headings = new ArrayList<>();

                        container.Headings.add(h);
                    }
                }
            }

            if (shape.Relationships == null || shape.Relationships.isEmpty())
                return;

            for (String[] relations : shape.Relationships) {

                if (relations == null || relations.length < 2)
                    continue;

                String type = relations[0];

                switch (type) {

                    case "1":
                    case "3":
                    case "10":
                    case "11":
                        break;

                    // Only ids that resolve to an object with a nonzero ID are added; unknown ids
                    // are skipped without error.
                    case "2":
                        if (container != null) {
                            int cnt = relations.length;

                            for (int r = 1; r < cnt; r++) {
                                String bgID = relations[r];
                                BaseGraphic bg = containerObjects.get(bgID);

                                if (bg != null && bg.ID != 0)
                                    container.OrderRelationshipIds.add(bg.ID);
                            }
                        }
                        break;

                    // Types 4 to 6 always overwrite ContainerID, and they alone fall back to
                    // lookup by name.
                    case "4":
                    case "5":
                    case "6": {

                        // A single id is used as is; with several ids, findContainerId picks one.
                        String containerId = (relations.length == 2) ? relations[1] : findContainerId(relations);

                        if (containerId != null) {

                            BaseGraphic containerObj = containerObjects.get(containerId);

                            if (!(containerObj instanceof Container))
                                containerObj = containerObjectsByName.get(containerId);

                            if (containerObj instanceof Container) {

                                BaseGraphic bg = containerObjects.get(shapeId);

                                if (bg != null)
                                    bg.ContainerID = containerObj.ID;
                            }
                        }
                    }
                    break;

                    // Types 7 to 9 set ContainerID only while it is still 0, so they never replace
                    // a link already set by types 4 to 6 or by an earlier relationship.
                    case "7":
                    case "8":
                    case "9":
                    {
                        String containerId = (relations.length == 2) ? relations[1] : findContainerId(relations);

                        if (containerId != null) {

                            BaseGraphic containerObj = containerObjects.get(containerId);

                            if (containerObj instanceof Container) {

                                BaseGraphic bg = containerObjects.get(shapeId);

                                if (bg != null && bg.ContainerID == 0)
                                        bg.ContainerID = containerObj.ID;
                            }
                        }
                    }
                    break;

                }
            }
        });
    }

    private String findContainerId(String[] relations) {

        String result = null;

        if (relations == null || relations.length < 2)
            return result;

        // The assertion is checked only when assertions are enabled; otherwise an empty map just
        // means no candidate gets disabled.
        assert containerShapes != null && !containerShapes.isEmpty();

        HashSet<String> allIDs = new HashSet<>();
        for (int i = 1; i < relations.length; i++) {
            if (relations[i] == null || relations[i].isEmpty())
                continue;
            allIDs.add(relations[i]);
        }

        // ids contained in another candidate are not the outermost container
        HashSet<String> disabledIDs = new HashSet<>();
        // A candidate is dropped if another candidate points to it through a type 4, 5 or 6
        // relationship. If every candidate is dropped, the result is null.
        for (String id : allIDs) {
            VsdxShape shape = containerShapes.get(id);
            if (shape == null || shape.Relationships == null)
                continue;
            for (String[] rels : shape.Relationships) {
                if (rels == null || rels.length < 2)
                    continue;
                String type = rels[0];
                switch (type) {
                    case "4":
                    case "5":
                    case "6": {
                        for (int r = 1; r < rels.length; r++) {
                            String s = rels[r];
                            if (allIDs.contains(s)) {
                                disabledIDs.add(s);
                            }
                        }
                    }
                    break;

                    default:
                        break;

                }
            }
        }

        // The first surviving id wins, in the order the relationship lists them.
        for (int i = 1; i < relations.length; i++) {
            String s = relations[i];
            if (s == null || s.isEmpty() || disabledIDs.contains(s))
                continue;
            result = s;
            break;
        }

        return result;
    }

    public static double convertAngle(String rad, VsdxShape shape) {
        // The angle is negated on conversion, so π/2 becomes -90 degrees before normalization. The
        // later check folds a result of 360 back to 0.
        double result = -VsdxUtils.convertDouble(rad, shape) * 180 / Math.PI;
        result = SchemeEngine.NormAngle(result);
        if (result >= 360)
            result -= 360;
        return result;
    }

    private static void transformBG(VsdxShape vsdxShape, BaseGraphic bg, BaseGraphic.RealPoint size, BaseGraphic.RealPoint parentSize, BaseGraphic.RealPoint centerShift) {
        VsdxUtils.VsdxTransformProps props = VsdxUtils.getTransformPropsMM(vsdxShape, size, parentSize, bg instanceof Paragraph);
        bg.OrgX = props.OrgX;
        bg.OrgY = props.OrgY;
        if (bg.TransProps == null)
            bg.TransProps = new TransformProps();

        bg.TransProps.CenterX = props.CenterX + centerShift.X;
        bg.TransProps.CenterY = props.CenterY + centerShift.Y;
        // A scale of exactly 1 leaves any ScaleX or ScaleY already on TransProps unchanged.
        if (props.ScaleX != 1) {
            if (bg instanceof Paragraph) {
                // For a Paragraph the scale is not stored; the center is mirrored instead. For
                // example, CenterX 10 with a shift of 2 becomes 12 - 20 = -8.
                bg.TransProps.CenterX -= 2 * props.CenterX;
            } else
                bg.TransProps.ScaleX = props.ScaleX;
        }
        if (props.ScaleY != 1) {
            if (bg instanceof Paragraph) {
                bg.TransProps.CenterY -= 2 * props.CenterY;
            } else
                bg.TransProps.ScaleY = props.ScaleY;
        }

        bg.TransProps.Angle = props.Angle;
    }

    private void updateInscribeAttributes(GraphicBlock block) {
    }

    /**
     * Input for one glue point. A vertIdx or contactNumber below 0 means that value is not set.
     */
    private static class AddGPParams {
        public final boolean polyline;
        public final int vertIdx;
        public final int contactNumber;
        public final double ptX;
        public final double ptY;

        public AddGPParams(boolean polyline, int vertIdx, int contactNumber, double ptX, double ptY) {
            this.polyline = polyline;
            this.vertIdx = vertIdx;
            this.contactNumber = contactNumber;
            this.ptX = ptX;
            this.ptY = ptY;
        }
    }

    private void convertGluePoints(VsdxShape vsdxShape, BaseGraphic bg, boolean root, boolean polyline) {
        Consumer<AddGPParams> AddGP = (prm) -> {
            assert prm != null;
            double lPtX = prm.ptX;
            double lPtY = prm.ptY;
            // When a vertex index is given, the vertex coordinates replace ptX and ptY.
            if(prm.vertIdx >= 0) {
                lPtX = bg.getVertexX(prm.vertIdx);
                lPtY = bg.getVertexY(prm.vertIdx);
            }

            if(prm.polyline && bg instanceof Polyline) {
                ((Polyline)bg).addGluePointToVertex(lPtX, lPtY,prm.vertIdx);
            } else {
                bg.addGluePoint(lPtX, lPtY);
            }

            // The glue point just added is taken to be the last one in GluePoints.
            int gPIdx = bg.GluePoints.size()-1;

            if (prm.vertIdx >= 0)
                bg.GluePoints.get(gPIdx).vertIdx = prm.vertIdx;
            if (prm.contactNumber >= 0)
                bg.GluePoints.get(gPIdx).contactNumber = prm.contactNumber;
        };

        // 210 and 212 are the polyline and curve shape types
        polyline = ((bg.shapeType() == 210) || (bg.shapeType() == 212));

        // Connection points are angle-checked only when the graphic is not rotated.
        boolean checkAngle = (bg.TransProps == null) || SchemeUtils.isEqual(bg.TransProps.Angle, 0);
        List<VsdxShape.VsdxConnectionPoint> connectionPoints = vsdxShape.getConnectionPoints(false, checkAngle, bg);

        // A root polyline with at most 4 vertices, or with fewer than 2 connection points, gets
        // only its two end glue points, with contacts 1 and 2; all connection points are ignored.
        if (root && polyline && (bg.getVerticesCount() <= 4 || connectionPoints == null || connectionPoints.size() < 2)) {
            // создаем узлы соединения ввода/вывода на первой и последней вершинах
            AddGP.accept(new AddGPParams(true, 0, 1, 0, 0));
            AddGP.accept(new AddGPParams(true, bg.getVerticesCount() - 1, 2, 0, 0));
        } else if (connectionPoints != null) {
            for (VsdxShape.VsdxConnectionPoint cp : connectionPoints) {
                AddGP.accept(new AddGPParams(false, -1, cp.ContactNumber, cp.X, cp.Y));
            }
        }

        if (bg instanceof GraphicBlock) {
            SchemeUtils.liftGluePoints((GraphicBlock) bg);
        }
    }

    private void convertArrows(VsdxShape shape, Polyline poly) {
        poly.StartVisArrowType = VsdxUtils.convertArrowType(shape.BeginArrow);
        poly.EndVisArrowType = VsdxUtils.convertArrowType(shape.EndArrow);

        double lineWidth = poly.lWidth;

        // A line width of -1 means the width comes from the current layer. If there is no layer,
        // -1 is passed on.
        if (lineWidth == -1) {
            PhxLayer layer = layers == null ? null : layers.get(currentLayerID);
            if (layer != null)
                lineWidth = layer.lWidth;
        }

        // Embedded drawings use koefScale instead of the page scale.
        double currentScale = isEmbeddingsVsdx ? koefScale : currentPageScale;
        poly.StartVisArrowSize = VsdxUtils.convertArrowSize(shape.BeginArrowSize, poly.StartVisArrowType, lineWidth, currentScale);
        poly.EndVisArrowSize = VsdxUtils.convertArrowSize(shape.EndArrowSize, poly.EndVisArrowType, lineWidth, currentScale);
    }

    private void applyGradientProperties(VsdxShape vsdxShape, BaseShape shape) {
        // When the layer supplies the color, the fill color is left null.
        shape.bColor = currentLayerColor ? null : currentShapeStyle.Color;

        if (vsdxShape.fillGradient == null)
            return;

        List<String[]> gradientPoints = new ArrayList<>();

        for (VsdxGradientStops.VsdxGradientStopsRow row : vsdxShape.fillGradient.rows) {

            // Rows with Del set to "1" are skipped. A stop with no color gets "1".
            if (row == null || "1".equals(row.Del))
                continue;

            String color = row.GradientStopColor;
            if (color == null) {
                color = "1";
            }

            String pos = row.GradientStopPosition;
            gradientPoints.add(new String[] { color, pos });
        }

        if (gradientPoints.isEmpty()) {
            return;
        }

        String firstPointColor = gradientPoints.get(0)[0];
        String lastPointColor = gradientPoints.get(gradientPoints.size() - 1)[0];
        int gradientDirection = SchemeUtils.convertInt(vsdxShape.FillGradientDir);
        double angle = VsdxUtils.convertDouble(vsdxShape.FillGradientAngle, vsdxShape);

        // A linear gradient with 3 or more stops whose first and last colors match is drawn as a
        // cylinder. The outer color goes to BkColor and the stop nearest the middle goes to
        // bColor.
        if (gradientPoints.size() > 2 && (gradientDirection == 0) && Objects.equals(firstPointColor, lastPointColor)) {
            shape.BkColor = vsdxShape.parseColor(firstPointColor);
            shape.bColor = vsdxShape.parseColor(getMiddlePointColor(gradientPoints));
            shape.BrushPattern = getGradientPattern(gradientDirection, true, angle).getValue();
        } else {
            shape.BkColor = vsdxShape.parseColor(firstPointColor);
            shape.bColor = vsdxShape.parseColor(lastPointColor);
            shape.BrushPattern = getGradientPattern(gradientDirection, false, angle).getValue();
        }
    }

    /**
     * Only interior stops are checked, and the one whose position is nearest 0.5 wins. For
     * positions 0.3 and 0.6, the 0.6 stop wins, with a distance of 0.1. On a tie the earlier stop
     * is kept. If no interior stop lies within 1.0 of 0.5, the result is "".
     */
    private String getMiddlePointColor(List<String[]> gradientPoints) {
        double positionDelta = 1.0;
        String color = "";
        for (int i = 1; i < gradientPoints.size() - 1; i++) {
            double position = VsdxUtils.convertDouble(gradientPoints.get(i)[1], null);
            if (Math.abs(position - 0.5) < positionDelta) {
                positionDelta = Math.abs(position - 0.5);
                color = gradientPoints.get(i)[0];
            }
        }

        return color;
    }

    /**
     * Direction 0 is linear. Directions 4 and 5, and any other unlisted value, fall through to
     * pgtHoriz1.
     */
    private GradientPattern getGradientPattern(int dir, boolean hasMiddle, double radians) {
        switch (dir) {
            case 0:  return getLinearGradientPattern(hasMiddle, radians);
            case 1:
            case 8:  return (hasMiddle) ? GradientPattern.pgtDiagCylinder3 : GradientPattern.pgtRadial4;
            case 2:
            case 9:  return (hasMiddle) ? GradientPattern.pgtDiagCylinder1 : GradientPattern.pgtRadial1;
            case 3:
            case 10:
            case 13:return GradientPattern.pgtDiamond2;
            case 6:
            case 11:return (hasMiddle) ? GradientPattern.pgtDiagCylinder1 : GradientPattern.pgtRadial2;
            case 7:
            case 12:return (hasMiddle) ? GradientPattern.pgtDiagCylinder3 : GradientPattern.pgtRadial3;
            default: return GradientPattern.pgtHoriz1;
        }
    }

    private GradientPattern getLinearGradientPattern(boolean hasMiddle, double radians) {
        // The angle is split into 45 degree sections; 100 degrees falls in section 2. The
        // remainder keeps its sign, so -30 degrees casts to section 0, while -50 gives -1 and
        // reaches the default.
        double degree = Math.toDegrees(radians) % 360;
        double sectionSize = 45d;
        int degSection = (int) (degree / sectionSize);
        switch (degSection) {
            case 0: return (hasMiddle) ? GradientPattern.pgtHorizCylinder1 : GradientPattern.pgtHoriz2;
            case 1: return (hasMiddle) ? GradientPattern.pgtDiagCylinder3 : GradientPattern.pgtRadial3;
            case 2: return (hasMiddle) ? GradientPattern.pgtVertCylinder1 : GradientPattern.pgtVert2;
            case 3: return (hasMiddle) ? GradientPattern.pgtDiagCylinder1 : GradientPattern.pgtRadial2;
            case 4: return (hasMiddle) ? GradientPattern.pgtHorizCylinder1 : GradientPattern.pgtHoriz1;
            case 5: return (hasMiddle) ? GradientPattern.pgtDiagCylinder3 : GradientPattern.pgtRadial4;
            case 6: return (hasMiddle) ? GradientPattern.pgtVertCylinder1 : GradientPattern.pgtVert1;
            case 7: return (hasMiddle) ? GradientPattern.pgtDiagCylinder1 : GradientPattern.pgtRadial1;
            default : return GradientPattern.pgtHorizCylinder1;
        }
    }
}

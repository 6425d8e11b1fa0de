package inform.agent.schemes;
import inform.adt.collections.DoubleList;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public class VsdxReader {
    private Map<String, DoubleList> visioShapesHash;
    private Map<Double, BaseGraphic> pageShapes;
    private Map<Double, Double> parents;

    /**
     * Connects the shapes of two sheets by trying, in turn, existing glue points, a node-to-arc
     * end match, a line-to-line match and a shared point. Returns true once any stage links a
     * pair; failures are logged and put into the state log.
     */
    private boolean connectShapes(VsdxPage page, String fromSheet, String toSheet, byte connectFrom, byte connectTo, String connectItem, boolean hasDynamicGlue, boolean dynamicGlueInArc, int arcBranch) {
        // Resolves the shape at the given index to its topmost known parent on the page
        final BiFunction<DoubleList, Integer, BaseGraphic> FindBaseGraphic = (entry, index) -> {
            // Returns null for a null entry or an index outside 0..size-1, so callers can loop
            // over a whole entry and skip gaps.
            if (index < 0 || entry == null) return null;
            var len = entry.size();
            if (index >= len) return null;
            var key = entry.get(index);
            var baseGraphic = pageShapes.get(key);
            // Climbs the parents chain and keeps the last ancestor found in pageShapes. A parent
            // id missing from pageShapes ends the climb at the graphic found so far, and a key
            // absent from pageShapes with no parent yields null.
            while (parents.containsKey(key)) {
                key = parents.get(key);
                var parent = pageShapes.get(key);
                if (parent == null) break;
                baseGraphic = parent;
            }
            return baseGraphic;
        };

        boolean result = false;
        // An empty sheet id is handled like one with no entry in visioShapesHash.
        DoubleList firstEntry = SchemeUtils.isEmpty(fromSheet) ? null : visioShapesHash.get(fromSheet);
        DoubleList secondEntry = SchemeUtils.isEmpty(toSheet) ? null : visioShapesHash.get(toSheet);
        // Guides and shapes without text or drawable geometry produce no warning
        final Predicate<String> SkipConnectMessage = shapeID -> {
            // Only the last shape of the path is tested. A missing path, a null shape or any type
            // other than Guide and Shape keeps the warning.
            VsdxShape[] findShapePath = page.findShapePath(shapeID);
            if (findShapePath != null && findShapePath.length > 0) {
                VsdxShape s = findShapePath[findShapePath.length - 1];
                if (s == null) return false;
                if ("Guide".equalsIgnoreCase(s.Type)) return true;
                else if ("Shape".equalsIgnoreCase(s.Type)) {
                    var paths = s.getVisiblePaths();
                    // A Shape with blank text and no visible paths is skipped.
                    if (emptyText(s.getText()) && (paths == null || paths.size() == 0)) return true;
                    int cnt = paths == null ? 0 : paths.size();
                    // The count of visible paths bounds the loop, but geometries are read by the
                    // same index. One geometry with at least two distinct points makes the shape
                    // drawable, so its warning is kept.
                    for (int k = 0; k < cnt; k++) {
                        var geometry = s.geometries.get(k);
                        if (geometry != null) {
                            var points = geometry.getPoints(true, false);
                            if (points != null && SchemeUtils.removeDuplicatePoints(points).size() >= 2) return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        };

        // Missing shape data for one end is logged unless SkipConnectMessage marks it as expected.
        // False is returned either way.
        if (firstEntry == null || firstEntry.empty()) {

            if (!SkipConnectMessage.test(fromSheet)) {
                StringBuilder sb = new StringBuilder();
                sb.append("Отсутствует информация о первой фигуре соединения ").append(connectItem).append(" для фигур ");
                sb.append(getShapeInfo(page, fromSheet, null)).append(" и ");
                BaseGraphic shape = null;
                DoubleList entry = visioShapesHash.get(toSheet);
                // Only the first entry of the other sheet is resolved, to name it in the message.
                if (entry != null && !entry.empty()) shape = FindBaseGraphic.apply(entry, 0);
                sb.append(getShapeInfo(page, toSheet, shape));
                String message = sb.toString();
                Core.logger.warn(message);
                putStateLog(message);
            }
        } else if (secondEntry == null || secondEntry.empty()) {

            if (!SkipConnectMessage.test(toSheet)) {
                StringBuilder sb = new StringBuilder();
                sb.append("Отсутствует информация о второй фигуре соединения ").append(connectItem).append(" для фигур ");
                BaseGraphic shape = null;
                DoubleList entry = visioShapesHash.get(fromSheet);
                if (entry != null && !entry.empty()) shape = FindBaseGraphic.apply(entry, 0);
                sb.append(getShapeInfo(page, fromSheet, shape)).append(" и ");
                sb.append(getShapeInfo(page, toSheet, null));
                String message = sb.toString();
                Core.logger.warn(message);
                putStateLog(message);
            }
        } else if (!fromSheet.equals(toSheet)) {
            double[] insPt = new double[2];
            double[] firstPt = new double[2];
            double[] lastPt = new double[2];

            BaseGraphic shape1 = null;
            BaseGraphic shape2 = null;
            int count1 = firstEntry.size();
            int count2 = secondEntry.size();
            // First try to glue by the existing glue points of both shapes
            if (!hasDynamicGlue && !dynamicGlueInArc)
                for (int j = 0; j < count1; j++) {
                    // Runs only when neither end uses dynamic glue. Shapes without glue points are
                    // passed over, and the first pair that glueShapes accepts within 1e-3 ends
                    // both loops.
                    shape1 = FindBaseGraphic.apply(firstEntry, j);
                    if (shape1 == null) continue;
                    int gpCount1 = shape1.GluePoints == null ? 0 : shape1.GluePoints.size();
                    if (gpCount1 == 0) continue;
                    for (int k = 0; k < count2; k++) {
                        shape2 = FindBaseGraphic.apply(secondEntry, k);
                        if (shape2 == null) continue;
                        int gpCount2 = shape2.GluePoints == null ? 0 : shape2.GluePoints.size();
                        if (gpCount2 == 0) continue;
                        result = glueShapes(shape1, shape2, connectFrom, connectTo, 1E-3);
                        if (result) break;
                    }
                    if (result) break;
                }
            // The node-to-arc stage runs when the glue-point stage was skipped or failed.
            if (!result) {
                boolean line2line = false;

                for (int j = 0; j < count1; j++) {

                    shape1 = FindBaseGraphic.apply(firstEntry, j);
                    if (shape1 == null) continue;
                    for (int k = 0; k < count2; k++) {

                        shape2 = FindBaseGraphic.apply(secondEntry, k);
                        if (shape2 == null) continue;
                        BaseGraphic node = null;
                        BaseGraphic arc = null;
                        boolean isDynamic = false;

                        // An arc must be a Polyline that shapeIsArc accepts. When both shapes
                        // qualify, shape2 becomes the arc and node stays null, so the pair only
                        // sets line2line for the line-to-line pass.
                        if ((shapeIsArc(shape1)) && (shape1 instanceof Polyline)) {
                            arc = shape1;
                        } else if (shapeIsNode(shape1)) {
                            node = shape1;
                            isDynamic = hasDynamicGlue;
                        }
                        if ((shapeIsArc(shape2)) && (shape2 instanceof Polyline)) {
                            if (arc != null) line2line = true;
                            arc = shape2;
                        } else if (shapeIsNode(shape2)) {
                            // If shape2 is the node, isDynamic takes dynamicGlueInArc and replaces
                            // any value set from shape1.
                            node = shape2;
                            isDynamic = dynamicGlueInArc;
                        }

                        if (node != null && arc != null) {
                            // When only one end uses dynamic glue and the node's end does not, the
                            // pair is glued by glue points instead. A pair whose second shape has
                            // no glue points is then skipped without the geometric attempt below.
                            if (!isDynamic && hasDynamicGlue != dynamicGlueInArc) {
                                int gpCount2 = shape2.GluePoints == null ? 0 : shape2.GluePoints.size();
                                if (gpCount2 == 0) continue;
                                result = glueShapes(shape1, shape2, connectFrom, connectTo, 1.0E-3);
                                if (result) break;
                            }
                            insPt[0] = 0;
                            insPt[1] = 0;
                            // Maps the node's local origin to page coordinates; it decides which
                            // arc end the node takes.
                            insPt = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(node), insPt);
                            int count = arc.GluePoints == null ? 0 : arc.GluePoints.size();
                            // The arc's first and last glue points are taken as its two ends, so
                            // an arc needs at least two of them.
                            assert count > 1;
                            BaseGraphic.GluePoint arcGP1 = arc.GluePoints.get(0);
                            firstPt[0] = arcGP1.ptX;
                            firstPt[1] = arcGP1.ptY;
                            firstPt = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(arc), firstPt);
                            BaseGraphic.GluePoint arcGP2 = arc.GluePoints.get(count - 1);
                            lastPt[0] = arcGP2.ptX;
                            lastPt[1] = arcGP2.ptY;
                            lastPt = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(arc), lastPt);
                            // Node bounds widened by 10% of the larger side
                            BaseGraphic.RealRect rect = node.getMinMaxRect();
                            double rectSize = Math.abs(rect.Right - rect.Left);
                            double rectSize2 = Math.abs(rect.Bottom - rect.Top);
                            if (rectSize < rectSize2) rectSize = rectSize2;
                            rect.Left -= rectSize * 0.1;
                            rect.Right += rectSize * 0.1;
                            rect.Top -= rectSize * 0.1;
                            rect.Bottom += rectSize * 0.1;
                            if (SchemeEngine.IsPointInRect(rect.Left, rect.Top, rect.Right, rect.Bottom, firstPt[0], firstPt[1]) || SchemeEngine.IsPointInRect(rect.Left, rect.Top, rect.Right, rect.Bottom, lastPt[0], lastPt[1])) {
                                AffineTransform tm;
                                // Use the arc end that is closer to the node origin
                                if (SchemeUtils.distance(insPt[0], insPt[1], firstPt[0], firstPt[1]) < SchemeUtils.distance(insPt[0], insPt[1], lastPt[0], lastPt[1])) {
                                    // On equal distances the last end is kept.
                                    lastPt = firstPt;
                                    arcGP2 = arcGP1;
                                }

                                // The chosen end goes into node-local coordinates. A singular node
                                // transform logs a warning and moves on to the next pair.
                                try {
                                    tm = SchemeEngine.GenTransform(node);
                                    tm.invert();
                                    lastPt = SchemeEngine.MulPointsTM(tm, lastPt);
                                } catch (NoninvertibleTransformException ex) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("Ошибка при выполнении соединения ").append(connectItem).append(" для фигур ");
                                    sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                                    sb.append(getShapeInfo(page, toSheet, shape2));
                                    String message = sb.toString();
                                    Core.logger.warn(message, ex);
                                    putStateLog(message);
                                    continue;
                                }

                                // A static glue on a Spline gets a fixed glue point at the arc end
                                // and goes through glueShapes. Every other case uses the node's
                                // dynamic glue point and always counts as joined.
                                if ((arc instanceof Spline) && (!isDynamic)) {

                                    node.addGluePoint(lastPt[0], lastPt[1]);
                                    result = glueShapes(shape1, shape2, connectFrom, connectTo, 1E-3);
                                } else {
                                    node.addDynamicGluePoint();
                                    // A non-zero joinId already on the node's dynamic glue point
                                    // is reused so earlier links stay joined; zero means no link
                                    // yet. The node always gets connectFrom and the arc end
                                    // connectTo, whichever sheet each came from.
                                    double linkId = node.DynamicGluePoint.joinId != 0 ? node.DynamicGluePoint.joinId : Core.generateId();
                                    node.DynamicGluePoint.flags = connectFrom;
                                    node.DynamicGluePoint.joinId = linkId;
                                    arcGP2.flags = connectTo;
                                    arcGP2.joinId = linkId;
                                    result = true;
                                }
                            }
                        }
                        if (result) break;
                    }
                    if (result) break;
                }
                if (line2line) {
                    // Lambdas need effectively final captures. These copies hold the last pair
                    // from the loop above and are used only in warnings.
                    final BaseGraphic bg1 = shape1;
                    final BaseGraphic bg2 = shape2;
                    // Glues an end of the connector that lies on a segment of the other line
                    final BiPredicate<BaseGraphic, BaseGraphic> GlueLines = (connector, shape) -> {
                        // A connector or shape with fewer than two vertices has no segment.
                        int cntConnector = connector.getVerticesCount();
                        int cntShape = shape.getVerticesCount();
                        if (cntConnector < 2 || cntShape < 2) return false;
                        double[] conn1 = new double[2], conn2 = new double[2], p1 = new double[2], p2 = new double[2];
                        double[] point = null;

                        conn1[0] = connector.getVertexX(0);
                        conn1[1] = connector.getVertexY(0);
                        conn1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(connector), conn1);

                        conn2[0] = connector.getVertexX(cntConnector - 1);
                        conn2[1] = connector.getVertexY(cntConnector - 1);
                        conn2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(connector), conn2);

                        p1[0] = shape.getVertexX(0);
                        p1[1] = shape.getVertexY(0);
                        p1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(shape), p1);

                        // Walks the shape's segments in page coordinates and stops at the first
                        // one that holds either connector end. The first end wins when both lie on
                        // the same segment.
                        for (int idx = 1; idx < cntShape && point == null; idx++) {
                            p2[0] = shape.getVertexX(idx);
                            p2[1] = shape.getVertexY(idx);
                            p2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(shape), p2);
                            if (SchemeUtils.isPointOnLine(p1[0], p1[1], p2[0], p2[1], conn1[0], conn1[1])) point = conn1;
                            else if (SchemeUtils.isPointOnLine(p1[0], p1[1], p2[0], p2[1], conn2[0], conn2[1])) point = conn2;
                            else {
                                p1[0] = p2[0];
                                p1[1] = p2[1];
                            }
                        }

                        if (point == null) return false;

                        try {
                            AffineTransform tm = SchemeEngine.GenTransform(shape);
                            tm.invert();
                            point = SchemeEngine.MulPointsTM(tm, point);
                        } catch (NoninvertibleTransformException ex) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Ошибка при выполнении соединения ").append(connectItem).append(" для фигур ");
                            sb.append(getShapeInfo(page, fromSheet, bg1)).append(" и ");
                            sb.append(getShapeInfo(page, toSheet, bg2));
                            String message = sb.toString();
                            Core.logger.warn(message, ex);
                            putStateLog(message);
                            return false;
                        }

                        // Reuses a glue point already at that local position or adds one, so that
                        // glueShapes can match the connector end.
                        var glue = shape.getGluePoint(point[0], point[1]);
                        if (glue == null) shape.addGluePoint(point[0], point[1]);
                        return glueShapes(shape, connector, connectFrom, connectTo, 1E-3);
                    };
                    // Only pairs where both shapes are arcs are tried, in both directions, with
                    // the connector first.
                    for (int j = 0; j < count1; j++) {
                        shape1 = FindBaseGraphic.apply(firstEntry, j);
                        if (shape1 == null) continue;
                        for (int k = 0; k < count2; k++) {
                            shape2 = FindBaseGraphic.apply(secondEntry, k);
                            if (shape2 == null) continue;
                            boolean isArc1 = shapeIsArc(shape1) && (shape1 instanceof Polyline);
                            boolean isArc2 = shapeIsArc(shape2) && (shape2 instanceof Polyline);
                            if (!isArc1 || !isArc2) continue;
                            result = GlueLines.test(shape1, shape2);
                            if (result) break;
                            result = GlueLines.test(shape2, shape1);
                            if (result) break;
                        }
                        if (result) break;
                    }
                }
            }
            if (!result) {
                // Last resort: look for a point shared by both shapes
                final BiFunction<List<BaseGraphic.RealPoint>, List<BaseGraphic.RealPoint>, BaseGraphic.RealPoint> findPoint = (list1, list2) -> {
                    // Points match within 1e-6, and the first matching point of list1 is returned.
                    if (list1 == null || list2 == null) return null;
                    for (var p1 : list1)
                        for (var p2 : list2) {
                            if (SchemeUtils.isEqual(p1, p2, 1.e-6)) return p1;
                        }
                    return null;
                };

                for (int j = 0; j < count1; j++) {
                    shape1 = FindBaseGraphic.apply(firstEntry, j);
                    if (shape1 == null) continue;
                    List<BaseGraphic.RealPoint> gluePoints1 = new ArrayList<>();
                    List<BaseGraphic.RealPoint> vertices1 = new ArrayList<>();
                    fillGroupPoints(shape1, null, gluePoints1, vertices1);

                    for (int k = 0; k < count2; k++) {
                        shape2 = FindBaseGraphic.apply(secondEntry, k);
                        if (shape2 == null) continue;
                        List<BaseGraphic.RealPoint> gluePoints2 = new ArrayList<>();
                        List<BaseGraphic.RealPoint> vertices2 = new ArrayList<>();
                        fillGroupPoints(shape2, null, gluePoints2, vertices2);
                        BaseGraphic.RealPoint p = findPoint.apply(gluePoints1, gluePoints2);
                        // Order of preference: glue point to glue point, then glue point to vertex
                        // either way, then vertex to vertex.
                        if (p == null) {
                            p = findPoint.apply(gluePoints1, vertices2);
                            if (p == null) p = findPoint.apply(vertices1, gluePoints2);
                            if (p == null) p = findPoint.apply(vertices1, vertices2);
                        }
                        // With no shared point, arcBranch picks a glue point of shape2, mapped to
                        // page coordinates. A negative or out-of-range value skips this step.
                        if (p == null && shape2.GluePoints != null && arcBranch >= 0 && arcBranch < shape2.GluePoints.size()) {
                            var gp = shape2.GluePoints.get(arcBranch);
                            if (gp != null) {
                                AffineTransform tm = SchemeEngine.GenTransform(shape2);
                                double[] pnt = new double[2];
                                pnt[0] = gp.ptX;
                                pnt[1] = gp.ptY;
                                pnt = SchemeEngine.MulPointsTM(tm, pnt);
                                p = new BaseGraphic.RealPoint(pnt[0], pnt[1]);
                            }
                        }

                        if (p != null) {
                            BiFunction<BaseGraphic, BaseGraphic.RealPoint, BaseGraphic.GluePoint> GetGluePoint = (shape, point) -> {
                                if (shape == null) return null;
                                if (shape.GluePoints == null) shape.GluePoints = new ArrayList<>();
                                else {
                                    for (var gp : shape.GluePoints) {
                                        if (SchemeUtils.isEqual(point.X, gp.ptX) && SchemeUtils.isEqual(point.Y, gp.ptY))
                                            return gp;
                                    }
                                }
                                // The new point is read back at the old size, which holds when
                                // addGluePoint appends.
                                int cnt = shape.GluePoints.size();
                                shape.addGluePoint(point.X, point.Y);
                                return shape.GluePoints.get(cnt);
                            };

                            double[] pnt = new double[2];
                            AffineTransform tm;
                            BaseGraphic.GluePoint gp1 = null, gp2 = null;
                            // The shared point is converted into each shape's local coordinates
                            // before its glue point is looked up or added. If either inverse
                            // fails, the pair stays unjoined, though a glue point already added to
                            // shape1 remains.
                            try {
                                tm = SchemeEngine.GenTransform(shape1);
                                tm.invert();
                                pnt[0] = p.X;
                                pnt[1] = p.Y;
                                pnt = SchemeEngine.MulPointsTM(tm, pnt);
                                gp1 = GetGluePoint.apply(shape1, new BaseGraphic.RealPoint(pnt[0], pnt[1]));

                                tm = SchemeEngine.GenTransform(shape2);
                                tm.invert();
                                pnt[0] = p.X;
                                pnt[1] = p.Y;
                                pnt = SchemeEngine.MulPointsTM(tm, pnt);
                                gp2 = GetGluePoint.apply(shape2, new BaseGraphic.RealPoint(pnt[0], pnt[1]));
                            } catch (NoninvertibleTransformException ex) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("Ошибка при выполнении соединения ").append(connectItem).append(" для фигур ");
                                sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                                sb.append(getShapeInfo(page, toSheet, shape2));
                                String message = sb.toString();
                                Core.logger.warn(message, ex);
                                putStateLog(message);
                            }

                            if (gp1 != null && gp2 != null) {
                                // Prefers an existing non-zero joinId from shape1's point, then
                                // shape2's, so points already in a link keep it. A new id is
                                // generated only when both are zero.
                                double linkId = gp1.joinId != 0 ? gp1.joinId : gp2.joinId != 0 ? gp2.joinId : Core.generateId();
                                gp1.flags = connectFrom;
                                gp1.joinId = linkId;
                                gp2.flags = connectTo;
                                gp2.joinId = linkId;
                                result = true;
                            }
                        }
                        if (result) break;
                    }
                    if (result) break;
                }
            }
            if (!result) {
                // shape1 and shape2 hold the last pair tried, so a null here means the last entry
                // of that sheet resolved to no graphic.
                if (shape1 == null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Отсутствует первая фигура соединения ").append(connectItem).append(" для фигур ");
                    sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                    sb.append(getShapeInfo(page, toSheet, shape2));
                    String message = sb.toString();
                    Core.logger.warn(message);
                    putStateLog(message);
                } else if (shape2 == null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Отсутствует вторая фигура соединения ").append(connectItem).append(" для фигур ");
                    sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                    sb.append(getShapeInfo(page, toSheet, shape2));
                    String message = sb.toString();
                    Core.logger.warn(message);
                    putStateLog(message);
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Не удалось выполнить соединение ").append(connectItem).append(" для фигур ");
                    sb.append(getShapeInfo(page, fromSheet, shape1)).append(" и ");
                    sb.append(getShapeInfo(page, toSheet, shape2));
                    String message = sb.toString();
                    Core.logger.warn(message);
                    putStateLog(message);
                }
            }
        }
        return result;
    }

}

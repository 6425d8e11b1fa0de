package inform.agent.schemes;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.VsdxConnect;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public class VsdxReader{
    //region Private methods
    //--------------------------------------------------------------------------------------------------------------------------------------------------

    private static class ConnectToInfo{
        String shapeTo;
        int gluePointIdx = -1;
        String gluePointName;

        //region Static methods
        //--------------------------------------------------------------------------------------------------------------------------------------------------

        public static ConnectToInfo findInList(List<ConnectToInfo> list, String shape){
            if (list == null || shape == null || shape.isEmpty())
                return null;
            for (ConnectToInfo info : list){
                if (shape.equals(info.shapeTo))
                    return info;
            }
            return null;
        }

        //endregion Static methods
    };

    private Map<String, List<ConnectToInfo>> shapeConnects = new HashMap<>();

    private void gluePageShapes(VsdxPage page){
        // && binds tighter than ||, so this returns for a null page, or when the page has no
        // connects and there are no extra shape connections.
        if (page == null || page.connects == null && shapeConnects.isEmpty())
            return;

        // Both pushes of page connects mark both ends with gpfMoveWithGluedObject; only the
        // shapeConnects pass gives the from shape gpfMoveWithObject.
        final byte gpfMoveWithObject = 0x01;
        final byte gpfMoveWithGluedObject = 0x04;

        String pageInfo = " (" + page.Name + " [" + page.ID + "]) ";

        // connected exists only when shapeConnects has entries; a null map makes CheckConnected
        // always false and ends the method after the first loop.
        Map<String, Set<String>> connected = shapeConnects.isEmpty() ? null : new HashMap<>();

        BiPredicate<String, String> CheckConnected = (shape1, shape2) -> {
            if (connected == null)
                return false;
            return connected.get(shape1) != null && connected.get(shape1).contains(shape2) ||
                    connected.get(shape2) != null && connected.get(shape2).contains(shape1);
        };

        // a part value of three or more digits below 100 is not dynamic; anything else counts as dynamic
        Predicate<String> CheckDynamic = value -> {
            if (value == null)
                return true;
            value = value.trim();
            if (value.length() <= 2)
                return true;
            try{
                // Examples: null, "7", "abc" and "099" give true; "100" gives false.
                return Integer.parseInt(value) < 100;
            }
            catch (Exception e){
                return true;
            }
        };

        final String findStr = "Connections.";
        int cnt = page.connects == null ? 0 : page.connects.size();
        for (int i = 0; i < cnt; i++){
            VsdxConnect connect = page.connects.get(i);
            if (connect == null)
                continue;

            boolean fromDyn = CheckDynamic.test(connect.FromPart);
            boolean toDyn = CheckDynamic.test(connect.ToPart);
            int idx1, idx2;
            int toCellIdx = -1;
            // Two ToCell forms are handled: "Connections.<name>.X" (or ".Y") looks up the point by
            // name on the last shape of the ToSheet path, and "Connections.X<n>" turns a 1-based
            // number into a 0-based index, e.g. "Connections.X3" gives 2.
            if (connect.ToCell != null && connect.ToCell.startsWith(findStr)){
                idx1 = findStr.length();
                idx2 = connect.ToCell.indexOf(".X", idx1);
                if (idx2 < 0)
                    idx2 = connect.ToCell.indexOf(".Y", idx1);
                // idx2 > idx1 requires a non-empty name between the prefix and ".X"/".Y".
                if (idx2 > idx1){
                    String n = connect.ToCell.substring(idx1, idx2);
                    VsdxShape[] path = page.findShapePath(connect.ToSheet);
                    if (path != null && path.length > 0){
                        VsdxShape s = path[path.length - 1];
                        toCellIdx = s.getConnectionPointIndexByName(n);
                    }
                }
                else{
                    // A number that is zero, negative or unparsable leaves toCellIdx at -1, e.g.
                    // "Connections.X0".
                    if (idx1 + 1 < connect.ToCell.length()){
                        char c = connect.ToCell.charAt(idx1);
                        if (c == 'X' || c == 'Y'){
                            String s = connect.ToCell.substring(idx1 + 1);
                            try{
                                int i0 = Integer.parseInt(s);
                                if (i0 > 0)
                                    toCellIdx = i0 - 1;
                            }
                            catch (Exception ignored){
                            }
                        }
                    }
                }

                String s = connect.ToCell.substring("Connections.X".length());
                try{
                    int i0 = Integer.parseInt(s);
                    if (i0 > 0)
                        toCellIdx = i0 - 1;
                }
                catch (Exception ignored){
                }
            }

            // The label is the 1-based connect number plus the page name and ID, e.g. "3 (Page-1
            // [0]) ". A pair is recorded only when connectShapes succeeds.
            if (connectShapes(page, connect.FromSheet, connect.ToSheet, gpfMoveWithGluedObject, 
                    gpfMoveWithGluedObject, (i + 1) + pageInfo, fromDyn, toDyn, toCellIdx))
                if (connected != null){
                    // Only the From to To direction is stored; CheckConnected looks both ways.
                    Set<String> shapes = connected.get(connect.FromSheet);
                    boolean exists = shapes != null;
                    if (!exists)
                        shapes = new HashSet<>();
                    shapes.add(connect.ToSheet);
                    if (!exists)
                        connected.put(connect.FromSheet, shapes);
                }
            
        }

        if (connected == null)     // no extra shape connections to process
            return;

        for (Map.Entry<String, List<ConnectToInfo>> entry : shapeConnects.entrySet()){
            String shapeFrom = entry.getKey();
            List<ConnectToInfo> shapes = entry.getValue();
            assert shapes != null;

            for (ConnectToInfo shapeToInfo : shapes){
                // Pairs already joined by a page connect, in either direction, are not glued a
                // second time.
                if (CheckConnected.test(shapeFrom, shapeToInfo.shapeTo))
                    continue;

                // The name is resolved only while the index is negative; the result is written
                // back into the shared entry, so it survives into later calls.
                if (shapeToInfo.gluePointIdx < 0 && shapeToInfo.gluePointName != null && !shapeToInfo.gluePointName.isEmpty()){
                    VsdxShape[] path = page.findShapePath(shapeToInfo.shapeTo);
                    if (path != null && path.length > 0){
                        VsdxShape s = path[path.length - 1];
                        shapeToInfo.gluePointIdx = s.getConnectionPointIndexByName(shapeToInfo.gluePointName);
                    }
                }

                connectShapes(page, shapeFrom, shapeToInfo.shapeTo, gpfMoveWithObject, gpfMoveWithGluedObject, pageInfo, false, false, shapeToInfo.gluePointIdx);
            }
        }
    }

    /**
     * A GraphicBlock is a node only when it is not an arc; a lone open Polyline never is.
     */
    private boolean shapeIsNode(BaseGraphic shape){
        if (shape == null)
            return false;
        if (shape instanceof GraphicBlock)
            return !shapeIsArc(shape);

        return shape instanceof Rectangle || shape instanceof Polygon || shape instanceof Region;
    }

    private boolean shapeIsArc(BaseGraphic shape){
        if (shape == null)
            return false;
        
        // A block is an arc when its children are AttributeDefs plus at most one two-vertex
        // straight line; an empty block or one with null Objects also counts as an arc.
        if (shape instanceof GraphicBlock){
            GraphicBlock block = (GraphicBlock) shape;
            int linesCount = 0;
            int childrenCount = block.Objects == null ? 0 : block.Objects.size();
            for (int i = 0; i < childrenCount; i++){
                BaseGraphic child = block.Objects.get(i);
                boolean isLine = child instanceof Polyline && child.getVerticesCount() == 2 
                        && !(child instanceof Spline) && !(child instanceof Polygon) && !(child instanceof Region); 
                if (isLine)
                    linesCount++;
                if (!isLine && !(child instanceof AttributeDef))
                    return false;
                if (linesCount > 1)
                    return false;
            }
            return true;
        }

        return shape instanceof Polyline && !(shape instanceof Polygon) && !(shape instanceof Region);
    }

    /**
     * shape must not be null. The caller's transform is cloned and then combined with this shape's
     * own, so children end up in page coordinates and the caller's matrix is left unchanged.
     */
    private void fillGroupPoints(BaseGraphic shape, AffineTransform transform, List<BaseGraphic.RealPoint> gluePoints, List<BaseGraphic.RealPoint> vertices){
        AffineTransform tm;
        if (transform == null)
            tm = SchemeEngine.GenTransform(shape);
        else{
            tm = (AffineTransform) transform.clone();
            tm.concatenate(SchemeEngine.GenTransform(shape));
        }

        double[] pt = new double[2];

        if (shape.GluePoints != null)
            for (int i = 0, cnt = shape.GluePoints.size(); i < cnt; i++){
                BaseGraphic.GluePoint p = shape.GluePoints.get(i);
                pt[0] = p.ptX;
                pt[1] = p.ptY;
                pt = SchemeEngine.MulPointsTM(tm, pt);
                gluePoints.add(new BaseGraphic.RealPoint(pt[0], pt[1]));
            }

        // Only the two end vertices of an open polyline are collected, and only when it has at
        // least two.
        if (shape instanceof Polyline && !(shape instanceof Polygon) && !(shape instanceof Region)){
            int verticesCount = shape.getVerticesCount();
            if (verticesCount > 1){
                pt[0] = shape.getVertexX(0);
                pt[1] = shape.getVertexY(0);
                pt = SchemeEngine.MulPointsTM(tm, pt);
                vertices.add(new BaseGraphic.RealPoint(pt[0], pt[1]));

                pt[0] = shape.getVertexX(verticesCount - 1);
                pt[1] = shape.getVertexY(verticesCount - 1);
                pt = SchemeEngine.MulPointsTM(tm, pt);
                vertices.add(new BaseGraphic.RealPoint(pt[0], pt[1]));
            }
        }

        if (shape instanceof GraphicBlock)
            if (((GraphicBlock) shape).Objects != null)
                for (BaseGraphic bg : ((GraphicBlock) shape).Objects)
                    fillGroupPoints(bg, tm, gluePoints, vertices);
    }

    /**
     * The first pair of points closer than tolerance wins and the method stops there. An existing
     * joinId (0.0 means none) is reused, first from gp1 and then from gp2, so both points share
     * one id.
     */
    private boolean glueShapes(BaseGraphic shape1, BaseGraphic shape2, byte flag1, byte flag2, double tolerance){
        if (shape1 == null || shape1.GluePoints == null || shape1.GluePoints.isEmpty())
            return false;
        if (shape2 == null || shape2.GluePoints == null || shape2.GluePoints.isEmpty())
            return false;

        double[] p1 = new double[2];
        double[] p2 = new double[2];
        BaseGraphic.GluePoint gp1;
        BaseGraphic.GluePoint gp2;

        for (int ic = 0; ic < shape1.GluePoints.size(); ic++){
            gp1 = shape1.GluePoints.get(ic);
            if (gp1 == null)
                continue;

            p1[0] = gp1.ptX;
            p1[1] = gp1.ptY;
            p1 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(shape1), p1);

            for (int i2 = 0; i2 < shape2.GluePoints.size(); i2++){
                gp2 = shape2.GluePoints.get(i2);
                if (gp2 == null)
                    continue;

                p2[0] = gp2.ptX;
                p2[1] = gp2.ptY;
                p2 = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(shape2), p2);

                if (SchemeUtils.distance(p1[0], p1[1], p2[0], p2[1]) < tolerance){
                    double linkId = gp1.joinId != 0.0 ? gp1.joinId
                            : gp2.joinId != 0.0 ? gp2.joinId
                                    : Core.generateId();
                    gp1.flags = flag1;
                    gp1.joinId = linkId;
                    gp2.flags = flag2;
                    gp2.joinId = linkId;
                    return true;
                }
            }
        }
        
        return false;
    }

    private double roundWithTol(double value, double tol, boolean clearSign){
        // The result is never negative; clearSign only forces values under tol to 0. tol must be
        // positive. E.g. -1.2 with tol 0.5 gives 1.0, and -0.3 gives 0 with clearSign or 0.5
        // without.
        return clearSign && Math.abs(value) < tol ? 0 : tol * Math.round(Math.abs(value) / tol);
    }

    /**
     * Returns a 1-based index: two AttributeDef children give 3, and a null parent gives 1.
     */
    private int getNextAttIdx(GraphicBlock parent){
        int index = 0;
        if (parent != null && parent.Objects != null)
            for (BaseGraphic child : parent.Objects){
                if (child instanceof AttributeDef)
                    index++;
            }

        return index + 1;
    }

    /**
     * Angle is in radians, and values below FloatTolerance count as zero. Flips mirror p around
     * locPin before the rotation about locPin. The Y result is negated: with pin (5,5), locPin
     * (1,1) and p (2,3) and no rotation or flip, the result is (6,-7).
     */
    private BaseGraphic.RealPoint transformPoint(BaseGraphic.RealPoint pin, BaseGraphic.RealPoint locPin, double angle, boolean flipX, boolean flipY, BaseGraphic.RealPoint p){
        BaseGraphic.RealPoint result = new BaseGraphic.RealPoint(0d, 0d);
        double deltaX = pin.X - locPin.X;
        double deltaY = locPin.Y - pin.Y;
        double cos = 1;
        double sin = 0;
        boolean hasAngle = Math.abs(angle) > BaseGraphic.FloatTolerance;
        if (hasAngle){
            cos = Math.cos(angle);
            sin = Math.sin(angle);
        }
        if (!hasAngle && !flipX && !flipY){
            result.X = deltaX + p.X;
            result.Y = deltaY - p.Y;
        }
        else{
            double dx = flipX ? locPin.X - p.X : p.X - locPin.X;
            double dy = flipY ? locPin.Y - p.Y : p.Y - locPin.Y;
            double x = locPin.X + dx * cos - dy * sin;
            double y = locPin.Y + dx * sin + dy * cos;
            result.X = deltaX + x;
            result.Y = deltaY - y;
        }
        return result;
    }

    
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    //endregion Private methods

    
}

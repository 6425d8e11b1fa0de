/*
 * Holds one page's cell values as strings plus its layers, shapes, connects and comments, and
 * answers lookups on them. Shape lookups search the nested shape tree and return the path from the
 * top level down. Line-jump values take the page's own cell when it is set. Otherwise they walk
 * the page's line style and its parent styles through findCellValueInStyle, which needs vsdx and
 * its styles map.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.VsdxReader;

import java.util.ArrayList;
import java.util.List;

public class VsdxPage {
    public String ID;
    public String Name;
    public String ThemeIndex;
    public String ColorSchemeIndex;
    public String EffectSchemeIndex;
    public String ConnectorSchemeIndex;
    public String FontSchemeIndex;
    public String VariationColorIndex;
    public String LineStyle;
    public String FillStyle;
    public String TextStyle;
    public String PageScale;
    public String DrawingScale;
    public String PageWidth;
    public String PageHeight;
    public String PageLeftMargin;
    public String PageMeasureUnits;
    public String PageRightMargin;
    public String PageTopMargin;
    public String PageBottomMargin;
    public String XRulerOrigin;
    public String YRulerOrigin;
    public String Background;
    public String BackPage;

    /**
     * Sentinel meaning the jump code or type has not been computed yet. Once a value is set it is
     * kept, so later changes to the cells or styles are not seen.
     */
    private static final int UNDEFINED_INT = -100;
    private int intLineJumpCode = UNDEFINED_INT;
    private int intLineJumpType = UNDEFINED_INT;
    public static double LINE_JUMP_DEF_SIZE = 2.;
    public static int LINE_JUMP_DEF_TYPE = 1;
    public String LineJumpCode;
    public String LineJumpStyle;
    public String LineJumpFactorX;
    public String LineJumpFactorY;
    public String LineToNodeX;
    public String LineToNodeY;

    public List<VsdxLayer> layers;
    public List<VsdxShape> shapes;
    public List<VsdxConnect> connects;
    public List<VsdxComment> comments;

    public boolean isLandscape = false;
    public double avesID = 0.0;

    public final Vsdx vsdx;

    public VsdxPage(Vsdx vsdx) {
        this.vsdx = vsdx;
    }

    /**
     * Checks every shape at one level before descending into each shape's children. Returns the
     * path with the found shape first and its ancestors after it, or null when the shape is
     * absent.
     */
    private List<VsdxShape> findShape(String shapeId, List<VsdxShape> listShapes) {
        if (listShapes == null)
            return null;
        assert shapeId != null;
        for (VsdxShape shape : listShapes)
            if (shapeId.equals(shape.ID)) {
                List<VsdxShape> result = new ArrayList<>();
                result.add(shape);
                return result;
            }
        for (VsdxShape shape : listShapes) {
            List<VsdxShape> result = findShape(shapeId, shape.getShapes());
            if (result != null) {
                result.add(shape);
                return result;
            }
        }
        return null;
    }

    public VsdxShape[] findShapePath(String shapeId) {
        if (shapeId == null || shapeId.isEmpty())
            return null;
        List<VsdxShape> shapePath = findShape(shapeId, shapes);
        if (shapePath == null)
            return null;
        // Reverses the leaf-first list: a shape "5" inside top-level group "2" comes back from
        // findShape as [5, 2] and is returned as [2, 5].
        VsdxShape[] result = new VsdxShape[shapePath.size()];
        for (int i = 0, j = result.length - 1; i < result.length; i++, j--)
            result[j] = shapePath.get(i);
        return result;
    }

    public int getLineJumpCode() {
        if (intLineJumpCode == UNDEFINED_INT) {
            String strLineJumpCode = LineJumpCode != null ? LineJumpCode : findCellValueInStyle("LineJumpCode", VsdxStyle.TYPE.LINESTYLE);
            // The value from convertDouble is truncated to int, and the result is cached on the
            // first call.
            intLineJumpCode = (int) VsdxUtils.convertDouble(strLineJumpCode, null);
        }
        return intLineJumpCode;
    }

    // Maps the 'LineJumpStyle' cell to a jump type: 2 gives 0, 3..9 give style - 1,
    // any other value gives LINE_JUMP_DEF_TYPE.
    public int getLineJumpType() {
        // Resolved and cached like the jump code; for example a style of 5 gives 4, and 1 or 10
        // gives LINE_JUMP_DEF_TYPE.
        if (intLineJumpType == UNDEFINED_INT) {
            String strLineJumpStyle = LineJumpStyle != null ? LineJumpStyle : findCellValueInStyle("LineJumpStyle", VsdxStyle.TYPE.LINESTYLE);
            int lineJumpStyle = (int) VsdxUtils.convertDouble(strLineJumpStyle, null);
            intLineJumpType = LINE_JUMP_DEF_TYPE;
            if (lineJumpStyle == 2)
                intLineJumpType = 0;
            else if (lineJumpStyle >= 3 && lineJumpStyle <= 9)
                intLineJumpType = lineJumpStyle - 1;
        }
        return intLineJumpType;
    }

    /**
     * Factor times the node distance passed through VsdxReader.inchToMM, each taken from the page
     * or else from its line style. Unlike the jump code and type, this is recomputed on every
     * call.
     */
    public double getLineJumpSizeX() {
        String strLineJumpFactorX = LineJumpFactorX != null ? LineJumpFactorX : findCellValueInStyle("LineJumpFactorX", VsdxStyle.TYPE.LINESTYLE);
        String strLineToNodeX = LineToNodeX != null ? LineToNodeX : findCellValueInStyle("LineToNodeX", VsdxStyle.TYPE.LINESTYLE);

        return VsdxUtils.convertDouble(strLineJumpFactorX, null) * VsdxReader.inchToMM(strLineToNodeX, null);
    }

    public double getLineJumpSizeY() {
        String strLineJumpFactorY = LineJumpFactorY != null ? LineJumpFactorY : findCellValueInStyle("LineJumpFactorY", VsdxStyle.TYPE.LINESTYLE);
        String strLineToNodeY = LineToNodeY != null ? LineToNodeY : findCellValueInStyle("LineToNodeY", VsdxStyle.TYPE.LINESTYLE);

        return VsdxUtils.convertDouble(strLineJumpFactorY, null) * VsdxReader.inchToMM(strLineToNodeY, null);
    }

    public String findCellValueInStyle(String cellName, VsdxStyle.TYPE styleType) {
        if (vsdx == null || vsdx.styles == null)
            return null;
        VsdxStyle style;
        String idStyle = null;
        // Starts from the page's own style ID for the requested kind.
        switch (styleType) {
            case LINESTYLE:
               idStyle = LineStyle;
                break;
            case FILLSTYLE:
               idStyle = FillStyle;
                break;
            case TEXTSTYLE:
                idStyle = TextStyle;
                break;
        }
        // Walks up the style chain: each style is checked for the cell, then the walk moves to
        // that style's parent of the same kind. It ends with null at a missing ID or an unknown
        // style.
        while (idStyle != null) {
            style = vsdx.styles.get(idStyle);
            if (style == null)
                return null;
            // Because containsKey is tested, a cell mapped to null stops the walk and returns null
            // instead of asking the parent.
            if (style.cellValues != null && style.cellValues.containsKey(cellName))
                return style.cellValues.get(cellName);
            switch (styleType) {
                case LINESTYLE:
                    idStyle = style.LineStyleID;
                    break;
                case FILLSTYLE:
                    idStyle = style.FillStyleID;
                    break;
                case TEXTSTYLE:
                    idStyle = style.TextStyleID;
                    break;
                default:
                    idStyle = null;
                    break;
            }
        }
        return null;
    }
}

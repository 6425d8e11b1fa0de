package inform.agent.schemes;
import inform.agent.schemes.converters.vsdx.VsdxComment;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Класс для чтения схем из файлов Microsoft Visio (VSDX) */
public class VsdxReader {

//region - ConnectToInfo: information for arrows connection-points

    private static class ConnectToInfo {
        /**
         * gluePointIdx of -1 means no numeric connection point; gluePointName is set only for
         * named rows.
         */
        String shapeTo;
        int gluePointIdx = -1;
        String gluePointName;

        /**
         * Returns null for a null list or an empty shape name.
         */
        public static ConnectToInfo findInList(List<ConnectToInfo> list, String shape) {
            if (list != null && shape != null && !shape.isEmpty()) {
                for (ConnectToInfo info : list)
                    if (shape.equals(info.shapeTo))
                        return info;
            }
            return null;
        }
    }

//endregion

    private boolean isEmbeddingsVsdx = false;
    private boolean currentLayerColor;
    private double currentPageScale;
    private double koefScale = 1.0;
    private double currentLayerID;
    private Map<Double, PhxLayer> layers;
    private Map<String, List<ConnectToInfo>> shapeConnects = new HashMap<>();

    private VsdxUtils.VsdxShapeStyle currentShapeStyle = new VsdxUtils.VsdxShapeStyle();

    private void applyShapeStyle(BaseGraphic graphic, boolean polyline, boolean getStyle, boolean noFill, boolean noLine, VsdxShape vsdxShape) {
        if (!(graphic instanceof BaseShape))
            return;
        BaseShape shape = (BaseShape) graphic;

        // When getStyle is false, the style read from an earlier shape is reused. LineCap and
        // Rounding are always taken from vsdxShape.
        if (getStyle) {
            currentShapeStyle.LinePattern = vsdxShape.LinePattern;
            currentShapeStyle.lWidth = vsdxShape.LineWeight;
            currentShapeStyle.LineTransp = vsdxShape.LineColorTrans;
            currentShapeStyle.FillPattern = vsdxShape.FillPattern;
            currentShapeStyle.Transp = vsdxShape.FillForegndTrans;
            if(!currentLayerColor)
                currentShapeStyle.pColor = vsdxShape.getLineColor();
            currentShapeStyle.Color = vsdxShape.getFillForegnd();
            currentShapeStyle.BkColor = vsdxShape.getFillBkgnd();
        }

        // A line transparency of "1" makes the line style convert as if the line were hidden.
        boolean lineTransparency = "1".equals(currentShapeStyle.LineTransp);

        shape.PenPattern = VsdxUtils.convertLineStyle(currentShapeStyle.LinePattern, noLine || lineTransparency);
        shape.LineCap = VsdxUtils.convertLineCap(vsdxShape.LineCap);

        Color currLayerColor = null;
        int currLayerColorTrans = 0;
        // With no matching layer, currLayerColor stays null and its transparency stays 0.
        if (layers != null && layers.containsKey(currentLayerID)) {
            PhxLayer curLayer = layers.get(currentLayerID);
            currLayerColor = curLayer.bColor;
            currLayerColorTrans = curLayer.Transparent;
        }

        if(!currentLayerColor)
            shape.pColor = currentShapeStyle.pColor;
        else {
            shape.pColor = currLayerColor;
            shape.Transparent = currLayerColorTrans;
            shape.TransparentBorder = currLayerColorTrans;
        }

        // Width is scaled and rounded to 0.1 mm, with the sign dropped.
        double currentScale = isEmbeddingsVsdx ? koefScale : currentPageScale;
        shape.lWidth = roundWithTol(Math.abs(currentScale * inchToMM(currentShapeStyle.lWidth, vsdxShape)), 0.1, true);

        // Fractions 0..1 map to 0..255, so 0.5 gives 127. Zero or negative values leave the
        // earlier values unchanged.
        double transparency = VsdxUtils.convertDouble(currentShapeStyle.Transp, vsdxShape);
        if (transparency > 0.0)
            ((BaseShape)graphic).Transparent = (int)(255.0 * transparency);
        double borderTransparency = VsdxUtils.convertDouble(currentShapeStyle.LineTransp, vsdxShape);
        if (borderTransparency > 0.0)
            ((BaseShape)graphic).TransparentBorder = (int)(255.0 * borderTransparency);

        graphic.AngleRoundSize = inchToMM(vsdxShape.Rounding, vsdxShape);

        if (!polyline) {
            // Gradients return before arrows are converted. Under a layer color, the gradient is
            // replaced by pattern "1".
            if (vsdxShape.isFillGradientEnabled()) {
                if (!currentLayerColor) {
                    applyGradientProperties(vsdxShape, shape);
                    return;
                } else
                    currentShapeStyle.FillPattern = "1";
            }
            boolean transp = "1".equals(currentShapeStyle.Transp);
            shape.BrushPattern = VsdxUtils.convertFillStyle(currentShapeStyle.FillPattern, noFill || transp);
            if (shape.BrushPattern >= 10000) {
                shape.bColor = !currentLayerColor ? currentShapeStyle.Color : currLayerColor;
                shape.BkColor = !currentLayerColor ? currentShapeStyle.BkColor : currLayerColor;
            } else if (shape.BrushPattern >= 2) {
                shape.bColor = !currentLayerColor ? currentShapeStyle.Color : currLayerColor;
                // Under a layer color, the other slot gets black if the layer color is white, and
                // white otherwise.
                shape.BkColor = !currentLayerColor ? currentShapeStyle.BkColor : Color.WHITE.equals(currLayerColor) ? Color.BLACK : Color.WHITE;
            } else {
                shape.bColor = !currentLayerColor ? currentShapeStyle.Color : Color.WHITE.equals(currLayerColor) ? Color.BLACK : Color.WHITE;
                shape.BkColor = !currentLayerColor ? currentShapeStyle.BkColor : currLayerColor;
            }
            if (graphic instanceof Polyline)
                convertArrows(vsdxShape, (Polyline) graphic);
        } else {
            // Polylines get pen and arrows only, never a fill.
            assert graphic instanceof Polyline;
            assert !(graphic instanceof Polygon);
            convertArrows(vsdxShape, (Polyline) graphic);
        }
    }

    /**
     * Parses a glue formula such as "PNT(Sheet.5!Connections.X2,...)" into the target "5" with
     * point index 1, or "Sheet.5!Connections.Row_3.X" into the name "Row_3". Only the first target
     * per source shape is kept, and later duplicates are ignored.
     */
    private void findShapeConnect(VsdxShape shape) {
        Function<String, ConnectToInfo> FindConnect = (formula) -> {
            ConnectToInfo result = null;
            if (!SchemeUtils.isEmpty(formula)) {
                String findStr = "!Connections";
                int idx = formula.indexOf(findStr);
                // Scans backwards to the '.' before "!Connections", so the target is the text
                // between that '.' and '!'. If "!Connections" is absent, idx is -1, the loop never
                // runs and the result stays null.
                for (int i = idx - 1; i > 0; i--) {
                    if (formula.charAt(i) == '.') {
                        result = new ConnectToInfo();
                        result.shapeTo = formula.substring(i + 1, idx);
                        break;
                    }
                }
                if (result != null && result.shapeTo != null && !result.shapeTo.isEmpty()) {
                    idx += findStr.length();
                    int len = formula.length();
                    // A numeric ".X<digits>" suffix is 1-based, so X2 becomes index 1. X0, or no
                    // digits at all, leaves gluePointIdx at -1.
                    if (idx + 3 < len && formula.charAt(idx) == '.' && formula.charAt(idx + 1) == 'X') {
                        int i;
                        for (i = idx + 2; i < len; i++)
                            if (formula.charAt(i) < '0' || formula.charAt(i) > '9')
                                break;
                        String pointStr = formula.substring(idx + 2, i);
                        try {
                            int point = Integer.parseInt(pointStr);
                            if (point > 0)
                                result.gluePointIdx = point - 1;
                        } catch (Exception ignore) {
                        }
                    } else {
                        // Any other suffix is a named row, taken up to the next ".X" or, failing
                        // that, ".Y".
                        int idx2 = formula.indexOf(".X", idx);
                        if (idx2 < 0)
                            idx2 = formula.indexOf(".Y", idx);
                        if (idx + 1 < idx2)
                            result.gluePointName = formula.substring(idx + 1, idx2);
                    }
                }
            }
            return result;
        };

        assert shape != null;
        // FPinY is tried only when FPinX yields no target shape.
        ConnectToInfo shapeToInfo = FindConnect.apply(shape.FPinX);
        if (shapeToInfo == null || shapeToInfo.shapeTo == null || shapeToInfo.shapeTo.isEmpty())
            shapeToInfo = FindConnect.apply(shape.FPinY);
        if (shapeToInfo == null || shapeToInfo.shapeTo == null || shapeToInfo.shapeTo.isEmpty())
            return;

        List<ConnectToInfo> shapesTo = shapeConnects.get(shape.ID);
        boolean exists = shapesTo != null;
        if (!exists)
            shapesTo = new ArrayList<>();
        ConnectToInfo info = ConnectToInfo.findInList(shapesTo, shapeToInfo.shapeTo);
        if (info == null && shapesTo != null) {
            shapesTo.add(shapeToInfo);
            if (!exists)
                shapeConnects.put(shape.ID, shapesTo);
        }
    }

    /**
     * Returns null rather than empty notes when no comment has text.
     */
    private SchemePageNotes convertVsdxComments(List<VsdxComment> vsdxComents) {
        if (vsdxComents == null || vsdxComents.isEmpty())
            return null;
        ArrayList<SchemePageNotes.SchemeNote> notes = new ArrayList<>();
        for (VsdxComment vsdxComment : vsdxComents) {
            if (SchemeUtils.isEmpty(vsdxComment.Text))
                continue;
            SchemePageNotes.SchemeNote note = new SchemePageNotes.SchemeNote();
            note.userName = vsdxComment.Autor;
            note.dateTime = vsdxComment.EditDate;
            note.text = vsdxComment.Text;
            notes.add(note);
        }
        if (notes.isEmpty())
            return null;
        SchemePageNotes result = new SchemePageNotes();
        result.setNotes(notes);
        return result;
    }
}

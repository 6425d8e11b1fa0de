package inform.agent.schemes;
import inform.agent.schemes.converters.vsdx.EmfReader;
import inform.agent.schemes.converters.vsdx.VsdxMaster;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxStyle;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import inform.agent.schemes.effects.Glow;
import inform.agent.schemes.effects.Reflection;
import inform.agent.schemes.effects.Shadow;
import inform.agent.schemes.effects.SoftEdges;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class VsdxReader {

    private SchemeEngine engine;

    /**
     * Maps the shape's reflection, glow, soft-edge and shadow cells onto the block's effects.
     * Lengths go from inches to millimetres and fractions to percents.
     */
    private static void convertEffects(VsdxShape shape, BaseGraphic block) {
        // Reflection
        int reflectionTrans = (int) VsdxUtils.convertFromRealToPercent(shape.ReflectionTrans, shape);
        int reflectionSize = (int) VsdxUtils.convertFromRealToPercent(shape.ReflectionSize, shape);
        double reflectionBlur = inchToMM(shape.ReflectionBlur, shape);
        double reflectionDist = inchToMM(shape.ReflectionDist, shape);
        block.ReflectionEffect = new Reflection(reflectionTrans, reflectionSize, reflectionBlur, reflectionDist);
        // Glow
        Color glowColor = shape.vsdx.parseNullableColor(shape.GlowColor).orElse(SchemeUtils.Colors.NONE);
        double glowSize = inchToMM(shape.GlowSize, shape);
        int glowColorTrans = (int) VsdxUtils.convertFromRealToPercent(shape.GlowColorTrans, shape);
        block.GlowEffect = new Glow(glowColor, glowSize, glowColorTrans);
        // Soft Edges
        double softEdgesSize = inchToMM(shape.SoftEdgesSize, shape);
        block.SoftEdgesEffect = new SoftEdges(softEdgesSize);
        // Shadow
        Color shdwForegnd = shape.vsdx.parseColor(shape.ShdwForegnd);
        int shdwForegndTrans = (int) VsdxUtils.convertFromRealToPercent(shape.ShdwForegndTrans, shape);
        int shdwPattern = (int) VsdxUtils.convertDouble(shape.ShdwPattern, shape);
        double shapeShdwOffsetX = inchToMM(shape.ShapeShdwOffsetX, shape);
        double shapeShdwOffsetY = inchToMM(shape.ShapeShdwOffsetY, shape);
        int shapeShdwType = (int) VsdxUtils.convertDouble(shape.ShapeShdwType, shape);
        // Radians to degrees, e.g. PI/4 gives 45.0.
        double ShapeShdwObliqueAngle = VsdxUtils.convertDouble(shape.ShapeShdwObliqueAngle, shape) //
                * 180.0 /* convert rad to deg */
                / Math.PI;
        int ShapeShdwScaleFactor = (int) VsdxUtils.convertFromRealToPercent(shape.ShapeShdwScaleFactor, shape);
        double shapeShdwBlur = inchToMM(shape.ShapeShdwBlur, shape);
        int ShapeShdwShow = (int) VsdxUtils.convertDouble(shape.ShapeShdwShow, shape);
        // The shadow's X/Y offset becomes a direction and distance, which the shadow factories
        // take in place of the two offsets.
        VsdxUtils.PolarPoint shadowPos = VsdxUtils.convertCartesianToPolar(shapeShdwOffsetX, shapeShdwOffsetY);
        // A black, opaque shadow with no offset, scale factor or blur is treated as no shadow,
        // whatever the shadow type says.
        if (shdwForegnd.equals(Color.BLACK) //
           && (shdwForegndTrans == 0) //
           && (shapeShdwOffsetX == 0 && shapeShdwOffsetY == 0) //
           && (ShapeShdwScaleFactor == 0) //
           && (shapeShdwBlur == 0.0) //
        ) {
            block.ShadowEffect = Shadow.NO_EFFECT;
        } else {
            // Type 1 is outer, 2 perspective (the only one given the oblique angle), 3 inner. Any
            // other value gives no shadow.
            switch (shapeShdwType) {
                case 1: {
                    block.ShadowEffect = Shadow.createOuterShadow(shdwForegnd, shdwForegndTrans, //
                            ShapeShdwScaleFactor, shapeShdwBlur, shadowPos.getDegrees(), shadowPos.getLength());
                    break;
                }
                case 2: {
                    block.ShadowEffect = Shadow.createPerspectiveShadow(shdwForegnd, shdwForegndTrans, //
                            ShapeShdwScaleFactor, shapeShdwBlur, shadowPos.getDegrees(), shadowPos.getLength(), //
                            ShapeShdwObliqueAngle);
                    break;
                }
                case 3: {
                    block.ShadowEffect = Shadow.createInnerShadow(shdwForegnd, shdwForegndTrans, //
                            shapeShdwBlur, shadowPos.getDegrees(), shadowPos.getLength());
                    break;
                }
                default: {
                    block.ShadowEffect = Shadow.NO_EFFECT;
                    break;
                }
            }
        }
    }

    /**
     * Builds the page layout. It is marked active only when the scale, size or a margin departs
     * from the default.
     */
    private SchemePageLayout convertPageLayout(VsdxPage page) {
        SchemePageLayout layout;
        double pageScale = VsdxUtils.convertDouble(page.PageScale, null);
        double drawingScale = VsdxUtils.convertDouble(page.DrawingScale, null);
        // A zero drawing scale would divide by zero below, so it counts as 1:1.
        if (drawingScale == 0.0) {
            drawingScale = 1.0;
        }
        double valuePageScale;
        if ((Math.abs(drawingScale) > BaseGraphic.FloatTolerance)
            && (Math.abs(pageScale) > BaseGraphic.FloatTolerance)) {
            // E.g. PageScale 1 and DrawingScale 2 give 0.5. The sign is dropped.
            valuePageScale = Math.abs(pageScale / drawingScale);
        } else {
            valuePageScale = 1.0;
        }
        if (valuePageScale == 0.0) {
            valuePageScale = 1.0;
        }
        // Page sizes are in inches. Multiplying by 25.4 gives millimetres.
        double pageWidth = 25.4 * VsdxUtils.convertDouble(page.PageWidth, null), //
               pageHeight = 25.4 * VsdxUtils.convertDouble(page.PageHeight, null);
        // With no size at all, an A4 page in the page's orientation is assumed (297 x 210 or 210 x
        // 297 mm).
        if (pageWidth == 0.0 && pageHeight == 0.0) {
            if (page.isLandscape) {
                pageWidth = 29.7 * 10.0;
                pageHeight = 21.0 * 10.0;
            } else {
                pageWidth = 21 * 10.0;
                pageHeight = 29.7 * 10.0;
            }
        }
        // Apply PageScale
        pageWidth = valuePageScale * pageWidth;
        pageHeight = valuePageScale * pageHeight;
        // Set Scheme Page Layout Setting
        layout = new SchemePageLayout();
        if (!SchemeUtils.isEqual(valuePageScale, 1.0)) {
            layout.setActive(true);
            // The cast truncates, so only a scale whose product lands exactly on a table value
            // picks a preset. E.g. 0.5 gives 500000 and preset 10.
            int scaleInt = (int) (valuePageScale * 1_000_000.0);
            byte preScale = -1;
            switch (scaleInt) {
                case 1_000_000: {
                    preScale = 11;
                    break;
                }
                case 500_000: {
                    preScale = 10;
                    break;
                }
                case 400_000: {
                    preScale = 9;
                    break;
                }
                case 200_000: {
                    preScale = 8;
                    break;
                }
                case 100_000: {
                    preScale = 7;
                    break;
                }
                case 50_000: {
                    preScale = 6;
                    break;
                }
                case 40_000: {
                    preScale = 5;
                    break;
                }
                case 20_000: {
                    preScale = 4;
                    break;
                }
                case 10_000: {
                    preScale = 3;
                    break;
                }
                case 5_000: {
                    preScale = 2;
                    break;
                }
                case 2_000: {
                    preScale = 1;
                    break;
                }
                case 1_000: {
                    preScale = 0;
                    break;
                }
                case 10_000_000: {
                    preScale = 12;
                    break;
                }
                case 20_000_000: {
                    preScale = 13;
                    break;
                }
                case 50_000_000: {
                    preScale = 14;
                    break;
                }
            }
            // A scale not in the table is stored as its reciprocal, e.g. 0.25 gives 4.0.
            if (preScale >= 0) {
                layout.setScalePageType((byte) 1);
                layout.setScalePage(preScale);
            } else {
                layout.setScalePageType((byte) 2);
                layout.setScaleFloat(1.0 / valuePageScale);
            }
        }
        // The size is compared after the page scale has been applied.
        if (pageWidth > 0.0 && pageHeight > 0.0) {
            layout.setActive(true);
            boolean portrait = (pageWidth < pageHeight);
            layout.setPortrait(portrait);
            int w = (int) Math.round(pageWidth);
            int h = (int) Math.round(pageHeight);
            // v1 is the short side and v2 the long side, so both orientations match the same
            // format.
            int v1 = (portrait) ? w : h;
            int v2 = (portrait) ? h : w;
            int format = 0; // custom
            // The codes run from 6 for 148 x 210 mm up to 1 for 841 x 1189 mm. Only a custom
            // format (0) stores its width and height.
            if (v1 == 148 && v2 == 210) {
                format = 6;
            } else if (v1 == 210 && v2 == 297) {
                format = 5;
            } else if (v1 == 297 && v2 == 420) {
                format = 4;
            } else if (v1 == 420 && v2 == 594) {
                format = 3;
            } else if (v1 == 594 && v2 == 841) {
                format = 2;
            } else if (v1 == 841 && v2 == 1189) {
                format = 1;
            }
            layout.setFormat(format);
            if (format == 0) {
                layout.setWidth(w);
                layout.setHeight(h);
            }
        }
        // Margins
        VsdxStyle noStyle = ((page.vsdx == null) || (page.vsdx.styles == null))
                ? null : page.vsdx.styles.get("0");
        Map<String, String> defValues = noStyle == null ? null : noStyle.cellValues;
        int margin;
        // Inches to whole millimetres, rounded up, e.g. 0.3937 in gives 10.
        margin = (int) Math.ceil(25.4 * VsdxUtils.convertDouble(//
                (page.PageLeftMargin == null && defValues != null) ? defValues.get("PageLeftMargin") : page.PageLeftMargin, //
                null));
        layout.setLeftField(margin);
        // 10 mm is the default margin. Any other value makes the layout active.
        if (margin != 10) {
            layout.setActive(true);
        }
        margin = (int) Math.ceil(25.4 * VsdxUtils.convertDouble(//
                (page.PageRightMargin == null && defValues != null) ? defValues.get("PageRightMargin") : page.PageRightMargin, //
                null));
        layout.setRightField(margin);
        if (margin != 10) {
            layout.setActive(true);
        }
        margin = (int) Math.ceil(25.4 * VsdxUtils.convertDouble(//
                (page.PageTopMargin == null && defValues != null) ? defValues.get("PageTopMargin") : page.PageTopMargin, //
                null));
        layout.setTopField(margin);
        if (margin != 10) {
            layout.setActive(true);
        }
        margin = (int) Math.ceil(25.4 * VsdxUtils.convertDouble(//
                (page.PageBottomMargin == null && defValues != null) ? defValues.get("PageBottomMargin") : page.PageBottomMargin, //
                null));
        layout.setBottomField(margin);
        if (margin != 10) {
            layout.setActive(true);
        }
        return layout;
    }

    /**
     * Returns null when the shape has no foreign data, the data is empty, or it is neither EMF nor
     * WMF.
     */
    private PhxImage convertEmfImage(VsdxShape shape) throws IOException {
        if ((shape == null) || (shape.foreignData == null)) {
            return null;
        }
        byte[] bytes = shape.foreignData.getRawData();
        if ((bytes == null) || (bytes.length == 0)) {
            return null;
        }
        PhxImage image = null;
        if (EmfReader.isEmf(bytes)) {
            EmfReader emfReader = new EmfReader(this.engine);
            image = emfReader.parseEmfImage(bytes);
        } else if (EmfReader.isWmf(bytes)) {
            EmfReader emfReader = new EmfReader(this.engine);
            // WMF is parsed with the foreign data's extents, while EMF is parsed from its bytes
            // alone.
            image = emfReader.parseWmfImage(bytes,
                    shape.foreignData.getExtentX(), shape.foreignData.getExtentY());
        }
        return image;
    }

    /**
     * Fills the block with the parsed EMF or WMF image and scales it to the shape's size in
     * millimetres. Returns false when there is nothing to draw.
     */
    private boolean convertEmf(GraphicBlock emf, VsdxShape shape) throws IOException {
        if ((shape == null) || (shape.foreignData == null)) {
            return false;
        }
        byte[] bytes = shape.foreignData.getRawData();
        if ((bytes == null) || (bytes.length == 0)) {
            return false;
        }
        /*
         * Parse EMF or WMF image
         */
        if (EmfReader.isEmf(bytes)) {
            EmfReader emfReader = new EmfReader(this.engine);
            PhxImage image = emfReader.parseEmfImage(bytes);
            if (image == null) {
                return false;
            }
            emf.Objects = new ArrayList<>();
            emf.Objects.add(image);
        } else if (EmfReader.isWmf(bytes)) {
            EmfReader emfReader = new EmfReader(this.engine);
            PhxImage image = emfReader.parseWmfImage(bytes,
                    shape.foreignData.getExtentX(), shape.foreignData.getExtentY());
            if (image == null) {
                return false;
            }
            emf.Objects = new ArrayList<>();
            emf.Objects.add(image);
        }
        // Check final image
        if (emf.Objects == null || emf.Objects.isEmpty()) {
            return false;
        }
        // Size correction
        int cnt = emf.Objects.size();
        BaseGraphic bg;
        for (int i = 0; i < cnt; i++) {
            bg = emf.Objects.get(i);
            bg.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
            boolean isPolyline = false;
            // Only an open polyline counts. A Polygon also matches Polyline and is excluded.
            if (bg instanceof Polyline) {
                isPolyline = !(bg instanceof Polygon);
            }
            convertGluePoints(shape, bg, false, isPolyline);
        }
        emf.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
        double ptX = emf.MaxPtX - emf.MinPtX;
        double ptY = emf.MaxPtY - emf.MinPtY;
        BaseGraphic.RealPoint shapeSizeMM = shape.getShapeSizeMM();
        // E.g. a 50 mm wide shape over a 100-unit wide image gives scaleX 0.5.
        double scaleX = shapeSizeMM.X / ptX;
        double scaleY = shapeSizeMM.Y / ptY;
        emf.OrgX = 0.0;
        emf.OrgY = 0.0;
        if (scaleX != 1.0 || scaleY != 1.0) {
            if (emf.TransProps == null) {
                emf.TransProps = new TransformProps();
            }
            emf.TransProps.ScaleX = scaleX;
            emf.TransProps.ScaleY = scaleY;
            // correct thickness
            double scaleXY = (scaleX + scaleY) / 2.0;
            int cnt1 = emf.Objects.size();
            for (int i = 0; i < cnt1; i++) {
                BaseGraphic bg1  = emf.Objects.get(i);
                if (bg1 instanceof BaseShape) {
                    BaseShape bs = (BaseShape) bg1;
                    if (bs.lWidth != -1.0) {
                        bs.lWidth = bs.lWidth * scaleXY;
                    }
                }
            }
        }
        return true;
    }

    private String getPageInfo(VsdxPage page) {
        assert page != null;
        // A missing name gives an empty string. The text ends with a space.
        return (page.Name == null ? "" : page.Name) //
                + " (ID=" + (page.ID) + ") ";
    }

    private String getMasterInfo(VsdxMaster master) {
        assert master != null;
        return (master.Name == null ? "" : master.Name) //
                + " (ID=" + (master.ID) + ") ";
    }

    /**
     * Builds a label for messages: the shape reference, then the name of the last shape on its
     * path and the block id. The brackets are left out when neither is present.
     */
    private String getShapeInfo(VsdxPage page, String vsdxShape, BaseGraphic shape) {
        StringBuilder sb = new StringBuilder();
        sb.append(vsdxShape);
        if ((vsdxShape != null) && (page != null)) {
            VsdxShape[] findShapePath = page.findShapePath(vsdxShape);
            if ((findShapePath != null) && (findShapePath.length > 0)) {
                // The last element of the path is the shape itself.
                VsdxShape s = findShapePath[findShapePath.length - 1];
                String name = ((s != null) && (s.Name != null)) ? s.Name : "";
                if (!name.isEmpty() || (shape != null))  {
                    sb.append(" (");
                    sb.append(name);
                    if (shape != null) {
                        sb.append(" id=").append((long) shape.ID);
                    }
                    sb.append(')');
                }
            }
        }
        return sb.toString();
    }

}

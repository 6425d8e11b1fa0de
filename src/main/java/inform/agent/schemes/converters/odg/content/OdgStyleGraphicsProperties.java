/*
 * Builds the map of ODF graphic-style attributes (`styles`, inherited from OdgProperties) in one
 * of two directions. The shape-and-layer constructors seed ODF defaults and then override them in
 * a fixed order: image adjustments, paragraph text-area settings, polyline markers, then colour,
 * width, cap, opacity, dash and fill. Where the shape holds its unset marker (-1, 0 or null), the
 * layer's value is used and is often written back into the shape, so both objects are changed. The
 * element constructor goes the other way, turning a style element's attributes into internal
 * numeric codes; it seeds a default only for keys the parent style's map lacks. The two
 * `markerOut` overloads and the alignment and pen switches use the same numeric codes in both
 * directions.
 */
package inform.agent.schemes.converters.odg.content;

import inform.agent.schemes.AttributeDef;
import inform.agent.schemes.BaseGraphic;
import inform.agent.schemes.BaseShape;
import inform.agent.schemes.GradientPattern;
import inform.agent.schemes.GraphicBlock;
import inform.agent.schemes.Image;
import inform.agent.schemes.Paragraph;
import inform.agent.schemes.PhxImage;
import inform.agent.schemes.PhxLayer;
import inform.agent.schemes.Polyline;
import inform.agent.schemes.Rectangle;
import inform.agent.schemes.SchemeEngine;
import inform.agent.schemes.SchemeUtils;
import inform.agent.schemes.Spline;

import java.awt.geom.AffineTransform;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Contains predefined graphic style properties used for shapes.
 * Class works in two modes: out and in. For output the shape and layer are passed to the constructor,
 * and for reading parameters from a file the style element and its parent style are passed.
 */
public class OdgStyleGraphicsProperties extends OdgProperties {

    /**
     * General constructor of OdgStyleGraphicsProperties class
     *
     * @param  shape  Shape for extracting parameters
     * @param  layer Layer for extracting parameters
     */
    public OdgStyleGraphicsProperties(BaseShape shape, PhxLayer layer) {
        // Delegates with scale 1.0, so every scaled size reaches the centimetre conversion
        // unchanged.
        this(shape, layer, 1.0);
    }

    /**
     * General constructor of OdgStyleGraphicsProperties class
     *
     * @param  shape  Shape for extracting parameters
     * @param  layer Layer for extracting parameters
     * @param scale Size Coefficient for convert to cm
     */
    public OdgStyleGraphicsProperties(BaseShape shape, PhxLayer layer, double scale) {
        // Starts true, and only a standalone Paragraph can set it to false; when false, the colour
        // fields of both the shape and the layer are cleared further down.
        boolean showBackground = true;
        this.shape = shape;
        // Fill in the values by default
        styles.put("draw:fill-color", "#ffffff");
        styles.put("svg:stroke-color", "#000000");
        styles.put("svg:stroke-linecap", "butt");
        styles.put("svg:stroke-width", "0cm");
        styles.put("svg:stroke-opacity", "100%");
        styles.put("draw:opacity", "100%");
        styles.put("draw:image-opacity", "100%");
        styles.put("draw:marker-start-width", "0.2cm");
        styles.put("draw:marker-end-width", "0.2cm");
        styles.put("draw:marker-start", "");
        styles.put("draw:marker-end", "");
        styles.put("draw:textarea-vertical-align", "top");
        styles.put("draw:textarea-horizontal-align", "left");
        styles.put("draw:luminance", "0%");
        styles.put("draw:contrast", "0%");
        styles.put("draw:gamma", "100%");
        styles.put("draw:line-distance", "0cm");
        styles.put("draw:start-guide", "0cm");
        styles.put("draw:end-guide", "0cm");
        styles.put("draw:auto-grow-width", "false");
        styles.put("draw:auto-grow-height", "false");
        styles.put("draw:fill", "solid");
        styles.put("draw:stroke", "solid");

        // Images lose fill and stroke. Because of the early return after the paragraph block, no
        // marker, colour, width, pen or brush step runs for them.
        if (shape instanceof Image) {
            styles.replace("draw:fill", "none");
            styles.replace("draw:stroke", "none");
            if (shape instanceof PhxImage) {
                PhxImage image = (PhxImage) shape;
                // Centres the 0–100 scale at 50, e.g. Brightness 75 gives (75-50)*2 = 50 and
                // Brightness 0 gives -100. The element constructor inverts this: 50% / 2 + 50 =
                // 75.
                styles.replace("draw:luminance", OdgUtils.asPercent(((image.Brightness - 50) * 2)));
                styles.replace("draw:contrast", OdgUtils.asPercent(((image.Contrast - 50) * 2)));
                // Gamma 1.5 is written as 150; reading divides by 100 again.
                styles.replace("draw:gamma", OdgUtils.asPercent(image.Gamma * 100));
            }
        }

        // Insert attributes check paragraph
        if (shape instanceof Paragraph || shape.emText() && shape.EmbeddedText.Inscribe) {
            // A set EmbeddedText is used even when the shape is itself a Paragraph. A null
            // EmbeddedText can only get here through the instanceof test, because otherwise the
            // condition above reads EmbeddedText.Inscribe, so the cast holds.
            Paragraph paragraph = shape.EmbeddedText == null ? (Paragraph) shape : shape.EmbeddedText;

            if (!shape.emText()) {
                // Only a paragraph without embedded text can turn the background off; inscribed
                // embedded text keeps it on.
                showBackground = paragraph.ShowBackground;
            }

            // 0 keeps the default "top"; 1 gives bottom, 2 gives middle, and any other non-zero
            // code falls back to top. The element constructor maps these names back to the same
            // codes.
            if (paragraph.VertAlign != 0) {
                String vertAlign;
                switch (paragraph.VertAlign) {
                    case 1:
                        vertAlign = "bottom";
                        break;
                    case 2:
                        vertAlign = "middle";
                        break;
                    default:
                        vertAlign = "top";
                        break;
                }
                styles.put("draw:textarea-vertical-align", vertAlign);
            }

            // 1 gives right, 2 gives center, and any other non-zero code gives left, matching the
            // codes the element constructor reads back.
            if (paragraph.Align != 0) {
                String horzAlign;
                switch (paragraph.Align) {
                    case 1:
                        horzAlign = "right";
                        break;
                    case 2:
                        horzAlign = "center";
                        break;
                    default:
                        horzAlign = "left";
                        break;
                }
                styles.put("draw:textarea-horizontal-align", horzAlign);
            }

            // Only width growth is switched on; auto-grow-height stays "false" in every case.
            if (paragraph.AutoSize) {
                styles.put("draw:auto-grow-width", "true");
            }

            if (paragraph.containsParagraphLine()) {
                // Runs after the Align switch, so a paragraph with a paragraph line ends with no
                // horizontal alignment key at all, whatever Align holds.
                styles.remove("draw:textarea-horizontal-align");
            }

            if (shape.emText() && shape.EmbeddedText.Inscribe) {
                // Changes SideX and SideY on the paragraph object itself to the parent graphic's
                // extents, and it must run before the min-width and min-height below read them.
                correctSides(paragraph);
            }

            // The sides are passed as they stand, while the four paddings below are multiplied by
            // scale; e.g. with scale 2 a TopMargin of 0.1 is passed as 0.2.
            styles.put("fo:min-width", OdgUtils.asStringWithCentimeter(paragraph.SideX));
            styles.put("fo:min-height", OdgUtils.asStringWithCentimeter(paragraph.SideY));
            styles.put("fo:padding-top", OdgUtils.asStringWithCentimeter(paragraph.TopMargin * scale));
            styles.put("fo:padding-bottom", OdgUtils.asStringWithCentimeter(paragraph.BottomMargin * scale));
            styles.put("fo:padding-left", OdgUtils.asStringWithCentimeter(paragraph.LeftMargin * scale));
            styles.put("fo:padding-right", OdgUtils.asStringWithCentimeter(paragraph.RightMargin * scale));

        }

        if (shape instanceof Image) {
            // Images stop here, after defaults, picture adjustments and any text-area settings.
            return;
        }

        if (shape instanceof Polyline) {
            Polyline polyline = (Polyline) shape;
            // 0 leaves the empty default. A code that markerOut(int) has no case for, such as 17,
            // still writes an empty name.
            if (polyline.StartVisArrowType != 0) {
                styles.put("draw:marker-start", markerOut(polyline.StartVisArrowType));
            }
            if (polyline.EndVisArrowType != 0) {
                styles.put("draw:marker-end", markerOut(polyline.EndVisArrowType));
            }
            // Marker width is scaled before it is converted to cm
            if (polyline.StartVisArrowSize != 0) {
                // The polyline keeps its arrow size: size 0.3 with scale 2 writes 0.6.
                styles.put("draw:marker-start-width", OdgUtils.asStringWithCentimeter(polyline.StartVisArrowSize * scale));
            }
            if (polyline.EndVisArrowSize != 0) {
                styles.put("draw:marker-end-width", OdgUtils.asStringWithCentimeter(polyline.EndVisArrowSize * scale));
            }
        }

        // Check show background property
        if (!showBackground) {
            // BrushPattern 1 makes the brush step at the end write draw:fill none for these
            // shapes.
            if (shape instanceof AttributeDef) {
                shape.BrushPattern = 1;
            }

            // These writes change the caller's shape and layer, and the changes last after
            // construction. Clearing the layer colours stops the fallbacks below from bringing
            // them back, and setting the layer PenPattern to -1 leaves the pen step to the shape's
            // own pattern.
            shape.BkColor = null;
            shape.pColor = null;
            shape.bColor = null;
            layer.BkColor = null;
            layer.pColor = null;
            layer.bColor = null;
            layer.Transparent = 0;
            layer.TransparentBorder = 0;
            layer.PenPattern = -1;
            // The pen-pattern step below can still replace this when the shape's own PenPattern is
            // not -1.
            styles.put("draw:stroke", "none");
        }

        // Insert attributes check brush background color
        if (shape.bColor != null) {
            // The shape's colour wins over the layer's. The layer colour is copied into the shape
            // so that checkGradient, which reads shape.bColor, sees it.
            styles.put("draw:fill-color", OdgUtils.getColor(shape.bColor));
        } else if (layer.bColor != null) {
            shape.bColor = layer.bColor;
            styles.put("draw:fill-color", OdgUtils.getColor(shape.bColor));
        } else {
            // With no brush colour on either object, only Paragraphs drop their fill; other shapes
            // keep the white default.
            if (shape instanceof Paragraph) {
                styles.put("draw:fill", "none");
            }
        }

        // Insert attributes check background color pen
        if (shape.pColor != null) {
            styles.put("svg:stroke-color", OdgUtils.getColor(shape.pColor));
        } else if (layer.pColor != null) {
            // The layer pen colour is written back into the shape, as with the brush colour.
            shape.pColor = layer.pColor;
            styles.put("svg:stroke-color", OdgUtils.getColor(shape.pColor));

        }

        // Insert attributes check background color
        if (shape.BkColor == null && layer.BkColor != null) {
            // BkColor is not written to the styles here; it is only carried from the layer into
            // the shape.
            shape.BkColor = layer.BkColor;
        }

        // Insert attributes check line width
        if (shape.lWidth != -1) {
            // -1 means unset, and any other negative width is clamped to 0; e.g. lWidth 0.5 with
            // scale 2 passes 1.0 to the centimetre conversion.
            double width = shape.lWidth > 0 ? shape.lWidth : 0.0;
            styles.put("svg:stroke-width", OdgUtils.asStringWithCentimeter(width * scale));
        } else if (layer.lWidth != -1) {
            // The layer's width is also stored back into the shape.
            shape.lWidth = layer.lWidth;
            double width = shape.lWidth > 0 ? shape.lWidth : 0.0;
            styles.put("svg:stroke-width", OdgUtils.asStringWithCentimeter(width * scale));

        }

        // Insert attributes check line stroke-linecap
        if (shape.LineCap != 0) {
            // Codes other than 1 and 2 leave the default "butt".
            switch (shape.LineCap) {
                case 1:
                    styles.put("svg:stroke-linecap", "round");
                    break;
                case 2:
                    styles.put("svg:stroke-linecap", "square");
                    break;
            }
        }

        // Insert attributes check  transparent background
        if (shape.Transparent != 255 && layer.Transparent != 255) {

            // A value of 255 on either the shape or the layer turns fill off (else branch). A
            // shape value of 0 takes the layer's, e.g. shape 0 with layer 128 writes 128, while
            // shape 64 writes 64 whatever the layer holds.
            if (shape.Transparent == 0) {
                styles.put("draw:opacity", OdgUtils.asStringWithPercent(layer.Transparent));
            } else {
                styles.put("draw:opacity", OdgUtils.asStringWithPercent(shape.Transparent));
            }
        } else {
            // The brush step below can still set draw:fill to "gradient" afterwards, because
            // checkGradient writes it for gradient patterns.
            styles.put("draw:fill", "none");
        }

        // Insert attributes check transparent pen
        if (shape.TransparentBorder == 0) {
            // 0 on the shape takes the layer's value; unlike fill opacity there is no 255 check
            // here, so the stroke keeps "solid" or whatever the pen step sets.
            styles.put("svg:stroke-opacity", OdgUtils.asStringWithPercent(layer.TransparentBorder));
        } else {
            styles.put("svg:stroke-opacity", OdgUtils.asStringWithPercent(shape.TransparentBorder));
        }

        // Insert attributes check pen-pattern
        if (shape.PenPattern != -1 || layer.PenPattern != -1) {
            // Runs when either object has a pattern; an unset shape pattern takes the layer's and
            // keeps it. 0 is solid, 5 is none, 1–4 are named dashes, and any other code is "dash"
            // with no draw:stroke-dash key.
            if (shape.PenPattern == -1) shape.PenPattern = layer.PenPattern;
            switch (shape.PenPattern) {
                case 0:
                    styles.put("draw:stroke", "solid");
                    break;
                case 5:
                    styles.put("draw:stroke", "none");
                    break;
                default:
                    styles.put("draw:stroke", "dash");

                    switch (shape.PenPattern) {
                        case 1:
                            styles.put("draw:stroke-dash", "Dash");
                            break;
                        case 2:
                            styles.put("draw:stroke-dash", "Dot");
                            break;
                        case 3:
                            styles.put("draw:stroke-dash", "Dash_20_Dot");
                            break;
                        case 4:
                            styles.put("draw:stroke-dash", "Dash_20_Dot_20_Dot");
                            break;
                    }
            }
        }

        // Insert attributes check order brush backgrounds and layers
        if (shape.BrushPattern == -1) {
            // For an unset shape pattern, the layer decides: 1 drops the fill, 0 keeps solid fill
            // with the current fill colour, and any other value is copied into the shape and
            // passed to checkGradient.
            if (layer.BrushPattern == 1) {
                styles.put("draw:fill", "none");
            } else if (!(layer.BrushPattern == 0)) {
                shape.BrushPattern = layer.BrushPattern;
                checkGradient(shape);
            }
        } else if (shape.BrushPattern == 1) {
            styles.put("draw:fill", "none");
        } else if (!(shape.BrushPattern == -1 || layer.BrushPattern == -1)) {
            if (!(shape.BrushPattern == 0 && layer.BrushPattern == 0)) {
                checkGradient(shape);
            }
        }
    }

    /**
     * Read mode: the values stored are internal codes and scaled numbers, not ODF strings, except
     * the colours, fill kind and clip, which are copied as they stand.
     */
    public OdgStyleGraphicsProperties(Element e, OdgParentStyle parentStyle) {
        // Set default values
        Set<String> parentAttrs = null;
        // When parentStyle or its style is null, parentAttrs stays null and every default below is
        // put.
        if (parentStyle != null && parentStyle.style != null) {
            OdgProperties properties = parentStyle.style.getStyleProperty();
            parentAttrs = properties.styles.keySet();
        }

        // The defaults use the same encoding as the conversions below, e.g. luminance "50" is what
        // 0% converts to, gamma "1" is what 100% converts to, and horizontal align "-1" is what an
        // unknown name gives.
        if (parentAttrs == null || !parentAttrs.contains("draw:fill-color")) {
            styles.put("draw:fill-color", "#729fcf");
        }
        if (parentAttrs == null || !parentAttrs.contains("svg:stroke-color")) {
            styles.put("svg:stroke-color", "#3465a4");
        }
        if (parentAttrs == null || !parentAttrs.contains("svg:stroke-linecap")) {
            styles.put("svg:stroke-linecap", "0");
        }
        if (parentAttrs == null || !parentAttrs.contains("svg:stroke-width")) {
            styles.put("svg:stroke-width", "0");
        }

        if (parentAttrs == null || !parentAttrs.contains("svg:stroke-opacity")) {
            styles.put("svg:stroke-opacity", "0");
        }
        if (parentAttrs == null || !parentAttrs.contains("draw:opacity")) {
            styles.put("draw:opacity", "0");
        }

        if (parentAttrs == null || !parentAttrs.contains("draw:stroke")) {
            styles.put("draw:stroke", "0");
        }
        if (parentAttrs == null || !parentAttrs.contains("draw:image-opacity")) {
            styles.put("draw:image-opacity", "0");
        }

        if (parentAttrs == null || !parentAttrs.contains("draw:marker-start-width")) {
            styles.put("draw:marker-start-width", "0.2");
        }
        if (parentAttrs == null || !parentAttrs.contains("draw:marker-end-width")) {
            styles.put("draw:marker-end-width", "0.2");
        }
        if (parentAttrs == null || !parentAttrs.contains("draw:marker-start")) {
            styles.put("draw:marker-start", "0");
        }
        if (parentAttrs == null || !parentAttrs.contains("draw:marker-end")) {
            styles.put("draw:marker-end", "0");
        }
        if (parentAttrs == null || !parentAttrs.contains("draw:textarea-vertical-align")) {
            styles.put("draw:textarea-vertical-align", "0");
        }
        if (parentAttrs == null || !parentAttrs.contains("draw:textarea-horizontal-align")) {
            styles.put("draw:textarea-horizontal-align", "-1");
        }
        if (parentAttrs == null || !parentAttrs.contains("draw:luminance")) {
            styles.put("draw:luminance", "50");
        }
        if (parentAttrs == null || !parentAttrs.contains("draw:contrast")) {
            styles.put("draw:contrast", "50");
        }
        if (parentAttrs == null || !parentAttrs.contains("draw:gamma")) {
            styles.put("draw:gamma", "1");
        }
        if (parentAttrs == null || !parentAttrs.contains("draw:line-distance")) {
            styles.put("draw:line-distance", "0");
        }
        if (parentAttrs == null || !parentAttrs.contains("draw:start-guide")) {
            styles.put("draw:start-guide", "0");
        }
        if (parentAttrs == null || !parentAttrs.contains("draw:end-guide")) {
            styles.put("draw:end-guide", "0");
        }

        if (parentAttrs == null || !parentAttrs.contains("fo:padding-top")) {
            styles.put("fo:padding-top", "1.25");
        }
        if (parentAttrs == null || !parentAttrs.contains("fo:padding-bottom")) {
            styles.put("fo:padding-bottom", "1.25");
        }
        if (parentAttrs == null || !parentAttrs.contains("fo:padding-left")) {
            styles.put("fo:padding-left", "2.5");
        }
        if (parentAttrs == null || !parentAttrs.contains("fo:padding-right")) {
            styles.put("fo:padding-right", "2.5");
        }

        // Get values from file
        if (e.hasAttribute("draw:fill-color")) {
            // Colours are stored as the raw attribute text, with no conversion.
            styles.put("draw:fill-color", e.getAttribute("draw:fill-color"));
        }
        if (e.hasAttribute("svg:stroke-color")) {
            styles.put("svg:stroke-color", e.getAttribute("svg:stroke-color"));
        }
        if (e.hasAttribute("draw:fill")) {
            String value = e.getAttribute("draw:fill");
            styles.put("draw:fill", value);
            // The gradient name is copied only with a gradient fill. A missing name attribute
            // gives the empty string that DOM getAttribute returns.
            if (value.equals("gradient")) {
                styles.put("draw:fill-gradient-name", e.getAttribute("draw:fill-gradient-name"));
            }
        }
        if (e.hasAttribute("svg:stroke-opacity")) {
            String value = e.getAttribute("svg:stroke-opacity");
            // Turns an opacity percentage into a 0–255 transparency: 100% gives 0, 40% gives
            // 255*60/100 = 153, and 0% gives 255. This matches the write side, where 255 drops the
            // fill.
            int result = (int) (255 * (100 - OdgUtils.parsePercentValue(value)) / 100);
            styles.put("svg:stroke-opacity", String.valueOf(result));
        }
        if (e.hasAttribute("draw:opacity")) {
            String value = e.getAttribute("draw:opacity");
            int result = (int) (255 * (100 - OdgUtils.parsePercentValue(value)) / 100);
            styles.put("draw:opacity", String.valueOf(result));
        }
        if (e.hasAttribute("svg:stroke-width")) {
            String value = e.getAttribute("svg:stroke-width");
            // The parsed size is multiplied by ten, e.g. a parsed 0.05 is stored as "0.5".
            String result = String.valueOf(OdgUtils.parseSizeValue(value) * 10);
            styles.put("svg:stroke-width", result);
        }
        if (e.hasAttribute("svg:stroke-linecap")) {
            String value = e.getAttribute("svg:stroke-linecap");
            int result;
            // "butt" and any unknown value give 0, the code the write side leaves as butt.
            if (value.equals("round")) {
                result = 1;
            } else if (value.equals("square")) {
                result = 2;
            } else {
                result = 0;
            }
            styles.put("svg:stroke-linecap", String.valueOf(result));
        }
        if (e.hasAttribute("draw:stroke")) {
            String value = e.getAttribute("draw:stroke");
            // "solid" or any other value stays 0. "none" gives 5, and "dash" reads the dash name,
            // with unknown names giving 1. These are the pen codes the write side uses.
            int result = 0;
            switch (value) {
                case "none":
                    result = 5;
                    break;
                case "dash":
                    String attr = e.getAttribute("draw:stroke-dash");
                    switch (attr) {
                        case "Dot":
                        case "Long_20_Dot":
                            result = 2;
                            break;
                        case "Dash_20_Dot":
                        case "Double_20_Dash_20_Dot":
                            result = 3;
                            break;
                        case "Dash_20_Dot_20_Dot":
                            result = 4;
                            break;
                        default:
                            result = 1;
                            break;
                    }
                    break;
            }
            styles.put("draw:stroke", String.valueOf(result));
        }
        if (e.hasAttribute("draw:marker-start")) {
            String value = e.getAttribute("draw:marker-start");
            // Unknown marker names give 17 and an empty name gives 0.
            int result = markerOut(value);
            styles.put("draw:marker-start", String.valueOf(result));
        }
        if (e.hasAttribute("draw:marker-end")) {
            String value = e.getAttribute("draw:marker-end");
            int result = markerOut(value);
            styles.put("draw:marker-end", String.valueOf(result));
        }
        if (e.hasAttribute("draw:marker-start-width")) {
            String value = e.getAttribute("draw:marker-start-width");
            // An empty width gives "0.2" without the tenfold scaling applied to other widths.
            styles.put("draw:marker-start-width", markerWidthOut(value));
        }
        if (e.hasAttribute("draw:marker-end-width")) {
            String value = e.getAttribute("draw:marker-end-width");
            styles.put("draw:marker-end-width", markerWidthOut(value));
        }
        if (e.hasAttribute("draw:textarea-vertical-align")) {
            String value = e.getAttribute("draw:textarea-vertical-align");
            // Unknown names and "top" give 0, while the horizontal switch below gives -1 for
            // unknown names.
            int result = 0;
            switch (value) {
                case "middle":
                    result = 2;
                    break;
                case "bottom":
                    result = 1;
                    break;
                case "top":
                    break;
            }
            styles.put("draw:textarea-vertical-align", String.valueOf(result));
        }
        if (e.hasAttribute("draw:textarea-horizontal-align")) {
            String value = e.getAttribute("draw:textarea-horizontal-align");
            // Unknown values such as "justify" give -1, the same code as the default when the
            // attribute is missing.
            int result = 0;
            switch (value) {
                case "left":
                    result = 0;
                    break;
                case "center":
                    result = 2;
                    break;
                case "right":
                    result = 1;
                    break;
                default:
                    result = -1;
                    break;
            }
            styles.put("draw:textarea-horizontal-align", String.valueOf(result));
        }
        if (e.hasAttribute("draw:luminance")) {
            String value = e.getAttribute("draw:luminance");
            // Inverse of the write side's (value - 50) * 2, e.g. 50% gives 75 and -100% gives 0.
            int result = (int) (OdgUtils.parsePercentValue(value) / 2.0 + 50);
            styles.put("draw:luminance", String.valueOf(result));
        }
        if (e.hasAttribute("draw:contrast")) {
            String value = e.getAttribute("draw:contrast");
            int result = (int) (OdgUtils.parsePercentValue(value) / 2.0 + 50);
            styles.put("draw:contrast", String.valueOf(result));
        }
        if (e.hasAttribute("draw:gamma")) {
            String value = e.getAttribute("draw:gamma");
            // Capped at 9.7, e.g. 1200% gives 12.0, which is stored as 9.7.
            double result = OdgUtils.parsePercentValue(value) / 100;
            if (result > 9.7) result = 9.7;
            styles.put("draw:gamma", String.valueOf(result));
        }
        if (e.hasAttribute("draw:image-opacity")) {
            String value = e.getAttribute("draw:image-opacity");
            // Uses the same percentage-to-transparency inversion as draw:opacity.
            int result = (int) (255 * (100 - OdgUtils.parsePercentValue(value)) / 100);
            styles.put("draw:image-opacity", String.valueOf(result));
        }
        if (e.hasAttribute("draw:line-distance")) {
            String value = e.getAttribute("draw:line-distance");
            // Guide distances and the paddings below use the same tenfold scaling as stroke width.
            String result = String.valueOf(OdgUtils.parseSizeValue(value) * 10);
            styles.put("draw:line-distance", result);
        }
        if (e.hasAttribute("draw:start-guide")) {
            String value = e.getAttribute("draw:start-guide");
            String result = String.valueOf(OdgUtils.parseSizeValue(value) * 10);
            styles.put("draw:start-guide", result);
        }
        if (e.hasAttribute("draw:end-guide")) {
            String value = e.getAttribute("draw:end-guide");
            String result = String.valueOf(OdgUtils.parseSizeValue(value) * 10);
            styles.put("draw:end-guide", result);
        }

        if (e.hasAttribute("fo:padding-top")) {
            String value = e.getAttribute("fo:padding-top");
            String result = String.valueOf(OdgUtils.parseSizeValue(value) * 10);
            styles.put("fo:padding-top", result);
        }
        if (e.hasAttribute("fo:padding-bottom")) {
            String value = e.getAttribute("fo:padding-bottom");
            String result = String.valueOf(OdgUtils.parseSizeValue(value) * 10);
            styles.put("fo:padding-bottom", result);
        }
        if (e.hasAttribute("fo:padding-left")) {
            String value = e.getAttribute("fo:padding-left");
            String result = String.valueOf(OdgUtils.parseSizeValue(value) * 10);
            styles.put("fo:padding-left", result);
        }
        if (e.hasAttribute("fo:padding-right")) {
            String value = e.getAttribute("fo:padding-right");
            String result = String.valueOf(OdgUtils.parseSizeValue(value) * 10);
            styles.put("fo:padding-right", result);
        }
        // fo:clip gets no default and is copied raw only when present.
        if (e.hasAttribute("fo:clip")) {
            String value = e.getAttribute("fo:clip");
            styles.put("fo:clip", value);
        }
    }

    /**
     * The method takes the type of arrow on input and returns the identifier of this type.
     * Unknown types get the identifier 17.
     *
     * @param style Arrow type.
     * @return Identifier arrow type
     */
    private int markerOut(String style) {
        int result;
        // Several names share one code, so converting back with markerOut(int) returns only the
        // first name; e.g. "Half_20_Circle" gives 7, which converts back to "Circle".
        switch (style) {
            case "Triangle_20_unfilled":
                result = 1;
                break;
            case "Arrow":
                result = 3;
                break;
            case "Dimension_20_Line":
            case "Line_20_short":
                result = 5;
                break;
            case "Circle":
            case "Half_20_Circle":
                result = 7;
                break;
            case "Circle_20_unfilled":
            case "Half_20_Circle_20_unfilled":
                result = 8;
                break;
            case "Dimension_20_Lines":
                result = 9;
                break;
            case "Square":
                result = 10;
                break;
            case "Square_20_unfilled":
                result = 11;
                break;
            case "Reversed_20_Arrow":
                result = 12;
                break;
            case "Arrowheads_20_18":
                result = 18;
                break;
            case "CF_20_One":
                result = 19;
                break;
            case "CF_20_Many":
                result = 20;
                break;
            case "Square_20_45":
            case "Diamond":
                result = 21;
                break;
            case "Square_20_45_20_unfilled":
            case "Diamond_20_unfilled":
                result = 22;
                break;
            case "CF_20_Only_20_One":
                result = 25;
                break;
            case "CF_20_Zero_20_One":
                result = 26;
                break;
            case "CF_20_Zero_20_Many":
                result = 27;
                break;
            case "CF_20_Many_20_One":
                result = 28;
                break;
            // An empty name means no marker (0), which is kept apart from unknown names (17).
            case "":
                result = 0;
                break;
            default:
                result = 17;
        }

        return result;
    }

    /**
     * The method takes the type of arrow on input and returns corresponding type.
     *
     * @param type type of Marker.
     * @return Type arrow type
     */
    private String markerOut(int type) {
        String result;
        // Codes without a case, such as 2, 17 or 23, give the empty name, which the write side
        // puts as the marker value.
        switch (type) {
            case 1:
                result = "Triangle_20_unfilled";
                break;
            case 3:
                result = "Arrow";
                break;
            case 5:
                result = "Dimension_20_Line";
                break;
            case 7:
                result = "Circle";
                break;
            case 8:
                result = "Circle_20_unfilled";
                break;
            case 9:
                result = "Dimension_20_Lines";
                break;
            case 10:
                result = "Square";
                break;
            case 11:
                result = "Square_20_unfilled";
                break;
            case 12:
                result = "Reversed_20_Arrow";
                break;
            case 18:
                result = "Arrowheads_20_18";
                break;
            case 19:
                result = "CF_20_One";
                break;
            case 20:
                result = "CF_20_Many";
                break;
            case 21:
                result = "Square_20_45";
                break;
            case 22:
                result = "Square_20_45_20_unfilled";
                break;
            case 25:
                result = "CF_20_Only_20_One";
                break;
            case 26:
                result = "CF_20_Zero_20_One";
                break;
            case 27:
                result = "CF_20_Zero_20_Many";
                break;
            case 28:
                result = "CF_20_Many_20_One";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Method checks whether we need to give default values to the size of the arrow
     *
     * @param value String with the value of the width
     * @return parameter for code the saved value or default parameter
     */
    private String markerWidthOut(String value) {
        // An empty value gives the unscaled "0.2"; otherwise the parsed size is multiplied by ten,
        // e.g. a parsed 0.3 gives "3.0".
        return value.equals("") ? "0.2" : String.valueOf(OdgUtils.parseSizeValue(value) * 10);
    }

    /**
     * This method checks whether the attribute is contained in the styles
     *
     * @param attr Attribute
     * @return true if attribute exists, false - if not
     */
    public boolean hasAttributes(String attr) {
        // Scans every entry, which gives the same answer as a key lookup. Keys with empty values
        // count, e.g. draw:marker-start, which write mode seeds as "".
        for (Map.Entry<String, String> entry : styles.entrySet()) {
            String key = entry.getKey();
            if (key.equals(attr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method returns true if shape using gradient pattern
     * @param typePattern Type Pattern
     * @return true if shape using gradient pattern, false - if not
     */
    public boolean isGradientPattern(int typePattern) {
        // Checks the pattern code against the value of every GradientPattern constant in turn.
        for (GradientPattern pattern : GradientPattern.values()) {
            if (typePattern == pattern.getValue())
                return true;
        }
        return false;
    }

    /**
     * Method checks if shape has a gradient and set parameters
     * @param shape Shape
     */
    public void checkGradient(BaseShape shape) {
        // A gradient pattern sets only the fill kind, with no gradient name. Pattern 0 writes
        // shape.bColor, which may be the layer colour copied in earlier; other patterns change
        // nothing.
        if (isGradientPattern(shape.BrushPattern)) {
            styles.put("draw:fill", "gradient");

        } else if (shape.BrushPattern == 0) {
            styles.put("draw:fill-color", OdgUtils.getColor(shape.bColor));
        }
    }

    /**
     * Method sets the paragraph sides from the bounds of its parent graphic
     * @param paragraph Paragraph
     */
    public void correctSides(Paragraph paragraph) {
        // Requires a non-null ParentGB, since the last branch calls getMinMaxRect on it directly.
        BaseGraphic parentGB = paragraph.ParentGB;
        if (parentGB instanceof GraphicBlock) {
            GraphicBlock gb = (GraphicBlock) parentGB;
            // Uses the block's point extents, e.g. MinPtX 10 and MaxPtX 40 give SideX 30.
            paragraph.SideX = (gb.MaxPtX - gb.MinPtX);
            paragraph.SideY = (gb.MaxPtY - gb.MinPtY);
        } else if (parentGB instanceof Rectangle) {
            Rectangle rect = (Rectangle) parentGB;
            paragraph.SideX = (rect.SideX);
            paragraph.SideY = (rect.SideY);
        } else {
            // Starts from the parent's bounding rectangle. For a spline with an engine, it
            // recomputes the bounds from the curve's points transformed by the engine's GTM;
            // without an engine the plain rectangle is kept.
            BaseGraphic.RealRect rr = parentGB.getMinMaxRect();
            if (parentGB instanceof Spline) {
                Spline spline = (Spline) parentGB;
                SchemeEngine engine = spline.getEngine();
                if (engine != null) {
                    AffineTransform tm = engine.GTM;
                    double[] pts = SchemeEngine.MulPointsTM(tm, spline.calcPoints());
                    rr = SchemeUtils.getMinMaxPts(pts);
                }
            }
            // Width and height come from the rectangle edges, e.g. Left 5 and Right 25 give SideX
            // 20.
            paragraph.SideX = (rr.Right - rr.Left);
            paragraph.SideY = (rr.Bottom - rr.Top);
        }
    }
}

/*
 * Turns a theme document into a VsdxTheme in one static pass. The colour scheme is resolved to hex
 * first, because the background and the variant colours look scheme names up in it. Then each
 * schemeEnum id is assigned to its enclosing scheme, and every style list is read through styles()
 * with one reader per kind. Colour elements become VsdxColorProperties whose transforms are
 * applied later, except scheme, background and variant colours, which are merged here. Lookups
 * match local names in any namespace, and absent parts give nulls or default styles.
 */
package inform.agent.schemes.converters.vsdx.themes;

import inform.agent.schemes.converters.vsdx.themes.types.complex.InnerShadowEffect;
import inform.agent.schemes.converters.vsdx.themes.types.complex.OuterShadowEffect;
import inform.agent.schemes.converters.vsdx.themes.types.complex.ReflectionEffect;
import inform.agent.schemes.converters.vsdx.themes.types.simple.FixedAngle;
import inform.agent.schemes.converters.vsdx.themes.types.simple.Percentage;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveCoordinate;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveFixedAngle;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveFixedPercentage;
import inform.agent.schemes.converters.vsdx.themes.types.simple.RectAlignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a theme part (DrawingML with Visio's extensions) into a VsdxTheme: the colour scheme, the
 * fill, line, effect and font styles of shapes and connectors, the line types and the variants.
 */
public class VsdxThemeParser {
    /**
     * The twelve slots read from clrScheme; each becomes a key of colorScheme, with null when the
     * slot or its colour is missing.
     */
    public static final String[] COLOR_TYPES = {"dk1", "lt1", "dk2", "lt2", "accent1", "accent2", "accent3",
        "accent4", "accent5", "accent6", "hlink", "folHlink"};
    /**
     * Local names that own the schemeEnum values found below them; "theme" stands for the theme's
     * own id.
     */
    private static final Set<String> SCHEMES = Set.of("theme", "clrScheme", "fontScheme", "fmtScheme", "fmtConnectorScheme");
    private static final Set<String> COLORS = Set.of("srgbClr", "sysClr", "schemeClr", "scrgbClr", "hslClr", "prstClr");

    public static VsdxTheme parse(Document document) {
        VsdxTheme theme = new VsdxTheme();
        Element root = document.getDocumentElement();
        theme.colorScheme = new HashMap<>();
        // When clrScheme is absent, first() and color() yield null, so all twelve entries map to
        // null.
        Element clrScheme = first(root, "clrScheme");
        for (String type : COLOR_TYPES) {
            VsdxColorProperties c = color(first(clrScheme, type));
            // Scheme colours are merged with their own transforms; a base that is not hex is
            // stored as it is.
            theme.colorScheme.put(type, c == null ? null : c.mergeColorWithStyles(c.Color));
        }
        // Every descendant element in document order, whatever its namespace; a later schemeEnum
        // of the same kind overwrites an earlier one.
        NodeList all = root.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (!e.hasAttribute("schemeEnum")) {
                continue;
            }
            // A non-numeric schemeEnum throws NumberFormatException.
            int id = Integer.parseInt(e.getAttribute("schemeEnum"));
            // The search starts at the parent, so the value counts for the nearest enclosing
            // scheme element, not for the element carrying it.
            Node owner = e.getParentNode();
            while (owner instanceof Element && !SCHEMES.contains(owner.getLocalName())) {
                owner = owner.getParentNode();
            }
            // An element under no scheme element, or only under "theme", sets the theme's own id.
            switch (owner instanceof Element ? owner.getLocalName() : "theme") {
                case "clrScheme":
                    theme.colorSchemeId = id;
                    break;
                case "fontScheme":
                    theme.fontSchemeId = id;
                    break;
                case "fmtScheme":
                    theme.effectSchemeId = id;
                    break;
                case "fmtConnectorScheme":
                    theme.connectorSchemeId = id;
                    break;
                default:
                    theme.id = id;
                    break;
            }
        }
        VsdxColorProperties background = color(first(root, "bkgnd"));
        // The background resolves scheme names through colorScheme, so it must be read after it;
        // without a bkgnd colour the resolved lt1 is used.
        theme.backgroundColor = background != null ? resolve(theme, background) : theme.colorScheme.get("lt1");

        Element fmtScheme = first(root, "fmtScheme");
        Element connectorScheme = first(root, "fmtConnectorScheme");
        // Shape lists are padded to six entries and connector lists to three by repeating what the
        // theme lists, so each array has at least that many entries.
        theme.shapeFillStyles = styles(fmtScheme, "fillStyleLst", 6, VsdxThemeParser::fillStyle);
        theme.shapeLineStyles = styles(fmtScheme, "lnStyleLst", 6, VsdxThemeParser::lineStyle);
        theme.shapeEffectStyles = styles(fmtScheme, "effectStyleLst", 6, VsdxThemeParser::effectStyle);
        theme.connectorFillStyles = styles(connectorScheme, "fillStyleLst", 3, VsdxThemeParser::fillStyle);
        theme.connectorLineStyles = styles(connectorScheme, "lnStyleLst", 3, VsdxThemeParser::lineStyle);
        theme.connectorEffectStyles = styles(connectorScheme, "effectStyleLst", 3, VsdxThemeParser::effectStyle);
        // Font styles and line types have no inner list element: list is null, so the found
        // element's children are the items.
        theme.shapeFontStyles = styles(first(root, "fontStyles"), null, 6, VsdxThemeParser::fontStyle);
        theme.connectorFontStyles = styles(first(root, "connectorFontStyles"), null, 3, VsdxThemeParser::fontStyle);
        theme.shapeLineTypes = styles(first(root, "fmtSchemeLineStyles"), null, 1, VsdxThemeParser::lineType);
        theme.connectorLineTypes = styles(first(root, "fmtConnectorSchemeLineStyles"), null, 1, VsdxThemeParser::lineType);

        List<Element> colorVariants = all(root, "variationClrScheme");
        List<Element> styleVariants = all(root, "variationStyleScheme");
        // Variant i pairs the i-th colour variation with the i-th style variation; their number is
        // the longer list's length, and the shorter side leaves its part empty.
        for (int i = 0; i < Math.max(colorVariants.size(), styleVariants.size()); i++) {
            VsdxTheme.VsdxVariant variant = new VsdxTheme.VsdxVariant();
            variant.colorSchemeVariations = new HashMap<>();
            if (i < colorVariants.size()) {
                Element v = colorVariants.get(i);
                // Only the exact value "1" marks a monotone variant; anything else, absence
                // included, leaves it false.
                variant.isMonotone = "1".equals(v.getAttribute("monotone"));
                // All seven keys varColor1..varColor7 are put, with null for a missing colour, and
                // each is resolved through the scheme built above.
                for (int k = 1; k <= 7; k++) {
                    VsdxColorProperties c = color(first(v, "varColor" + k));
                    variant.colorSchemeVariations.put("varColor" + k, c == null ? null : resolve(theme, c));
                }
            }
            if (i < styleVariants.size()) {
                // Each element child becomes one style in order; a missing index attribute reads
                // as 0.
                for (Element s : children(styleVariants.get(i))) {
                    VsdxTheme.VsdxVariant.VsdxVariantStyle style = new VsdxTheme.VsdxVariant.VsdxVariantStyle();
                    style.fillId = number(s, "fillIdx");
                    style.lineId = number(s, "lineIdx");
                    style.effectIdx = number(s, "effectIdx");
                    style.fontId = number(s, "fontIdx");
                    variant.variantStyles.add(style);
                }
            }
            theme.variants.add(variant);
        }
        return theme;
    }

    /**
     * A scheme name such as "accent2" is swapped for its resolved hex before the transforms run;
     * "phClr" or an unknown name stays and comes back unchanged, and a slot that resolved to null
     * gives null.
     */
    private static String resolve(VsdxTheme theme, VsdxColorProperties c) {
        String base = theme.colorScheme.containsKey(c.Color) ? theme.colorScheme.get(c.Color) : c.Color;
        return c.mergeColorWithStyles(base);
    }

    /**
     * A missing attribute gives 0; a non-integer value throws NumberFormatException.
     */
    private static int number(Element e, String attribute) {
        return e.hasAttribute(attribute) ? Integer.parseInt(e.getAttribute(attribute)) : 0;
    }

    /**
     * Descendants only, root itself excluded, in document order and any namespace; a null root
     * gives an empty list, so lookups on missing elements chain without checks.
     */
    private static List<Element> all(Element root, String localName) {
        List<Element> result = new ArrayList<>();
        NodeList list = root == null ? null : root.getElementsByTagNameNS("*", localName);
        for (int i = 0; list != null && i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    /**
     * First depth-first match anywhere below root, not only among direct children; null when there
     * is none.
     */
    private static Element first(Element root, String localName) {
        List<Element> list = all(root, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(Element e) {
        List<Element> result = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /**
     * Unlike first(), looks at direct children only; null for a null element or no match.
     */
    private static Element child(Element e, String localName) {
        for (Element c : children(e)) {
            if (localName.equals(c.getLocalName())) {
                return c;
            }
        }
        return null;
    }

    /**
     * The styles in the list (a direct child of scheme, or scheme itself), at least count of them:
     * a short list is repeated, a missing one gives default styles.
     */
    private static VsdxShapeStyle[] styles(Element scheme, String list, int count, Function<Element, VsdxShapeStyle> read) {
        // Example: two items and count 6 give items 0, 1, 0, 1, 0, 1 via i % 2; seven items with
        // count 6 keep all seven; no items call read(null) count times, so every reader must
        // accept null.
        List<Element> items = children(list == null ? scheme : child(scheme, list));
        VsdxShapeStyle[] result = new VsdxShapeStyle[Math.max(count, items.size())];
        for (int i = 0; i < result.length; i++) {
            result[i] = read.apply(items.isEmpty() ? null : items.get(i % items.size()));
        }
        return result;
    }

    /**
     * A colour element (srgbClr, sysClr, schemeClr, ...) itself or as the first one under e.
     */
    private static VsdxColorProperties color(Element e) {
        // The element itself counts when it is a colour; otherwise the first direct child with a
        // colour name wins, and a null element gives null.
        Element c = e == null || COLORS.contains(e.getLocalName()) ? e : null;
        for (Element child : children(e)) {
            if (c == null && COLORS.contains(child.getLocalName())) {
                c = child;
            }
        }
        if (c == null) {
            return null;
        }
        VsdxColorProperties result = new VsdxColorProperties();
        // srgbClr and sysClr (through lastClr) give a "#" hex base; other kinds keep their val
        // attribute, which for schemeClr is a scheme name resolved later.
        switch (c.getLocalName()) {
            case "srgbClr":
                result.Color = "#" + c.getAttribute("val");
                break;
            case "sysClr":
                result.Color = "#" + c.getAttribute("lastClr");
                break;
            default:
                result.Color = c.getAttribute("val");
                break;
        }
        // Every child of the colour element is kept as a (name, val) pair in document order, the
        // order in which mergeColorWithStyles applies them.
        for (Element t : children(c)) {
            result.transforms.add(new String[]{t.getLocalName(), t.getAttribute("val")});
        }
        return result;
    }

    /**
     * A colour with the phClr base and no transforms, meaning the colour the style is later used
     * with.
     */
    private static VsdxColorProperties placeholder() {
        VsdxColorProperties result = new VsdxColorProperties();
        result.Color = "phClr";
        return result;
    }

    private static VsdxShapeStyle fillStyle(Element fill) {
        VsdxShapeStyle style = new VsdxShapeStyle();
        // Defaults are a solid fill without gradient; a null element, as styles() passes for an
        // empty list, is a solid fill of the phClr colour.
        style.FillPattern = "1";
        style.FillGradientEnabled = "0";
        switch (fill == null ? "solidFill" : fill.getLocalName()) {
            case "noFill":
                style.FillPattern = "0";
                break;
            case "gradFill": {
                style.gradientStopsProperties = new ArrayList<>();
                // Each stop gives its first colour child; stops without one are dropped, and an
                // empty list falls back to one phClr stop so get(0) below cannot fail.
                for (Element gs : children(child(fill, "gsLst"))) {
                    VsdxColorProperties c = color(gs);
                    if (c != null) {
                        style.gradientStopsProperties.add(c);
                    }
                }
                if (style.gradientStopsProperties.isEmpty()) {
                    style.gradientStopsProperties.add(placeholder());
                }
                style.FillGradientEnabled = "1";
                style.FillForegroundProperties = style.gradientStopsProperties.get(0);
                // With a single stop, foreground and background are the same object.
                style.FillBackgroundProperties = style.gradientStopsProperties.get(style.gradientStopsProperties.size() - 1);
                Element lin = child(fill, "lin");
                // Direction "1" only for a path gradient without lin; a linear one, or neither,
                // gives "0".
                style.FillGradientDir = lin != null || child(fill, "path") == null ? "0" : "1";
                // ang is in 60000ths of a degree: 5400000 is 90 degrees, stored as about 1.5708
                // radians.
                style.FillGradientAngle = lin == null ? "0" : Double.toString(new FixedAngle(lin.getAttribute("ang")).getRadians());
                break;
            }
            case "pattFill":
                style.FillPattern = "2";
                style.FillForegroundProperties = color(child(fill, "fgClr"));
                style.FillBackgroundProperties = color(child(fill, "bgClr"));
                break;
            default:
                // solidFill and any other element name take its first colour child, which may be
                // null.
                style.FillForegroundProperties = fill == null ? placeholder() : color(fill);
                break;
        }
        return style;
    }

    private static VsdxShapeStyle lineStyle(Element ln) {
        VsdxShapeStyle style = new VsdxShapeStyle();
        // A null element gives the phClr colour; otherwise solidFill's colour is tried, then the
        // first gradient stop's, then an empty colour with a null base.
        VsdxColorProperties c = ln == null ? placeholder() : color(child(ln, "solidFill"));
        if (c == null && child(ln, "gradFill") != null) {
            c = color(children(child(child(ln, "gradFill"), "gsLst")).stream().findFirst().orElse(null));
        }
        style.LineProperties = c != null ? c : new VsdxColorProperties();
        if (ln != null) {
            // Width, cap and compound type stay raw strings, null when absent.
            style.LineWeight = ln.hasAttribute("w") ? ln.getAttribute("w") : null;
            style.LineCap = ln.hasAttribute("cap") ? ln.getAttribute("cap") : null;
            style.LineCompoundType = ln.hasAttribute("cmpd") ? ln.getAttribute("cmpd") : null;
        }
        return style;
    }

    /**
     * Null for a missing attribute lets each simple type fall back to its default, such as a zero
     * angle or the given default percentage.
     */
    private static String attribute(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static VsdxShapeStyle effectStyle(Element effectStyle) {
        VsdxShapeStyle style = new VsdxShapeStyle();
        // Outer and inner shadows carry a colour and go to colorEffects, reflections go to
        // effects, and any other effect element is skipped.
        for (Element e : children(child(effectStyle, "effectLst"))) {
            switch (e.getLocalName()) {
                case "outerShdw":
                    // Missing attributes give alignment b, scales of 100% and rotWithShape true
                    // unless "0"; without a colour child an empty colour is used.
                    style.colorEffects.add(new OuterShadowEffect(RectAlignment.of(attribute(e, "algn")),
                        new PositiveFixedAngle(attribute(e, "dir")), new PositiveCoordinate(attribute(e, "dist")),
                        new FixedAngle(attribute(e, "kx")), new FixedAngle(attribute(e, "ky")),
                        new Percentage(attribute(e, "sx"), 1), new Percentage(attribute(e, "sy"), 1),
                        new PositiveCoordinate(attribute(e, "blurRad")), !"0".equals(attribute(e, "rotWithShape")),
                        color(e) != null ? color(e) : new VsdxColorProperties()));
                    break;
                case "innerShdw":
                    style.colorEffects.add(new InnerShadowEffect(new PositiveFixedAngle(attribute(e, "dir")),
                        new PositiveCoordinate(attribute(e, "dist")), new PositiveCoordinate(attribute(e, "blurRad")),
                        color(e) != null ? color(e) : new VsdxColorProperties()));
                    break;
                case "reflection":
                    // Reflection defaults: fade direction 5400000 (90 degrees), start opacity 100%
                    // at position 0, end opacity 0 at position 100%.
                    style.effects.add(new ReflectionEffect(RectAlignment.of(attribute(e, "algn")),
                        new PositiveCoordinate(attribute(e, "blurRad")), new PositiveFixedAngle(attribute(e, "dir")),
                        new PositiveCoordinate(attribute(e, "dist")),
                        new PositiveFixedAngle(e.hasAttribute("fadeDir") ? e.getAttribute("fadeDir") : "5400000"),
                        new PositiveFixedPercentage(attribute(e, "stA"), 1), new PositiveFixedPercentage(attribute(e, "stPos"), 0),
                        new PositiveFixedPercentage(attribute(e, "endA"), 0), new PositiveFixedPercentage(attribute(e, "endPos"), 1),
                        !"0".equals(attribute(e, "rotWithShape")), new FixedAngle(attribute(e, "kx")),
                        new FixedAngle(attribute(e, "ky")), new Percentage(attribute(e, "sx"), 1),
                        new Percentage(attribute(e, "sy"), 1)));
                    break;
                default:
                    break;
            }
        }
        return style;
    }

    private static VsdxShapeStyle fontStyle(Element fontProps) {
        VsdxShapeStyle style = new VsdxShapeStyle();
        // The first color element anywhere below the font properties; without one, text takes the
        // dk1 scheme name.
        VsdxColorProperties c = color(first(fontProps, "color"));
        if (c == null) {
            c = new VsdxColorProperties();
            c.Color = "dk1";
        }
        style.FontProperties = c;
        return style;
    }

    /**
     * A lineStyle with its lineEx: rounding (EMU, kept in inches), arrows and pattern.
     */
    private static VsdxShapeStyle lineType(Element lineStyle) {
        VsdxShapeStyle style = new VsdxShapeStyle();
        // first() searches descendants, so lineEx may sit at any depth; without it every value
        // stays null.
        Element ex = first(lineStyle, "lineEx");
        if (ex != null) {
            // rndg is in EMU: 914400 gives 1.0 inch, 457200 gives 0.5.
            style.Rounding = ex.hasAttribute("rndg") ? Double.toString(new PositiveCoordinate(ex.getAttribute("rndg")).getInches()) : null;
            style.BeginArrow = attribute(ex, "start");
            style.BeginArrowSize = attribute(ex, "startSize");
            style.EndArrow = attribute(ex, "end");
            style.EndArrowSize = attribute(ex, "endSize");
            style.LinePattern = attribute(ex, "pattern");
        }
        return style;
    }
}

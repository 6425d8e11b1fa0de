/*
 * Resolves which document theme applies to a shape on a page and applies that theme's fill, line,
 * font, effect and arrow styles to the shape and its children. getTheme merges shape and page
 * scheme indexes, then looks for a stored theme that matches all five ids. If none matches, it
 * assembles one from the themes whose individual scheme ids match. applyStyleToShape then turns
 * the shape's quick-style matrix and colour indexes into variant-aware style slots and colours,
 * and writes them into every property the shape still marks as themed. The style getters write
 * resolved colours into the theme's shared style objects, so each call replaces the values left by
 * the previous one.
 */
package inform.agent.schemes.converters.vsdx.themes;

import inform.agent.schemes.SchemeUtils;
import inform.agent.schemes.converters.vsdx.VsdxCharacter;
import inform.agent.schemes.converters.vsdx.VsdxGradientStops;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import inform.agent.schemes.converters.vsdx.themes.types.complex.ColorEffect;
import inform.agent.schemes.converters.vsdx.themes.types.complex.Effect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class VsdxTheme {

    /**
     * Fallback base theme for constructTheme when no stored theme has the requested theme id; the
     * static block gives it four variants.
     */
    private static final VsdxTheme DEFAULT_BASE_THEME = new VsdxTheme();
    /**
     * Theme id and the four scheme ids; these are the keys that findThemeByIds and constructTheme
     * compare against the resolved page or shape indexes.
     */
    public int id;
    public int connectorSchemeId;
    public int effectSchemeId;
    public int colorSchemeId;
    public int fontSchemeId;
    public String backgroundColor;
    /**
     * Scheme colour name to colour value, read by getColorFromMatrix with keys such as dk1, lt1
     * and accentN, and by convertLabelToColor for theme colour labels.
     */
    public Map<String, String> colorScheme;

    /**
     * One theme variant. Its styles remap a quick-style slot (matrix value modulo 10) to the fill,
     * line, font and effect indexes, and its colour variations supply the varColorN colours.
     */
    public static class VsdxVariant {
        public static class VsdxVariantStyle {
            public int fillId;
            public int lineId;
            public int fontId;
            public int effectIdx;
        }
        /**
         * When true, getColorFromMatrix sends every colour index from 9 to 199 to varColor1.
         */
        public boolean isMonotone = false;
        public Map<String, String> colorSchemeVariations;
        public List<VsdxVariantStyle> variantStyles = new ArrayList<>();
    }

    /**
     * Indexed by the variant colour index passed to applyStyleToShape; out-of-range indexes fall
     * back to the raw slot number.
     */
    public List<VsdxVariant> variants = new ArrayList<>();

    /**
     * Shape style arrays; the fill, line, font and effect getters index them modulo 6, and shape
     * line types modulo their own length.
     */
    public VsdxShapeStyle[] shapeFillStyles;
    public VsdxShapeStyle[] shapeLineStyles;
    public VsdxShapeStyle[] shapeEffectStyles;
    public VsdxShapeStyle[] shapeFontStyles;
    public VsdxShapeStyle[] shapeLineTypes;

    /**
     * Connector style arrays, used for one-dimensional shapes; the getters index fill, line, font
     * and effect modulo 3, and line types modulo their own length.
     */
    public VsdxShapeStyle[] connectorFillStyles;
    public VsdxShapeStyle[] connectorLineStyles;
    public VsdxShapeStyle[] connectorEffectStyles;
    public VsdxShapeStyle[] connectorFontStyles;
    public VsdxShapeStyle[] connectorLineTypes;

    static {
        // Four variants of four identity styles, so slot k keeps index k for fill, line, font and
        // effect. This runs after the field initializer above, so DEFAULT_BASE_THEME already
        // exists.
        for (int variantIdx = 0; variantIdx < 4; variantIdx++) {
            VsdxVariant variant = new VsdxVariant();
            for (int variantStyleIdx = 0; variantStyleIdx < 4; variantStyleIdx++) {
                VsdxVariant.VsdxVariantStyle variantStyle = new VsdxVariant.VsdxVariantStyle();
                variantStyle.effectIdx = variantStyleIdx;
                variantStyle.fillId = variantStyleIdx;
                variantStyle.fontId = variantStyleIdx;
                variantStyle.lineId = variantStyleIdx;
                variant.variantStyles.add(variantStyle);
            }
            DEFAULT_BASE_THEME.variants.add(variant);
        }
    }

    /**
     * Each index is taken from the shape unless SchemeUtils reports that the shape inherits it, in
     * which case the page value is used. When all five resolve to 0, no theme applies and the
     * result is empty. Otherwise an exact match is tried first, and constructTheme runs only if
     * none is found.
     */
    public static Optional<VsdxTheme> getTheme(VsdxPage page, VsdxShape shape) {
        int colorSchemeId = SchemeUtils.convertInt(SchemeUtils.isShapeInheritingThemeIdx(shape.ColorSchemeIndex)
                ? page.ColorSchemeIndex : shape.ColorSchemeIndex);
        int connectorSchemeId = SchemeUtils.convertInt(SchemeUtils.isShapeInheritingThemeIdx(shape.ConnectorSchemeIndex)
                ? page.ConnectorSchemeIndex : shape.ConnectorSchemeIndex);
        int fontSchemeId = SchemeUtils.convertInt(SchemeUtils.isShapeInheritingThemeIdx(shape.FontSchemeIndex)
                ? page.FontSchemeIndex : shape.FontSchemeIndex);
        int effectSchemeId = SchemeUtils.convertInt(SchemeUtils.isShapeInheritingThemeIdx(shape.EffectSchemeIndex)
                ? page.EffectSchemeIndex : shape.EffectSchemeIndex);
        int themeId = SchemeUtils.convertInt(SchemeUtils.isShapeInheritingThemeIdx(shape.ThemeIndex)
                ? page.ThemeIndex : shape.ThemeIndex);
        if (colorSchemeId == 0 && connectorSchemeId == 0 && fontSchemeId == 0 && effectSchemeId == 0 && themeId == 0) {
            return Optional.empty();
        }
        return findThemeByIds(page.vsdx.themes, themeId, colorSchemeId, connectorSchemeId, fontSchemeId, effectSchemeId)
                .or(() -> constructTheme(page.vsdx.themes, themeId, colorSchemeId, connectorSchemeId, fontSchemeId, effectSchemeId));
    }
    /**
     * Returns any theme whose id and all four scheme ids equal the requested ones; with several
     * matches, findAny does not say which one is returned.
     */
    private static Optional<VsdxTheme> findThemeByIds(List<VsdxTheme> themes, int themeId, int colorSchemeId, int connectorSchemeId, int fontSchemeId, int effectSchemeId) {
        return themes.stream().filter(t -> t.colorSchemeId == colorSchemeId && t.id == themeId
                && t.connectorSchemeId == connectorSchemeId && t.fontSchemeId == fontSchemeId && t.effectSchemeId == effectSchemeId).findAny();
    }

    /**
     * Each id is matched independently, and a later theme in the list replaces an earlier match.
     * Example: if themes A and B both have colour scheme 3, B's colours are used. Base stays
     * DEFAULT_BASE_THEME unless some theme id matches.
     */
    private static Optional<VsdxTheme> constructTheme(List<VsdxTheme> themes, int themeId, int colorSchemeId, int connectorSchemeId, int fontSchemeId, int effectSchemeId) {
        VsdxTheme baseTheme = DEFAULT_BASE_THEME;
        VsdxTheme connectorTheme = null;
        VsdxTheme fontTheme = null;
        VsdxTheme effectTheme = null;
        VsdxTheme colorTheme = null;
        for (VsdxTheme theme : themes) {
            if (theme.colorSchemeId == colorSchemeId) {
                colorTheme = theme;
            }
            if (theme.id == themeId) {
                baseTheme = theme;
            }
            if (theme.connectorSchemeId == connectorSchemeId) {
                connectorTheme = theme;
            }
            if (theme.fontSchemeId == fontSchemeId) {
                fontTheme = theme;
            }
            if (theme.effectSchemeId == effectSchemeId) {
                effectTheme = theme;
            }
        }
        // construct returns empty when no theme matched one of the connector, font, effect or
        // colour ids.
        return construct(baseTheme, connectorTheme, fontTheme, effectTheme, colorTheme);
    }

    private static Optional<VsdxTheme> construct(VsdxTheme baseTheme, VsdxTheme connectorTheme,
                                                 VsdxTheme fontTheme, VsdxTheme effectTheme, VsdxTheme colorTheme) {
        if (baseTheme == null || connectorTheme == null || fontTheme == null || effectTheme == null || colorTheme == null) {
            return Optional.empty();
        }

        // The new theme shares arrays, maps and variant style lists with its sources by reference,
        // so the style getters' writes reach the source themes' style objects too.
        VsdxTheme constructedTheme = new VsdxTheme();
        constructedTheme.connectorFillStyles = connectorTheme.connectorFillStyles;
        constructedTheme.connectorLineStyles = connectorTheme.connectorLineStyles;
        constructedTheme.connectorLineTypes = connectorTheme.connectorLineTypes;

        constructedTheme.colorScheme = colorTheme.colorScheme;
        constructedTheme.backgroundColor = colorTheme.backgroundColor;
        // Always builds four variants. Index i takes its styles from base variant i and its colour
        // variations and monotone flag from colour variant i. An index a source lacks keeps the
        // VsdxVariant defaults: empty styles, null variations, not monotone.
        for (int i = 0; i < 4; i++) {
            VsdxVariant variant = new VsdxVariant();
            if (i < baseTheme.variants.size()) {
                VsdxVariant baseVariant = baseTheme.variants.get(i);
                variant.variantStyles = baseVariant.variantStyles;
            }
            if (i < colorTheme.variants.size()) {
                VsdxVariant colorVariant = colorTheme.variants.get(i);
                variant.colorSchemeVariations = colorVariant.colorSchemeVariations;
                variant.isMonotone = colorVariant.isMonotone;
            }
            constructedTheme.variants.add(variant);
        }

        // Font styles come from the font theme. Shape fill, line, line type and effect styles,
        // plus connector effects, come from the effect theme, while connector fill, line and line
        // types came from the connector theme above.
        constructedTheme.connectorFontStyles = fontTheme.connectorFontStyles;
        constructedTheme.shapeFontStyles = fontTheme.shapeFontStyles;

        constructedTheme.shapeLineStyles = effectTheme.shapeLineStyles;
        constructedTheme.shapeFillStyles = effectTheme.shapeFillStyles;
        constructedTheme.shapeLineTypes = effectTheme.shapeLineTypes;
        constructedTheme.shapeEffectStyles = effectTheme.shapeEffectStyles;
        constructedTheme.connectorEffectStyles = effectTheme.connectorEffectStyles;
        return Optional.of(constructedTheme);
    }

    /**
     * Children are styled before the parent, each with the same variant colour index. A null shape
     * is ignored, which also ends the recursion.
     */
    public void applyStyleToShape(VsdxShape shape, int varColorIndex) {
        if (shape == null) {
            return;
        }

        if (shape.shapes != null) {
            for (VsdxShape sh : shape.shapes.shapes) {
                applyStyleToShape(sh, varColorIndex);
            }
        }

        // Bits of the variation value switch on the contrast adjustments applied at the end.
        int qsVariation = SchemeUtils.convertInt(shape.QuickStyleVariation);

        int qsFillColor = SchemeUtils.convertInt(shape.QuickStyleFillColor);
        int qsLineColor = SchemeUtils.convertInt(shape.QuickStyleLineColor);
        int qsFontColor = SchemeUtils.convertInt(shape.QuickStyleFontColor);
        int qsShadowColor = SchemeUtils.convertInt(shape.QuickStyleShadowColor);

        int qsFillMatrix = SchemeUtils.convertInt(shape.QuickStyleFillMatrix);
        int qsLineMatrix = SchemeUtils.convertInt(shape.QuickStyleLineMatrix);
        int qsFontMatrix = SchemeUtils.convertInt(shape.QuickStyleFontMatrix);
        int qsEffectMatrix = SchemeUtils.convertInt(shape.QuickStyleEffectsMatrix);


        // Fill, line and font styles are resolved before effects and contrast because the contrast
        // step reads the colours these getters just stored in fillStyle and lineStyle.
        VsdxShapeStyle fillStyle = getFillShapeStyle(varColorIndex, qsFillMatrix, qsFillColor, shape.isOneD());
        applyFillStyle(shape, fillStyle);

        VsdxShapeStyle lineStyle = getLineShapeStyle(varColorIndex, qsLineMatrix, qsLineColor, shape.isOneD());
        applyLineStyle(shape, lineStyle);

        VsdxShapeStyle fontStyle = getFontShapeStyle(varColorIndex, qsFontMatrix, qsFontColor, shape.isOneD());
        applyFontStyle(shape, fontStyle);

        // Effects use the same modulo rule as the other styles: three connector slots and six
        // shape slots.
        int effectIdx = getEffectIdx(varColorIndex, qsEffectMatrix);
        VsdxShapeStyle effectsStyle = shape.isOneD() ? this.connectorEffectStyles[effectIdx % 3] : this.shapeEffectStyles[effectIdx % 6];

        // Colour effects (such as shadows) resolve their label against the colour chosen by the
        // shadow colour index. A phClr label takes that colour, and a scheme label takes the
        // scheme's colour.
        for (ColorEffect effect : effectsStyle.colorEffects) {
            String shadowBaseColor = getColorFromMatrix(varColorIndex, qsShadowColor);
            String resultingColor = convertLabelToColor(effect.colorLabel(), shadowBaseColor);
            effect.applyToShape(shape, resultingColor);
        }

        for (Effect effect : effectsStyle.effects) {
            effect.applyToShape(shape);
        }

        // Arrowheads, line pattern and rounding come from the line type tables and are applied
        // only to one-dimensional shapes; connectors use the connector table.
        if (shape.isOneD()) {
            VsdxShapeStyle lineStyleEx = getLineExShapeStyle(qsLineMatrix, shape.isConnector());
            applyLineStyleEx(shape, lineStyleEx);
        }

        // With gradient fill on, the first gradient stop stands for the fill colour in the
        // contrast checks; otherwise the solid foreground colour is used.
        String fillColor = "1".equals(fillStyle.FillGradientEnabled) ? fillStyle.gradientStopColors.get(0) : fillStyle.FillForegroundColor;

        // Bit 2 adjusts the main and per-run text colours against the fill and line colours, bit 4
        // the line colour against the fill, and bit 8 the fill foreground against the line colour.
        if ((qsVariation & 0x2) == 2) {
            shape.Character.Color = evaluateContrastColor(shape.Character.Color, fillColor, lineStyle.LineColor);
            if (shape.Characters != null) {
                for (VsdxCharacter c : shape.Characters) {
                    c.Color = evaluateContrastColor(c.Color, fillColor, lineStyle.LineColor);
                }
            }
        }
        if ((qsVariation & 0x4) == 4) {
            shape.LineColor = evaluateContrastColor(shape.LineColor, fillColor);
        }
        if ((qsVariation & 0x8) == 8) {
            shape.FillForegnd = evaluateContrastColor(shape.FillForegnd, lineStyle.LineColor);
        }
    }

    /**
     * Matrix values of 100 or more with last digit 0 to 3 go through the variant's style table.
     * Otherwise the last digit is shifted down by one, floored at 0. Examples: 102 gives variant
     * style 2's effectIdx, 3 gives 2, 0 gives 0, and 104 falls through to give 3.
     */
    private int getEffectIdx(int variantId, int qsEffectMatrix) {
        if (qsEffectMatrix >= 100 && qsEffectMatrix % 10 < 4) {
            if (variantId >= 0 && variantId < this.variants.size()) {
                VsdxVariant currentVariant = this.variants.get(variantId);
                int id = qsEffectMatrix % 10;
                VsdxVariant.VsdxVariantStyle style = null;
                if (currentVariant != null && currentVariant.variantStyles != null && id < currentVariant.variantStyles.size()) {
                    style = currentVariant.variantStyles.get(id);
                }
                return style != null ? style.effectIdx : qsEffectMatrix % 10;
            }
            return qsEffectMatrix % 10;
        }
        return Math.max(qsEffectMatrix % 10 - 1, 0);
    }

    /**
     * Slot rule as in getEffectIdx. Example: fill matrix 4 gives fillId 3, which is shape style 3
     * or connector style 0 (3 % 3).
     */
    private VsdxShapeStyle getFillShapeStyle(int variantId, int qsFillMatrix, int qsFillColor, boolean isOneDimensional) {
        String baseColor = getColorFromMatrix(variantId, qsFillColor);
        int fillId;
        if (qsFillMatrix >= 100 && qsFillMatrix % 10 < 4) {
            VsdxVariant currentVariant = (this.variants == null || 0 > variantId || variantId >= this.variants.size())
                    ? null : this.variants.get(variantId);
            int id = qsFillMatrix % 10;
            VsdxVariant.VsdxVariantStyle style = null;
            if (currentVariant != null && currentVariant.variantStyles != null && id < currentVariant.variantStyles.size()) {
                style = currentVariant.variantStyles.get(id);
            }
            fillId = style != null ? style.fillId : qsFillMatrix % 10;
        } else {
            fillId = qsFillMatrix % 10;
            if (fillId > 0) {
                fillId--;
            }
        }
        // Resolved colours are written into this shared style object, so they hold the values for
        // this shape's colour index only until the next call.
        VsdxShapeStyle fillStyle = isOneDimensional ? this.connectorFillStyles[fillId % 3] : this.shapeFillStyles[fillId % 6];
        if (fillStyle.FillForegroundProperties != null) {
            // The label is first resolved (phClr or a scheme name), then merged with the
            // property's colour modifiers through mergeColorWithStyles.
            fillStyle.FillForegroundColor = convertLabelToColor(fillStyle.FillForegroundProperties.Color, baseColor);
            fillStyle.FillForegroundColor = fillStyle.FillForegroundProperties.mergeColorWithStyles(fillStyle.FillForegroundColor);
        }
        if (fillStyle.FillBackgroundProperties != null) {
            fillStyle.FillBackgroundColor = convertLabelToColor(fillStyle.FillBackgroundProperties.Color, baseColor);
            fillStyle.FillBackgroundColor = fillStyle.FillBackgroundProperties.mergeColorWithStyles(fillStyle.FillBackgroundColor);
        }
        // Gradient stop colours are rebuilt as a new list on each call, one per stop property, in
        // stop order.
        if (fillStyle.gradientStopsProperties != null) {
            fillStyle.gradientStopColors = new ArrayList<>();
            for (VsdxColorProperties gradColor : fillStyle.gradientStopsProperties) {
                String color = convertLabelToColor(gradColor.Color, baseColor);
                color = gradColor.mergeColorWithStyles(color);
                fillStyle.gradientStopColors.add(color);
            }
        }
        return fillStyle;
    }

    /**
     * Unlike fill, any value of 100 or more uses the variant table, and below 100 the whole value,
     * not only its last digit, is decremented. Example: 7 gives 6, which picks shape style 0 (6 %
     * 6) or connector style 0.
     */
    private VsdxShapeStyle getLineShapeStyle(int variantId, int qsLineMatrix, int qsLineColor, boolean isOneDimensional) {
        int lineId;
        if (qsLineMatrix >= 100) {
            VsdxVariant currentVariant = (this.variants == null || 0 > variantId || variantId >= this.variants.size())
                    ? null : this.variants.get(variantId);
            int id = qsLineMatrix % 10;
            VsdxVariant.VsdxVariantStyle style = null;
            if (currentVariant != null && currentVariant.variantStyles != null && id < currentVariant.variantStyles.size()) {
                style = currentVariant.variantStyles.get(id);
            }
            lineId = style != null ? style.lineId : qsLineMatrix % 10;
        } else {
            lineId = qsLineMatrix;
            if (lineId > 0) {
                lineId--;
            }
        }
        VsdxShapeStyle lineStyle = isOneDimensional ? this.connectorLineStyles[lineId % 3] : this.shapeLineStyles[lineId % 6];
        String baseColor = getColorFromMatrix(variantId, qsLineColor);
        // Assumes the selected line style has LineProperties; the colour is resolved and merged
        // the same way as fill colours.
        lineStyle.LineColor = convertLabelToColor(lineStyle.LineProperties.Color, baseColor);
        lineStyle.LineColor = lineStyle.LineProperties.mergeColorWithStyles(lineStyle.LineColor);
        return lineStyle;
    }

    private VsdxShapeStyle getFontShapeStyle(int variantId, int qsFontMatrix, int qsFontColor, boolean isOneDimensional) {
        String baseColor = getColorFromMatrix(variantId, qsFontColor);
        int fontId;
        // Same slot rule as getLineShapeStyle, reading fontId from the variant style.
        if (qsFontMatrix >= 100) {
            VsdxVariant currentVariant = (this.variants == null || 0 > variantId || variantId >= this.variants.size())
                    ? null : this.variants.get(variantId);
            int id = qsFontMatrix % 10;
            VsdxVariant.VsdxVariantStyle style = null;
            if (currentVariant != null && currentVariant.variantStyles != null && id < currentVariant.variantStyles.size()) {
                style = currentVariant.variantStyles.get(id);
            }
            fontId = style != null ? style.fontId : qsFontMatrix % 10;
        } else {
            fontId = qsFontMatrix;
            if (fontId > 0) {
                fontId--;
            }
        }

        VsdxShapeStyle fontStyle = isOneDimensional ? this.connectorFontStyles[fontId % 3] : this.shapeFontStyles[fontId % 6];
        fontStyle.FontColor = convertLabelToColor(fontStyle.FontProperties.Color, baseColor);
        fontStyle.FontColor = fontStyle.FontProperties.mergeColorWithStyles(fontStyle.FontColor);
        return fontStyle;
    }

    /**
     * Negative values clamp to 0, and values of 100 or more always use type 0. Example: matrix 5
     * with three connector types picks connector type 2.
     */
    private VsdxShapeStyle getLineExShapeStyle(int qsLineMatrix, boolean isConnector) {
        qsLineMatrix = Math.max(0, qsLineMatrix);
        int exId = qsLineMatrix >= 100 ? 0 : qsLineMatrix;
        if (isConnector) {
            return this.connectorLineTypes[exId % connectorLineTypes.length];
        }
        return this.shapeLineTypes[exId % shapeLineTypes.length];
    }

    /**
     * qsColor 0 maps to dk1, 1 to lt1, 2..7 to accent1..accent6 and 8 to the background. Values
     * above 8 pick from the variant's varColor entries: 102 gives varColor3, and any value below
     * 200 gives varColor1 for a monotone variant. Without a variant or its colours, 102 falls
     * through to the switch as 3, which is accent2.
     */
    private String getColorFromMatrix(int variantId, int qsColor) {
        if (qsColor > 8) {
            VsdxVariant currentVariant = (this.variants == null || 0 > variantId || variantId >= this.variants.size())
                    ? null : this.variants.get(variantId);
            qsColor = qsColor < 200 && currentVariant != null && currentVariant.isMonotone ? 1 : qsColor % 10 + 1;

            if (currentVariant != null && currentVariant.colorSchemeVariations != null) {
                return currentVariant.colorSchemeVariations.get("varColor" + qsColor);
            }
        }
        assert qsColor <= 8;
        String resultColor;
        switch (qsColor) {
            case 1 -> resultColor = colorScheme.get("lt1");
            case 0 -> resultColor = colorScheme.get("dk1");
            case 8 -> resultColor = this.backgroundColor;
            default -> resultColor = colorScheme.get("accent" + (qsColor - 1));
        }
        return resultColor;
    }
    /**
     * phClr returns the colour supplied by the caller, a name listed in
     * VsdxThemeParser.COLOR_TYPES returns the scheme's colour for it, and any other string is
     * returned unchanged as a literal colour.
     */
    private String convertLabelToColor(String color, String styleColor) {
        if ("phClr".equals(color)) {
            return styleColor;
        }
        for (String type : VsdxThemeParser.COLOR_TYPES) {
            if (type.equals(color)) {
                return this.colorScheme.get(color);
            }
        }
        return color;
    }

    /**
     * A missing Character is created so the main text colour can be themed. Only values VsdxUtils
     * marks as themed are replaced, and themed styles become "0".
     */
    private void applyFontStyle(VsdxShape shape, VsdxShapeStyle fontStyle) {
        if (shape.Character == null) {
            shape.Character = new VsdxCharacter();
        }
        if (VsdxUtils.isThemed(shape.Character.Color)) {
            shape.Character.Color = fontStyle.FontColor;
        }
        if (VsdxUtils.isThemed(shape.Character.Style)) {
            shape.Character.Style = "0";
        }
        if (shape.Characters != null) {
            for (VsdxCharacter c : shape.Characters) {
                if (VsdxUtils.isThemed(c.Color)) {
                    c.Color = fontStyle.FontColor;
                }
                if (VsdxUtils.isThemed(c.Style)) {
                    c.Style = "0";
                }
            }
        }
    }

    private void applyLineStyle(VsdxShape shape, VsdxShapeStyle lineStyle) {
        if (VsdxUtils.isThemed(shape.LineColor)) {
            shape.LineColor = lineStyle.LineColor;
        }
        // Theme weights are in EMU; dividing by 12700 gives points and by 72 gives inches.
        // Example: 9525 EMU gives 0.75 pt, which is about 0.0104 in.
        if (lineStyle.LineWeight != null && VsdxUtils.isThemed(shape.LineWeight)) {
            final int EMU_IN_ONE_PT = 12700;
            final int PTS_IN_INCHES = 72;
            double lineWeight = Double.parseDouble(lineStyle.LineWeight) / EMU_IN_ONE_PT;
            lineWeight /= PTS_IN_INCHES;
            shape.LineWeight = Double.toString(lineWeight);
        }
        if (lineStyle.LineCap != null && VsdxUtils.isThemed(shape.LineCap)) {
            // Unrecognised cap names leave the "0" default.
            String capValue = "0"; //round
            switch (lineStyle.LineCap) {
                case "rnd" -> capValue = "0";
                case "sq" -> capValue = "1";
                case "flat" -> capValue = "2";
            }
            shape.LineCap = capValue;
        }
        if (VsdxUtils.isThemed(shape.LineColorTrans)) {
            shape.LineColorTrans = "0";
        }
    }

    /**
     * Copies arrow, pattern and rounding values only where the shape's own value is themed.
     */
    private void applyLineStyleEx(VsdxShape shape, VsdxShapeStyle lineStyle) {
        if (VsdxUtils.isThemed(shape.BeginArrow)) {
            shape.BeginArrow = lineStyle.BeginArrow;
        }
        if (VsdxUtils.isThemed(shape.BeginArrowSize)) {
            shape.BeginArrowSize = lineStyle.BeginArrowSize;
        }
        if (VsdxUtils.isThemed(shape.EndArrow)) {
            shape.EndArrow = lineStyle.EndArrow;
        }
        if (VsdxUtils.isThemed(shape.EndArrowSize)) {
            shape.EndArrowSize = lineStyle.EndArrowSize;
        }
        if (VsdxUtils.isThemed(shape.LinePattern)) {
            shape.LinePattern = lineStyle.LinePattern;
        }
        if (VsdxUtils.isThemed(shape.Rounding)) {
            shape.Rounding = lineStyle.Rounding;
        }
    }

    private void applyFillStyle(VsdxShape shape, VsdxShapeStyle fillStyle) {
        if (VsdxUtils.isThemed(shape.FillGradientEnabled)) {
            shape.FillGradientEnabled = fillStyle.FillGradientEnabled;
        }

        // Stops are matched by position. Existing themed rows get the theme colour and themed
        // positions become "0", missing rows are appended with ID equal to their index, and themed
        // rows beyond the theme's stop count are marked Del = "1".
        if ("1".equals(shape.FillGradientEnabled) && fillStyle.gradientStopColors != null) {
            for (int i = 0; i < fillStyle.gradientStopColors.size(); i++) {
                if (i < shape.fillGradient.rows.size()) {
                    VsdxGradientStops.VsdxGradientStopsRow row = shape.fillGradient.rows.get(i);
                    if (row != null) {
                        if (VsdxUtils.isThemed(row.GradientStopColor)) {
                            row.GradientStopColor = fillStyle.gradientStopColors.get(i);
                        }
                        if (VsdxUtils.isThemed(row.GradientStopPosition)) {
                            row.GradientStopPosition = "0";
                        }
                    }
                } else {
                    VsdxGradientStops.VsdxGradientStopsRow row = new VsdxGradientStops.VsdxGradientStopsRow();
                    row.ID = String.valueOf(i);
                    row.GradientStopColor = fillStyle.gradientStopColors.get(i);
                    row.GradientStopPosition = "0";
                    shape.fillGradient.rows.add(row);
                }
            }
            for (int i = fillStyle.gradientStopColors.size(); i < shape.fillGradient.rows.size(); i++) {
                VsdxGradientStops.VsdxGradientStopsRow row = shape.fillGradient.rows.get(i);
                if (VsdxUtils.isThemed(row.GradientStopColor)) {
                    row.Del = "1";
                }
            }
        }
        if (VsdxUtils.isThemed(shape.FillPattern)) {
            shape.FillPattern = fillStyle.FillPattern;
        }
        if (VsdxUtils.isThemed(shape.FillForegnd)) {
            shape.FillForegnd = fillStyle.FillForegroundColor;
        }
        if (VsdxUtils.isThemed(shape.FillForegndTrans)) {
            shape.FillForegndTrans = "0";
        }
        if (VsdxUtils.isThemed(shape.FillBkgnd)) {
            shape.FillBkgnd = fillStyle.FillBackgroundColor;
        }
        if (VsdxUtils.isThemed(shape.FillGradientDir)) {
            shape.FillGradientDir = fillStyle.FillGradientDir;
        }
        if (VsdxUtils.isThemed(shape.FillGradientAngle)) {
            shape.FillGradientAngle = fillStyle.FillGradientAngle;
        }
    }
    private String evaluateContrastColor(String baseColor, String... colors) {
        if (!VsdxColorParser.isHex(this.backgroundColor) || !VsdxColorParser.isHex(baseColor)) {
            return baseColor;
        }
        final double ABSOLUTE_DIFFERENCE_IN_LUMINANCE = 0.1666;
        final double BACKGROUND_MINIMAL_LUMINANCE = 0.7292;
        final double lumBackground = VsdxColorParser.hexToHsl(backgroundColor)[2];
        final double lumCurrentColor = VsdxColorParser.hexToHsl(baseColor)[2];

        if (Math.abs(lumBackground - lumCurrentColor) <= ABSOLUTE_DIFFERENCE_IN_LUMINANCE) {
            if (lumBackground <= BACKGROUND_MINIMAL_LUMINANCE) {
                return "#FFFFFF";
            }
            double maxDiff = -1;
            String maxDiffColor = "";
            for (String color : colors) {
                if (VsdxColorParser.isHex(color)) {
                    double lumColor = VsdxColorParser.hexToHsl(color)[2];
                    double absDiff = Math.abs(lumColor - lumBackground);
                    if (absDiff > maxDiff) {
                        maxDiff = absDiff;
                        maxDiffColor = color;
                    }
                }
            }
            // When no candidate is hex, maxDiff stays -1 and the original colour is kept.
            return maxDiff == -1 ? baseColor : maxDiffColor;
        }
        return baseColor;
    }

}

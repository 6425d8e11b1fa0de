package inform.agent.schemes;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.Vsdx;
import inform.agent.schemes.converters.vsdx.VsdxCharacter;
import inform.agent.schemes.converters.vsdx.VsdxParagraph;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxTabs;
import inform.agent.schemes.converters.vsdx.VsdxUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class VsdxReader {

    private boolean isEmbeddingsVsdx = false;
    private boolean currentLayerColor;
    private double currentPageScale;
    private double koefScale = 1.0;
    private double currentLayerID;
    private Map<Double, PhxLayer> layers;
    private Map<String, DoubleList> visioShapesHash;
    private DoubleHash<SchemeObject> pageObjects;
    private Map<Double, BaseGraphic> pageShapes;
    private Map<String, BaseGraphic> containerObjects;
    private final Map<String, BaseGraphic> containerObjectsByName = new HashMap<>();
    private SchemeEngine engine;
    private int orderIndex = 0;

    private void convertText(VsdxShape shape, String textValue, GraphicBlock parent,
                             boolean local, boolean singleText, boolean asPar,
                             boolean canInscribe, boolean fakeBlock, BaseGraphic.RealPoint parentSize, BaseGraphic.RealPoint blockShift, BaseGraphic textBg) {

        if (shape.InvalidConverting) return;

        double TEXT_INSCRIBE_TOL = 0.25;

        // Empty text is skipped unless local. A local shape gets a single space so the element
        // still exists, and Empty becomes true.
        if (!local && (textValue == null || textValue.isEmpty())) return;

        ConvertTextLocal l = new ConvertTextLocal();

        l.Text = (textValue == null || textValue.isEmpty()) ? " " : textValue;
        List<String> strings = SchemeUtils.getStrings(l.Text);
        assert strings != null;
        if (strings.size() == 1) l.Text = strings.get(0);

        // Multi-line text is never treated as empty, even if all its lines are blank.
        l.Empty = strings.size() > 1 ? false : l.Text.trim().isEmpty();

        // Hidden text is dropped only for paragraphs. Attributes are still created and marked
        // invisible below.
        if (shape.isHideText() && asPar) return;

        VsdxCharacter partCharacter = null;
        VsdxParagraph partParagraph = null;
        List<VsdxShape.VsdxTextPart> textParts = shape.getTextParts();
        // Character and paragraph formats come from the text part only when there is exactly one.
        // Otherwise the shape's preferred indices are used.
        if (textParts != null && textParts.size() == 1) {
            VsdxShape.VsdxTextPart part = textParts.get(0);
            partCharacter = shape.getCharacter(part.cp);
            partParagraph = shape.getParagraph(part.pp);
        }

        final VsdxCharacter shapeCharacter = partCharacter != null ? partCharacter : shape.getCharacter(shape.PreferredCharacterIX);
        final VsdxParagraph shapeParagraph = partParagraph != null ? partParagraph : shape.getParagraph(shape.PreferredParagraphIX);

        l.IsTextTransformRow = shape.hasTextTransform();

        l.Text = shapeCharacter.applyCase(l.Text);

        l.Size = shape.getShapeSizeMM();

        // The text box is the text transform size when that row exists, else the whole shape.
        BaseGraphic.RealPoint lTextSize = l.IsTextTransformRow ? new BaseGraphic.RealPoint(inchToMM(shape.TxtWidth, shape), inchToMM(shape.TxtHeight, shape)) : l.Size;
        l.TextWidth = lTextSize.X;
        l.TextHeight = lTextSize.Y;

        if (l.IsTextTransformRow) {
            l.TextPinX = VsdxUtils.convertDouble(shape.TxtPinX, shape);
            l.TextPinY = VsdxUtils.convertDouble(shape.TxtPinY, shape);
            l.TextLocX = VsdxUtils.convertDouble(shape.TxtLocPinX, shape);
            l.TextLocY = VsdxUtils.convertDouble(shape.TxtLocPinY, shape);
            l.TextX = SchemeUtils.inchToMM(l.TextPinX - l.TextLocX) + 0.5 * l.TextWidth;
            l.TextY = SchemeUtils.inchToMM(l.TextPinY - l.TextLocY) + 0.5 * l.TextHeight;
        } else {
            l.TextX = 0.5 * l.Size.X;
            l.TextY = 0.5 * l.Size.Y;
        }

        // True when the text block sits on the reference box, which is parentSize for single text
        // and the shape size otherwise. Each side must be within 25% and the centre within 12.5%
        // of that side. For a 40 mm side, a width of 30 to 50 mm and a centre of 15 to 25 mm pass.
        // With wrongTextSize the width must match exactly and the height is not compared.
        Predicate<Boolean> CheckTextInscribe = wrongTextSize -> {
            BaseGraphic.RealPoint s = l.IsSingle ? parentSize : l.Size;
            if (Boolean.TRUE.equals(wrongTextSize)) {
                if (l.TextWidth != s.X) return false;
            } else {
                if ((Math.abs(l.TextWidth - s.X) > (TEXT_INSCRIBE_TOL * s.X)) ||
                        (Math.abs(l.TextHeight - s.Y) > (TEXT_INSCRIBE_TOL * s.Y))) return false;
            }
            return !(Math.abs(l.TextX - 0.5 * s.X) > (0.5 * TEXT_INSCRIBE_TOL * s.X)) &&
                    !(Math.abs(l.TextY - 0.5 * s.Y) > (0.5 * TEXT_INSCRIBE_TOL * s.Y));
        };

        Color shapeTextBkgnd = null;
        // Empty or "0" means no background. A "#" value is hex. Otherwise it is a 1-based colour
        // index, looked up first in the document colours and then in the system colours, so "5"
        // looks up key "4". A non-numeric value makes parseInt throw.
        if ((shape.TextBkgnd != null) && (!shape.TextBkgnd.isEmpty()) && (!"0".equals(shape.TextBkgnd))) {
            if (shape.TextBkgnd.startsWith("#")) {
                shapeTextBkgnd = Color.decode(shape.TextBkgnd);
            } else {
                String colorKey = Integer.toString(Integer.parseInt(shape.TextBkgnd) - 1);
                if ((shape.vsdx.documentColors != null) && (shape.vsdx.documentColors.containsKey(colorKey)))
                    shapeTextBkgnd = Color.decode(shape.vsdx.documentColors.get(colorKey));
                else if (Vsdx.VSDX_SYS_COLORS.containsKey(colorKey))
                    shapeTextBkgnd = Color.decode(Vsdx.VSDX_SYS_COLORS.get(colorKey));
            }
        }

        if (shapeTextBkgnd != null) {
            double transparency = VsdxUtils.convertDouble(shape.TextBkgndTrans, shape);
            // A background at 100% transparency (within 0.1) is dropped, so it counts as no
            // background.
            if (SchemeUtils.isEqualOrMore(transparency, 100.0, 0.1))
                shapeTextBkgnd = null;
        }

        final Color fontBgColor = shapeTextBkgnd == null ? null : shapeTextBkgnd;

        // Tab stop comes from tab "0", else the default tab stop. Margins are set only when given.
        // Embedded documents scale by koefScale, pages by the page scale.
        Consumer<Void> SetTextBlockProps = unused -> {

            VsdxTabs.VsdxTab tab = shape.findTabByIndex("0");
            double currentScale1 = isEmbeddingsVsdx ? koefScale : currentPageScale;
            if (tab != null) {
                l.Par.TabStopPosition = currentScale1 * inchToMM(tab.Position, shape);
            } else {
                if (!SchemeUtils.isEmpty(shape.DefaultTabStop))
                    l.Par.TabStopPosition = currentScale1 * inchToMM(shape.DefaultTabStop, shape);
            }

            if (!SchemeUtils.isEmpty(shape.LeftMargin))
                l.Par.LeftMargin = currentScale1 * inchToMM(shape.LeftMargin, shape);
            if (!SchemeUtils.isEmpty(shape.TopMargin))
                l.Par.TopMargin = currentScale1 * inchToMM(shape.TopMargin, shape);
            if (!SchemeUtils.isEmpty(shape.RightMargin))
                l.Par.RightMargin = currentScale1 * inchToMM(shape.RightMargin, shape);
            if (!SchemeUtils.isEmpty(shape.BottomMargin))
                l.Par.BottomMargin = currentScale1 * inchToMM(shape.BottomMargin, shape);
        };

        // Text that is not empty and is either an attribute or several lines goes through the
        // multi-line setup. Everything else is set as one string.
        Consumer<Boolean> SetLines = forInscribe -> {
            if (!l.Empty && ((l.Att != null) || (strings.size() > 1))) {
                Paragraph.setMLineText(l.Par, strings, false, 0, false, true);
                l.Par.freshSides();
            } else {
                l.Par.setText(l.Text);
                if (!forInscribe) l.Par.genDistRadius(true);
            }
            SetTextBlockProps.accept(null);
        };

        // Returns false to hand over to SetLines. That happens when there are no text parts, or
        // for one plain part: no background, no super/subscript, and zero indents and spacing.
        // Otherwise it builds the lines part by part and returns true.
        BooleanSupplier SetVsdxLines = () -> {
            //setting right lines text
            List<VsdxShape.VsdxTextPart> parts = shape.getTextParts();
            if ((parts != null) && (!parts.isEmpty())) {
                // a single plain part without indents or spacing is left to the simple line setup
                if (parts.size() < 2 && fontBgColor == null) {
                    VsdxShape.VsdxTextPart part1 = parts.get(0);
                    assert part1 != null;
                    VsdxCharacter curCharacter = null;
                    if (part1.cp != null && !part1.cp.isEmpty()) curCharacter = shape.getCharacter(part1.cp);
                    if (curCharacter == null) curCharacter = shapeCharacter;

                    assert curCharacter != null;
                    if (!"1".equals(curCharacter.Pos) && !"2".equals(curCharacter.Pos)) {
                        VsdxParagraph curParagraph = null;
                        if (part1.pp != null && !part1.pp.isEmpty()) curParagraph = shape.getParagraph(part1.pp);
                        if (curParagraph == null) curParagraph = shapeParagraph;
                        if (curParagraph == null ||
                                SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.IndFirst, shape), 0.0) &&
                                SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.IndLeft, shape), 0.0) &&
                                SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.IndRight, shape), 0.0) &&
                                SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.SpBefore, shape), 0.0) &&
                                SchemeUtils.isEqual(VsdxUtils.convertDouble(curParagraph.SpAfter, shape), 0.0))
                            return false;
                    }
                }

                if (l.Par.Lines == null) l.Par.Lines = new Paragraph.Lines();
                l.Par.Lines.clear();

                RectTextLine curLine = null;
                VsdxCharacter curCharacter = null;
                VsdxParagraph curParagraph = null;
                double curLineSpacing = 0.0;
                double curFontHeight = 0.0;
                String curPP = null;
                for (VsdxShape.VsdxTextPart part1 : parts) {
                    if (part1.cp != null && !part1.cp.isEmpty()) curCharacter = shape.getCharacter(part1.cp);
                    boolean newParagraph = false;
                    if (part1.pp != null && !part1.pp.isEmpty()) {
                        curParagraph = shape.getParagraph(part1.pp);
                        // A part without a paragraph reference continues the current paragraph.
                        // Only a changed reference starts a new line.
                        newParagraph = !part1.pp.equals(curPP);
                        curPP = part1.pp;
                    }

                    // A new line starts on an explicit line break, a paragraph change, or the
                    // first part.
                    if ((part1.newLine) || (newParagraph) || (curLine == null)) {
                        curLine = new RectTextLine();
                        curLine.Text = "";
                        l.Par.Lines.add(curLine);
                        if (curParagraph == null) curParagraph = shapeParagraph;
                        assert curParagraph != null;
                        curLine.paragraphLine = new RectTextLine.ParagraphLine();
                        double currentScale1 = isEmbeddingsVsdx ? koefScale : currentPageScale;
                        curLine.paragraphLine.firstIndent = currentScale1 * inchToMM(curParagraph.IndFirst, shape);
                        curLine.paragraphLine.leftIndent = currentScale1 * inchToMM(curParagraph.IndLeft, shape);
                        curLine.paragraphLine.rightIndent = currentScale1 * inchToMM(curParagraph.IndRight, shape);
                        curLine.paragraphLine.spaceBefore = currentScale1 * inchToMM(curParagraph.SpBefore, shape);
                        curLine.paragraphLine.spaceAfter = currentScale1 * inchToMM(curParagraph.SpAfter, shape);
                        curLineSpacing = VsdxUtils.convertDouble(curParagraph.SpLine, shape);
                        // A negative SpLine is stored unchanged. Positive values are handled per
                        // part below.
                        if (curLineSpacing < 0.0) curLine.paragraphLine.lineSpacing = curLineSpacing;

                        // Visio alignment 0 maps to 0, 2 to 1, and 3 to 3. Any other value,
                        // including 1, maps to 2. The shape-level switch below uses the same
                        // mapping.
                        switch (SchemeUtils.convertInt(curParagraph.HorzAlign)) {
                            case 0:
                                curLine.paragraphLine.align = 0;
                                break;
                            case 2:
                                curLine.paragraphLine.align = 1;
                                break;
                            case 3:
                                curLine.paragraphLine.align = 3;
                                break;
                            default:
                                curLine.paragraphLine.align = 2;
                                break;
                        }
                    }

                    assert curLine != null;
                    RectTextLine.PartTextLine partLine = new RectTextLine.PartTextLine();
                    if (curCharacter == null) curCharacter = shapeCharacter;
                    assert curCharacter != null;
                    partLine.fontName = curCharacter.Font;
                    curFontHeight = VsdxUtils.convertDouble(curCharacter.Size, shape);
                    double currentScale1 = isEmbeddingsVsdx ? koefScale : currentPageScale;
                    partLine.fontHeight = roundWithTol(currentScale1 * SchemeUtils.inchToMM(curFontHeight), 0.1, false);
                    // Only style bits 1, 2 and 4 are copied. Double underline also sets bit 4, and
                    // any strikethrough sets bit 8.
                    byte lFontStyle = (byte) (int) VsdxUtils.convertDouble(curCharacter.Style, shape);
                    partLine.fontStyle = 0;
                    if ((lFontStyle & 1) == 1) partLine.fontStyle |= 1;
                    if ((lFontStyle & 2) == 2) partLine.fontStyle |= 2;
                    if ((lFontStyle & 4) == 4) partLine.fontStyle |= 4;
                    if ("1".equals(curCharacter.DoubleULine)) partLine.fontStyle |= 4;
                    if ("1".equals(curCharacter.Strikethru) || "1".equals(curCharacter.DoubleStrikethrough))
                        partLine.fontStyle |= 8;
                    // Pos "1" and "2" map to ssScript 2 and 1 respectively.
                    if ("1".equals(curCharacter.Pos)) partLine.ssScript = 2;
                    else if ("2".equals(curCharacter.Pos)) partLine.ssScript = 1;

                    // With no character colour, the text takes the current layer's colour, or null
                    // if the layer is unknown.
                    partLine.fontColor = shape.parseColor(curCharacter.Color);
                    if (partLine.fontColor == null) {
                        PhxLayer curLayer = layers.get(currentLayerID);
                        partLine.fontColor = curLayer == null ? null : curLayer.bColor;
                    }

                    SetTextBlockProps.accept(null);
                    curLine.Text = curLine.Text + curCharacter.applyCase(part1.text);
                    partLine.fontBgColor = fontBgColor;
                    RectTextLine.PartTextLine lastPart = (curLine.Parts.isEmpty()) ? null : curLine.Parts.get(curLine.Parts.size() - 1);
                    // Runs of the same font are merged into the previous part, but a tab is never
                    // merged either way, so every tab stays a part of its own.
                    if ((lastPart != null) && partLine.sameFont(lastPart) &&
                            (!"\t".equals(lastPart.text)) && (!"\t".equals(part1.text))) {
                        lastPart.text = lastPart.text + curCharacter.applyCase(part1.text);
                    } else {
                        partLine.text = curCharacter.applyCase(part1.text);
                        curLine.Parts.add(partLine);
                        // Positive spacing is turned into a ratio against this part's font height,
                        // and the most negative ratio on the line is kept. For example, 0.25
                        // spacing with a 0.125 font gives -2.0. Merged parts are not checked
                        // again.
                        if((curLineSpacing > 0.0) && (curFontHeight > 0.0)) {
                            double curValue = -curLineSpacing / curFontHeight;
                            if (curValue < curLine.paragraphLine.lineSpacing) {
                                curLine.paragraphLine.lineSpacing = curValue;
                            }
                        }
                    }
                }

                l.Par.Lines.applyFontToLines();
                return true;
            }
            return false;
        };

        l.FontName = shapeCharacter.Font;
        l.FontSize = VsdxUtils.convertDouble(shapeCharacter.Size, shape);
        l.FontStyle = (byte) (int) VsdxUtils.convertDouble(shapeCharacter.Style, shape);
        l.fStyle = 0;
        if ((l.FontStyle & 1) == 1) l.fStyle |= 1;
        if ((l.FontStyle & 2) == 2) l.fStyle |= 2;
        if ((l.FontStyle & 4) == 4) l.fStyle |= 4;
        if ("1".equals(shapeCharacter.Strikethru)) l.fStyle |= 8;

        l.FontScale = VsdxUtils.convertDouble(shapeCharacter.FontScale, shape);
        // With layer colouring on, the font colour is left null.
        if (currentLayerColor) l.FontColor = null;
        else l.FontColor = shape.parseColor(shapeCharacter.Color);

        assert shapeParagraph != null;
        l.HorzAlign = SchemeUtils.convertInt(shapeParagraph.HorzAlign);
        l.VertAlign = SchemeUtils.convertInt(shape.VerticalAlign);

        // Must be set before CheckTextInscribe runs below, because the lambda reads IsSingle.
        l.IsSingle = singleText && (!local);
        l.CalcTextPos = l.IsRoot || l.Att == null || !canInscribe;
        if (l.IsTextTransformRow) {
            if (!l.CalcTextPos) l.CalcTextPos = shape.hasControlSection;
            if (!l.CalcTextPos) l.CalcTextPos = !CheckTextInscribe.test(asPar);
            if (!l.CalcTextPos)
                l.CalcTextPos = (parent != null) && (parent.TransProps != null) && ((!SchemeUtils.isEqual(parent.TransProps.CenterX, 0.0)) || (!SchemeUtils.isEqual(parent.TransProps.CenterY, 0.0)));
        }

        boolean asTextShape = (textBg != null);
        // A single text without its own transform row is kept as plain text, not embedded text,
        // when its position is computed, it has no attribute, or it is a callout.
        if (asTextShape && (l.CalcTextPos || l.Att == null || "Callout".equals(shape.msvStructureType)) && l.IsSingle && !l.IsTextTransformRow)
            asTextShape = false;

        // Paragraph or AttributeDef!
        if (!asPar) {
            l.Att = asTextShape ? new EmbeddedText() : new AttributeDef();
            l.Att.setCaption("Атрибут " + getNextAttIdx(parent));
            l.Par = l.Att;
        } else {
            l.Par = asTextShape ? new EmbeddedText() : new Paragraph();
            l.Att = null;
        }

        l.Par.AutoSize = false;
        l.Par.setEngine(engine);
        l.Par.ID = Core.generateId();
        // The shape keeps the ID of the first element made from it.
        if (shape.avesID == 0) shape.avesID = l.Par.ID;

        convertEffects(shape, l.Par);

        pageShapes.put(l.Par.ID, l.Par);

        double currentScale = isEmbeddingsVsdx ? koefScale : currentPageScale;
        l.FontHeight = roundWithTol(currentScale * SchemeUtils.inchToMM(l.FontSize), 0.1, false);
        if (l.FontHeight > 0.0) l.Par.lfHeight = l.FontHeight;
        // Font scales outside 0.01 to 6.0 are ignored.
        if ((l.FontScale >= 0.01) && (l.FontScale <= 6.0)) l.Par.WidthScale = l.FontScale;
        double spLine = VsdxUtils.convertDouble(shapeParagraph.SpLine, shape);
        // Negative spacing is kept as given. Positive spacing becomes a negative ratio to the font
        // size, so 0.2 with a 0.1 font gives -2.0. Zero leaves LineSpacing untouched.
        if (spLine < 0) l.Par.LineSpacing = spLine;
        else if ((spLine > 0) && (l.FontSize > 0.0)) l.Par.LineSpacing = (-spLine) / l.FontSize;

        l.Par.Lines = new Paragraph.Lines();
        l.Par.Lines.Engine = this.engine;
        if (l.FontName != null) l.Par.Lines.FontName = l.FontName;
        l.Par.Lines.FontSize = SchemeUtils.inchToPT(l.FontSize);
        l.Par.Lines.FontStyle = l.fStyle;
        l.Par.Lines.FontColor = l.FontColor;

        VsdxCharacter c0 = shape.getCharacter("0");
        if (c0 == null) c0 = shape.Character;
        if (c0 != null) {
            double transparency = VsdxUtils.convertDouble(c0.ColorTrans, shape);
            if (transparency > 0.0) {
                // A fractional transparency is scaled to 0..255 and truncated, so 0.5 gives 127.
                l.Par.TransparentText = (int) (255.0 * transparency);
            }
        }

        switch (l.HorzAlign) {
            case 0:
                l.Par.Align = 0;
                break;
            case 2:
                l.Par.Align = 1;
                break;
            case 3:
                l.Par.Align = 3;
                break;
            default:
                l.Par.Align = 2;
                break;
        }
        switch (l.VertAlign) {
            case 0:
                l.Par.VertAlign = 0;
                break;
            case 2:
                l.Par.VertAlign = 1;
                break;
            default:
                l.Par.VertAlign = 2;
                break;
        }

        if (l.Att != null) l.Att.setInvisible(shape.isHideText());
        l.Par.LayerID = currentLayerID;

        l.IsRoot = parent == null;
        if (l.IsRoot && !asTextShape) { // Add SchemeObjects
            int bgType = (l.Att == null) ? 223 : 225;
            l.SchemeObject = new SchemeObject(l.Par.ID, bgType);
            // Every root object takes the next order index, so page order follows conversion
            // order.
            l.SchemeObject.setOrder(orderIndex++);
        } else {
            if (asTextShape) {
                assert textBg != null;
                assert l.Par instanceof EmbeddedText;
                textBg.EmbeddedText = (EmbeddedText) l.Par;
            } else {
                // Add objects
                assert parent != null;
                if (parent.Objects == null) parent.Objects = new ArrayList<>();
                parent.Objects.add(l.Par);
            }
        }

        boolean hasRelationships = shape.Relationships != null && !shape.Relationships.isEmpty();
        // Only paragraphs of shapes with relationships are recorded as containers, and only the
        // first one per shape ID. The name map is updated only together with it.
        if (l.Att == null && hasRelationships && !containerObjects.containsKey(shape.ID)) {
            containerObjects.put(shape.ID, l.Par);
            containerObjectsByName.put(shape.Name, l.Par);
        }

        try {
            boolean hasTransform = false;
            // Inscribed attribute: it takes the text box size and only the text angle. Any
            // non-zero text angle turns Inscribe back off.
            if (!l.CalcTextPos && (l.Att != null) && !"Callout".equals(shape.msvStructureType)) {
                l.Att.Inscribe = true;
                if (!SetVsdxLines.getAsBoolean())
                    SetLines.accept(false);

                l.Par.SideX = l.TextWidth;
                l.Par.SideY = l.TextHeight;
                double angle = VsdxUtils.convertDouble(shape.TxtAngle, shape);
                if (!SchemeUtils.isEqual(angle, 0.0)) {
                    boolean flipX = shape.isFlipX();
                    boolean flipY = shape.isFlipY();
                    int signAngle = 1;
                    // Flipping in exactly one axis mirrors the direction of rotation, so the angle
                    // changes sign.
                    if (flipX ^ flipY) signAngle = -1;
                    if (l.Par.TransProps == null) l.Par.TransProps = new TransformProps();
                    l.Par.TransProps.Angle = SchemeUtils.convertAngle(signAngle * angle);
                    l.Att.Inscribe = false;
                }
            } else {
                if (!SetVsdxLines.getAsBoolean())
                    SetLines.accept(false);
                l.Par.SideX = l.TextWidth;
                l.Par.SideY = l.TextHeight;
                l.CenterShift = new BaseGraphic.RealPoint();
                if (l.IsSingle && !l.IsTextTransformRow)
                    transformBG(shape, l.Par, l.Size, parentSize, l.CenterShift);
                else {
                    BaseGraphic.RealPoint pin = shape.getPin();
                    BaseGraphic.RealPoint locPin = shape.getLocPin();
                    BaseGraphic.RealPoint size = shape.getShapeSize();
                    double shapeAngle = VsdxUtils.convertDouble(shape.Angle, shape);
                    boolean flipX = shape.isFlipX();
                    boolean flipY = shape.isFlipY();
                    BaseGraphic.RealPoint txtPin = shape.getTxtPin();
                    BaseGraphic.RealPoint txtLocPin = shape.getTxtLocPin();
                    BaseGraphic.RealPoint txtSize = shape.getTxtSize();
                    double angle = VsdxUtils.convertDouble(shape.TxtAngle, shape);

                    boolean asParOrSingle = asPar || l.IsSingle;
                    boolean hasShapeAngle = !SchemeUtils.isEqual(shapeAngle, 0.0);
                    boolean hasTxtAngle = !SchemeUtils.isEqual(angle, 0.0);
                    // A separate text transform counts only when the text pin, loc pin or size
                    // differs from the shape's and a shape or text angle is present. Otherwise the
                    // simpler origin formula below is used.
                    hasTransform = l.IsTextTransformRow && ((!SchemeUtils.isEqual(pin, txtPin)) || (!SchemeUtils.isEqual(locPin, txtLocPin)) || (!SchemeUtils.isEqual(size, txtSize)));
                    hasTransform = hasTransform && (hasShapeAngle || hasTxtAngle);
                    boolean hasParentAngle = (parent != null) && (parent.TransProps != null) && (!SchemeUtils.isEqual(parent.TransProps.Angle, 0.0));
                    boolean attrAndHasGeometry = !asPar && (shape.getVisiblePaths().size() > 0) && l.IsTextTransformRow;
                    if (hasTransform) {
                        // Starts from the text box centre. Y is subtracted because the vertical
                        // axis runs the other way in the shape frame.
                        BaseGraphic.RealPoint txtP = new BaseGraphic.RealPoint(txtSize.X / 2.0, txtSize.Y / 2.0);
                        txtP.X += SchemeUtils.mmToInch(l.CenterShift.X);
                        txtP.Y -= SchemeUtils.mmToInch(l.CenterShift.Y);
                        BaseGraphic.RealPoint txtP1 = transformPoint(txtPin, txtLocPin, angle, false, false, txtP);
                        if (asParOrSingle) {
                            // Y is negated before the shape transform is applied, matching the
                            // inverted axis.
                            txtP1.Y = -txtP1.Y;
                            txtP1 = transformPoint(pin, locPin, shapeAngle, flipX, flipY, txtP1);
                        } else {
                            if (attrAndHasGeometry && (parent != null)) {
                                BaseGraphic.RealRect rect = shape.calcGeometriesRect();
                                if (rect != null) {
                                    parent.minMaxPt(true, true);
                                    double parentW = SchemeUtils.mmToInch(parent.MaxPtX - parent.MinPtX);
                                    double shiftX = ((size.X - parentW) / 2.0 - rect.Left);
                                    txtP1.X += shiftX;
                                    double rectCY = (rect.Top + rect.Bottom) / 2.0;
                                    double shiftY = Math.abs(rectCY);
                                    if (rectCY < 0.0) {
                                        shiftY -= size.Y / 2.0;
                                        txtP1.Y += shiftY < 0.0 ? -Math.abs(shiftY) : Math.abs(shiftY);
                                    } else {
                                        shiftY += size.Y / 2.0;
                                        txtP1.Y -= Math.abs(shiftY);
                                    }
                                }
                            }
                            txtP1.X -= size.X / 2.0;
                            if (!SchemeUtils.isEqual(size.Y, 0.0))
                                txtP1.Y += size.Y / 2.0;
                        }
                        l.Par.OrgX = SchemeUtils.inchToMM(txtP1.X);
                        l.Par.OrgY = SchemeUtils.inchToMM(txtP1.Y);
                        // The origin is moved from the shape frame to the parent's centre when a
                        // parent size is given.
                        if (parentSize != null) {
                            l.Par.OrgX += -0.5 * parentSize.X;
                            l.Par.OrgY += 0.5 * parentSize.Y;
                        }
                        if (l.Par.TransProps == null) l.Par.TransProps = new TransformProps();
                        l.Par.TransProps.CenterX = 0.0;
                        l.Par.TransProps.CenterY = 0.0;
                        int signAngle = 1;
                        if (flipX ^ flipY) signAngle = -1;
                        // An attribute inside a rotated parent gets only its own text angle,
                        // because the parent's rotation already applies. Otherwise the shape angle
                        // is added.
                        l.Par.TransProps.Angle = !asParOrSingle && hasParentAngle ? SchemeUtils.convertAngle(signAngle * angle) : SchemeUtils.convertAngle(signAngle * angle + shapeAngle);
                    } else {
                        l.LocPinX = inchToMM(shape.LocPinX, shape);
                        l.LocPinY = inchToMM(shape.LocPinY, shape);
                        l.PinX = 0.0;
                        l.PinY = 0.0;
                        l.ParentCenter = new BaseGraphic.RealPoint();

                        if (!local) {
                            l.PinX = inchToMM(shape.PinX, shape);
                            l.PinY = inchToMM(shape.PinY, shape);
                        }
                        if (!l.IsRoot) {
                            assert parent != null;
                            l.ParentCenter = parent.TransProps == null ? new BaseGraphic.RealPoint() : new BaseGraphic.RealPoint(parent.TransProps.CenterX, parent.TransProps.CenterY);
                        }
                        int signAngle = 1;
                        if (flipX ^ flipY) signAngle = -1;
                        l.Angle = !asParOrSingle && hasParentAngle ? SchemeUtils.convertAngle(signAngle * angle) : SchemeUtils.convertAngle(
                                signAngle * angle + shapeAngle);
                        l.Center = new BaseGraphic.RealPoint(l.CenterShift);
                        if (l.Par.TransProps == null) l.Par.TransProps = new TransformProps();
                        // With no rotation, the element's existing centre offset is folded into
                        // the centre so that it is not lost.
                        if (Math.abs(l.Angle) < BaseGraphic.FloatTolerance) {
                            l.Center = new BaseGraphic.RealPoint(
                                    l.Center.X + l.Par.TransProps.CenterX,
                                    l.Center.Y + l.Par.TransProps.CenterY);
                        }

                        // Pin minus loc pin plus text centre gives the text position in the shape.
                        // It is then moved into parent-centre coordinates and reduced by the
                        // parent centre, own centre and block shift. Y is negated because the
                        // vertical axis is inverted.
                        l.Par.OrgX = l.PinX - l.LocPinX + l.TextX - 0.5 * parentSize.X - l.ParentCenter.X - l.Center.X - blockShift.X;
                        l.Par.OrgY = -(l.PinY - l.LocPinY + l.TextY - 0.5 * parentSize.Y) - l.ParentCenter.Y - l.Center.Y -
                                blockShift.Y;

                        // A vertically flipped shape has its text origin moved down by the text
                        // height.
                        if (shape.isFlipY() && !asTextShape) {
                            l.Par.OrgY += l.TextHeight;
                        }

                        if ((l.Par.TransProps.CenterX != l.Center.X) || (l.Par.TransProps.CenterY != l.Center.Y)) {
                            l.Par.TransProps.CenterX = l.Center.X;
                            l.Par.TransProps.CenterY = l.Center.Y;
                        }
                        if (l.Par.TransProps.Angle != l.Angle)
                            l.Par.TransProps.Angle = l.Angle;
                    }
                }
            }

            if (asTextShape) { // correct shape!
                assert textBg != null;
                // Embedded text is positioned relative to its background shape, minus that shape's
                // rotation and centre. The centre is rotated only when the text has its own
                // transform.
                if (asPar || !textBg.equals(parent)) {
                    textBg.EmbeddedText.OrgX -= textBg.OrgX;
                    textBg.EmbeddedText.OrgY -= textBg.OrgY;
                    if (textBg.TransProps != null) {
                        if (textBg.EmbeddedText.TransProps == null)
                            textBg.EmbeddedText.TransProps = new TransformProps();
                        double shapeAngle = convertAngle(shape.Angle, shape);
                        textBg.EmbeddedText.TransProps.Angle -= shapeAngle;

                        BaseGraphic.RealPoint p = new BaseGraphic.RealPoint(textBg.TransProps.CenterX, textBg.TransProps.CenterY);
                        if (hasTransform) p = SchemeUtils.rotatePoint(p.X, p.Y, shapeAngle);
                        textBg.EmbeddedText.OrgX -= p.X;
                        textBg.EmbeddedText.OrgY -= p.Y;
                    }
                }
            }
        } finally {
            // Runs even when an exception escapes. A shape flagged InvalidConverting during
            // conversion has its element taken back out of the parent. Otherwise the element is
            // registered in the page objects, glue points and the shape-ID index. The pageShapes
            // entry made earlier is kept in both cases.
            if (shape.InvalidConverting) {
                if ((parent != null) && (parent.Objects != null))
                    parent.Objects.remove(l.Par);
            } else {
                if (l.IsRoot && (l.SchemeObject != null)) pageObjects.add(l.SchemeObject);
                // Glue points are added for paragraphs and for shapes without visible geometry.
                if (asPar || shape.getVisiblePaths().empty()) // not for complex attributes
                    convertGluePoints(shape, l.Par, parent == null, false);
                if (!local) {
                    // One shape ID can collect several element IDs, one per non-local call.
                    DoubleList entry = visioShapesHash.get(shape.ID);
                    if (entry == null) {
                        entry = new DoubleList(2);
                        visioShapesHash.put(shape.ID, entry);
                    }
                    entry.add(l.Par.ID);
                }
            }
        }
    }

}

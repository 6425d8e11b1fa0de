/*
 * Converts Visio content into the application's scheme model and returns it as bytes. Drawings
 * (vsdx, or the older format when flagged) become a scheme, stencils (vssx) become a primitive
 * library, OLE-embedded drawings become one graphic block, and EMF/WMF data becomes a single
 * image. Each import parses the bytes into a Vsdx model, creates a fresh Scheme and SchemeEngine,
 * builds layers, and passes every shape to the recursive convertVsdxShape, which builds figures,
 * groups, containers and text and records them in per-page maps held in fields. Only after the
 * last shape of a page or master do initContainers and gluePageShapes read those maps to resolve
 * container relationships and connector glue, so the maps are reset before each page. Layer, scale
 * and style fields are set while a shape is converted and read by the helpers it calls, and
 * progress and errors go to an optional ServerSideHost and to Core.logger.
 */
package inform.agent.schemes;
import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.schemes.converters.vsdx.EmfReader;
import inform.agent.schemes.converters.vsdx.Vsdx;
import inform.agent.schemes.converters.vsdx.VsdxCharacter;
import inform.agent.schemes.converters.vsdx.VsdxChart;
import inform.agent.schemes.converters.vsdx.VsdxComment;
import inform.agent.schemes.converters.vsdx.VsdxConnect;
import inform.agent.schemes.converters.vsdx.VsdxForeignData;
import inform.agent.schemes.converters.vsdx.VsdxGeometry;
import inform.agent.schemes.converters.vsdx.VsdxGradientStops;
import inform.agent.schemes.converters.vsdx.VsdxLayer;
import inform.agent.schemes.converters.vsdx.VsdxMaster;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxParagraph;
import inform.agent.schemes.converters.vsdx.VsdxProperty;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxShapeParser;
import inform.agent.schemes.converters.vsdx.VsdxStyle;
import inform.agent.schemes.converters.vsdx.VsdxTabs;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import inform.agent.schemes.converters.vsdx.themes.VsdxTheme;
import inform.agent.schemes.effects.Glow;
import inform.agent.schemes.effects.Reflection;
import inform.agent.schemes.effects.Shadow;
import inform.agent.schemes.effects.SoftEdges;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The suppressions only silence static-analysis inspections for this class; they have no effect at
 * run time.
 */
@SuppressWarnings({"UseOfObsoleteDateTimeApi", "DuplicatedCode", "SequencedCollectionMethodCanBeUsed"})
public class VsdxReader {

    // Kind of package the current import handles: importVssx sets VSSX only when nothing has been
    // set yet, while importVsdx and the embedded import always set VSDX.
    enum CONTENT_TYPE {
        VSSX,
        VSDX
    }

//region - ConnectToInfo: information for arrows connection-points

    private static class ConnectToInfo {
        /**
         * ID of the target shape, taken from a pin formula: the text between the last '.' before
         * "!Connections" and that marker, so "Sheet.5!Connections.X2" yields "5".
         */
        String shapeTo;
        /**
         * Zero-based index of the target's connection point, or -1 when the formula gives none; a
         * numeric "Connections.X2" reference is stored as 1.
         */
        int gluePointIdx = -1;
        /**
         * Name of the target's connection row, kept when the formula references a row by name
         * instead of a number; gluePageShapes turns it into an index through the target shape
         * before gluing.
         */
        String gluePointName;

        /**
         * Linear search by target shape ID that returns the first match. A null list, a null or
         * empty ID, or no match all give null, and findShapeConnect uses that null to decide
         * whether to add a new entry.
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

    private boolean isEmbeddingsVsdx = false; //По умолчанию
    /** Файл прочитан из старого формата Visio. */
    private boolean isFromOldFormat = false;

    /** Нужно ли конвертировать невидимые линии. */
    private boolean importHiddenPaths;
    // Receiver of progress, status and log messages; every putState helper returns at once when it
    // is null, so the reader also works without a host, as the nested reader for embedded drawings
    // does.
    private ServerSideHost stateHost;
    // Stamped as the last modifying user on every SchemeObject through updateModifiedInfo; it
    // stays 0 unless setUserId is called before the import.
    private double userId = 0;
    // Because it is set only by setUserId, objects created without that call carry a modification
    // time of 0.
    private double modifiedTime;	//время изм. схемы (генерируется при изменении userId)
    /**
     * Задан ли цвет у текущего слоя.
     */
    private boolean currentLayerColor;
    // Absolute ratio DrawingScale / PageScale of the page or master being converted, or 1 when
    // either value is near zero. For example, a drawing scale of 10 over a page scale of 1 gives
    // 10, so a line weight of 0.01 in (0.254 mm) becomes 2.54 mm and is then rounded to 2.5 mm.
    // Line widths, font heights, indents, tab stops and arrow sizes are multiplied by it.
    private double currentPageScale;
    // Scale used instead of currentPageScale when this reader converts an embedded drawing; it is
    // the smaller of koefScaleX and koefScaleY, so text and line widths shrink or grow evenly.
    private double koefScale = 1;
    // Ratio of the host shape width to the embedded object width, applied as ScaleX of the
    // resulting block; it keeps the value 1 when either width is zero.
    private double koefScaleX = 1;
    // Ratio of the host shape height to the embedded object height, applied as ScaleY of the
    // resulting block; it keeps the value 1 when either height is zero.
    private double koefScaleY = 1;

    /**
     * Текущий идентификатор слоя.
     */
    private double currentLayerID;
    /**
     * Текущий идентификатор слоя страницы.
     */
    private double currentPageLayerID;

    /**
     * Идентификаторы слоёв в хэш-таблице.
     */
    private Map<String, Double> layerIDs;

    /**
     * Цвета слоёв в хэш-таблице.
     */
    private Map<String, String> layerColors;

    // Layers built for the current import, keyed by layer ID. Shape conversion reads the entry for
    // currentLayerID to take its colours, transparency and line width when a shape or text leaves
    // them to the layer.
    private Map<Double, PhxLayer> layers;
    // Per-page map from a shape ID to the shapes its PinX/PinY formulas point at. findShapeConnect
    // fills it while shapes are converted and gluePageShapes consumes it, so it is replaced with
    // an empty map at the start of every page.
    private Map<String, List<ConnectToInfo>> shapeConnects = new HashMap<String, List<ConnectToInfo>>();
    /**
     * Коллекция для поиска объектов по идентификатору из файла.
     * <li>key: идентификатор из файла
     * <li>value: идентификаторы построенных по нему фигур
     */
    private Map<String, DoubleList> visioShapesHash;

    /**
     * Объекты верхнего уровня страницы.
     */
    private DoubleHash<SchemeObject> pageObjects;

    /**
     * Фигуры и группы страницы с ключом по идентификатору графики.
     */
    private Map<Double, BaseGraphic> pageShapes;

    /**
     * Родительские идентификаторы фигур и групп на странице с ключом по идентификатору дочерней.
     */
    private Map<Double, Double> parents;

    /**
     * Коллекция импортированных примитивов по идентификатору базовой мастер-фигуры.
     * <li>key: идентификатор базовой мастер-фигуры.
     * <li>value: идентификатор примитива.
     */
    private Map<String, Double> primsHash;

    /**
     * Коллекция для поиска созданных контейнеров по идентификатору из файла.
     * <li>key: идентификатор исходной фигуры
     * <li>value: созданный контейнер
     */
    private Map<String, BaseGraphic> containerObjects;

    /**
     * Коллекция для поиска созданных контейнеров по имени исходной фигуры.
     * <li>key: имя исходной фигуры
     * <li>value: созданный контейнер
     */
    private final Map<String, BaseGraphic> containerObjectsByName = new HashMap<>();

    /**
     * Фигуры контейнеров и фигуры со связями.
     * <li>key: идентификатор исходной фигуры
     */
    private Map<String, VsdxShape> containerShapes;

    // Style of the first figure added for the Visio shape being converted. applyShapeStyle reloads
    // it only when asked to, which happens only for a shape's first figure, so later figures of
    // the same shape reuse it.
    private VsdxUtils.VsdxShapeStyle currentShapeStyle = new VsdxUtils.VsdxShapeStyle();
    /**
     * Объект конвертации документа.
     */
    private Scheme scheme;

    /**
     * Контекст вычислений.
     */
    private SchemeEngine engine;

    /**
     * Счётчик для нумерации объектов.
     */
    private int orderIndex = 0;

    // Remaining budget of error messages for logError. Each import resets it to MAX_LOG_ERRORS; at
    // 0 one limit notice is written, and below 0 further errors are dropped.
    private int cntErrors = MAX_LOG_ERRORS;

    private CONTENT_TYPE contentType;
    // Block of the library master being converted, or null while converting pages.
    // enableEmbeddedText compares parent IDs with it, so text directly on a primitive's top block
    // never becomes embedded text of that block.
    private GraphicBlock currentPrimitiveBlock = null;

    // Step in millimetres used by roundWithTol for line widths and font heights: 0.37 mm becomes
    // 0.4 mm.
    private static final double SIZE_STEP = 0.1;
    // Smallest FontScale copied to a paragraph's WidthScale; smaller values leave the paragraph's
    // own default.
    private static final double MIN_FONT_SCALE = 0.01;
    // Largest FontScale copied to a paragraph's WidthScale; 6.5 is ignored, 6.0 is kept.
    private static final double MAX_FONT_SCALE = 6.00;
    // Open polylines with at most this many vertices get glue points at both ends instead of
    // Visio's connection points, and a master made of one such line gets no default text
    // attribute.
    private static final int MAX_POLY_POINTS_COUNT = 4;
    // Largest distance, in scheme millimetres, at which two glue points are treated as the same
    // place and joined.
    private static final double GLUE_TOLERANCE = 0.001;
    // Fraction of a node's larger side added to each edge of its bounds when checking whether a
    // connector end touches the node: a 20 x 10 node is tested against a 24 x 14 rectangle.
    private static final double RECT_TOLERANCE = 0.1;
    // Caption prefix of created text attributes; the number of attributes already in the parent
    // plus one is appended.
    private static final String DEF_ATT_CAPTION = "Атрибут";
    // Assigned to AutoSize of every paragraph and attribute that convertText creates.
    private static final boolean USE_AUTO_SIZE = false;
    // Caption of the cosmetic layer; on the first page a Visio layer with this exact name is
    // mapped onto the cosmetic layer instead of getting its own.
    private static final String COSMETIC_LAYER_NAME = "Косметический слой";
    // Number of detailed error messages written per import before logError writes its limit
    // notice.
    private static final int MAX_LOG_ERRORS = 100;

    // State shared by the lambdas of one convertVsdxShape call. A new instance is made per call,
    // so recursive calls for children or for a shape's own geometry keep separate counters.
    private static class ConvertShapeLocal {
        /**
         * Последние добавленные объекты верхнего уровня страницы.
         */
        ArrayList<BaseGraphic> schemeObjects;
        /**
         * Число добавленных фигур или групп при рекурсивном вызове convertShape().
         */
        int AddCount;
        /**
         * Индекс первого добавленного дочернего объекта при рекурсивном вызове convertShape(),
         * либо -1, если объект не добавлялся.
         */
        int AddIdx;
        /**
         * Присутствуют полилинии среди добавленных объектов при рекурсивном вызове convertShape().
         */
        boolean IsPolylines;
        /**
         * Для данной фигуры, включая родительские, уже обработаны точки связи.
         */
        boolean GPDone;
        /**
         * Идентификатор из файла в текущем контексте
         */
        String ShapeId;
        /**
         * Индекс первой дочерней фигуры, которая пробовала добавиться.
         */
        int FirstShapeIdx;
    }

    // Arguments of the AddPoly step: the figure to fill, the flags that force a transparent brush
    // or pen, and the points to give it.
    public static class AddPolyParams {
        public final Polyline poly;
        public final boolean noFill;
        public final boolean noLine;
        public final BaseGraphic.RealPoints pts;

        public AddPolyParams(Polyline poly, boolean noFill, boolean noLine, BaseGraphic.RealPoints pts) {
            this.poly = poly;
            this.noFill = noFill;
            this.noLine = noLine;
            this.pts = pts;
        }
    }

    // Arguments of the AddStyleGlueChild step; shapeType is the scheme object type code later
    // passed to AddChild and used to pick line or fill styling.
    private static class AddStyleGlueChildParams {
        public final int shapeType;
        public final BaseGraphic shape;
        public final boolean noFill;
        public final boolean noLine;

        public AddStyleGlueChildParams(BaseGraphic shape, int shapeType, boolean noFill, boolean noLine) {
            this.shape = shape; this.shapeType = shapeType; this.noFill = noFill; this.noLine = noLine;
        }
    }

    // Mutable scratch values of convertText, kept in an object so the lambdas inside that method
    // can read and change values computed outside them.
    private static class ConvertTextLocal {
        String Text;
        String FontName;
        Paragraph Par;
        AttributeDef Att;
        int VertAlign;
        int HorzAlign;
        Color FontColor;
        boolean IsRoot;
        boolean IsSingle;
        boolean Empty;
        double FontSize;
        double FontHeight;
        double FontScale;
        double BlockMargin;
        double TxtBlkLeftMargin;
        double TxtBlkRightMargin;
        double TxtBlkTopMargin;
        double TxtBlkBottomMargin;
        byte FontStyle;
        byte fStyle;
        double PinX;
        double PinY;
        double LocPinX;
        double LocPinY;
        double TextX;
        double TextY;
        double TextPinX;
        double TextPinY;
        double TextLocX;
        double TextLocY;
        double TextWidth;
        double TextHeight;
        double Angle;
        boolean IsTextTransformRow;
        boolean CalcTextPos;
        BaseGraphic.RealPoint ParentCenter;
        BaseGraphic.RealPoint Size;
        BaseGraphic.RealPoint CenterShift;
        BaseGraphic.RealPoint Center;
        SchemeObject SchemeObject;
    }

    // Arguments of the AddGP step in convertGluePoints. A vertIdx of 0 or more means the point is
    // taken from that vertex and ptX/ptY are ignored, and a contactNumber of 0 or more is stored
    // on the new glue point.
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

    // Converts a Visio length string in inches to millimetres through VsdxUtils.convertDouble; "2"
    // gives 50.8.
    public static double inchToMM(String value, inform.agent.schemes.converters.vsdx.VsdxShape shape) {
        return inform.agent.schemes.converters.vsdx.VsdxUtils.convertDouble(value, shape)*25.4;
    }

    // Converts a Visio length string in inches to points, using the same number parsing as
    // inchToMM.
    static int inchToPT(String value, inform.agent.schemes.converters.vsdx.VsdxShape shape) {
        return inform.agent.schemes.SchemeUtils.inchToPT(inform.agent.schemes.converters.vsdx.VsdxUtils.convertDouble(value, shape));
    }
    // Builds the stencil model: document colours and styles, then every master in index order.
    // Null or empty content returns null before any progress message is sent.
    private inform.agent.schemes.converters.vsdx.Vsdx parseVssx(byte[] content) throws Exception {
        if (content == null || content.length == 0) {
            return null;
        }
        putStateCaption("Выполняется импорт библиотеки");
        putStateText("Статус: анализ объектов библиотеки");
        Core.logger.info("Выполняется анализ библиотеки Visio");
        inform.agent.schemes.converters.vsdx.Vsdx vsdx = new inform.agent.schemes.converters.vsdx.Vsdx();
        vsdx.setFromOldFormat(isFromOldFormat);

        inform.agent.schemes.converters.vsdx.VsdxParser vsdxParser = new inform.agent.schemes.converters.vsdx.VsdxParser(content);
        inform.agent.schemes.converters.vsdx.VsdxDocumentParser documentParser = vsdxParser.getDocumentParser();
        // Without a document part the Vsdx keeps whatever colours and styles it starts with.
        if (documentParser != null) {
            vsdx.documentColors = documentParser.getColorEntries();
            vsdx.styles = documentParser.getStyles();
        }
        // Progress advances once per master and once more per accepted master, so skipped masters
        // leave gaps that the final position update closes.
        int cntMasters = vsdxParser.countMasters();
        int curPosition = 1;
        // Each master takes two progress steps plus one final step: 5 masters give a maximum of
        // 11. The second step only advances for accepted masters, so the position set after the
        // loop jumps straight to the end.
        int maxPosition = cntMasters*2+1;

        putStateProgressMax(maxPosition);
        for (int masterIdx = 0; masterIdx < cntMasters; masterIdx++) {
            putStateProgressPosition(curPosition++);
            inform.agent.schemes.converters.vsdx.VsdxMasterParser masterParser = vsdxParser.getMaster(masterIdx);
            if (masterParser != null) {
                inform.agent.schemes.converters.vsdx.VsdxMaster vsdxMaster = masterParser.getVsdxMaster(vsdx);
                // Hidden masters and masters marked as patterns are dropped unless hidden paths
                // are imported; accepted masters add their shape count to totalShapes, which sizes
                // the progress of the conversion step.
                if (vsdxMaster != null && (importHiddenPaths || (!vsdxMaster.isHidden && !vsdxMaster.isPatternFlags))) {
                    vsdx.masters.add(vsdxMaster);
                    putStateProgressPosition(curPosition++);
                    // A master without shapes counts as zero shapes.
                    int cnt = vsdxMaster.shapes == null ? 0 : vsdxMaster.shapes.size();
                    vsdx.totalShapes += cnt;
                }
            }
        }
        putStateProgressPosition(maxPosition);
        Core.logger.info("Выполнен анализ " + vsdx.totalShapes + " фигур библиотеки Visio");
        return vsdx;
    }

    // Parses a drawing with all progress and status messages enabled.
    private inform.agent.schemes.converters.vsdx.Vsdx parseVsdx(byte[] content) throws Exception {
        return parseVsdx(content, false);
    }
    // In silent mode the caption, initial status, log lines and per-step progress positions are
    // skipped, but the progress maximum and the status text every 1000 shapes are still sent. The
    // embedded import uses silent mode.
    private inform.agent.schemes.converters.vsdx.Vsdx parseVsdx(byte[] content, boolean silent) throws Exception {
        if (content == null || content.length == 0) {
            return null;
        }
        if (!silent) {
            putStateCaption("Выполняется импорт схемы");
            putStateText("Статус: анализ объектов схемы");
            Core.logger.info("Выполняется анализ документа Visio");
        }
        inform.agent.schemes.converters.vsdx.Vsdx vsdx = new inform.agent.schemes.converters.vsdx.Vsdx();
        vsdx.setFromOldFormat(isFromOldFormat);

        inform.agent.schemes.converters.vsdx.VsdxParser vsdxParser = new inform.agent.schemes.converters.vsdx.VsdxParser(content);
        // Themes are kept in index order; VsdxTheme.getTheme later picks the one for a page and
        // shape.
        for (int i = 0; i < vsdxParser.countThemes(); i++) {
            vsdx.themes.add(vsdxParser.parseTheme(i));
        }
        // Without a document part, colours and styles keep their initial values.
        inform.agent.schemes.converters.vsdx.VsdxDocumentParser documentParser = vsdxParser.getDocumentParser();
        if (documentParser != null) {
            vsdx.documentColors = documentParser.getColorEntries();
            vsdx.styles = documentParser.getStyles();
        }
        int cntPages = vsdxParser.countPages();
        int curPosition = 1;
        // Four progress steps per page (before the page, after it, after its layers, after its
        // shapes) plus one final step: 3 pages give a maximum of 13.
        int maxPosition = cntPages*4+1;

        putStateProgressMax(maxPosition);

        for (int pageIdx = 0; pageIdx < cntPages; pageIdx++) {
            if (!silent) {
                putStateProgressPosition(curPosition++);
            }
            inform.agent.schemes.converters.vsdx.VsdxPageParser pageParser = vsdxParser.getPageParser(pageIdx);
            if (pageParser != null) {
                inform.agent.schemes.converters.vsdx.VsdxPage vsdxPage = pageParser.parsePage(vsdx);
                // A page whose Background cell is "1" is held back and appended after all
                // foreground pages, so foreground pages come first and importVsdx treats the first
                // of them as page 1.
                if ("1".equals(vsdxPage.Background)) {
                    if (vsdx.backPages == null) {
                        vsdx.backPages = new ArrayList<inform.agent.schemes.converters.vsdx.VsdxPage>();
                    }
                    vsdx.backPages.add(vsdxPage);
                }
                else {
                    vsdx.pages.add(vsdxPage);
                }
                if (!silent) {
                    putStateProgressPosition(curPosition++);
                }
                // Layer totals are summed over all pages to size progress in importVsdx.
                int countLayers = pageParser.countLayers();
                vsdx.totalLayers += countLayers;
                for (int layerIdx = 0; layerIdx < countLayers; layerIdx++) {
                    // The list is created only for a page that has at least one layer, so pages
                    // without layers keep a null list.
                    if (vsdxPage.layers == null) {
                        vsdxPage.layers = new ArrayList<inform.agent.schemes.converters.vsdx.VsdxLayer>();
                    }
                    inform.agent.schemes.converters.vsdx.VsdxLayer vsdxLayer = pageParser.parseLayer(layerIdx);
                    vsdxPage.layers.add(vsdxLayer);
                }
                if (!silent) {
                    putStateProgressPosition(curPosition++);
                }
                int shapesCount = pageParser.countShapes();
                // The shape list is created only when the page has shapes.
                if (shapesCount > 0 && vsdxPage.shapes == null) {
                    vsdxPage.shapes = new ArrayList<inform.agent.schemes.converters.vsdx.VsdxShape>();
                }
                for (int shapeIdx = 0; shapeIdx < shapesCount; shapeIdx++) {
                    inform.agent.schemes.converters.vsdx.VsdxShapeParser shapeParser = pageParser.getShapeParser(shapeIdx);
                    if (shapeParser != null) {
                        // Each page shape gets a fresh model object with no parent; the parser
                        // fills it, including values inherited from its master.
                        inform.agent.schemes.converters.vsdx.VsdxShape vsdxShape = new inform.agent.schemes.converters.vsdx.VsdxShape(vsdx, null, vsdxPage);
                        inform.agent.schemes.converters.vsdx.VsdxMasterParser masterParser = shapeParser.getMasterParser();
                        shapeParser.parseShape(vsdxShape, false, masterParser);
                        vsdxPage.shapes.add(vsdxShape);
                        // Shapes built from a master register that master shape under its base ID,
                        // so importVsdx can turn each base into one library primitive before
                        // converting pages.
                        if (vsdxShape.isMasterBase()) {
                            vsdx.baseShapes.put(vsdxShape.getMasterBaseID(), vsdxShape.getMasterShape());
                        }
                        vsdx.totalShapes++;

                        // Every 1000th shape updates the status text, so the user sees progress
                        // during long parses.
                        if (vsdx.totalShapes % 1000 == 0) {
                            putStateText("Статус: анализ объектов схемы (обработано " + vsdx.totalShapes + " фигур)");
                        }
                    }
                }
                if (!silent) {
                    putStateProgressPosition(curPosition++);
                }
                // Connect rows are copied as parsed, skipping null entries; gluePageShapes uses
                // them after the page's shapes are converted.
                for (int connectIdx = 0; connectIdx < pageParser.countConnects(); connectIdx++) {
                    inform.agent.schemes.converters.vsdx.VsdxConnect connect = pageParser.getConnect(connectIdx);
                    if (connect != null) {
                        if (vsdxPage.connects == null) {
                            vsdxPage.connects = new ArrayList<inform.agent.schemes.converters.vsdx.VsdxConnect>();
                        }
                        vsdxPage.connects.add(connect);
                    }
                }
            }
        }
        // Background pages go to the end of the page list, after every foreground page.
        if (vsdx.backPages != null) {
            vsdx.pages.addAll(vsdx.backPages);
        }
        // The ID of the page shown in the Visio window; the embedded import starts from it.
        inform.agent.schemes.converters.vsdx.VsdxWindowsParser windowParser = vsdxParser.getWindowsParser();
        if (windowParser != null) {
            vsdx.currentPage = windowParser.parseCurrentPageID();
        }
        inform.agent.schemes.converters.vsdx.VsdxCommentsParser commentsParser = vsdxParser.getCommentsParser();
        if (commentsParser != null) {
            List<inform.agent.schemes.converters.vsdx.VsdxComment> comments = commentsParser.parseComments();
            if (comments != null && !comments.isEmpty()) {
                for (inform.agent.schemes.converters.vsdx.VsdxComment comment: comments) {
                    // Comments without a page ID or with an unknown page are dropped.
                    if (inform.agent.schemes.SchemeUtils.isEmpty(comment.PageID)) {
                        continue;
                    }
                    inform.agent.schemes.converters.vsdx.VsdxPage page = vsdx.findPage(comment.PageID);
                    if (page == null) {
                        continue;
                    }
                    // A comment without a shape ID belongs to the page and later becomes page
                    // notes.
                    if (inform.agent.schemes.SchemeUtils.isEmpty(comment.ShapeID)) {
                        if (page.comments == null) {
                            page.comments = new ArrayList<inform.agent.schemes.converters.vsdx.VsdxComment>();
                        }
                        page.comments.add(comment);
                        continue;
                    }
                    // A comment naming a shape is attached to the last, innermost shape of the
                    // found path; it is dropped when no path is found.
                    VsdxShape[] findShapePath = page.findShapePath(comment.ShapeID);
                    if (findShapePath == null || findShapePath.length == 0) {
                        continue;
                    }
                    VsdxShape s = findShapePath[findShapePath.length-1];
                    if (s.comments == null) {
                        s.comments = new ArrayList<inform.agent.schemes.converters.vsdx.VsdxComment>();
                    }
                    s.comments.add(comment);
                }
            }
        }

        if (!silent) {
            putStateProgressPosition(maxPosition);
            Core.logger.info("Выполнен анализ " + vsdx.totalShapes + " фигур документа Visio");
        }
        return vsdx;
    }

    // Appends " 1", " 2", ... to the name until it is not contained in names.
    public static String updateName(String name, Set<String> names) {
        // Both arguments must be non-null; a null page name would fail here when assertions are
        // enabled.
        assert name != null;
        assert names != null;
        String result = name;
        int index = 0;
        // With "Layer" and a set holding "Layer" and "Layer 1", the loop tries "Layer 1" and
        // returns "Layer 2"; the caller must add the result to the set itself.
        while (names.contains(result))
            result = name + ' ' + ++index;
        return result;
    }

    // Builds a scheme from raw EMF or WMF bytes: one cosmetic layer and one image on it. Content
    // that is neither format, or that the reader cannot parse, still yields a saved scheme with no
    // objects.
    public byte[] importWmf(byte[] content)
            throws Exception {
        scheme = new Scheme();
        engine = new SchemeEngine(scheme);
        // The engine's temporary properties are initialised before any graphic uses the engine.
        engine.InitTmpProps();
        scheme.primInsFlags = 0;
        putStateText("Статус: создание объектов схемы");
        Core.logger.info("Выполняется создание объектов схемы");
        int maxPosition = 1;
        putStateProgressMax(maxPosition);
        PhxImage image = null;
        if (EmfReader.isEmf(content)) {
            EmfReader emfReader = new EmfReader(engine);
            image = emfReader.parseEmfImage(content);
        } else if (EmfReader.isWmf(content)) {
            EmfReader emfReader = new EmfReader(engine);
            // WMF data has no size from an OLE container here, so the reader's default pixel
            // extent is used.
            image = emfReader.parseWmfImage(content, EmfReader.DEFAULT_PIXELS, EmfReader.DEFAULT_PIXELS);
        }
        if (image != null) {
            // The layer ID is a new generated ID and is also written as the image's LayerID.
            double layerId = Core.generateId();
            // 204 is the type code this class pairs with every PhxLayer object.
            SchemeObject layerObject = new SchemeObject(layerId, 204);
            PhxLayer phxLayer = new PhxLayer();
            phxLayer.ID = layerId;
            phxLayer.Cosmetic = true;
            phxLayer.setCaption(COSMETIC_LAYER_NAME);
            layerObject.setParams(phxLayer.asBinary());
            updateModifiedInfo(layerObject);
            scheme.placeLast(layerObject);
            // The image side lengths are taken from the bitmap size in pixels.
            image.initClipPoints();
            image.SideX = image.BmpWidth;
            image.SideY = image.BmpHeight;
            image.ID = Core.generateId();
            image.LayerID = layerId;
            // 218 is the type code this class pairs with every PhxImage object.
            SchemeObject obj = new SchemeObject(image.ID, 218);
            obj.setParams(image.asBinary());
            updateModifiedInfo(obj);
            scheme.placeLast(obj);
        }
        putStateProgressPosition(maxPosition);
        putStateText("Статус: выполнено");
        Core.logger.info("Импорт документа Wmf/Emf выполнен");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scheme.saveAll(out, null, true, false);
        return out.toByteArray();
    }

    // When a block's only child is another group (type 202), that child is returned so a primitive
    // is not wrapped in an extra level; any other block, including null, comes back unchanged.
    GraphicBlock correctPrimitiveBlock(GraphicBlock block) {
        if (block != null
                && block.Objects != null
                && block.Objects.size() == 1) {
            BaseGraphic bg = block.Objects.get(0);
            if (bg != null && bg.shapeType() == 202) {
                return (GraphicBlock) bg;
            } else {
                return block;
            }
        } else {
            return block;
        }
    }

    // Converts a stencil into a primitive library: each accepted master becomes one Primitive
    // whose block holds its converted shapes, and the stored library bytes are returned. A null
    // parse result returns null.
    public byte[] importVssx(byte[] content)
            throws Exception {
        // A content type set before this call is kept.
        if (contentType == null) {
            contentType = CONTENT_TYPE.VSSX;
        }
        Vsdx vsdx = parseVssx(content);
        if (vsdx == null) {
            return null;
        }
        scheme = new Scheme();
        engine = new SchemeEngine(scheme);
        engine.InitTmpProps();
        layers = new HashMap<>();
        //создаем косметический слой
        PhxLayer phxLayer = new PhxLayer();
        // The cosmetic layer here uses ID 0 and lives only in the layers map. For a fresh reader
        // currentPageLayerID is also 0, so shapes without a known layer resolve to this entry.
        double layerId = 0;
        phxLayer.ID = layerId;
        phxLayer.Cosmetic = true;
        layers.put(layerId, phxLayer);
        phxLayer.setCaption(COSMETIC_LAYER_NAME);
        PrimLibrary library = new PrimLibrary(0.0);
        putStateText("Статус: создание образцов библиотеки примитивов");
        Core.logger.info("Выполняется создание образцов библиотеки примитивов");
        int cntMasters = vsdx.masters == null ? 0 : vsdx.masters.size();
        // One progress step per master plus a final one.
        int maxPosition = 1 + cntMasters;
        int curPosition = 1;
        putStateProgressMax(maxPosition);
        // The error budget is reset so each import may log up to MAX_LOG_ERRORS messages.
        cntErrors = MAX_LOG_ERRORS;
        for (int i = 0; i < cntMasters; i++) {
            VsdxMaster master = vsdx.masters.get(i);
            if (master == null) {
                continue;
            }
            Core.logger.info("Выполняется создание образца " + getMasterInfo(master));
            putStateProgressPosition(curPosition++);
            // All per-page maps are replaced for each master; convertVsdxShape writes them and
            // initContainers reads them at the end of this iteration.
            visioShapesHash = new HashMap<>();
            pageObjects = new DoubleHash<>();
            pageShapes = new HashMap<>();
            parents = new HashMap<>();
            containerObjects = new HashMap<>();
            containerShapes = new HashMap<>();
            double pageScale = VsdxUtils.convertDouble(master.PageScale, null);
            double drawingScale = VsdxUtils.convertDouble(master.DrawingScale, null);
            // A zero page scale is treated as 1 so the ratio below stays finite.
            if (pageScale == 0) {
                pageScale = 1;
            }
            // With a drawing scale of 2 and a page scale of 1 the master is converted at scale 2;
            // a near-zero value on either side gives 1.
            currentPageScale = Math.abs(drawingScale) > BaseGraphic.FloatTolerance && Math.abs(pageScale) > BaseGraphic.FloatTolerance
                    ? Math.abs(drawingScale / pageScale) : 1;
            GraphicBlock block = new GraphicBlock();
            block.setEngine(engine);
            block.ID = Core.generateId();
            // Marks the master's top block so text conversion does not embed text into it.
            currentPrimitiveBlock = block;
            VsdxShape textShape = null;
            int cnt = master.shapes == null ? 0 : master.shapes.size();
            for (int j = 0; j < cnt; j++) {
                VsdxShape shape = master.shapes.get(j);
                if (shape != null) {
                    shape.applyStyles(false);
                    // The first non-null shape supplies the font and text position for the default
                    // attribute added after conversion.
                    if (textShape == null) {
                        textShape = shape;
                    }
                    // A failing shape is logged and skipped; the rest of the master still
                    // converts.
                    try {
                        convertVsdxShape(shape, block, true, false, false, 0, new BaseGraphic.RealPoint());
                    } catch (Exception e) {
                        logError(shape, e);
                    }
                }
            }
            currentPrimitiveBlock = null;
            // The unwrapping happens before bounds are computed, so the primitive's origin and
            // bounds belong to the block that is stored.
            block = correctPrimitiveBlock(block);
            // Origin and bounds must be known before addTextToMaster, which positions its
            // attribute against MinPt/MaxPt and OrgX/OrgY of the block.
            block.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);
            updateInscribeAttributes(block);
            addTextToMaster(textShape, block);
            Primitive primitive = new Primitive();
            primitive.BG = block;
            primitive.PrimParams = block.BlockParams;
            primitive.setID(block.ID);
            // A master without a name gets the caption "Мастер." followed by its ID.
            primitive.Caption = master.Name != null && !master.Name.isEmpty() ? master.Name : "Мастер." + master.ID;
            library.Primitives.put(primitive.key(), primitive);
            // The block's caption mirrors the primitive caption.
            if (block.StringProps == null) {
                block.StringProps = new TextProps();
            }
            block.StringProps.Caption = primitive.Caption;
            // Containers must be resolved before the next master replaces the maps.
            initContainers();
        }
        putStateProgressPosition(maxPosition);
        putStateText("Статус: выполнено");
        Core.logger.info("Импорт библиотеки примитивов vssx выполнен");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(out);
        // The library is written through a tagged writer and flushed before the bytes are taken.
        library.store(writer);
        writer.flush();
        return out.toByteArray();
    }

  public byte[] importVsdx(byte[] content) throws Exception
  {
    // Converts a whole drawing: default scheme properties, primitives for every master base, then
    // per page a page object, layers and shapes with container links and glue, and finally library
    // primitives and chart tables. Returns the saved scheme, or null when parsing returned null.
    contentType = CONTENT_TYPE.VSDX;
    int maxPosition, curPosition;
    Vsdx vsdx = parseVsdx(content);
    if (vsdx == null)
      return null;

    scheme = new Scheme();
    engine = new SchemeEngine(scheme);
    engine.InitTmpProps();
    scheme.primInsFlags = 0;

    putStateText("Статус: создание объектов схемы");
    Core.logger.info("Выполняется создание объектов схемы");
    // Progress counts one step per layer, per shape and per master base, plus one; positions start
    // at 0.
    maxPosition = 1 + vsdx.totalLayers + vsdx.totalShapes;
    if (vsdx.baseShapes != null)
      maxPosition += vsdx.baseShapes.size();
    curPosition = 0;
    putStateProgressMax(maxPosition);
    putStateProgressPosition(curPosition++);

    // свойства схемы по умолчанию
    scheme.placeLast(scheme.createPropObject(-6));
    // Property objects are placed in this fixed order, each with the default value
    // createPropObject gives for the code.
    scheme.placeLast(scheme.createPropObject(-30));
    scheme.placeLast(scheme.createPropObject(-34));
    scheme.placeLast(scheme.createPropObject(-7));
    scheme.placeLast(scheme.createPropObject(-26));
    scheme.placeLast(scheme.createPropObject(-4));
    scheme.placeLast(scheme.createPropObject(-22));
    scheme.placeLast(scheme.createPropObject(-5));
    scheme.placeLast(scheme.createPropObject(-18));
    scheme.placeLast(scheme.createPropObject(-3));
    scheme.placeLast(scheme.createPropObject(-15));
    scheme.placeLast(scheme.createPropObject(-31));
    scheme.placeLast(scheme.createPropObject(-32));
    scheme.placeLast(scheme.createPropObject(-13));
    scheme.placeLast(scheme.createPropObject(-27));
    scheme.placeLast(scheme.createPropObject(-2));
    scheme.placeLast(scheme.createPropObject(-11));
    scheme.placeLast(scheme.createPropObject(-1));
    scheme.placeLast(scheme.createPropObject(-23));
    scheme.placeLast(scheme.createPropObject(-9));
    scheme.placeLast(scheme.createPropObject(-33));
    scheme.placeLast(scheme.createPropObject(-19));
    scheme.placeLast(scheme.createPropObject(-28));
    scheme.placeLast(scheme.createPropObject(-24));
    scheme.placeLast(scheme.createPropObject(-20));
    scheme.placeLast(scheme.createPropObject(-16));
    scheme.placeLast(scheme.createPropObject(-29));
    scheme.placeLast(scheme.createPropObject(-14));
    scheme.placeLast(scheme.createPropObject(-25));
    scheme.placeLast(scheme.createPropObject(-12));
    scheme.placeLast(scheme.createPropObject(-21));
    scheme.placeLast(scheme.createPropObject(-10));
    scheme.placeLast(scheme.createPropObject(-8));

    putStateProgressPosition(curPosition++);

    // Layer captions already used; updateName makes new captions unique against it, and it is
    // cleared after each page, so captions only need to be unique within one page.
    Set<String> layerNames = new HashSet<>();
    layers = new HashMap<>();
    primsHash = new HashMap<>();
    // Counts pages actually converted; unlike the loop index it does not advance for null entries.
    int pageIndex = 0;
    int layerOrder = 1;
    // ID of the cosmetic layer created for list index 0, used to map a Visio layer named like the
    // cosmetic layer.
    double cosmLayerID = 0;

    // Each import gets a fresh error budget.
    cntErrors = MAX_LOG_ERRORS;

    // обработка базовых фигур
    if (vsdx.baseShapes != null && !vsdx.baseShapes.isEmpty())
    {
      // The internal library exists only when the drawing has master bases, and holds one
      // primitive per base.
      scheme.internalLib = new PrimLibrary(0.0);
      visioShapesHash = new HashMap<>();
      pageObjects = new DoubleHash<>();
      pageShapes = new HashMap<>();
      parents = new HashMap<>();
      containerObjects = new HashMap<>();
      containerShapes = new HashMap<>();

      for (VsdxShape shape : vsdx.baseShapes.values())
      {
        putStateProgressPosition(curPosition++);
        // A base shape without a master is skipped after its progress step.
        if (shape.master == null)
          continue;

        double pageScale = VsdxUtils.convertDouble(shape.master.PageScale, null);
        double drawingScale = VsdxUtils.convertDouble(shape.master.DrawingScale, null);

        if (pageScale == 0)
          pageScale = 1;
        // The scale of the master itself, not of any page, governs line widths and fonts inside
        // the primitive.
        currentPageScale = Math.abs(drawingScale) > BaseGraphic.FloatTolerance
            && Math.abs(pageScale) > BaseGraphic.FloatTolerance ? Math.abs(drawingScale / pageScale) : 1;

        // The primitive key differs from the block ID; instances refer to the primitive key.
        double primId = Core.generateId();
        GraphicBlock block = new GraphicBlock();
        block.setEngine(engine);
        block.ID = Core.generateId();
        currentPrimitiveBlock = block;
        shape.applyStyles(false);
        try
        {
          convertVsdxShape(shape, block, true, false, false, 0, new BaseGraphic.RealPoint());
        }
        catch (Exception ex)
        {
          logError(shape, ex);
        }
        currentPrimitiveBlock = null;
        block = correctPrimitiveBlock(block);

        Primitive prim = new Primitive();
        prim.setID(primId);
        // The primitive key is stored on the base shape, so page shapes built from this master can
        // set SourceID to it during conversion; this is why bases are converted before pages.
        shape.avesID = primId;
        // The Visio base ID is kept on the primitive as ImportID.
        prim.ImportID = shape.getBaseID();
        prim.Imported = true;
        scheme.internalLib.Primitives.put(primId, prim);
        updateInscribeAttributes(block);
        // The default text attribute is added before the block's origin and bounds are recomputed
        // here.
        addTextToMaster(shape, block);
        block.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);

        prim.BG = block;
        // Captions are numbered by library size at this point: the first primitive gets "Примитив
        // 1".
        prim.Caption = "Примитив " + scheme.internalLib.Primitives.size();
        prim.PrimParams = block.BlockParams;
      }
      // Containers found inside master bases are resolved before the page loop replaces the maps.
      initContainers();
    }

    int cntPages = vsdx.pages == null ? 0 : vsdx.pages.size();
    for (int i = 0; i < cntPages; i++)
    {
      VsdxPage page = vsdx.pages.get(i);
      if (page == null)
        continue;

      Core.logger.info("Выполняется создание объектов страницы " + getPageInfo(page));
      visioShapesHash = new HashMap<>();
      pageObjects = new DoubleHash<>();
      pageShapes = new HashMap<>();
      parents = new HashMap<>();
      containerObjects = new HashMap<>();
      containerShapes = new HashMap<>();

      double pageScale = VsdxUtils.convertDouble(page.PageScale, null);
      double drawingScale = VsdxUtils.convertDouble(page.DrawingScale, null);
      // Ruler origins converted to millimetres, later subtracted from X and added to Y of each
      // top-level object of this page.
      double pageRulerOriginX = page.XRulerOrigin == null ? 0 : inchToMM(page.XRulerOrigin, null);
      double pageRulerOriginY = page.YRulerOrigin == null ? 0 : inchToMM(page.YRulerOrigin, null);

      if (pageScale == 0)
        pageScale = 1;
      currentPageScale = Math.abs(drawingScale) > BaseGraphic.FloatTolerance
          && Math.abs(pageScale) > BaseGraphic.FloatTolerance ? Math.abs(drawingScale / pageScale) : 1;

      // Background pages are marked in the page parameters and can be referenced by other pages.
      boolean isBackPage = "1".equals(page.Background);
      double pageId;
      // The first converted page always has ID 1; if it is a background page, its model object
      // keeps that ID so pages referencing it as background write 1.
      if (pageIndex == 0)
      {
        pageId = 1;
        if (isBackPage) // фоновую первую страницу помечаем её ID
          page.avesID = pageId;
      }
      else
      {
        // A later page reuses an ID assigned earlier, for instance when a page already converted
        // referenced it as background, and otherwise gets a new one.
        pageId = page.avesID;
        if (pageId == 0)
          pageId = page.avesID = Core.generateId();
      }

      // 116 is the type code this class uses for page objects; the order follows the
      // converted-page count.
      SchemeObject pageObject = new SchemeObject(pageId, 116);
      pageObject.setOrder(pageIndex);

      ByteArrayOutputStream os = new ByteArrayOutputStream();
      TaggedWriter writer = new TaggedWriter(os);

      // Page parameters are tagged values: 1 name, 2 layout, 5 background flag, 6 background page
      // ID, 11 notes, 9 followed by a substream with line-jump settings.
      if (page.Name != null && !page.Name.isEmpty())
        writer.putString(1, page.Name);

      SchemePageLayout layout = convertPageLayout(page);
      if (layout != null)
      {
        ByteArrayOutputStream os2 = new ByteArrayOutputStream();
        TaggedWriter writer2 = new TaggedWriter(os2);
        layout.store(writer2);
        writer2.flush();
        // The layout is written only when storing it produced bytes.
        if (os2.size() > 0)
          writer.putRaw(2, os2);
      }

      if (isBackPage)
        writer.putBool(5, true);
      // A referenced background page gets its ID now if it has none, so this page and the
      // background page agree on it when the latter is converted.
      VsdxPage backPage = vsdx.pageById(page.BackPage);
      if (backPage != null)
      {
        if (backPage.avesID == 0)
          backPage.avesID = Core.generateId();
        writer.putDouble(6, backPage.avesID);
      }

      SchemePageNotes pageNotes = convertVsdxComments(page.comments);
      if (pageNotes != null)
      {
        byte[] bytes = pageNotes.asBinary();
        if (bytes != null && bytes.length > 0)
          writer.putRaw(11, bytes);
      }

      // параметры пересечения линий
      int lineJumpCode = page.getLineJumpCode();
      // Code 1 takes the horizontal jump size, 2 the vertical one, any other positive code the
      // smaller of the two; code 0 or less writes nothing.
      if (lineJumpCode > 0)
      {
        double lineJumpSize;
        switch (lineJumpCode)
        {
          case 1:
            lineJumpSize = page.getLineJumpSizeX();
            break;
          case 2:
            lineJumpSize = page.getLineJumpSizeY();
            break;
          default:
            lineJumpSize = Math.min(page.getLineJumpSizeX(), page.getLineJumpSizeY());
            break;
        }

        int lineJumpType = page.getLineJumpType();

        ByteArrayOutputStream os3 = new ByteArrayOutputStream();
        TaggedWriter writer3 = new TaggedWriter(os3);
        // Only values that differ from the defaults are written, so a page with default jumps
        // writes an empty substream.
        if (lineJumpType != VsdxPage.LINE_JUMP_DEF_TYPE)
          writer3.putInt32(2, lineJumpType);
        if (!SchemeUtils.isEqual(lineJumpSize, VsdxPage.LINE_JUMP_DEF_SIZE, BaseGraphic.FloatTolerance))
          writer3.putDouble(3, lineJumpSize);
        writer3.flush();
        // Tag 9 is written empty and is followed by the substream holding the jump values.
        writer.putEmpty(9);
        writer.putRaw(TaggedReader.SUBSTREAM_TAG, os3.toByteArray());
      }

      writer.flush();
      // Parameters are attached only when at least one tag was written.
      if (os.size() > 0)
        pageObject.setParams(os.toByteArray());
      scheme.placeLast(pageObject);
      // Layer mappings and formula connections are per page, since Visio layer IDs repeat across
      // pages.
      layerIDs = new HashMap<>();
      layerColors = new HashMap<>();
      shapeConnects = new HashMap<>();

      // The cosmetic layer is created once, while handling list index 0; a null first entry skips
      // it.
      if (i == 0)
      {
        // создаем косметический слой
        double layerId;
        cosmLayerID = layerId = Core.generateId();
        SchemeObject layerObject = new SchemeObject(layerId, 204);
        layerObject.setOrder(layerOrder++);
        PhxLayer phxLayer = new PhxLayer();
        phxLayer.ID = layerId;
        phxLayer.Cosmetic = true;
        String name = updateName(COSMETIC_LAYER_NAME, layerNames);
        layerNames.add(name);
        layers.put(layerId, phxLayer);
        phxLayer.setCaption(name);

        // Layers of the first page (ID 1) carry no PageId.
        if (pageId > 1)
          phxLayer.PageId = pageId;

        layerObject.setParams(phxLayer.asBinary());
        updateModifiedInfo(layerObject);
        scheme.placeLast(layerObject);
      }

      // создаем слой, соответствующий странице
      double layerId = Core.generateId();
      if (!isEmbeddingsVsdx)
        currentPageLayerID = layerId;
      SchemeObject pageLayerObject = new SchemeObject(layerId, 204);
      PhxLayer phxLayer = new PhxLayer();
      phxLayer.ID = layerId;
      // The page layer's caption is the page name, made unique on this page.
      String name = updateName(page.Name, layerNames);
      layerNames.add(name);
      layers.put(layerId, phxLayer);
      phxLayer.setCaption(name);

      // если на странице указаны базовые стили, то переносим их на слой
      if (vsdx.styles != null)
      {
        VsdxStyle lineStyle = page.LineStyle != null && !page.LineStyle.isEmpty() ? vsdx.styles.get(page.LineStyle) : null;
        if (lineStyle != null && lineStyle.cellValues != null)
        {
          // A line colour marked fully transparent ("1") is passed on so the resulting pen pattern
          // reflects it.
          boolean transp = "1".equals(lineStyle.cellValues.get("LineColorTrans"));
          if (lineStyle.cellValues.containsKey("LinePattern")) // определяем стиль линии
            phxLayer.PenPattern = VsdxUtils.convertLineStyle(lineStyle.cellValues.get("LinePattern"), transp);

          if (lineStyle.cellValues.containsKey("LineColor"))
            phxLayer.pColor = vsdx.parseColor(lineStyle.cellValues.get("LineColor"));

          if (lineStyle.cellValues.containsKey("LineWeight"))
            phxLayer.lWidth = roundWithTol(Math.abs(currentPageScale * inchToMM(lineStyle.cellValues.get("LineWeight"), null)), SIZE_STEP, true);
        }

        VsdxStyle fillStyle = page.FillStyle != null && !page.FillStyle.isEmpty() ? vsdx.styles.get(page.FillStyle) : null;
        if (fillStyle != null && fillStyle.cellValues != null)
        {
          boolean transp = "1".equals(fillStyle.cellValues.get("FillForegndTrans"));
          if (fillStyle.cellValues.containsKey("FillPattern")) // определяем стиль заливки
            phxLayer.BrushPattern = VsdxUtils.convertFillStyle(fillStyle.cellValues.get("FillPattern"), transp);

          if (fillStyle.cellValues.containsKey("FillForegnd"))
            phxLayer.bColor = vsdx.parseColor(fillStyle.cellValues.get("FillForegnd"));

          if (fillStyle.cellValues.containsKey("FillBkgnd"))
            phxLayer.BkColor = vsdx.parseColor(fillStyle.cellValues.get("FillBkgnd"));
        }

        VsdxStyle textStyle = page.TextStyle != null && !page.TextStyle.isEmpty() ? vsdx.styles.get(page.TextStyle) : null;
        if (textStyle != null && textStyle.characterValues != null && textStyle.characterValues.containsKey("Color"))
          phxLayer.FontColor = vsdx.parseColor(textStyle.characterValues.get("Color"));
      }

      if (pageId > 1)
        phxLayer.PageId = pageId;

      int countLayers = page.layers == null ? 0 : page.layers.size();
      for (int j = 0; j < countLayers; j++)
      {
        putStateProgressPosition(curPosition++);
        VsdxLayer layer = page.layers.get(j);
        // Unnamed Visio layers are named after their row ID, e.g. "Layer Row=3".
        if (layer.Name == null || layer.Name.isEmpty())
          layer.Name = "Layer Row=" + layer.ID;

        // On the first page a Visio layer with the cosmetic layer's name is mapped onto it and
        // creates nothing.
        if (i == 0 && SchemeUtils.isEqual(layer.Name, COSMETIC_LAYER_NAME))
        {
          layerIDs.put(layer.ID, cosmLayerID);
          continue;
        }

        // A Visio layer named like its page has no layer of its own; its colours, visibility and
        // lock state are written onto the page layer.
        boolean isPageLayer = SchemeUtils.isEqual(layer.Name, page.Name);
        if (isPageLayer)
        {
          layerId = currentPageLayerID;
          phxLayer = layers.get(layerId);
        }
        else
        {
          layerId = Core.generateId();
          phxLayer = new PhxLayer();
        }

        layerIDs.put(layer.ID, layerId);
        layerColors.put(layer.ID, layer.Color);

        // The layer colour is used for pen, brush and font alike, with a white background.
        Color color = vsdx.parseColor(layer.Color);
        phxLayer.pColor = color;
        phxLayer.bColor = color;
        phxLayer.FontColor = color;
        phxLayer.BkColor = Color.WHITE;

        phxLayer.Visible = layer.Visible;
        phxLayer.Selectable = !layer.Lock;
        if (!isPageLayer)
        {
          // Visio transparency is a fraction: 0.5 gives 127 on the 0 to 255 scale.
          double transparency = VsdxUtils.convertDouble(layer.ColorTrans, null);
          if (transparency > 0)
            phxLayer.TransparentBorder = phxLayer.Transparent = (int) (255 * transparency);
          phxLayer.ID = layerId;
          if (pageId > 1)
            phxLayer.PageId = pageId;
          name = updateName(layer.Name, layerNames);
          layerNames.add(name);
          layers.put(layerId, phxLayer);
          phxLayer.setCaption(name);
          SchemeObject layerObject = new SchemeObject(layerId, 204);
          layerObject.setOrder(layerOrder++);
          layerObject.setParams(phxLayer.asBinary());
          updateModifiedInfo(layerObject);
          scheme.placeLast(layerObject);
        }
      }

      // The page layer is stored only now, after the loop, so changes made by a Visio layer of the
      // same name are included; it gets the next order after those layers.
      phxLayer = layers.get(currentPageLayerID);
      assert phxLayer != null;
      pageLayerObject.setParams(phxLayer.asBinary());
      pageLayerObject.setOrder(layerOrder++);
      updateModifiedInfo(pageLayerObject);
      scheme.placeLast(pageLayerObject);

      int cnt = page.shapes == null ? 0 : page.shapes.size();
      for (int j = 0; j < cnt; j++)
      {
        putStateProgressPosition(curPosition++);
        VsdxShape shape = page.shapes.get(j);
        if (shape == null)
          continue;

        // Shapes with a theme take theme styling on top of their styles; others take their own
        // styles only.
        VsdxTheme.getTheme(page, shape).ifPresentOrElse(theme -> {
          shape.applyStyles(true);
          int varColor = SchemeUtils.convertInt(page.VariationColorIndex);
          theme.applyStyleToShape(shape, varColor);
        }, () -> shape.applyStyles(false));

        try
        {
          // Page shapes convert with no parent, so their results become top-level objects of the
          // page.
          convertVsdxShape(shape, null, true, false, false, 0, new BaseGraphic.RealPoint());
        }
        catch (Exception ex)
        {
          logError(shape, ex);
        }
      }

      // Containers and glue are resolved only after every shape of the page is converted, since
      // both look up objects by Visio shape ID.
      initContainers();
      putStateText("Статус: соединение фигур");
      gluePageShapes(page);
      // The progress bar reaches its maximum after the first page.
      putStateProgressPosition(maxPosition);

      // Top-level objects get their parameters only now, from the final graphics, after glue has
      // added points and IDs. The ruler origin is subtracted from X and added to Y because Y
      // values in the scheme are negated Visio values.
      pageObjects.forEach(obj -> {
        BaseGraphic bg = pageShapes.get(obj.getID());
        assert bg != null;

        try
        {
          if (pageRulerOriginX != 0)
            bg.OrgX -= pageRulerOriginX;

          if (pageRulerOriginY != 0)
            bg.OrgY += pageRulerOriginY;

          obj.setParams(bg.asBinary());
          updateModifiedInfo(obj);
          scheme.placeLast(obj);
        }
        catch (IOException e)
        {
          // The lambda cannot throw a checked IOException, so the error is rethrown as an
          // unchecked InformException and ends the import.
          throw new InformException("Ошибка конвертации VSDX", e);
        }
      });

      // Captions only have to be unique within a page.
      layerNames.clear();
      pageIndex++;
    }

    // добавляем примитивы внутренней библиотеки
    if (scheme.internalLib != null && scheme.internalLib.Primitives != null)
    {
      // Library primitives are written after all pages as type 117 objects, with order numbers
      // continuing from the shapes.
      for (Primitive prim : scheme.internalLib.Primitives.values())
      {
        SchemeObject obj = new SchemeObject(prim.key(), 117);
        obj.setOrder(orderIndex++);
        obj.setParams(prim.asBinary());
        updateModifiedInfo(obj);
        scheme.placeLast(obj);
      }
    }

    // добавляем таблицы диаграмм
    if (scheme.diagTables != null)
    {
      // Tables created for charts are written as type 118 objects after the primitives.
      for (DiagramTable table : scheme.diagTables)
      {
        SchemeObject obj = new SchemeObject(table.ID, 118);
        obj.setOrder(orderIndex++);
        obj.setParams(DiagramTable.diagramTableToBlob(table));
        updateModifiedInfo(obj);
        scheme.placeLast(obj);
      }
    }

    putStateText("Статус: выполнено");
    Core.logger.info("Импорт документа vsdx выполнен");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    scheme.saveAll(out, null, true, false);

    out.flush();
    byte[] bytes = out.toByteArray();
    // The log line reports the size of the saved document in bytes.
    Core.logger.info("Создан документ aves (" + (bytes == null ? 0 : bytes.length) + "b)");
    return bytes;
  }

    // Resolves containers of the current page or master after all shapes exist. Each recorded
    // container gets a placeholder rectangle when empty and a heading entry for each heading
    // child, then each relationship row is applied by its type code. Returning from the lambda
    // moves on to the next entry.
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

                // An empty container gets a rectangle of the shape's size with pen and brush
                // pattern codes 5 and 1, so it has geometry of its own.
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
                    // Heading children are recorded with their edge code: "Right" 1, "Top" 2,
                    // "Bottom" 3, anything else 0.
                    if (child.getContainerType() == VsdxShape.ContainerType.HEADING) {
                        Container.HeadingContainer h = new Container.HeadingContainer();
                        h.id = child.avesID;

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

            // Shapes without relationship rows need no further work.
            if (shape.Relationships == null || shape.Relationships.isEmpty())
                return;

            for (String[] relations : shape.Relationships) {

                // A row holds its type in the first element and at least one target ID after it;
                // shorter rows are skipped.
                if (relations == null || relations.length < 2)
                    continue;

                String type = relations[0];

                switch (type) {

                    // These type codes are read but change nothing.
                    case "1":
                    case "3":
                    case "10":
                    case "11":
                        break;

                    case "2":
                        if (container != null) {
                            int cnt = relations.length;

                            // Type 2 lists member IDs in order; each member converted to an object
                            // with a non-zero ID is appended to the container's order list.
                            for (int r = 1; r < cnt; r++) {
                                String bgID = relations[r];
                                BaseGraphic bg = containerObjects.get(bgID);

                                if (bg != null && bg.ID != 0)
                                    container.OrderRelationshipIds.add(bg.ID);
                            }
                        }
                        break;

                    case "4":
                    case "5":
                    case "6": {

                        // With one target the ID is used as is; with several, findContainerId
                        // picks one.
                        String containerId = (relations.length == 2) ? relations[1] : findContainerId(relations);

                        if (containerId != null) {

                            BaseGraphic containerObj = containerObjects.get(containerId);

                            // If no container is found under that ID, the value is tried as a
                            // shape name.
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

                    case "7":
                    case "8":
                    case "9":
                    {
                        String containerId = (relations.length == 2) ? relations[1] : findContainerId(relations);

                        if (containerId != null) {

                            BaseGraphic containerObj = containerObjects.get(containerId);

                            if (containerObj instanceof Container) {

                                BaseGraphic bg = containerObjects.get(shapeId);

                                // Types 7 to 9 set ContainerID only when it is still 0, so a link
                                // set by types 4 to 6 wins whatever the order of rows.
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

    // Picks one ID from a relationship row with several candidates. Candidates named by a type 4,
    // 5 or 6 row of another candidate are excluded: with candidates A and B where A has such a row
    // naming B, B is excluded and A is returned. The first remaining candidate in row order wins,
    // and null is returned when none remains.
    private String findContainerId(String[] relations) {

        String result = null;

        if (relations == null || relations.length < 2)
            return result;

        // Only called while resolving containers, when the container map holds at least the shape
        // being resolved.
        assert containerShapes != null && !containerShapes.isEmpty();

        HashSet<String> allIDs = new HashSet<>();
        for (int i = 1; i < relations.length; i++) {
            if (relations[i] == null || relations[i].isEmpty())
                continue;
            allIDs.add(relations[i]);
        }

        // ids contained in another candidate are not the outermost container
        HashSet<String> disabledIDs = new HashSet<>();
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

        for (int i = 1; i < relations.length; i++) {
            String s = relations[i];
            if (s == null || s.isEmpty() || disabledIDs.contains(s))
                continue;
            result = s;
            break;
        }

        return result;
    }

    // Converts a Visio angle in radians to degrees with the sign reversed, as Y is negated
    // elsewhere in this class: 0.5236 rad gives -30 before normalising. After NormAngle any result
    // of 360 or more is reduced by 360.
    public static double convertAngle(String rad, VsdxShape shape) {
        double result = -VsdxUtils.convertDouble(rad, shape) * 180 / Math.PI;
        result = SchemeEngine.NormAngle(result);
        if (result >= 360)
            result -= 360;
        return result;
    }

    // Applies a shape's position, rotation centre, scale and angle in millimetres to a graphic.
    // The centre shift is added to the centre, for example an ellipse offset within its shape.
    private static void transformBG(VsdxShape vsdxShape, BaseGraphic bg, BaseGraphic.RealPoint size, BaseGraphic.RealPoint parentSize, BaseGraphic.RealPoint centerShift) {
        VsdxUtils.VsdxTransformProps props = VsdxUtils.getTransformPropsMM(vsdxShape, size, parentSize, bg instanceof Paragraph);
        bg.OrgX = props.OrgX;
        bg.OrgY = props.OrgY;
        if (bg.TransProps == null)
            bg.TransProps = new TransformProps();

        bg.TransProps.CenterX = props.CenterX + centerShift.X;
        bg.TransProps.CenterY = props.CenterY + centerShift.Y;
        // Paragraphs never get a scale: with CenterX 3, no shift and ScaleX -1, the paragraph's
        // centre becomes 3 - 6 = -3 and ScaleX stays unset. Other graphics take the scale
        // directly.
        if (props.ScaleX != 1) {
            if (bg instanceof Paragraph) {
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

    // Adds glue points to a converted graphic. Root open polylines and curves that are short or
    // have fewer than two Visio connection points get points at their first and last vertex with
    // contact numbers 1 and 2; any other graphic gets one point per Visio connection point.
    private void convertGluePoints(VsdxShape vsdxShape, BaseGraphic bg, boolean root, boolean polyline) {
        // Adds one glue point and stamps vertex index and contact number on it when given; the new
        // point is always the last in the list.
        Consumer<AddGPParams> AddGP = (prm) -> {
            assert prm != null;
            double lPtX = prm.ptX;
            double lPtY = prm.ptY;
            if(prm.vertIdx >= 0) {
                lPtX = bg.getVertexX(prm.vertIdx);
                lPtY = bg.getVertexY(prm.vertIdx);
            }

            if(prm.polyline && bg instanceof Polyline) {
                ((Polyline)bg).addGluePointToVertex(lPtX, lPtY,prm.vertIdx);
            } else {
                bg.addGluePoint(lPtX, lPtY);
            }

            int gPIdx = bg.GluePoints.size()-1;

            if (prm.vertIdx >= 0)
                bg.GluePoints.get(gPIdx).vertIdx = prm.vertIdx;
            if (prm.contactNumber >= 0)
                bg.GluePoints.get(gPIdx).contactNumber = prm.contactNumber;
        };

        // 210 and 212 are the polyline and curve shape types
        polyline = ((bg.shapeType() == 210) || (bg.shapeType() == 212));

        // Connection points are read taking the graphic's rotation into account only when it has
        // no angle.
        boolean checkAngle = (bg.TransProps == null) || SchemeUtils.isEqual(bg.TransProps.Angle, 0);
        List<VsdxShape.VsdxConnectionPoint> connectionPoints = vsdxShape.getConnectionPoints(false, checkAngle, bg);

        if (root && polyline && (bg.getVerticesCount() <= MAX_POLY_POINTS_COUNT || connectionPoints == null || connectionPoints.size() < 2)) {
            // создаем узлы соединения ввода/вывода на первой и последней вершинах
            AddGP.accept(new AddGPParams(true, 0, 1, 0, 0));
            AddGP.accept(new AddGPParams(true, bg.getVerticesCount() - 1, 2, 0, 0));
        } else if (connectionPoints != null) {
            for (VsdxShape.VsdxConnectionPoint cp : connectionPoints) {
                AddGP.accept(new AddGPParams(false, -1, cp.ContactNumber, cp.X, cp.Y));
            }
        }

        // Blocks then lift glue points through SchemeUtils.liftGluePoints after their own points
        // are added.
        if (bg instanceof GraphicBlock) {
            SchemeUtils.liftGluePoints((GraphicBlock) bg);
        }
    }

    // Sets arrow types and sizes on both ends of a line from the shape's arrow cells; sizes depend
    // on the line width and the active scale.
    private void convertArrows(VsdxShape shape, Polyline poly) {
        poly.StartVisArrowType = VsdxUtils.convertArrowType(shape.BeginArrow);
        poly.EndVisArrowType = VsdxUtils.convertArrowType(shape.EndArrow);

        double lineWidth = poly.lWidth;

        // A width of -1 means the line takes its width from the layer, so the current layer's
        // width sizes the arrows.
        if (lineWidth == -1) {
            PhxLayer layer = layers == null ? null : layers.get(currentLayerID);
            if (layer != null)
                lineWidth = layer.lWidth;
        }

        double currentScale = isEmbeddingsVsdx ? koefScale : currentPageScale;
        poly.StartVisArrowSize = VsdxUtils.convertArrowSize(shape.BeginArrowSize, poly.StartVisArrowType, lineWidth, currentScale);
        poly.EndVisArrowSize = VsdxUtils.convertArrowSize(shape.EndArrowSize, poly.EndVisArrowType, lineWidth, currentScale);
    }

    // Turns a Visio gradient into the two-colour gradient patterns of the scheme. The fill colour
    // starts from the current style, or is null when the layer supplies colours, and is kept if
    // there are no usable stops.
    private void applyGradientProperties(VsdxShape vsdxShape, BaseShape shape) {
        shape.bColor = currentLayerColor ? null : currentShapeStyle.Color;

        if (vsdxShape.fillGradient == null)
            return;

        List<String[]> gradientPoints = new ArrayList<>();

        for (VsdxGradientStops.VsdxGradientStopsRow row : vsdxShape.fillGradient.rows) {

            // Deleted stops ("Del" = "1") are skipped, and a stop without colour uses colour "1".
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

        // A linear gradient with more than two stops whose first and last colours match is treated
        // as symmetric: the ends become the background colour and the stop nearest the middle
        // becomes the fill colour. Every other gradient maps its first stop to the background and
        // its last to the fill.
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

    // Returns the colour of the inner stop closest to position 0.5: with positions 0, 0.4, 0.7 and
    // 1, the stop at 0.4 (distance 0.1) beats 0.7 (distance 0.2). Equal distances keep the earlier
    // stop, and a list of only two stops gives an empty string.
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

    // Chooses a pattern from the Visio gradient direction code: code 0 depends on the angle, pairs
    // of codes share a radial or diagonal pattern, codes 3, 10 and 13 give a diamond, and unknown
    // codes fall back to pgtHoriz1. hasMiddle selects the symmetric variant where one exists.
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
        // The angle is split into 45 degree sections; 100 degrees falls in section 2. A negative
        // angle counts from 360, so -30 degrees falls in section 7.
        double degree = (Math.toDegrees(radians) % 360 + 360) % 360;
        double sectionSize = 45d;
        // Each section maps to one pattern: section 0 horizontal, 2 vertical, odd sections
        // diagonal or radial, and the symmetric variant applies when the gradient has a middle
        // stop.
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

    // Copies pen, line width, transparency, corner rounding, fill and arrows from the Visio shape
    // to a figure; figures that are not BaseShape are left alone. getStyle reloads the style from
    // the shape, otherwise the style of the shape's first figure is reused.
    private void applyShapeStyle(BaseGraphic graphic, boolean polyline, boolean getStyle, boolean noFill, boolean noLine, VsdxShape vsdxShape) {
        if (!(graphic instanceof BaseShape))
            return;
        BaseShape shape = (BaseShape) graphic;

        if (getStyle) {
            currentShapeStyle.LinePattern = vsdxShape.LinePattern;
            currentShapeStyle.lWidth = vsdxShape.LineWeight;
            currentShapeStyle.LineTransp = vsdxShape.LineColorTrans;
            currentShapeStyle.FillPattern = vsdxShape.FillPattern;
            currentShapeStyle.Transp = vsdxShape.FillForegndTrans;
            // The line colour is reloaded only when the layer does not supply one.
            if(!currentLayerColor)
                currentShapeStyle.pColor = vsdxShape.getLineColor();
            currentShapeStyle.Color = vsdxShape.getFillForegnd();
            currentShapeStyle.BkColor = vsdxShape.getFillBkgnd();
        }

        boolean lineTransparency = "1".equals(currentShapeStyle.LineTransp);

        // A pen is hidden when the caller asks for no line or the line colour is marked
        // transparent ("1").
        shape.PenPattern = VsdxUtils.convertLineStyle(currentShapeStyle.LinePattern, noLine || lineTransparency);
        shape.LineCap = VsdxUtils.convertLineCap(vsdxShape.LineCap);

        Color currLayerColor = null;
        int currLayerColorTrans = 0;
        // Colour and transparency of the shape's layer are read once and used wherever the layer
        // overrides the shape.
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

        double currentScale = isEmbeddingsVsdx ? koefScale : currentPageScale;
        // Line weight 0.02 in at scale 1 is 0.508 mm, rounded to 0.5 mm.
        shape.lWidth = roundWithTol(Math.abs(currentScale * inchToMM(currentShapeStyle.lWidth, vsdxShape)), SIZE_STEP, true);

        double transparency = VsdxUtils.convertDouble(currentShapeStyle.Transp, vsdxShape);
        // Fill transparency 0.25 becomes 63 on the 0 to 255 scale; the border transparency follows
        // the same rule.
        if (transparency > 0.0)
            shape.Transparent = (int)(255.0 * transparency);
        double borderTransparency = VsdxUtils.convertDouble(currentShapeStyle.LineTransp, vsdxShape);
        if (borderTransparency > 0.0)
            shape.TransparentBorder = (int)(255.0 * borderTransparency);

        graphic.AngleRoundSize = inchToMM(vsdxShape.Rounding, vsdxShape);

        if (!polyline) {
            // A gradient fill uses applyGradientProperties and returns at once, so closed figures
            // with a gradient skip the fill pattern and arrow steps below. When the layer supplies
            // the colour, the gradient is replaced by pattern "1".
            if (vsdxShape.isFillGradientEnabled()) {
                if (!currentLayerColor) {
                    applyGradientProperties(vsdxShape, shape);
                    return;
                } else
                    currentShapeStyle.FillPattern = "1";
            }
            boolean transp = "1".equals(currentShapeStyle.Transp);
            shape.BrushPattern = VsdxUtils.convertFillStyle(currentShapeStyle.FillPattern, noFill || transp);
            // Pattern codes of 10000 and above take both colours from the style or from the layer.
            // Codes from 2 upwards keep the style colours, or the layer colour with white or black
            // as contrast. Lower codes use the style colours, or swap roles so the layer colour
            // becomes the background.
            if (shape.BrushPattern >= 10000) {
                shape.bColor = !currentLayerColor ? currentShapeStyle.Color : currLayerColor;
                shape.BkColor = !currentLayerColor ? currentShapeStyle.BkColor : currLayerColor;
            } else if (shape.BrushPattern >= 2) {
                shape.bColor = !currentLayerColor ? currentShapeStyle.Color : currLayerColor;
                shape.BkColor = !currentLayerColor ? currentShapeStyle.BkColor : Color.WHITE.equals(currLayerColor) ? Color.BLACK : Color.WHITE;
            } else {
                shape.bColor = !currentLayerColor ? currentShapeStyle.Color : Color.WHITE.equals(currLayerColor) ? Color.BLACK : Color.WHITE;
                shape.BkColor = !currentLayerColor ? currentShapeStyle.BkColor : currLayerColor;
            }
            if (graphic instanceof Polyline)
                convertArrows(vsdxShape, (Polyline) graphic);
        } else {
            // Open lines skip fill handling and only get arrows.
            assert graphic instanceof Polyline;
            assert !(graphic instanceof Polygon);
            convertArrows(vsdxShape, (Polyline) graphic);
        }
    }

    // Records which shape this shape's pin is tied to through its PinX or PinY formula, for gluing
    // after the page is converted. For "PNT(Sheet.5!Connections.X2,Sheet.5!Connections.Y2)" the
    // target is "5" with point index 1; a named row such as "Sheet.5!Connections.Right.X" stores
    // the name "Right".
    private void findShapeConnect(VsdxShape shape) {
        Function<String, ConnectToInfo> FindConnect = (formula) -> {
            ConnectToInfo result = null;
            if (!SchemeUtils.isEmpty(formula)) {
                String findStr = "!Connections";
                int idx = formula.indexOf(findStr);
                // The scan goes back from the marker to the nearest '.', stopping before the first
                // character, so a formula without a '.' before "!Connections" gives no target.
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
                    // A numeric point needs ".X" followed by digits and at least four characters
                    // after the marker; a reference without digits, or a point number of 0, leaves
                    // the index at -1.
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
                        // Otherwise the text between the marker's '.' and the next ".X" or ".Y" is
                        // taken as the connection row name.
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
        ConnectToInfo shapeToInfo = FindConnect.apply(shape.FPinX);
        // PinY is tried only when PinX names no target.
        if (shapeToInfo == null || shapeToInfo.shapeTo == null || shapeToInfo.shapeTo.isEmpty())
            shapeToInfo = FindConnect.apply(shape.FPinY);
        if (shapeToInfo == null || shapeToInfo.shapeTo == null || shapeToInfo.shapeTo.isEmpty())
            return;

        List<ConnectToInfo> shapesTo = shapeConnects.get(shape.ID);
        boolean exists = shapesTo != null;
        if (!exists)
            shapesTo = new ArrayList<>();
        // Only the first link from a shape to a given target is kept, so converting the same shape
        // twice adds nothing.
        ConnectToInfo info = ConnectToInfo.findInList(shapesTo, shapeToInfo.shapeTo);
        if (info == null && shapesTo != null) {
            shapesTo.add(shapeToInfo);
            if (!exists)
                shapeConnects.put(shape.ID, shapesTo);
        }
    }

    // Turns Visio comments into scheme notes with author, edit date and text. Comments with empty
    // text are dropped, and null is returned when no note remains.
    private SchemePageNotes convertVsdxComments(List<VsdxComment> vsdxComments) {
        if (vsdxComments == null || vsdxComments.isEmpty())
            return null;
        ArrayList<SchemePageNotes.SchemeNote> notes = new ArrayList<>();
        for (VsdxComment vsdxComment : vsdxComments) {
            if (SchemeUtils.isEmpty(vsdxComment.Text))
                continue;
            SchemePageNotes.SchemeNote note = new SchemePageNotes.SchemeNote();
            note.userName = vsdxComment.Author;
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

    /**
     * Рекурсивно выполнить импорт фигуры в группу, либо на страницу в качестве простой фигуры.
     * @param shape фигура.
     * @param parent группа, либо null.
     * @throws IOException ошибка импорта.
     */
    private void convertVsdxShape(VsdxShape shape, GraphicBlock parent, boolean root,
                                  boolean inMaster, boolean local, int localCount,
                                  BaseGraphic.RealPoint parentSize) throws IOException {
        // Builds scheme objects for one Visio shape, either directly or inside a new group or
        // container that it then fills with the shape's children. local marks the call that draws
        // a group's own geometry into that group: such calls register no IDs, add no glue points
        // and skip transformBG, and localCount then holds the group's child count.
        final ConvertShapeLocal vars = new ConvertShapeLocal();
        vars.AddCount = 0;
        vars.AddIdx = -1;
        vars.IsPolylines = false;
        vars.GPDone = false;
        vars.ShapeId = "";

        // Type values such as "Group", "Guide", "Foreign" and "TypePage" select the path taken
        // below.
        String shapeType = shape.Type;
        boolean oneD = shape.isOneD();

        final List<VsdxShape> shapes = shape.getShapes();
        final int count = (shapes == null) ? 0 : shapes.size(); // количество дочерних фигур

        final boolean isLibMaster = "TypePage".equals(shapeType); // является мастер группой в библиотеке (не на страничном уровне)
        boolean isMaster = isLibMaster; // обрабатывается фигура в мастереклассе (на страничном уровне или в дочерних группах)
        boolean isOnlyText = shape.onlyText();
        if (!isLibMaster) {
            if (!inMaster)
                isMaster = shape.hasMaster() && !isOnlyText;
        }

        // Records the scheme IDs created for a Visio shape ID, so connectShapes and gluing can
        // find them; local calls record nothing.
        BiConsumer<String, Double> AddVisioShapesHash = (visioShapeId, shapeId) -> {
            if (!local) {
                DoubleList entry = visioShapesHash.get(visioShapeId);
                if (entry == null) {
                    entry = new DoubleList(2);
                    visioShapesHash.put(visioShapeId, entry);
                }
                entry.add(shapeId);
            }
        };

        // A shape marked deleted ("Del" = "1") produces nothing, not even links.
        if ("1".equals(shape.Del)) // удалённая фигура
            return;

        // Formula links are collected before any conversion step can return early.
        findShapeConnect(shape); // найти связи с другими фигурами

        boolean hasRelationships = shape.Relationships != null && !shape.Relationships.isEmpty();

        // Local calls leave ShapeId empty, so they register nothing under the shape's ID.
        if (!local)
            vars.ShapeId = shape.ID;

        VsdxShape.ContainerType containerType = shape.getContainerType();
        // Headings are marked like containers but are converted as ordinary shapes.
        boolean isContainer = containerType != null && containerType != VsdxShape.ContainerType.HEADING;

        // запомнить фигуры контейнеров и фигуры со связями
        if ((containerType != null || hasRelationships) && !shape.isMaster)
            containerShapes.put(shape.ID, shape);

        // Treats null, empty and "0" as unset, so a category or margin cell holding "0" is
        // ignored.
        final Predicate<String> EmptyProperty = s -> s == null || s.isEmpty() || "0".equals(s);

        // Categories apply to any target; the remaining cells apply only to containers, and
        // list-specific cells only to list containers.
        final Consumer<BaseGraphic> ApplyContainerProperties = target -> { // обработка свойств контейнера
            if (target == null) return;

            if (!EmptyProperty.test(shape.msvShapeCategories)) // категория фигуры
                target.Categories = shape.msvShapeCategories;

            if (!(target instanceof Container)) return;

            Container container = (Container)target;
            if (!EmptyProperty.test(shape.msvSDContainerLocked)) // признак блокировки изменения геометрии
                container.Locked = true;
            if (!EmptyProperty.test(shape.msvSDContainerMargin)) // отступ контейнера
                container.Margin = inchToMM(shape.msvSDContainerMargin, shape);

            // Resize mode and list alignment and direction are copied whenever the cell is
            // non-empty, so an explicit "0" is stored.
            if (shape.msvSDContainerResize != null && !shape.msvSDContainerResize.isEmpty()) // режим изменения размера контейнера
                container.AutomaticResize = (byte)VsdxUtils.convertDouble(shape.msvSDContainerResize, shape);

            if (!EmptyProperty.test(shape.msvSDContainerRequiredCategories)) // обязательные категории фигуры
                container.RequiredCategories = shape.msvSDContainerRequiredCategories;
            if (!EmptyProperty.test(shape.msvSDContainerExcludedCategories)) // исключённые категории фигуры
                container.ExcludedCategories = shape.msvSDContainerExcludedCategories;

            if (containerType == VsdxShape.ContainerType.LIST) {
                container.AsList = true;

                if (!EmptyProperty.test(shape.msvSDListRequiredCategories)) // обязательные категории фигуры
                    container.ListRequiredCategories = shape.msvSDListRequiredCategories;
                if (!EmptyProperty.test(shape.msvSDListExcludedCategories)) // исключённые категории фигуры
                    container.ListExcludedCategories = shape.msvSDListExcludedCategories;
                if (shape.msvSDListAlignment != null && !shape.msvSDListAlignment.isEmpty()) // выравнивание контейнера в списке
                    container.ListAlignment = (byte)VsdxUtils.convertDouble(shape.msvSDListAlignment, shape);
                if (shape.msvSDListDirection != null && !shape.msvSDListDirection.isEmpty()) // направление списка
                    container.ListDirection = (byte)VsdxUtils.convertDouble(shape.msvSDListDirection, shape);
            }
        }; // обработка свойств контейнера

        final Consumer<BaseGraphic> ApplyImportPrimitive = target -> {
            if (!(target instanceof PhxGraphicInsert)) return;

            VsdxShape masterShape = shape.getMasterShape();
            String baseID = (masterShape == null) ? null : masterShape.getMasterBaseID();
            if (!SchemeUtils.isEmpty(baseID)) { // у данной фигуры указана мастер-фигура
                PhxGraphicInsert insert = (PhxGraphicInsert)target;
                
                if (insert.Objects != null)
                    for (BaseGraphic g : insert.Objects) {
                        if (!(g instanceof Attribute)) continue;

                        AttributeRef ref = new AttributeRef();
                        try {
                            g.assign(ref);
                        } catch (Exception e1) {
                            throw new InformException("Ошибка импорта атрибутов вставки примитива", e1);
                        }
                        if (!primsHash.containsKey(baseID))
                            ref.ID = Core.generateId();
                        if (insert.Attributes == null)
                            insert.Attributes = new ArrayList<>();
                        insert.Attributes.add(ref);
                    }
                
                double primId;
                if (primsHash.containsKey(baseID))
                    primId = primsHash.get(baseID);
                else {
                    primId = Core.generateId();
                    GraphicBlock primBlock = new GraphicBlock();
                    primBlock.setEngine(engine);
                    primBlock.ID = primId;
                    primBlock.Objects = insert.Objects;
                    insert.Objects = null;
                    primsHash.put(baseID, primId);

                    if (scheme.internalLib == null)
                        scheme.internalLib = new PrimLibrary(0.0);
                    Primitive prim = new Primitive();
                    prim.setID(primId);
                    prim.ImportID = baseID;
                    prim.Imported = true;
                    scheme.internalLib.Primitives.put(primId, prim);

                    primBlock.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);

                    prim.BG = primBlock;
                    prim.Caption = "Примитив " + scheme.internalLib.Primitives.size();
                } // создание примитива

                insert.LibID = scheme.internalLib.key();
                insert.SourceID = primId;
            } // у данной фигуры указана мастер-фигура
        }; // обработка свойств вставки примитива

        // Adds glue points to a figure of this shape and registers it under the shape's ID. Closed
        // figures get the shape's connection points only once per call, on the first one, while
        // each open line gets its own end points; local calls and non-BaseShape figures are
        // skipped.
        final BiConsumer<BaseGraphic, Boolean> AddGluePoints = (target, isPoly) -> {
            if (!(target instanceof BaseShape)) return;

            if (local) return;

            if (isPoly || !vars.GPDone)
                convertGluePoints(shape, target, root, isPoly);
            if (!isPoly)
                vars.GPDone = true;

            if (target.ID == 0)
                target.ID = Core.generateId();
            AddVisioShapesHash.accept(shape.ID, target.ID);
        }; // добавление точек привязки

        // The layer colour governs this shape only when the shape's layer is mapped on this page
        // and its colour string is not "255".
        currentLayerColor = !SchemeUtils.isEmpty(shape.LayerMember) && layerIDs != null && layerIDs.containsKey(shape.LayerMember)
                && layerColors != null && layerColors.containsKey(shape.LayerMember) && !"255".equals(layerColors.get(shape.LayerMember));
        // Shapes without a mapped layer go to the page layer.
        currentLayerID = !SchemeUtils.isEmpty(shape.LayerMember) && layerIDs != null && layerIDs.containsKey(shape.LayerMember) ? layerIDs.get(shape.LayerMember) : currentPageLayerID;

        // Adds a finished figure either to the parent group or, without a parent, to the page's
        // top-level objects with the next order number. It also sets caption and ID, records the
        // figure in pageShapes and parents, links it to the shape, and stores it for container
        // resolution and notes. Shapes whose geometry could not be converted add nothing.
        final BiConsumer<BaseGraphic, Integer> AddChild = (target, bgType) -> { // добавление дочерней фигуры / группы фигур
            if (shape.InvalidConverting) return;

            assert target != null && bgType != null;

            if (target.StringProps == null)
                target.StringProps = new TextProps();
            target.StringProps.Caption = shape.getName();

            if (target.ID == 0)
                target.ID = Core.generateId();

            shape.avesID = target.ID;
            pageShapes.put(target.ID, target);

            if (bgType == 207) // импорт примитива
                ApplyImportPrimitive.accept(target);
            else
                target.LayerID = currentLayerID;

            vars.AddCount++;
            if (parent != null) { // по ссылке на родительскую группу
                if (parent.Objects == null) {
                    parent.Objects = new ArrayList<>();
                }
                // The index of the first object this call adds is remembered, so text handling can
                // find the figures just added.
                if (vars.AddIdx < 0) {
                    vars.AddIdx = parent.Objects.size();
                }
                parent.Objects.add(target);

                parents.put(target.ID, parent.ID);
            } else {
                assert bgType != 0;

                // Top-level figures get a SchemeObject now; its parameters are written from the
                // final graphic after gluing.
                SchemeObject obj = new SchemeObject(target.ID, bgType);

                if (vars.schemeObjects == null) {
                    vars.schemeObjects = new ArrayList<>();
                }
                if (vars.AddIdx < 0) {
                    vars.AddIdx = vars.schemeObjects.size();
                }
                vars.schemeObjects.add(target);

                obj.setOrder(orderIndex++);
                pageObjects.add(obj);
            }

            // Containers and shapes with relationship rows are stored by ID and by name so
            // initContainers can link them; master shapes are excluded.
            if ((bgType == 232 // импорт контейнера
                    || hasRelationships) && !shape.isMaster) // импорт связей
            {
                containerObjects.put(shape.ID, target);
                containerObjectsByName.put(shape.Name, target);
            }

            target.setBgNotes(convertVsdxComments(shape.comments)); // добавить комментарии из модели Visio
        }; // добавление дочерней фигуры / группы фигур

        // Styles a figure, adds its glue points and adds it as a child. The style is read from the
        // Visio shape only for the shape's first figure and reused for later ones.
        final Consumer<AddStyleGlueChildParams> AddStyleGlueChild = prm -> { // применить стиль, добавить точки связи к фигуре из списка и добавить её в дочерние
            assert prm != null && prm.shape != null && prm.shapeType != 0;

            boolean polyline = prm.shapeType == 210;
            applyShapeStyle(prm.shape, polyline, vars.AddCount == 0, prm.noFill, prm.noLine, shape);

            AddGluePoints.accept(prm.shape, polyline);
            AddChild.accept(prm.shape, prm.shapeType);
        }; // применить стиль, добавить точки связи к фигуре из списка и добавить её в дочерние

        // Finishes a line or polygon figure: picks its type code (Region 213, Spline 212, Polygon
        // 211, otherwise 210), sets points and bounds, styles and adds it. Then it moves the
        // figure by half the parent size: with a parent of 20 x 10 mm, OrgX drops by 10 and OrgY
        // rises by 5.
        final Consumer<AddPolyParams> AddPoly = prm -> { // создание полилинии с добавлением стиля, точек связи и смещением
            assert prm != null && prm.poly != null && prm.pts != null;

            int type = 210;
            // The checks run Region, Spline, Polygon in that order, so a class matching several
            // gets the first code.
            if (prm.poly instanceof Region)
                type = 213;
            else if (prm.poly instanceof Spline)
                type = 212;
            else if (prm.poly instanceof Polygon)
                type = 211;
            // Open lines and curves set IsPolylines, which prevents text from being moved with
            // them into a new block later.
            if (type == 210 || type == 212)
                vars.IsPolylines = true;
            prm.poly.Points = prm.pts.getPoints();

            prm.poly.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);
            AddStyleGlueChild.accept(new AddStyleGlueChildParams(prm.poly, type, prm.noFill, prm.noLine));
            // смещение на половину размера родителя
            prm.poly.OrgX -= 0.5 * parentSize.X;
            prm.poly.OrgY += 0.5 * parentSize.Y;
        }; // создание полилинии с добавлением стиля, точек связи и смещением

        // Проверяет наличие геометрии
        final Predicate<GraphicBlock> CheckIsGeom = blk -> {
            if (blk != null && blk.Objects != null) {
                for (BaseGraphic g : blk.Objects) {
                    if (!g.Hidden && !(g instanceof Attribute))
                        return true;
                }
            }

            return false;
        };

        // Проверяет наличие атрибута
        final Predicate<GraphicBlock> CheckHasAttribute = blk -> {
            if (blk != null && blk.Objects != null) {
                for (BaseGraphic g : blk.Objects) {
                    if (g instanceof Attribute)
                        return true;
                }
            }

            return false;
        };

        // Actual size of the shape in millimetres; the foreign-data branch replaces it with a copy
        // that cropping may shrink.
        BaseGraphic.RealPoint shapeSize = shape.getShapeSizeMM(); // фактический размер объекта в мм
        final BaseGraphic.RealPoint centerShift = new BaseGraphic.RealPoint(); // смещение центра в мм

        // For a root shape inside a group, its visible properties, and hidden ones named in an
        // action formula, become parameters of the group; deleted properties are skipped.
        if (parent != null && root) { // заполнить свойства группы
            for (VsdxProperty property : shape.Properties) {
                if (property.isDel()) continue;

                boolean showInContextMenu = shape.Actions.stream().
                        filter(a -> a.getActionFormula() != null).
                        anyMatch(a -> a.getActionFormula().contains(property.getName()));

                if (!property.isVisible() && !showInContextMenu) continue;

                PrimParam param = property.createPrimParam();
                param.setShowInContextMenu(showInContextMenu);

                parent.BlockParams.add(param);
            }
        }

        boolean isGroup = "Group".equals(shapeType);
        if (isFromOldFormat)
            VsdxShapeParser.correctShape(shape);
        // Visible and hidden paths both count when deciding whether several geometries should form
        // a group.
        int allPathsCount = shape.getVisiblePaths() == null? 0 : shape.getVisiblePaths().size();
        allPathsCount += shape.getHiddenPaths() == null? 0 : shape.getHiddenPaths().size();
        // несколько путей при не более чем одной заливке помещаются в группу
        boolean putGeometriesInGroup = allPathsCount > 1 && shape.getFillArr().size() <= 1;

        String text = shape.getText();
        // Text made only of whitespace counts as no text.
        boolean hasText = !emptyText(text);

        // The shape's figures are added to the given parent directly when this is a local call, or
        // when no group is needed. A group or container is built for containers, groups, shapes
        // with children, master shapes that are not one-dimensional, and shapes with several paths
        // and at most one fill unless they hold only text. Foreign shapes are always added
        // directly.
        if (local || !(isContainer || isGroup || count > 0 || isMaster && !oneD || putGeometriesInGroup && !isOnlyText) || "Foreign".equals(shapeType)) { // в группу не входит и самостоятельно создавать группу или контейнер не надо
            if ("Guide".equals(shapeType)) { // * Guide
                // Only horizontal or vertical guides are kept: 0 or 180 degrees gives direction 2,
                // 90 or 270 gives 1, other angles give nothing. The first geometry must also draw
                // a line.
                double angle = SchemeUtils.convertAngle(shape.getAngle());
                byte direct = 0;
                if (SchemeUtils.isEqual(angle, 0.0) || SchemeUtils.isEqual(angle, 180.0))
                    direct = 2;
                else if (SchemeUtils.isEqual(angle, 90.0) || SchemeUtils.isEqual(angle, 270.0))
                    direct = 1;

                if (direct != 0 && shape.geometries != null && !shape.geometries.isEmpty() && !shape.geometries.get(0).isNoLine()) {
                    Guide guide = new Guide();
                    guide.Direct = direct;
                    // Guide position is the shape's pin in millimetres with Y negated.
                    guide.OrgX = SchemeUtils.inchToMM(VsdxUtils.convertDouble(shape.PinX, shape));
                    guide.OrgY = -SchemeUtils.inchToMM(VsdxUtils.convertDouble(shape.PinY, shape));

                    if (!local) // для дочерней штатной группы не будет вызываться transformBG()
                        transformBG(shape, guide, shapeSize, parentSize, centerShift);

                    applyShapeStyle(guide, false, vars.AddCount == 0, true, false, shape);

                    AddChild.accept(guide, 234);
                }
            } // * Guide
            else { // несколько Path-ей геометрии и нет дочерних фигур?
                int visiblePathsCount = shape.getVisiblePaths().size();
                IntegerList hiddenPaths = shape.getHiddenPaths();
                // Hidden paths count only when hidden paths are imported.
                int hiddenPathsCount = !importHiddenPaths || hiddenPaths == null ? 0 : hiddenPaths.size();
                if (visiblePathsCount + hiddenPathsCount > 0) {
                    boolean singlePath = localCount <= 0 && visiblePathsCount == 1;
                    // полигон из нескольких путей заливки
                    IntegerList fillArr = shape.getFillArr();
                    int fillCount = fillArr.size();
                    boolean isPolyPolygon = fillCount > 1;
                    // Several fill paths are merged into one Polygon, or a Region when curved,
                    // whose Counts give the points of each subpath.
                    if (isPolyPolygon) {
                        boolean asBezier = false;
                        int cntBezier;
                        // The merged shape is curved when some path has a positive Bézier count,
                        // but any path with a negative count makes it straight: counts 2 and 0
                        // give a curve, counts 2 and -1 do not.
                        for (int i = 0; i < fillCount; i++) {
                            int pathIdx = fillArr.get(i);
                            VsdxGeometry geometry = shape.geometries.get(pathIdx);
                            // Все ли сегменты полигона сплайны или Nurbs?
                            cntBezier = geometry.countBezier();
                            if (cntBezier > 0)
                                asBezier = true;
                            else if (cntBezier < 0) {
                                asBezier = false;
                                break;
                            }
                        }

                        BaseGraphic.RealPoints pointList = new BaseGraphic.RealPoints();
                        BaseGraphic.RealPoints pointListNoLine = new BaseGraphic.RealPoints();
                        IntegerList cntList = new IntegerList(2);
                        IntegerList cntListNoLine = new IntegerList(2);

                        // Returns null for an empty count list, so no figure is made for a group
                        // of fill paths that contributed nothing.
                        final BiFunction<IntegerList, Boolean, Polyline> CreatePoly = (aCntList, asRegion) -> {
                            Polyline created = null;

                            if (aCntList != null && !aCntList.empty()) {
                                if (Boolean.TRUE.equals(asRegion)) {
                                    Region region = new Region();
                                    region.Counts = aCntList.toArray();
                                    created = region;
                                } else {
                                    Polygon polygon = new Polygon();
                                    polygon.Counts = aCntList.toArray();
                                    created = polygon;
                                }
                                created.ID = Core.generateId();
                                created.setEngine(engine);
                            }

                            return created;
                        };

                        for (int i = 0; i < fillCount; i++) {
                            int pathIdx = fillArr.get(i);
                            VsdxGeometry geometry = shape.geometries.get(pathIdx);

                            BaseGraphic.RealPoints points = geometry.getPoints(local, asBezier, shape.isFlipX(), shape.isFlipY());
                            // Paths with fewer than two distinct points add nothing.
                            if (SchemeUtils.removeDuplicatePoints(points).size() < 2)
                                continue;

                            int pointsCount = points.size();
                            IntegerList moveArr = geometry.getMoveArr(asBezier);
                            int lastMove = 0;
                            // Fill paths drawn without a line are gathered separately and become
                            // their own figure without a pen.
                            if (geometry.isNoLine()) {
                                pointListNoLine.addAll(points);
                                // Counts come from the positions of MoveTo rows: with MoveTo
                                // positions 0, 4 and 7 and 10 points, the subpaths have 4, 3 and 3
                                // points. The first position is taken as 0.
                                for (int j = 1; j < moveArr.size(); j++) {
                                    int curMove = moveArr.get(j);
                                    cntListNoLine.add(curMove - lastMove);
                                    lastMove = curMove;
                                }
                                cntListNoLine.add(pointsCount - lastMove);
                            } else {
                                for (int j = 1; j < moveArr.size(); j++) {
                                    int curMove = moveArr.get(j);
                                    int cntMove = curMove - lastMove;
                                    // A one-point subpath gets a copy of that point: MoveTo
                                    // positions 0, 3 and 4 with 6 points give counts 3, 2 and 2
                                    // over 7 points.
                                    if (cntMove == 1) { // полигон не может быть из 1 точки, добавлю 2-ую секцию с одной точкой
                                        cntMove++;
                                        points.add(curMove, new BaseGraphic.RealPoint(points.get(curMove - 1)));
                                    }
                                    cntList.add(cntMove);
                                    lastMove = curMove;
                                }
                                int cntMove = pointsCount - lastMove;
                                // The last subpath follows the same rule, copying the current last
                                // point.
                                if (cntMove == 1) { // полигон не может быть из 1 точки, добавлю 2-ую секцию с одной точкой
                                    cntMove++;
                                    pointsCount = points.size();
                                    points.add(new BaseGraphic.RealPoint(points.get(pointsCount - 1)));
                                }
                                cntList.add(cntMove);
                                pointList.addAll(points);
                            }
                        }

                        Polyline poly = CreatePoly.apply(cntList, asBezier);
                        if (poly != null)
                            convertEffects(shape, poly);
                        if (poly != null && !pointList.isEmpty())
                            AddPoly.accept(new AddPolyParams(poly, false, false, pointList));

                        poly = CreatePoly.apply(cntListNoLine, asBezier);
                        if (poly != null && !pointListNoLine.isEmpty())
                            AddPoly.accept(new AddPolyParams(poly, false, true, pointListNoLine));
                    }
                    boolean noFill;
                    boolean isFill;
                    boolean hidden;
                    int pathIdx = 0;
                    IntegerList lineArr = shape.getLineArr();
                    int lineCount = lineArr.size();
                    // One slot more than the line paths, for the single fill path at index 0.
                    int pathsCount = lineCount + 1;
                    // проходим пути: сначала путь заливки (если он один), потом пути контуров
                    for (int i = 0; i < pathsCount + hiddenPathsCount; i++) {
                        // Line paths get no fill; the fill path and hidden paths keep theirs
                        // unless the shape's fill is empty.
                        noFill = i != 0 && i < pathsCount;
                        isFill = !noFill && !shape.checkEmptyFill();
                        hidden = false;
                        if (i == 0) {
                            if (fillCount != 1) // заливка от нескольких путей рисуется отдельно
                                continue;
                            pathIdx = fillArr.get(0);
                        } else if (i < pathsCount)
                            pathIdx = lineArr.get(i - 1);
                        else {
                            hidden = true;
                            pathIdx = hiddenPaths.get(i - pathsCount);
                        }
                        // построить полилинию
                        VsdxGeometry geometry = shape.geometries.get(pathIdx);

                        boolean asBezier = geometry.countBezier() > 0;
                        BaseGraphic.RealPoints points = geometry.getPoints(local, asBezier);
                        // Curve points keep duplicates, as control points may coincide; straight
                        // paths count distinct points only.
                        int pointsCount = asBezier ? points.size() : SchemeUtils.removeDuplicatePoints(points).size();
                        IntegerList moveToIdxs = geometry.getMoveArr(asBezier);

                        boolean closed = geometry.getClosed() > 0;
                        boolean isEllipse = !asBezier && geometry.isEllipse();
                        boolean isRect = !asBezier && geometry.isRect();

                        if (isEllipse || isRect || pointsCount >= 2) {
                            // Only the fill path can omit its line, when its geometry has no line.
                            boolean noLine = i == 0 && geometry.isNoLine();
                            if (isEllipse || isRect) { // эллипс или прямоугольник
                                Rectangle rectangle = null;
                                int bsType = 214;
                                boolean ellipseRow = false;
                                VsdxUtils.EllipseRowInfo ellipseInfo = new VsdxUtils.EllipseRowInfo();
                                if (isEllipse) {
                                    rectangle = new Ellipse();
                                    ((Ellipse)rectangle).Slices = 60;
                                    bsType = 215;
                                    assert geometry.rows != null && !geometry.rows.isEmpty();
                                    // When the ellipse row gives radii, offsets and an angle, they
                                    // replace the shape size: radius 5 mm gives a side of 10 mm.
                                    ellipseRow = VsdxUtils.calcEllipseRow(shape, geometry.rows.get(0), ellipseInfo);
                                }
                                else
                                    rectangle = new Rectangle();

                                if (ellipseRow) {
                                    rectangle.SideX = 2 * ellipseInfo.radiusX;
                                    rectangle.SideY = 2 * ellipseInfo.radiusY;
                                    // смещения без угла
                                    centerShift.X = ellipseInfo.offsetX;
                                    centerShift.Y = ellipseInfo.offsetY;
                                } else {
                                    rectangle.SideX = shapeSize.X;
                                    rectangle.SideY = shapeSize.Y;
                                }

                                convertEffects(shape, rectangle);
                                rectangle.setEngine(engine);
                                rectangle.ID = Core.generateId();
                                rectangle.Hidden = hidden;
                                // Local calls get no transformBG, so the centre shift is set on
                                // its own.
                                if (!local) // для дочерней штатной группы не будет вызываться transformBG()
                                    transformBG(shape, rectangle, shapeSize, parentSize, centerShift);
                                else if (centerShift.X != 0 || centerShift.Y != 0) {
                                    if (rectangle.TransProps == null)
                                        rectangle.TransProps = new TransformProps();
                                    rectangle.TransProps.CenterX = centerShift.X;
                                    rectangle.TransProps.CenterY = centerShift.Y;
                                }
                                // A rotated ellipse row adds its angle, keeps it within one turn,
                                // and folds the rotation centre into the origin so the figure
                                // rotates about its own origin.
                                if (ellipseRow && !SchemeUtils.isEqual(ellipseInfo.angle, 0.0)) { // корректировка координат относительно границ после вращения
                                    if (rectangle.TransProps == null)
                                        rectangle.TransProps = new TransformProps();
                                    rectangle.TransProps.Angle += ellipseInfo.angle;
                                    rectangle.TransProps.Angle %= 2 * Math.PI;
                                    rectangle.TransProps.Angle = SchemeUtils.convertAngle(rectangle.TransProps.Angle);
                                    rectangle.OrgX += rectangle.TransProps.CenterX;
                                    rectangle.OrgY += rectangle.TransProps.CenterY;
                                    rectangle.TransProps.CenterX = 0;
                                    rectangle.TransProps.CenterY = 0;
                                }
                                AddStyleGlueChild.accept(new AddStyleGlueChildParams(rectangle, bsType, noFill, noLine));
                            } else {
                                // обычная полилиния
                                BaseGraphic.RealPoints arrPoints = geometry.getPoints(local, asBezier, shape.isFlipX(), shape.isFlipY());
                                int moveToCount = moveToIdxs.size();

                                // Returns the points of one subpath: with MoveTo positions 0 and 3
                                // over 7 points, subpath 0 is points 0 to 2 and subpath 1 is
                                // points 3 to 6. With at most one MoveTo the whole list is
                                // returned, and a subpath holding only its MoveTo gives null.
                                Function<Integer, BaseGraphic.RealPoints> GetPointsByMoveToIdx = moveToIdx -> {
                                    if (moveToCount <= 1)
                                        return arrPoints;
                                    else if (moveToIdx >= 0 && moveToIdx < moveToCount) {
                                        int startIdx = moveToIdxs.get(moveToIdx);
                                        int endIdx = (moveToIdx < moveToCount - 1? moveToIdxs.get(moveToIdx + 1) : arrPoints.size()) - 1;
                                        int cntPts = endIdx - startIdx + 1;
                                        if (cntPts <= 0) // если только MoveTo
                                            return null;

                                        BaseGraphic.RealPoints result = new BaseGraphic.RealPoints();
                                        for (int p = 0; p < cntPts; p++)
                                            result.add(arrPoints.get(startIdx + p));

                                        return asBezier ? result : SchemeUtils.removeDuplicatePoints(result);
                                    } else
                                        return null;
                                };

                                for (int j = 0; j < moveToCount; j++) {
                                    BaseGraphic.RealPoints pts = GetPointsByMoveToIdx.apply(j);
                                    int ptsLength = pts == null ? 0 : pts.size();

                                    if (ptsLength >= 2) {
                                        Polyline polyline = null;
                                        // A closed subpath with more than two points becomes a
                                        // Polygon, or a Region when curved, if the shape fills or
                                        // the path has one subpath; otherwise it is a Spline or an
                                        // open Polyline.
                                        if (closed && ptsLength > 2 && (isFill || moveToCount == 1)) { // замкнутая линия
                                            if (asBezier) {
                                                polyline = new Region();
                                                ((Region)polyline).Counts = new int[] { pts.size() };
                                            } else {
                                                polyline = new Polygon();
                                                ((Polygon)polyline).Counts = new int[] { pts.size() };
                                            }
                                        } else if (asBezier)
                                            polyline = new Spline();
                                        else {
                                            polyline = new Polyline();
                                            // Connector lines record their routing style through
                                            // ConnectorView codes 1, 2 or 3.
                                            if (shape.isLineRoute()) {
                                                if (shape.isStraightLineRoute())
                                                    polyline.ConnectorView = 1;
                                                else
                                                    polyline.ConnectorView = shape.isRepairLineRoute() ? 3 : 2;
                                            }
                                        }

                                        convertEffects(shape, polyline);
                                        polyline.setEngine(engine);
                                        polyline.ID = Core.generateId();
                                        polyline.Hidden = hidden;

                                        AddPoly.accept(new AddPolyParams(polyline, noFill, noLine, pts));
                                    }
                                }
                            }
                        }
                    }
                }

                if ("Foreign".equals(shapeType) && shape.foreignData != null && shape.foreignData.hasAttribute("ForeignType")) { // * Foreign
                    // A copy: cropping a bitmap narrows it, and the shape's own size must stay.
                    shapeSize = new BaseGraphic.RealPoint(shape.getShapeSizeMM());

                    String foreignType = shape.foreignData.getAttribute("ForeignType");
                    PhxImage image = null;
                    // An embedded Visio drawing is converted by a nested reader into a block,
                    // placed like the shape, with its rotated centre folded into its origin.
                    if (shape.foreignData.getRawFormat() == VsdxForeignData.OleFormat.VSD || shape.foreignData.getRawFormat() == VsdxForeignData.OleFormat.VSDX) { // Shape OLE-Embedding
                        try {
                            GraphicBlock block = convertEmbeddingsVsdx(shape, currentPageLayerID);
                            if (block != null) {
                                block.ID = Core.generateId();
                                updateInscribeAttributes(block);
                                if (!local) { // для дочерней штатной группы не будет вызываться transformBG()
                                    transformBG(shape, block, shapeSize, parentSize, centerShift);

                                    double angle = convertAngle(shape.Angle, shape);
                                    BaseGraphic.RealPoint rotated = SchemeUtils.rotatePoint(block.TransProps.CenterX, block.TransProps.CenterY, angle);
                                    block.OrgX += rotated.X;
                                    block.OrgY += rotated.Y;
                                    block.TransProps.CenterX = 0;
                                    block.TransProps.CenterY = 0;
                                }

                                AddGluePoints.accept(block, false);
                                AddChild.accept(block, 202);
                            }
                        } catch (Exception e) {
                            String message = "Ошибка при конвертации вложенного OLE объекта";
                            Core.logger.error(message, e);
                            putStateLog(message + ": " + e.getMessage());
                        }
                    } else if (shape.charts != null && shape.charts.size() == 1) { // Диаграмма
                        VsdxChart chart = shape.charts.get(0);
                        byte serieType = 0;
                        if (chart.chartType != null)
                            switch (chart.chartType) {
                                case BAR: serieType = 4; break;
                                case LINE: serieType = 1; break;
                                case PIE: serieType = 2; break;
                                case AREA: serieType = 3; break;
                            }

                        Diagram diag = new Diagram();

                        if (diag.SeriesList == null)
                            diag.SeriesList = new ArrayList<>();
                        if (scheme.diagTables == null)
                            scheme.diagTables = new ArrayList<>();

                        int seriesCount = chart.chartSeries == null? 0 : chart.chartSeries.size();
                        for (int k = 0; k < seriesCount; k++) {
                            VsdxChart.VsdxChartSeries vsdxSeries = chart.chartSeries.get(k);
                            if (vsdxSeries == null)
                                continue;

                            // Each table has three columns: the value index, the value, and a text
                            // label, referenced by the series as fields 0, 1 and 2.
                            DiagramTable table = new DiagramTable();
                            table.ID = Core.generateId();
                            table.Name = SchemeUtils.isEmpty(vsdxSeries.title) ? "Таблица " + (k + 1) : vsdxSeries.title;

                            // Колонка X индексы
                            DiagramTable.DiagramColumn colX = new DiagramTable.DiagramColumn();
                            colX.Name = "Ось X";
                            colX.ValueType = 3;
                            table.Columns.add(colX);

                            // Колонка Y значения
                            DiagramTable.DiagramColumn colY = new DiagramTable.DiagramColumn();
                            colY.Name = "Ось Y";
                            colY.ValueType = 3;
                            table.Columns.add(colY);

                            DiagramTable.DiagramColumn colT = new DiagramTable.DiagramColumn();
                            colT.Name = "Текст";
                            colT.ValueType = 5;
                            table.Columns.add(colT);

                            Diagram.Serie serie = new Diagram.Serie();
                            serie.SType = serieType;
                            serie.TableId = table.ID;
                            serie.XFieldIndex = 0;
                            serie.YFieldIndex = 1;
                            serie.StrFieldIndex = 2;
                            diag.SeriesList.add(serie);

                            int cnt = vsdxSeries.cells == null ? 0 : vsdxSeries.cells.size();
                            for (int i = 0; i < cnt; i++) {
                                VsdxChart.VsdxChartCell cell = vsdxSeries.cells.get(i);
                                // The X value is the cell's position: three cells give X values 0,
                                // 1 and 2.
                                colX.Values.add(DiagramTable.DiagramValue.createNumValue(i));
                                colY.Values.add(DiagramTable.DiagramValue.createNumValue(cell.numValue));
                            }

                            int labelCount = vsdxSeries.categoryLabels == null ? 0 : vsdxSeries.categoryLabels.size();
                            // Labels fill the text column on their own, so their count may differ
                            // from the number of values.
                            for (int i = 0; i < labelCount; i++) {
                                String lbl = vsdxSeries.categoryLabels.get(i);
                                colT.Values.add(DiagramTable.DiagramValue.createStrValue(lbl != null ? lbl : ""));
                            }

                            scheme.diagTables.add(table);
                        }

                        diag.setEngine(engine);
                        diag.ID = Core.generateId();
                        diag.SideX = shapeSize.X;
                        diag.SideY = shapeSize.Y;

                        if (!local) // для дочерней штатной группы не будет вызываться transformBG()
                            transformBG(shape, diag, shapeSize, parentSize, centerShift);
                        else if (centerShift.X != 0 || centerShift.Y != 0) {
                            if (diag.TransProps == null)
                                diag.TransProps = new TransformProps();
                            diag.TransProps.CenterX = centerShift.X;
                            diag.TransProps.CenterY = centerShift.Y;
                        }

                        // The diagram is styled like any figure, after which its brush pattern is
                        // set back to 0.
                        AddStyleGlueChild.accept(new AddStyleGlueChildParams(diag, 235, false, false));

                        // сбросить узор кисти
                        diag.BrushPattern = 0;

                    } else if ("MetaFile".equals(foreignType)
                            || "EnhMetaFile".equals(foreignType)
                            || "Object".equals(foreignType)) { // Shape MetaFile
                        try {
                            image = convertEmfImage(shape);
                        } catch (Exception e) {
                            String message = "Ошибка при конвертации EMF изображения";
                            Core.logger.error(message, e);
                            putStateLog(message + ": " + e.getMessage());
                        }

                        if (image != null) {
                            image.SideX = shapeSize.X;
                            image.SideY = shapeSize.Y;
                            image.initClipPoints();
                        } else if ("Object".equals(foreignType)) {
                            image = convertBitmapShape(shape, shapeSize);
                        }
                    } else if ("Bitmap".equals(foreignType)) { // Shape Bitmap
                        image = convertBitmapShape(shape, shapeSize);
                    }

                    // Transparency 0.4 becomes 102 on the 0 to 255 scale.
                    if (image != null) {
                        double transparency = VsdxUtils.convertDouble(shape.Transparency, shape);
                        if (transparency > 0)
                            image.Transparent = (int)(255 * transparency);

                        // transformBG overwrites the origin, so the offset left by bitmap cropping
                        // is saved first and added back.
                        if (!local) { // для дочерней штатной группы не будет вызываться transformBG()
                            double shiftX = image.OrgX;
                            double shiftY = image.OrgY;
                            transformBG(shape, image, shapeSize, parentSize, centerShift);
                            image.OrgX += shiftX;
                            image.OrgY += shiftY;
                        }

                        convertEffects(shape, image);

                        // Contrast and brightness are fractions scaled to percent: 0.5 gives 50.
                        // Gamma is copied as is.
                        if (!SchemeUtils.isEmpty(shape.Contrast))
                            image.Contrast = 100 * VsdxUtils.convertDouble(shape.Contrast, shape);
                        if (!SchemeUtils.isEmpty(shape.Brightness))
                            image.Brightness = 100 * VsdxUtils.convertDouble(shape.Brightness, shape);
                        if (!SchemeUtils.isEmpty(shape.Gamma))
                            image.Gamma = VsdxUtils.convertDouble(shape.Gamma, shape);

                        AddGluePoints.accept(image, false);
                        AddChild.accept(image, 218);
                    }
                } // * Foreign

                // Text goes into the figures just added when possible, otherwise into a new
                // paragraph or attribute; local calls leave text to their caller.
                if (!local && hasText) {
                    if (vars.AddIdx >= 0 && vars.AddCount > 0) { // надо добавить текст в последние добавленные дочерние фигуры
                        // With exactly one new figure, text becomes that figure's embedded text
                        // when the figure allows it and the shape has more than text.
                        if (vars.AddCount == 1) { // простой случай, текст должен встать в дочерний виртуальный прямоугольник
                            BaseGraphic bg = parent == null ? vars.schemeObjects.get(vars.schemeObjects.size() - 1) : parent.Objects.get(parent.Objects.size() - 1);
                            assert bg != null;
                            if (enableEmbeddedText(bg, parent) && !shape.onlyText()) { // Вставить текст
                                convertText(shape, text, parent, false, false, true,
                                        true, true, parentSize, new BaseGraphic.RealPoint(), bg);
                                hasText = false;
                            }
                        } // простой случай

                        // With several new figures and no open lines, those figures move into a
                        // new block that carries the text; top-level figures leave the page list
                        // first.
                        if (hasText && !vars.IsPolylines) { // сложный случай, группу или несколько фигур оформим контейнером, а текст на него
                            GraphicBlock block = new GraphicBlock();
                            block.setEngine(engine); // необходимо для последующего геттера Bounds
                            block.ID = Core.generateId();
                            block.Objects = new ArrayList<>();

                            for (int i = 0; i < vars.AddCount; i++) { // переместим группу фигур из последних дочерних в контейнер
                                BaseGraphic bg = parent == null ? vars.schemeObjects.remove(vars.schemeObjects.size() - 1) : parent.Objects.remove(parent.Objects.size() - 1);
                                assert bg != null;
                                if (parent == null)
                                    pageObjects.remove(bg.ID);
                                block.Objects.add(bg);
                                parents.put(bg.ID, block.ID);
                            }

                            block.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);

                            // Root blocks lift their children's glue points.
                            if (root) SchemeUtils.liftGluePoints(block);

                            AddVisioShapesHash.accept(vars.ShapeId, block.ID);

                            // The block takes the shape's rotation while its children stay where
                            // they are.
                            double angle = SchemeUtils.convertAngle(shape.getAngle());
                            if (angle != 0)
                                rotateWithoutChildren(block, angle);

                            // Embedded text is used when the block allows it; otherwise the text
                            // becomes a separate object in the block.
                            BaseGraphic txtShape = hasText && enableEmbeddedText(block, parent) && !shape.onlyText() ? block : null;

                            convertText(shape, text, block, false, false, !CheckIsGeom.test(block),
                                    true, true, parentSize, new BaseGraphic.RealPoint(block.OrgX, block.OrgY), txtShape);

                            AddChild.accept(block, 202);

                            hasText = false;
                        } // сложный случай, группу или несколько фигур оформим контейнером, а текст на него
                    } // надо добавить текст в последние добавленные дочерние фигуры

                    if (hasText) { // текст на единственную фигуру в списке, либо в отдельный прямоугольник поверх фигур
                        // Remaining text becomes a paragraph when the parent is a layer, has no
                        // geometry, or the shape itself draws paths without being a group;
                        // otherwise it becomes an attribute.
                        boolean asPar = parent instanceof PhxLayer || !CheckIsGeom.test(parent) || !isGroup && shape.getVisiblePaths().size() > 0;
                        // Вставить текст
                        BaseGraphic txtShape = enableEmbeddedText(parent, parent) && !shape.onlyText() && parent != null && parent.Objects != null && !parent.Objects.isEmpty() ? parent : null;
                        convertText(shape, text, parent, false, vars.AddCount == 0,
                                asPar, false, false, parentSize, new BaseGraphic.RealPoint(), txtShape);
                    }
                } // пробую добавить текст в виде дочернего прямоугольника с текстом
            } // несколько Path-ей геометрии и нет дочерних фигур?
        } // в группу не входит и самостоятельно создавать группу или контейнер не надо
        else { // * new group or container
            BaseGraphic.RealPoint scalePrimitive = new BaseGraphic.RealPoint();
            boolean insertPrimitive = false;

            GraphicBlock block;
            // Containers become Container blocks; all other shapes get a GraphicBlock.
            if (isContainer)
                block = new Container();
            else
                block = insertPrimitive ? new PhxGraphicInsert() : new GraphicBlock();

            // Свойства контейнера
            ApplyContainerProperties.accept(block); // обработка свойств контейнера

            // A shape based on a master links to the library primitive made for that base; its key
            // was stored on the base shape while bases were converted.
            if (shape.isMasterBase() && shape.vsdx.baseShapes != null) { // импорт мастер-фигуры
                VsdxShape libShape = shape.vsdx.baseShapes.get(shape.getMasterBaseID());
                if (libShape != null && scheme != null && scheme.internalLib != null) {
                    block.LibID = scheme.internalLib.key();
                    block.SourceID = libShape.avesID;
                }
            }

            // A root group's visible properties, and hidden ones named in an action formula,
            // become block parameters.
            if (root) { // заполнить свойства, которые задают в пользовательском интерфейсе Visio
                for (VsdxProperty property : shape.Properties) {
                    if (property.isDel()) continue;

                    boolean visible = property.isVisible();
                    if (!visible)
                        visible = shape.Actions != null && shape.Actions.stream().
                                filter(a -> a.getActionFormula() != null).
                                anyMatch(a -> a.getActionFormula().contains(property.getName()));

                    if (visible) {
                        PrimParam param = property.createPrimParam();
                        block.BlockParams.add(param);
                    }
                }
            }

            convertEffects(shape, block);

            block.setEngine(engine); // необходимо для последующего геттера Bounds
            block.ID = Core.generateId();
            pageShapes.put(block.ID, block);

            BaseGraphic.RealPoint lSize = new BaseGraphic.RealPoint();
            // DisplayMode decides when the group's own geometry is drawn: "1" before the children,
            // "2" (also the default) after them.
            String groupDisplayMode = shape.DisplayMode != null ? shape.DisplayMode : "2"; // масштабируемая группа?
            vars.FirstShapeIdx = -1;

            if (!isLibMaster) {
                lSize = shapeSize;
                if ("1".equals(groupDisplayMode)) // фигуры сами на себе
                    convertVsdxShape(shape, block, false, isMaster || inMaster, true, count, lSize);
            }

            vars.FirstShapeIdx = (block.Objects == null ? 0 : block.Objects.size()) - 1;

            // Children can change the current layer, so the group's layer is restored afterwards.
            double parentLayerId = currentLayerID;
            for (int i = 0; i < count; i++) { // добавляются все дочерние фигуры, без проверки isGeom
                VsdxShape childShape = shapes.get(i);
                if (childShape != null) {
                    convertVsdxShape(childShape, block, isLibMaster, isMaster || inMaster, false, 0, lSize);

                    if (vars.FirstShapeIdx < 0 && (block.Objects == null ? 0 : block.Objects.size()) == 1)
                        vars.FirstShapeIdx = i + 1;
                }
            }
            currentLayerID = parentLayerId;

            boolean isGeom = CheckIsGeom.test(block);
            if (!isLibMaster) {
                if ("2".equals(groupDisplayMode)) { // группа сама на себе
                    convertVsdxShape(shape, block, false, isMaster || inMaster, true, count, lSize);
                    isGeom = CheckIsGeom.test(block); // проверка геометрии снова
                }

                // A group with neither geometry nor text is dropped, unless it is a container.
                if (isGeom || hasText) {
                    if (isGeom)
                        block.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);
                    else if (block instanceof Container) // иначе текст на виртуальном рамке у Контейнера
                        block.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);
                    // The group's text is fitted into the group only when its origin is still at
                    // zero after bounds were computed.
                    boolean canInscribe = SchemeUtils.isEqual(block.OrgX, 0.0, BaseGraphic.FloatTolerance) && SchemeUtils.isEqual(block.OrgY, 0.0, BaseGraphic.FloatTolerance); // вписать дочерний документ или встроенный объект у группы в координаты группы?
                    transformBG(shape, block, lSize, parentSize, new BaseGraphic.RealPoint(block.OrgX, block.OrgY));

                    // Since this call is local, a group without text gets an empty text attribute
                    // unless it already has an attribute.
                    if (hasText || !CheckHasAttribute.test(block)) {
                        BaseGraphic txtShape = hasText && enableEmbeddedText(block, parent)? block : null;
                        convertText(shape, text, block, true, false, !isGeom, canInscribe, false,
                            new BaseGraphic.RealPoint(), new BaseGraphic.RealPoint(), txtShape); // textBounds
                    }

                    isGeom = isGeom || CheckIsGeom.test(block); // проверка геометрии снова
                    if (isGeom) {
                        updateInscribeAttributes(block);
                        // Groups get connection points here, since their own figures were
                        // converted by local calls that add none.
                        convertGluePoints(shape, block, root, false); // для штатных групп не будет вызываться addGluePoints

                        AddVisioShapesHash.accept(vars.ShapeId, block.ID);
                    }
                } else if (block instanceof Container) { // пустой контейнер без текста
                    block.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);
                    transformBG(shape, block, lSize, parentSize, new BaseGraphic.RealPoint(block.OrgX, block.OrgY));
                }
            } else if (isGeom) {
                block.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);
                updateInscribeAttributes(block);
            }

            if (insertPrimitive && (scalePrimitive.X != 1 || scalePrimitive.Y != 1)) { // масштаб вставки примитива
                if (block.TransProps == null)
                    block.TransProps = new TransformProps();
                block.TransProps.ScaleX = scalePrimitive.X;
                block.TransProps.ScaleY = scalePrimitive.Y;

                AffineTransform TM = new AffineTransform();
                TM.scale(1. / scalePrimitive.X, 1. / scalePrimitive.Y);
                transformPrimitive(TM, block);
            }

            // Only groups with geometry and containers are added, as type 202 or 232.
            if (isGeom || isContainer)
                AddChild.accept(block, isContainer ? 232 : insertPrimitive ? 207 : 202);
        } // * new group or container
    } // конвертация фигуры vsdx в объекты схемы

    // Copies reflection, glow, soft-edge and shadow settings to a graphic, converting lengths to
    // millimetres and fractions to percent. The shadow offset becomes a direction and distance: an
    // offset of (3, 4) gives distance 5.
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
        // The oblique angle is stored in radians and converted to degrees.
        double ShapeShdwObliqueAngle = VsdxUtils.convertDouble(shape.ShapeShdwObliqueAngle, shape) //
                * 180.0 /* convert rad to deg */
                / Math.PI;
        int ShapeShdwScaleFactor = (int) VsdxUtils.convertFromRealToPercent(shape.ShapeShdwScaleFactor, shape);
        double shapeShdwBlur = inchToMM(shape.ShapeShdwBlur, shape);
        int ShapeShdwShow = (int) VsdxUtils.convertDouble(shape.ShapeShdwShow, shape);
        VsdxUtils.PolarPoint shadowPos = VsdxUtils.convertCartesianToPolar(shapeShdwOffsetX, shapeShdwOffsetY);
        // A black, opaque, unshifted, unscaled, unblurred shadow counts as none; otherwise type 1
        // gives an outer, 2 a perspective and 3 an inner shadow, and other types give none.
        if (shdwForegnd.equals(Color.BLACK) //
           && (shdwForegndTrans == 0) //
           && (shapeShdwOffsetX == 0 && shapeShdwOffsetY == 0) //
           && (ShapeShdwScaleFactor == 0) //
           && (shapeShdwBlur == 0.0) //
        ) {
            block.ShadowEffect = Shadow.NO_EFFECT;
        } else {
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

    // Builds the print layout of a page: scale, paper format and margins. The layout is marked
    // active only when something differs from the plain case.
    private SchemePageLayout convertPageLayout(VsdxPage page) {
        SchemePageLayout layout;
        double pageScale = VsdxUtils.convertDouble(page.PageScale, null);
        double drawingScale = VsdxUtils.convertDouble(page.DrawingScale, null);
        if (drawingScale == 0.0) {
            drawingScale = 1.0;
        }
        double valuePageScale;
        if ((Math.abs(drawingScale) > BaseGraphic.FloatTolerance)
            && (Math.abs(pageScale) > BaseGraphic.FloatTolerance)) {
            // The printing scale is the inverse of the drawing scale used for geometry: page scale
            // 1 over drawing scale 100 gives 0.01.
            valuePageScale = Math.abs(pageScale / drawingScale);
        } else {
            valuePageScale = 1.0;
        }
        if (valuePageScale == 0.0) {
            valuePageScale = 1.0;
        }
        // Page size in millimetres; a page without a size defaults to A4, 297 x 210 when landscape
        // and 210 x 297 otherwise.
        double pageWidth = 25.4 * VsdxUtils.convertDouble(page.PageWidth, null), //
               pageHeight = 25.4 * VsdxUtils.convertDouble(page.PageHeight, null);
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
            // Only exact matches select a preset scale: 0.01 gives 10 000 and preset 3, while 0.3
            // matches nothing and is stored as the factor 1/0.3.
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
            if (preScale >= 0) {
                layout.setScalePageType((byte) 1);
                layout.setScalePage(preScale);
            } else {
                layout.setScalePageType((byte) 2);
                layout.setScaleFloat(1.0 / valuePageScale);
            }
        }
        // Formats are detected from the rounded short and long sides: 210 x 297 gives 5 and 148 x
        // 210 gives 6; any other size is format 0 and stores width and height.
        if (pageWidth > 0.0 && pageHeight > 0.0) {
            layout.setActive(true);
            boolean portrait = (pageWidth < pageHeight);
            layout.setPortrait(portrait);
            int w = (int) Math.round(pageWidth);
            int h = (int) Math.round(pageHeight);
            int v1 = (portrait) ? w : h;
            int v2 = (portrait) ? h : w;
            int format = 0; // custom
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
        margin = (int) Math.ceil(25.4 * VsdxUtils.convertDouble(//
                (page.PageLeftMargin == null && defValues != null) ? defValues.get("PageLeftMargin") : page.PageLeftMargin, //
                null));
        layout.setLeftField(margin);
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

    // Parses the shape's raw foreign data as EMF or WMF; missing data or another format gives
    // null. WMF is sized from the data's stored extents.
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
            image = emfReader.parseWmfImage(bytes,
                    shape.foreignData.getExtentX(), shape.foreignData.getExtentY());
        }
        return image;
    }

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
            bg.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);
            boolean isPolyline = false;
            if (bg instanceof Polyline) {
                isPolyline = !(bg instanceof Polygon);
            }
            convertGluePoints(shape, bg, false, isPolyline);
        }
        emf.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);
        double ptX = emf.MaxPtX - emf.MinPtX;
        double ptY = emf.MaxPtY - emf.MinPtY;
        BaseGraphic.RealPoint shapeSizeMM = shape.getShapeSizeMM();
        // E.g. a 50 mm wide shape over a 100-unit wide image gives scaleX 0.5.
        // A content of zero width or height (one straight line) keeps its scale on that side.
        double scaleX = ptX != 0 ? shapeSizeMM.X / ptX : 1.0;
        double scaleY = ptY != 0 ? shapeSizeMM.Y / ptY : 1.0;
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

    // Page label for log lines, such as "Main (ID=5) ".
    private String getPageInfo(VsdxPage page) {
        assert page != null;
        return (page.Name == null ? "" : page.Name) //
                + " (ID=" + (page.ID) + ") ";
    }

    // Master label for log lines, such as "Box (ID=7) ".
    private String getMasterInfo(VsdxMaster master) {
        assert master != null;
        return (master.Name == null ? "" : master.Name) //
                + " (ID=" + (master.ID) + ") ";
    }

    // Shape label for warnings: the Visio ID, then the shape name and the scheme ID in parentheses
    // when either is known, such as "12 (Box id=345)".
    private String getShapeInfo(VsdxPage page, String sheet, BaseGraphic shape) {
        StringBuilder sb = new StringBuilder();
        sb.append(sheet);
        if ((sheet != null) && (page != null)) {
            VsdxShape[] findShapePath = page.findShapePath(sheet);
            if ((findShapePath != null) && (findShapePath.length > 0)) {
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

    // Joins the scheme objects of two Visio shapes for one connection and reports whether it
    // succeeded. Attempts go in order: matching glue points (when neither end is dynamic), a node
    // and line end inside the node's widened bounds, a line end on the other line's segment, a
    // point shared by both shapes, and last the target's connection point given by arcBranch.
    // Missing shapes or failure give a warning.
    private boolean connectShapes(VsdxPage page, String fromSheet, String toSheet, byte connectFrom, byte connectTo, String connectItem, boolean hasDynamicGlue, boolean dynamicGlueInArc, int arcBranch) {
        // Resolves the shape at the given index to its topmost known parent on the page
        final BiFunction<DoubleList, Integer, BaseGraphic> FindBaseGraphic = (entry, index) -> {
            if (index < 0 || entry == null) return null;
            var len = entry.size();
            if (index >= len) return null;
            var key = entry.get(index);
            var baseGraphic = pageShapes.get(key);
            while (parents.containsKey(key)) {
                key = parents.get(key);
                var parent = pageShapes.get(key);
                if (parent == null) break;
                baseGraphic = parent;
            }
            return baseGraphic;
        };

        boolean result = false;
        DoubleList firstEntry = SchemeUtils.isEmpty(fromSheet) ? null : visioShapesHash.get(fromSheet);
        DoubleList secondEntry = SchemeUtils.isEmpty(toSheet) ? null : visioShapesHash.get(toSheet);
        // Guides and shapes without text or drawable geometry produce no warning
        final Predicate<String> SkipConnectMessage = shapeID -> {
            VsdxShape[] findShapePath = page.findShapePath(shapeID);
            if (findShapePath != null && findShapePath.length > 0) {
                VsdxShape s = findShapePath[findShapePath.length - 1];
                if (s == null) return false;
                if ("Guide".equalsIgnoreCase(s.Type)) return true;
                else if ("Shape".equalsIgnoreCase(s.Type)) {
                    var paths = s.getVisiblePaths();
                    if (emptyText(s.getText()) && (paths == null || paths.size() == 0)) return true;
                    int cnt = paths == null ? 0 : paths.size();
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

        if (firstEntry == null || firstEntry.empty()) {

            if (!SkipConnectMessage.test(fromSheet)) {
                StringBuilder sb = new StringBuilder();
                sb.append("Отсутствует информация о первой фигуре соединения ").append(connectItem).append(" для фигур ");
                sb.append(getShapeInfo(page, fromSheet, null)).append(" и ");
                BaseGraphic shape = null;
                DoubleList entry = visioShapesHash.get(toSheet);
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
                    shape1 = FindBaseGraphic.apply(firstEntry, j);
                    if (shape1 == null) continue;
                    int gpCount1 = shape1.GluePoints == null ? 0 : shape1.GluePoints.size();
                    if (gpCount1 == 0) continue;
                    for (int k = 0; k < count2; k++) {
                        shape2 = FindBaseGraphic.apply(secondEntry, k);
                        if (shape2 == null) continue;
                        int gpCount2 = shape2.GluePoints == null ? 0 : shape2.GluePoints.size();
                        if (gpCount2 == 0) continue;
                        result = glueShapes(shape1, shape2, connectFrom, connectTo, GLUE_TOLERANCE);
                        if (result) break;
                    }
                    if (result) break;
                }
            if (!result) {
                // Becomes true when both objects of some pair are lines, which enables the
                // line-on-line attempt.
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

                        // The ends' dynamic flags follow the roles: a node as first shape uses the
                        // first end's flag, a node as second shape the second end's.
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
                            node = shape2;
                            isDynamic = dynamicGlueInArc;
                        }

                        if (node != null && arc != null) {
                            // When only one end is dynamic and this node is not, stored glue
                            // points are tried first; a second shape without any skips the pair.
                            if (!isDynamic && hasDynamicGlue != dynamicGlueInArc) {
                                int gpCount2 = shape2.GluePoints == null ? 0 : shape2.GluePoints.size();
                                if (gpCount2 == 0) continue;
                                result = glueShapes(shape1, shape2, connectFrom, connectTo, GLUE_TOLERANCE);
                                if (result) break;
                            }
                            // The node's origin in page coordinates, used to pick the line end
                            // nearer the node.
                            insPt[0] = 0;
                            insPt[1] = 0;
                            insPt = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(node), insPt);
                            int count = arc.GluePoints == null ? 0 : arc.GluePoints.size();
                            // Lines always have at least their two end glue points from
                            // convertGluePoints.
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
                            rect.Left -= rectSize * RECT_TOLERANCE;
                            rect.Right += rectSize * RECT_TOLERANCE;
                            rect.Top -= rectSize * RECT_TOLERANCE;
                            rect.Bottom += rectSize * RECT_TOLERANCE;
                            if (SchemeEngine.IsPointInRect(rect.Left, rect.Top, rect.Right, rect.Bottom, firstPt[0], firstPt[1]) || SchemeEngine.IsPointInRect(rect.Left, rect.Top, rect.Right, rect.Bottom, lastPt[0], lastPt[1])) {
                                AffineTransform tm;
                                // Use the arc end that is closer to the node origin
                                if (SchemeUtils.distance(insPt[0], insPt[1], firstPt[0], firstPt[1]) < SchemeUtils.distance(insPt[0], insPt[1], lastPt[0], lastPt[1])) {
                                    lastPt = firstPt;
                                    arcGP2 = arcGP1;
                                }

                                // The chosen line end is taken into the node's own coordinates,
                                // where new glue points are stored.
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

                                // A curve meeting a static node gets a fixed glue point at its
                                // end, joined by glueShapes; every other case uses the node's
                                // dynamic glue point and shares one join ID with the line end.
                                if ((arc instanceof Spline) && (!isDynamic)) {

                                    node.addGluePoint(lastPt[0], lastPt[1]);
                                    result = glueShapes(shape1, shape2, connectFrom, connectTo, GLUE_TOLERANCE);
                                } else {
                                    node.addDynamicGluePoint();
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
                // Tries both directions, connector end on the other line and the reverse, for
                // every pair in which both objects are lines.
                if (line2line) {
                    final BaseGraphic bg1 = shape1;
                    final BaseGraphic bg2 = shape2;
                    // Glues an end of the connector that lies on a segment of the other line
                    final BiPredicate<BaseGraphic, BaseGraphic> GlueLines = (connector, shape) -> {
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

                        var glue = shape.getGluePoint(point[0], point[1]);
                        if (glue == null) shape.addGluePoint(point[0], point[1]);
                        return glueShapes(shape, connector, connectFrom, connectTo, GLUE_TOLERANCE);
                    };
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
                    if (list1 == null || list2 == null) return null;
                    for (var p1 : list1)
                        for (var p2 : list2) {
                            if (SchemeUtils.isEqual(p1, p2, BaseGraphic.FloatTolerance)) return p1;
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
                        if (p == null) {
                            p = findPoint.apply(gluePoints1, vertices2);
                            if (p == null) p = findPoint.apply(vertices1, gluePoints2);
                            if (p == null) p = findPoint.apply(vertices1, vertices2);
                        }
                        // arcBranch is a zero-based glue point index of the second shape from the
                        // connect record; that point in page coordinates is used when nothing else
                        // matched.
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
                            // Reuses a glue point at the given local point when one matches,
                            // otherwise adds one and returns it.
                            BiFunction<BaseGraphic, BaseGraphic.RealPoint, BaseGraphic.GluePoint> GetGluePoint = (shape, point) -> {
                                if (shape == null) return null;
                                if (shape.GluePoints == null) shape.GluePoints = new ArrayList<>();
                                else {
                                    for (var gp : shape.GluePoints) {
                                        if (SchemeUtils.isEqual(point.X, gp.ptX) && SchemeUtils.isEqual(point.Y, gp.ptY))
                                            return gp;
                                    }
                                }
                                int cnt = shape.GluePoints.size();
                                shape.addGluePoint(point.X, point.Y);
                                return shape.GluePoints.get(cnt);
                            };

                            double[] pnt = new double[2];
                            AffineTransform tm;
                            BaseGraphic.GluePoint gp1 = null, gp2 = null;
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
                                // The join ID of the first point is kept if set, then that of the
                                // second, else a new one, so existing joins are extended rather
                                // than split.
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
                // The message names which side has no object, or says that both existed but could
                // not be joined.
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

    //region Private methods
    //--------------------------------------------------------------------------------------------------------------------------------------------------

    private void gluePageShapes(VsdxPage page){
        // Nothing happens without connect rows and without formula links.
        if (page == null || page.connects == null && shapeConnects.isEmpty())
            return;


        // Suffix for messages naming page and ID.
        String pageInfo = " (" + page.Name + " [" + page.ID + "]) ";

        // Joined pairs are tracked only when formula links exist, since only they need it.
        Map<String, Set<String>> connected = shapeConnects.isEmpty() ? null : new HashMap<>();

        // A pair counts as joined in either direction.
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
            // The target connection point: "Connections.X4" gives index 3, and a named row such as
            // "Connections.Right.X" is looked up by name on the target shape; anything else leaves
            // -1.
            int toCellIdx = -1;
            if (connect.ToCell != null && connect.ToCell.startsWith(findStr)){
                idx1 = findStr.length();
                idx2 = connect.ToCell.indexOf(".X", idx1);
                if (idx2 < 0)
                    idx2 = connect.ToCell.indexOf(".Y", idx1);
                if (idx2 > idx1){
                    String n = connect.ToCell.substring(idx1, idx2);
                    VsdxShape[] path = page.findShapePath(connect.ToSheet);
                    if (path != null && path.length > 0){
                        VsdxShape s = path[path.length - 1];
                        toCellIdx = s.getConnectionPointIndexByName(n);
                    }
                }
                else{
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

                // A numeric "Connections.X" reference is parsed again here, which only confirms
                // the index found above.
                String s = connect.ToCell.startsWith("Connections.X") ? connect.ToCell.substring("Connections.X".length()) : "";
                try{
                    int i0 = Integer.parseInt(s);
                    if (i0 > 0)
                        toCellIdx = i0 - 1;
                }
                catch (Exception ignored){
                }
            }

            // Both ends of a connect row move with the glued object; the label counts rows from 1.
            if (connectShapes(page, connect.FromSheet, connect.ToSheet, BaseGraphic.GluePoint.gpfMoveWithGluedObject,
                    BaseGraphic.GluePoint.gpfMoveWithGluedObject, (i + 1) + pageInfo, fromDyn, toDyn, toCellIdx))
                if (connected != null){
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

        // Formula links join only pairs not already joined by a connect row; the linked shape's
        // glue point moves with its own object.
        for (Map.Entry<String, List<ConnectToInfo>> entry : shapeConnects.entrySet()){
            String shapeFrom = entry.getKey();
            List<ConnectToInfo> shapes = entry.getValue();
            assert shapes != null;

            for (ConnectToInfo shapeToInfo : shapes){
                if (CheckConnected.test(shapeFrom, shapeToInfo.shapeTo))
                    continue;

                // A named connection row is turned into an index on the target shape.
                if (shapeToInfo.gluePointIdx < 0 && shapeToInfo.gluePointName != null && !shapeToInfo.gluePointName.isEmpty()){
                    VsdxShape[] path = page.findShapePath(shapeToInfo.shapeTo);
                    if (path != null && path.length > 0){
                        VsdxShape s = path[path.length - 1];
                        shapeToInfo.gluePointIdx = s.getConnectionPointIndexByName(shapeToInfo.gluePointName);
                    }
                }

                connectShapes(page, shapeFrom, shapeToInfo.shapeTo, BaseGraphic.GluePoint.gpfMoveWithObject, BaseGraphic.GluePoint.gpfMoveWithGluedObject, pageInfo, false, false, shapeToInfo.gluePointIdx);
            }
        }
    }

    // Nodes are closed figures (rectangles, polygons, regions) and blocks that do not look like
    // lines.
    private boolean shapeIsNode(BaseGraphic shape){
        if (shape == null)
            return false;
        if (shape instanceof GraphicBlock)
            return !shapeIsArc(shape);

        return shape instanceof Rectangle || shape instanceof Polygon || shape instanceof Region;
    }

    // A block looks like a line when it holds at most one straight two-vertex line and otherwise
    // only attribute definitions, so a block with no children also qualifies. Outside blocks, open
    // polylines, curves included, are lines.
    private boolean shapeIsArc(BaseGraphic shape){
        if (shape == null)
            return false;
        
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

    // Collects glue points and open-line end points of an object and all its children in page
    // coordinates, composing each parent's transform with the child's.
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

    // Joins the first pair of glue points of the two objects that lie closer than the tolerance in
    // page coordinates. Both points get their flags and a common join ID, reusing an existing one;
    // false means no pair was close enough.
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

    // Rounds the absolute value to the nearest multiple of the step, so the sign is always
    // dropped: 0.37 becomes 0.4 and -0.26 becomes 0.3. With clearSign, values below one step
    // become 0 directly.
    private double roundWithTol(double value, double tol, boolean clearSign){
        return clearSign && Math.abs(value) < tol ? 0 : tol * Math.round(Math.abs(value) / tol);
    }

    // Two existing attribute definitions give 3, so new captions continue the numbering; a null
    // parent gives 1.
    private int getNextAttIdx(GraphicBlock parent){
        int index = 0;
        if (parent != null && parent.Objects != null)
            for (BaseGraphic child : parent.Objects){
                if (child instanceof AttributeDef)
                    index++;
            }

        return index + 1;
    }

    // Maps a point from a shape's local inches into its parent's coordinates, turning about the
    // local pin and mirroring where flipped, with Y reversed. Without angle or flips, pin (2, 3),
    // local pin (1, 1) and point (0.5, 0.5) give (1.5, -2.5).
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

    
    private void convertText(VsdxShape shape, String textValue, GraphicBlock parent,
                             boolean local, boolean singleText, boolean asPar,
                             boolean canInscribe, boolean fakeBlock, BaseGraphic.RealPoint parentSize, BaseGraphic.RealPoint blockShift, BaseGraphic textBg) {

        // Shapes whose geometry could not be converted get no text.
        if (shape.InvalidConverting) return;

        // Relative tolerance for deciding whether a text block coincides with its shape and can be
        // fitted into it.
        double TEXT_INSCRIBE_TOL = 0.25;

        // Only local calls convert empty text, using a single space, so groups get an empty
        // attribute.
        if (!local && (textValue == null || textValue.isEmpty())) return;

        ConvertTextLocal l = new ConvertTextLocal();

        l.Text = (textValue == null || textValue.isEmpty()) ? " " : textValue;
        List<String> strings = SchemeUtils.getStrings(l.Text);
        assert strings != null;
        if (strings.size() == 1) l.Text = strings.get(0);

        // Text counts as empty only when it is a single line of whitespace.
        l.Empty = strings.size() > 1 ? false : l.Text.trim().isEmpty();

        // Hidden text is dropped when it would be a paragraph; attributes keep it and are marked
        // invisible later.
        if (shape.isHideText() && asPar) return;

        VsdxCharacter partCharacter = null;
        VsdxParagraph partParagraph = null;
        List<VsdxShape.VsdxTextPart> textParts = shape.getTextParts();
        // With a single text run, its own character and paragraph rows are used instead of the
        // shape's preferred ones.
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

        // A text transform row gives the text block its own size; otherwise the text block is the
        // shape.
        BaseGraphic.RealPoint lTextSize = l.IsTextTransformRow ? new BaseGraphic.RealPoint(inchToMM(shape.TxtWidth, shape), inchToMM(shape.TxtHeight, shape)) : l.Size;
        l.TextWidth = lTextSize.X;
        l.TextHeight = lTextSize.Y;

        if (l.IsTextTransformRow) {
            l.TextPinX = VsdxUtils.convertDouble(shape.TxtPinX, shape);
            l.TextPinY = VsdxUtils.convertDouble(shape.TxtPinY, shape);
            l.TextLocX = VsdxUtils.convertDouble(shape.TxtLocPinX, shape);
            l.TextLocY = VsdxUtils.convertDouble(shape.TxtLocPinY, shape);
            // Centre of the text block in the shape's frame: text pin 1 in, local text pin 0.5 in
            // and width 25.4 mm give 12.7 + 12.7 = 25.4 mm.
            l.TextX = SchemeUtils.inchToMM(l.TextPinX - l.TextLocX) + 0.5 * l.TextWidth;
            l.TextY = SchemeUtils.inchToMM(l.TextPinY - l.TextLocY) + 0.5 * l.TextHeight;
        } else {
            l.TextX = 0.5 * l.Size.X;
            l.TextY = 0.5 * l.Size.Y;
        }

        // True when the text block matches its shape closely enough to be fitted into it.
        // Paragraphs need exactly the shape's width; others need width and height within 25
        // percent. Both need a centre within 12.5 percent: a 36 mm block on a 40 mm shape passes.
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
        // A "#" value is a colour; a number is a palette index, looked up one lower in the
        // document colours and then the system colours, so "5" reads entry "4". "0" means no
        // background.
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
            // A background at 100% transparency (the cell is a fraction, 1 within 0.001) is
            // dropped, so it counts as no background.
            if (SchemeUtils.isEqualOrMore(transparency, 1.0, 0.001))
                shapeTextBkgnd = null;
        }

        final Color fontBgColor = shapeTextBkgnd;

        // Copies the first tab stop, or the default tab stop, and the text margins to the
        // paragraph, each scaled like fonts.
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

        // Several lines, or any attribute text that is not empty, go through setMLineText; a
        // single line uses setText, and its distance radius is generated unless the text is being
        // fitted.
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

        // Builds lines and runs from Visio text parts, keeping fonts, colours and paragraph
        // formatting per run. Returns false when the simple setup suffices, so the caller falls
        // back to SetLines.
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
                        newParagraph = !part1.pp.equals(curPP);
                        curPP = part1.pp;
                    }

                    // A new line starts at an explicit line break, at a change of paragraph row,
                    // or at the first part.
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
                        // A negative line spacing is copied as is; positive values become a ratio
                        // to the font height when runs are added.
                        if (curLineSpacing < 0.0) curLine.paragraphLine.lineSpacing = curLineSpacing;

                        // Visio alignment 0 maps to 0, 2 to 1, 3 to 3, all others to 2, the same
                        // mapping used for the whole paragraph.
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
                    partLine.fontHeight = roundWithTol(currentScale1 * SchemeUtils.inchToMM(curFontHeight), SIZE_STEP, false);
                    byte lFontStyle = (byte) VsdxUtils.convertDouble(curCharacter.Style, shape);
                    partLine.fontStyle = 0;
                    // Style bits 1, 2 and 4 are copied; double underline also sets 4, and any
                    // strikethrough sets 8.
                    if ((lFontStyle & 1) == 1) partLine.fontStyle |= 1;
                    if ((lFontStyle & 2) == 2) partLine.fontStyle |= 2;
                    if ((lFontStyle & 4) == 4) partLine.fontStyle |= 4;
                    if ("1".equals(curCharacter.DoubleULine)) partLine.fontStyle |= 4;
                    if ("1".equals(curCharacter.Strikethru) || "1".equals(curCharacter.DoubleStrikethrough))
                        partLine.fontStyle |= 8;
                    // Position "1" gives ssScript 2 and "2" gives 1.
                    if ("1".equals(curCharacter.Pos)) partLine.ssScript = 2;
                    else if ("2".equals(curCharacter.Pos)) partLine.ssScript = 1;

                    partLine.fontColor = shape.parseColor(curCharacter.Color);
                    // A run without colour takes the current layer's fill colour.
                    if (partLine.fontColor == null) {
                        PhxLayer curLayer = layers.get(currentLayerID);
                        partLine.fontColor = curLayer == null ? null : curLayer.bColor;
                    }

                    SetTextBlockProps.accept(null);
                    curLine.Text = curLine.Text + curCharacter.applyCase(part1.text);
                    partLine.fontBgColor = fontBgColor;
                    RectTextLine.PartTextLine lastPart = (curLine.Parts.isEmpty()) ? null : curLine.Parts.get(curLine.Parts.size() - 1);
                    // Adjacent runs with the same font are merged, but tabs always stay separate
                    // runs.
                    if ((lastPart != null) && partLine.sameFont(lastPart) &&
                            (!"\t".equals(lastPart.text)) && (!"\t".equals(part1.text))) {
                        lastPart.text = lastPart.text + curCharacter.applyCase(part1.text);
                    } else {
                        partLine.text = curCharacter.applyCase(part1.text);
                        curLine.Parts.add(partLine);
                        if((curLineSpacing > 0.0) && (curFontHeight > 0.0)) {
                            // A positive line spacing becomes a negative ratio to the font height:
                            // 0.2 in over 0.1667 in gives about -1.2, and the most negative value
                            // on a line wins.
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
        l.FontStyle = (byte) VsdxUtils.convertDouble(shapeCharacter.Style, shape);
        l.fStyle = 0;
        if ((l.FontStyle & 1) == 1) l.fStyle |= 1;
        if ((l.FontStyle & 2) == 2) l.fStyle |= 2;
        if ((l.FontStyle & 4) == 4) l.fStyle |= 4;
        if ("1".equals(shapeCharacter.Strikethru)) l.fStyle |= 8;

        l.FontScale = VsdxUtils.convertDouble(shapeCharacter.FontScale, shape);
        // When the layer governs colour, the paragraph gets no font colour of its own.
        if (currentLayerColor) l.FontColor = null;
        else l.FontColor = shape.parseColor(shapeCharacter.Color);

        assert shapeParagraph != null;
        l.HorzAlign = SchemeUtils.convertInt(shapeParagraph.HorzAlign);
        l.VertAlign = SchemeUtils.convertInt(shape.VerticalAlign);

        l.IsSingle = singleText && (!local);
        // IsRoot and Att are set below: a root text is one without a parent, and only a paragraph
        // (asPar) has no attribute.
        l.CalcTextPos = parent == null || asPar || !canInscribe;
        // With a text transform row, the position is also calculated when the shape has a control
        // section, when the text block cannot be fitted into the shape, or when the parent's
        // centre is shifted.
        if (l.IsTextTransformRow) {
            if (!l.CalcTextPos) l.CalcTextPos = shape.hasControlSection;
            if (!l.CalcTextPos) l.CalcTextPos = !CheckTextInscribe.test(asPar);
            if (!l.CalcTextPos)
                l.CalcTextPos = (parent != null) && (parent.TransProps != null) && ((!SchemeUtils.isEqual(parent.TransProps.CenterX, 0.0)) || (!SchemeUtils.isEqual(parent.TransProps.CenterY, 0.0)));
        }

        // Embedded text is kept unless single text without a transform row needs a calculated
        // position, is a paragraph or is a callout.
        boolean asTextShape = (textBg != null);
        if (asTextShape && (l.CalcTextPos || asPar || "Callout".equals(shape.msvStructureType)) && l.IsSingle && !l.IsTextTransformRow)
            asTextShape = false;

        // Paragraph or AttributeDef!
        if (!asPar) {
            // Attributes get the next free caption number in their parent.
            l.Att = asTextShape ? new EmbeddedText() : new AttributeDef();
            l.Att.setCaption(DEF_ATT_CAPTION + " " + getNextAttIdx(parent));
            l.Par = l.Att;
        } else {
            l.Par = asTextShape ? new EmbeddedText() : new Paragraph();
            l.Att = null;
        }

        l.Par.AutoSize = USE_AUTO_SIZE;
        l.Par.setEngine(engine);
        l.Par.ID = Core.generateId();
        // A shape that produced no figure is linked to its text.
        if (shape.avesID == 0) shape.avesID = l.Par.ID;

        convertEffects(shape, l.Par);

        pageShapes.put(l.Par.ID, l.Par);

        double currentScale = isEmbeddingsVsdx ? koefScale : currentPageScale;
        // Font size 0.1667 in at scale 1 gives 4.23 mm, rounded to 4.2 mm; a zero size leaves the
        // paragraph's own height.
        l.FontHeight = roundWithTol(currentScale * SchemeUtils.inchToMM(l.FontSize), SIZE_STEP, false);
        if (l.FontHeight > 0.0) l.Par.lfHeight = l.FontHeight;
        if ((l.FontScale >= MIN_FONT_SCALE) && (l.FontScale <= MAX_FONT_SCALE)) l.Par.WidthScale = l.FontScale;
        // A positive line spacing becomes a negative ratio to the font size; zero leaves the
        // paragraph's default.
        double spLine = VsdxUtils.convertDouble(shapeParagraph.SpLine, shape);
        if (spLine < 0) l.Par.LineSpacing = spLine;
        else if ((spLine > 0) && (l.FontSize > 0.0)) l.Par.LineSpacing = (-spLine) / l.FontSize;

        l.Par.Lines = new Paragraph.Lines();
        l.Par.Lines.Engine = this.engine;
        if (l.FontName != null) l.Par.Lines.FontName = l.FontName;
        l.Par.Lines.FontSize = SchemeUtils.inchToPT(l.FontSize);
        l.Par.Lines.FontStyle = l.fStyle;
        l.Par.Lines.FontColor = l.FontColor;

        // Text transparency comes from character row "0", or from the shape's default character.
        VsdxCharacter c0 = shape.getCharacter("0");
        if (c0 == null) c0 = shape.Character;
        if (c0 != null) {
            double transparency = VsdxUtils.convertDouble(c0.ColorTrans, shape);
            if (transparency > 0.0) {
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
        // Vertical alignment 0 maps to 0, 2 to 1, anything else to 2.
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

        // Top-level texts become type 223 objects for paragraphs and 225 for attributes; they join
        // the page list only after positioning succeeds.
        l.IsRoot = parent == null;
        if (l.IsRoot && !asTextShape) { // Add SchemeObjects
            int bgType = (l.Att == null) ? 223 : 225;
            l.SchemeObject = new SchemeObject(l.Par.ID, bgType);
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
        // Paragraphs of shapes with relationship rows serve as container targets when nothing else
        // was stored for the shape.
        if (l.Att == null && hasRelationships && !containerObjects.containsKey(shape.ID)) {
            containerObjects.put(shape.ID, l.Par);
            containerObjectsByName.put(shape.Name, l.Par);
        }

        try {
            boolean hasTransform = false;
            // Attributes fitted into their shape take the text block's size; a text angle rotates
            // them instead and turns fitting off. The angle's sign flips when exactly one axis is
            // flipped.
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
                // Single text without a transform row is placed like the shape through
                // transformBG.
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
                    // The text block is placed through explicit point transforms only when it
                    // differs from the shape in pin, local pin or size and some angle is present.
                    hasTransform = l.IsTextTransformRow && ((!SchemeUtils.isEqual(pin, txtPin)) || (!SchemeUtils.isEqual(locPin, txtLocPin)) || (!SchemeUtils.isEqual(size, txtSize)));
                    hasTransform = hasTransform && (hasShapeAngle || hasTxtAngle);
                    boolean hasParentAngle = (parent != null) && (parent.TransProps != null) && (!SchemeUtils.isEqual(parent.TransProps.Angle, 0.0));
                    boolean attrAndHasGeometry = !asPar && (shape.getVisiblePaths().size() > 0) && l.IsTextTransformRow;
                    if (hasTransform) {
                        // Centre of the text block in text-local inches, adjusted by the centre
                        // shift.
                        BaseGraphic.RealPoint txtP = new BaseGraphic.RealPoint(txtSize.X / 2.0, txtSize.Y / 2.0);
                        txtP.X += SchemeUtils.mmToInch(l.CenterShift.X);
                        txtP.Y -= SchemeUtils.mmToInch(l.CenterShift.Y);
                        BaseGraphic.RealPoint txtP1 = transformPoint(txtPin, txtLocPin, angle, false, false, txtP);
                        if (asParOrSingle) {
                            txtP1.Y = -txtP1.Y;
                            txtP1 = transformPoint(pin, locPin, shapeAngle, flipX, flipY, txtP1);
                        } else {
                            // An attribute of a shape with geometry is shifted by the geometry
                            // bounds relative to the parent's width.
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
                        // The result in millimetres is moved by half the parent size, like other
                        // figures.
                        l.Par.OrgX = SchemeUtils.inchToMM(txtP1.X);
                        l.Par.OrgY = SchemeUtils.inchToMM(txtP1.Y);
                        if (parentSize != null) {
                            l.Par.OrgX += -0.5 * parentSize.X;
                            l.Par.OrgY += 0.5 * parentSize.Y;
                        }
                        if (l.Par.TransProps == null) l.Par.TransProps = new TransformProps();
                        l.Par.TransProps.CenterX = 0.0;
                        l.Par.TransProps.CenterY = 0.0;
                        int signAngle = 1;
                        if (flipX ^ flipY) signAngle = -1;
                        // Under a rotated parent, text that is neither a paragraph nor single
                        // takes only its own angle; otherwise the shape's angle is added.
                        l.Par.TransProps.Angle = !asParOrSingle && hasParentAngle ? SchemeUtils.convertAngle(signAngle * angle) : SchemeUtils.convertAngle(signAngle * angle + shapeAngle);
                    } else {
                        // Without such a transform the origin comes from pins: pin X 50 mm, local
                        // pin 25 mm and text centre 25 mm with no parent size give OrgX 50 mm.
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
                        if (Math.abs(l.Angle) < BaseGraphic.FloatTolerance) {
                            l.Center = new BaseGraphic.RealPoint(
                                    l.Center.X + l.Par.TransProps.CenterX,
                                    l.Center.Y + l.Par.TransProps.CenterY);
                        }

                        l.Par.OrgX = l.PinX - l.LocPinX + l.TextX - 0.5 * parentSize.X - l.ParentCenter.X - l.Center.X - blockShift.X;
                        l.Par.OrgY = -(l.PinY - l.LocPinY + l.TextY - 0.5 * parentSize.Y) - l.ParentCenter.Y - l.Center.Y -
                                blockShift.Y;

                        // A vertically flipped shape moves its text down by the text height,
                        // except for embedded text.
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

            // Embedded text positions are made relative to their host figure, and a rotated host's
            // angle and rotated centre are taken off.
            if (asTextShape) { // correct shape!
                assert textBg != null;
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
            // When conversion was marked invalid, the text is removed from its parent. Otherwise
            // top-level texts join the page list, paragraphs and texts of shapes without paths get
            // glue points, and the text is registered under the shape's ID.
            if (shape.InvalidConverting) {
                if ((parent != null) && (parent.Objects != null))
                    parent.Objects.remove(l.Par);
            } else {
                if (l.IsRoot && (l.SchemeObject != null)) pageObjects.add(l.SchemeObject);
                if (asPar || shape.getVisiblePaths().empty()) // not for complex attributes
                    convertGluePoints(shape, l.Par, parent == null, false);
                if (!local) {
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

    // Adds one default text attribute, "Атрибут 1", styled from the shape's preferred character
    // row, to a master block that has no attribute yet. A block made of a single short open line
    // gets none.
    private void addTextToMaster( VsdxShape shape, GraphicBlock parent ) //Добавление текста в общем стиле
        {
        if( shape == null || parent == null || parent.Objects == null || parent.Objects.isEmpty() ) return;

        if( shape.InvalidConverting ) return;   //Сущность катастрофически не понимает геометрию фигуры, нет смысла пытаться подписать

        for(BaseGraphic bg: parent.Objects)
            if( bg instanceof AttributeDef ) return;

        if( parent.Objects.size() == 1 )
            {
            BaseGraphic bg = parent.Objects.get(0);
            if( bg instanceof Polyline && !(bg instanceof Polygon) && !(bg instanceof Region) && bg.getVerticesCount() <= MAX_POLY_POINTS_COUNT ) return;
            }
        AttributeDef lAtt = new AttributeDef();

        VsdxCharacter shapeCharacter = shape.getCharacter( shape.PreferredCharacterIX );
        String lFontName = shapeCharacter.Font; //Font
        double lFontSize = VsdxUtils.convertDouble(shapeCharacter.Size, shape ); //Font
        byte lFontStyle = (byte)VsdxUtils.convertDouble(shapeCharacter.Style, shape ); //Style
        // Биты начертания: 1, 2, 4 из Style, 8 - зачёркивание
        byte lfStyle = 0;
        if( (lFontStyle & 1) == 1 ) lfStyle |= 1;
        if( (lFontStyle & 2) == 2 ) lfStyle |= 2;
        if( (lFontStyle & 4) == 4 ) lfStyle |= 4;
        if( "1".equals( shapeCharacter.Strikethru ) ) lfStyle |= 8;
        double lFontScale = VsdxUtils.convertDouble(shapeCharacter.FontScale, shape ); //FontScale
        Color lFontColor = this.currentLayerColor ? null : shape.parseColor( shapeCharacter.Color ); //Color

        lAtt.setCaption( DEF_ATT_CAPTION + " 1" );
        lAtt.setEngine( engine );
        lAtt.ID = Core.generateId();

        double currentScale = this.isEmbeddingsVsdx? this.koefScale : this.currentPageScale;   //В зависимости от того, какая страница Visio(embedded или нет) применяется масштаб.

        double lFontHeight = roundWithTol( currentScale * SchemeUtils.inchToMM( lFontSize ), SIZE_STEP, false );
        if( lFontHeight > 0 )
            {
            lAtt.lfHeight = lFontHeight;
            }
        if( lFontScale >= MIN_FONT_SCALE && lFontScale <= MAX_FONT_SCALE )
            {
            lAtt.WidthScale = lFontScale;
            }



        lAtt.Lines = new Paragraph.Lines();
        lAtt.Lines.Engine = engine;

        if( lFontName != null ) lAtt.Lines.FontName = lFontName;
        lAtt.Lines.FontSize = SchemeUtils.inchToPT( lFontSize );

        lAtt.Lines.FontStyle = lfStyle;
        lAtt.Lines.FontColor = lFontColor;

        lAtt.Align = 2;
        lAtt.LayerID = currentLayerID;

        boolean isTextTransformRow = shape.hasTextTransform();
        BaseGraphic.RealPoint lSize = shape.getShapeSizeMM();
        BaseGraphic.RealPoint lTextSize = isTextTransformRow ? new BaseGraphic.RealPoint( inchToMM( shape.TxtWidth, shape ), inchToMM( shape.TxtHeight, shape ) ) : new BaseGraphic.RealPoint( lSize );
        RectTextLine line = new RectTextLine();
        line.Text = " "; //Заглушка для генерации верной стартовой позиции
        lAtt.Lines.add( line );
        lAtt.Lines.applyFontToLines();
        // The attribute's height is 1.3 font heights, or 5 mm without a font height, times
        // WidthScale, and its width is half of that: a 3.5 mm font at scale 1 gives 4.55 x 2.275
        // mm.
        double lAttSideY = lAtt.WidthScale * (lAtt.lfHeight > 0 ? 1.3 * lAtt.lfHeight : 5);
        lAtt.SideY = lAttSideY;
        lAtt.SideX = lAttSideY / 2;
        line.SideX = lAtt.SideX;
        line.SideY = lAtt.SideY;
        if( isTextTransformRow )
            {
            lAtt.genDistRadius( true );
            double lTextPinX = VsdxUtils.convertDouble(shape.TxtPinX, shape );
            double lTextPinY = VsdxUtils.convertDouble(shape.TxtPinY, shape );
            double lTextLocX = VsdxUtils.convertDouble(shape.TxtLocPinX, shape );
            double lTextLocY = VsdxUtils.convertDouble(shape.TxtLocPinY, shape );
            double lTextX = SchemeUtils.inchToMM( lTextPinX - lTextLocX ) + 0.5 * lTextSize.X;
            double lTextY = SchemeUtils.inchToMM( lTextPinY - lTextLocY ) + 0.5 * lTextSize.Y;
            VsdxUtils.VsdxTransformProps props = VsdxUtils.getTransformPropsMM( shape, lSize, null, false );
            // With a text transform row, the text centre is taken into the block's coordinates to
            // decide where the label sits.
            AffineTransform TM = props.genTransform( true, true, true, true );
            double[] pt = new double[2];
            pt[0] = lTextX - 0.5 * lSize.X;
            pt[1] = -lTextY + 0.5 * lSize.Y;
            pt = SchemeEngine.MulPointsTM( TM, pt );
            pt[0] -= parent.OrgX;
            pt[1] -= parent.OrgY;
            // Places the label outside the block unless its centre lies within the block's height
            // and the label fits. The quarter-turn of the angle sets the side: horizontal turns
            // put it above or below the bounds, vertical ones centre it and rotate it by 90
            // degrees per turn.
            BiPredicate<Double, Double> SnapToParent = ( PtX, PtY ) ->
                {
                int lAxis = (int)(Math.round( props.Angle / 90 ) % 4);
                lAtt.OrgX = PtX;
                boolean lHorz = (lAxis == 0 || lAxis == 2);
                double lMinPtX = parent.MinPtX;
                double lMinPtY = parent.MinPtY;
                double lMaxPtX = parent.MaxPtX;
                double lMaxPtY = parent.MaxPtY;
                double lSidesX = lMaxPtX - lMinPtX;
                double lSidesY = lMaxPtY - lMinPtY;
                double lOrgY;
                if( lHorz )
                    {
                    double tol = 1e-6;
                    if( tol + Math.abs( PtY ) < 0.5 * lSidesY && tol + lAttSideY < lSidesY && tol + lAttSideY < lSidesX ) return false;
                    lOrgY = PtY < 0 ? -0.5 * lSidesY - lAttSideY : 0.5 * lSidesY;
                    if( lAxis == 2 ) lOrgY += lAttSideY;
                    }
                else
                    {
                    lOrgY = 0.5 * lAtt.SideX;
                    if( lAxis == 1 ) lOrgY = -lOrgY;
                    }
                lAtt.OrgY = lOrgY;
                if( lAxis != 0 )
                    {
                    if( lAtt.TransProps == null ) lAtt.TransProps = new TransformProps();
                    lAtt.TransProps.Angle = lAxis * 90;
                    }
                return true;
                };
            if( !SnapToParent.test( pt[0], pt[1] ) )
                {
                lAtt.Inscribe = true; //Позиционируемся по центру
                }
            }
        else
            {
            lAtt.Inscribe = true; //Позиционируемся по центру
            }
        // Fitted attributes never resize themselves.
        if( lAtt.Inscribe ) lAtt.AutoSize = false;
        parent.Objects.add( lAtt );
        }

    private static BufferedImage getTransformedImage(BufferedImage image, double scaleX,
                                           double scaleY, double tX, double tY) 
        {
        if (image == null) 
            {
            return null;
            }
        AffineTransform transform = new java.awt.geom.AffineTransform();
        if (!(scaleX == 1.0 && scaleY == 1.0)) 
            {
            transform.scale(scaleX, scaleY);
            }
        if (!(tX == 0 && tY == 0)) 
            {
            transform.translate(tX, tY);
            }
        AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
        op.filter(image, result);
        return result;
        }



    // Builds an image from bitmap foreign data, cropped and sized to the shape. Zero image sizes
    // or unreadable data give null. Cropping narrows sizeShape, which is why callers pass a copy.
    private PhxImage convertBitmapShape( VsdxShape shape, BaseGraphic.RealPoint sizeShape )
        {
        if( shape == null || shape.foreignData == null ) return null;
        final byte[] bytes = shape.foreignData.getRawData();
        if( bytes == null || bytes.length == 0 ) return null;

        double imgWidth = inchToMM( shape.ImgWidth, shape ); //Ширина в миллиметрах(MM) масштаб независимо
        double imgHeight = inchToMM( shape.ImgHeight, shape ); //Высота в миллиметрах(MM) масштаб независимо
        if( imgWidth == 0 || imgHeight == 0 ) return null;

        double imgOffsetX = inchToMM( shape.ImgOffsetX, shape ); //Смещение(OffsetX) в миллиметрах(MM) масштаб независимо
        double imgOffsetY = inchToMM( shape.ImgOffsetY, shape ); //Смещение(OffsetY) в миллиметрах(MM) масштаб независимо

        assert sizeShape != null;

        BiPredicate<Double, Double> IsEqual = ( v1, v2 ) -> Double.compare( v1, v2 ) == 0;

        PhxImage image = new PhxImage();
        image.setEngine( engine );

        // Cropping is needed when the shape and image sizes differ or the image is offset within
        // the shape.
        boolean needTransform =
                !IsEqual.test( sizeShape.X, 0.0 ) && !IsEqual.test( sizeShape.Y, 0.0 )
                        && !IsEqual.test( imgWidth, 0.0 )
                        && !IsEqual.test( imgHeight, 0.0 )
                        && (!IsEqual.test( imgWidth, sizeShape.X )
                        || !IsEqual.test( imgHeight, sizeShape.Y )
                        || IsEqual.test( imgWidth, sizeShape.X )
                        && !IsEqual.test( imgOffsetX, 0.0 )
                        || IsEqual.test( imgHeight, sizeShape.Y )
                        && !IsEqual.test( imgOffsetY, 0.0 ));


        if( !needTransform )
            {
            // Without cropping, JPEG and PNG data are kept as they are; data without a compression
            // type is treated as BMP and not kept.
            String imageType =
                    shape.foreignData.hasAttribute( "CompressionType" )
                            ? shape.foreignData.getAttribute( "CompressionType" ) : "BMP";

            image.StoreImage = "JPEG".equalsIgnoreCase( imageType )
                    || "JPG".equalsIgnoreCase( imageType )
                    || "PNG".equalsIgnoreCase( imageType );
            if( image.StoreImage ) image.Content = bytes;
            }

        java.awt.image.BufferedImage bmp = null;
        // A decoding error is logged and reported, and the image is then dropped.
        try( ByteArrayInputStream inputStream = new ByteArrayInputStream( bytes ) )
            {
            bmp = ImageIO.read( inputStream );
            }
        catch( IOException ex )
            {
            String message = "Ошибка при получении контента картинки";
            Core.logger.error( message, ex );
            putStateLog( message + ": " + ex.getMessage() );
            }
        if( bmp == null ) return null; //Дальше нечего продолжать

        bmp = SchemeUtils.transformImageToABGR( bmp );

        if( needTransform )
            {
            // An image offset to the left is cropped on that side: offset -10 mm on a 100 mm image
            // in an 80 mm shape gives 10 percent left crop and, since 90 mm is less than 100 mm,
            // 10 percent right crop.
            if( imgOffsetX < 0 ) image.LeftCropPercentage = -imgOffsetX / imgWidth;
            if( sizeShape.X - imgOffsetX < imgWidth )
                {
                image.RightCropPercentage = 1 - (sizeShape.X - imgOffsetX) / imgWidth;
                }
            // A positive offset narrows the visible part and moves the origin right: offset 10 mm,
            // shape 80 mm and image 100 mm give 30 percent right crop, width 70 mm and OrgX +10
            // mm.
            if( imgOffsetX > 0 )
                {
                sizeShape.X -= imgOffsetX;
                image.OrgX += imgOffsetX;
                if( sizeShape.X > imgWidth ) sizeShape.X = imgWidth;
                }
            else if( sizeShape.X - imgOffsetX > imgWidth ) sizeShape.X = imgWidth + imgOffsetX;

            if( imgOffsetY < 0 ) image.BottomCropPercentage = -imgOffsetY / imgHeight;
            if( sizeShape.Y - imgOffsetY < imgHeight )
                {
                image.TopCropPercentage = 1 - (sizeShape.Y - imgOffsetY) / imgHeight;
                }

            // The vertical rules mirror the horizontal ones, with the origin moved by negated Y.
            if( imgOffsetY > 0 )
                {
                sizeShape.Y -= imgOffsetY;
                image.OrgY -= imgOffsetY;
                if( sizeShape.Y > imgHeight ) sizeShape.Y = imgHeight;
                }
            else if( sizeShape.Y - imgOffsetY > imgHeight ) sizeShape.Y = imgHeight + imgOffsetY;
            }

        if( bmp != null ) //Всегда так, но пусть
            {
            // Pixels are stored for display; data not kept as is gets re-encoded as PNG.
            image.Bmp = SchemeUtils.getImagePixels24( bmp );
            image.BmpHeight = bmp.getHeight();
            image.BmpWidth = bmp.getWidth();
            if( image.Bmp != null ) image.ImageSize = image.Bmp.length;

            if( image.Content == null )
                {
                try( ByteArrayOutputStream outputStream = new ByteArrayOutputStream() )
                    {
                    ImageIO.write( bmp, "PNG", outputStream );
                    outputStream.flush();
                    image.Content = outputStream.toByteArray();
                    image.StoreImage = image.Content.length > 0;
                    }
                catch( Exception ex )
                    {
                    String message = "Ошибка при сохранении контента картинки";
                    Core.logger.error( message, ex );
                    putStateLog( message + ": " + ex.getMessage() );
                    }
                }
            }
        image.SideX = sizeShape.X;
        image.SideY = sizeShape.Y;

        image.initClipPoints();

        return image;
        }
		
    private BufferedImage correctShiftCut( BufferedImage image, int offX, int offY, int cutW, int cutH )
        {
        if( image == null ) return null;

        int w = image.getWidth();
        int h = image.getHeight();
        if( offX >= 0 && offY >= 0 && w >= cutW && h >= cutH )
            return image;

        int[] imgPixels = image.getRGB( 0, 0, w, h, null, 0, w );
        int[] pixels = new int[ cutW * cutH ];
        java.util.Arrays.fill( pixels, 0xffffffff );

        BufferedImage result = new BufferedImage( cutW, cutH, image.getType() );
        int shiftX = ( offX < 0 ) ? -offX : 0;
        int shiftY = ( offY < 0 ) ? -offY : 0;

        for( int y = 0; y < h; y++ )
            {
            for( int x = 0; x < w; x++ )
                {
                pixels[(y + shiftY) * cutW + x + shiftX] = imgPixels[y * w + x];
                }
            }

        result.setRGB( 0, 0, cutW, cutH, pixels, 0, cutW );
        return result;
        }
		
    // Gives a block a rotation while keeping its children in place: each child's angle is reduced
    // by the same amount and its origin turned the other way. With a turn of 90, a child at (10,
    // 0) moves to about (0, -10).
    private void rotateWithoutChildren( GraphicBlock block, double angle )
       {
        if( angle == 0 ) return;
        assert block != null;
        // Rotates a point about the origin through its polar form; a near-zero X gives a direction
        // of plus or minus 90 degrees.
        BiFunction<BaseGraphic.RealPoint, Double, BaseGraphic.RealPoint> rotatePoint = ( point, angleDeg ) ->
            {
            double x = point.X;
            double y = point.Y;
            double modV = Math.sqrt( x * x + y * y );
            double angV;
            if( Math.abs( x ) <= BaseGraphic.FloatTolerance )
                {
                angV = y >= 0 ? Math.PI / 2 : -Math.PI / 2;
                }
            else
                {
                angV = Math.atan( y / (Math.abs( x )) );
                }
            if( x < 0 ) angV = Math.PI - angV;
            angV += angleDeg * Math.PI / 180;
            x = modV * Math.cos( angV );
            y = modV * Math.sin( angV );

            return new BaseGraphic.RealPoint( x, y );
            };

        if( block.TransProps == null ) block.TransProps = new TransformProps();

        int cnt = (block.Objects == null) ? 0 : block.Objects.size();
        BaseGraphic obj;
        for( int i = 0; i < cnt; i++ )
            {
            obj = block.Objects.get( i );
            if( obj.TransProps == null ) obj.TransProps = new TransformProps();
            obj.TransProps.Angle -= angle;
            if( Math.abs( obj.OrgX ) > BaseGraphic.FloatTolerance || Math.abs( obj.OrgY ) > BaseGraphic.FloatTolerance )
                {
                BaseGraphic.RealPoint p = rotatePoint.apply( new BaseGraphic.RealPoint( obj.OrgX, obj.OrgY ), -angle );
                obj.OrgX = p.X;
                obj.OrgY = p.Y;
                }
            }
        // Bounds are recomputed from the counter-rotated children before the block's angle
        // changes.
        block.minMaxPt( false, true );
        block.TransProps.Angle += angle;
        }
		
	
	 private boolean emptyText( String text )
        {
        // Whitespace-only text counts as empty, as does null.
        return text == null || text.replaceAll( "\\s+", "" ).isEmpty();
        }
		 
	// Measures a string's bounds for a font with an identity transform, anti-aliasing and
	// fractional metrics; null font or empty text gives (0, 0).
	public static BaseGraphic.RealPoint calcTextSize( Font font, String text )
        {
        BaseGraphic.RealPoint p = new BaseGraphic.RealPoint(); //0,0
        if( font != null && text != null && !text.isEmpty() )
            {
            AffineTransform affinetransform = new AffineTransform();
            FontRenderContext frc = new FontRenderContext( affinetransform, true, true );
            Rectangle2D stringBounds = font.getStringBounds( text, frc );
            p.X = stringBounds.getWidth();
            p.Y = stringBounds.getHeight();
            }
        return p;
        }
		
	// The time is set together with the user, so every object created afterwards shares one
	// modification time.
	public void setUserId( double userId )
        {
        this.userId = userId;
        this.modifiedTime = DateTime.currentDateTime();
        }


  // Every created object starts at revision 1 with this reader's user and time.
  private void updateModifiedInfo(SchemeObject obj) {
    obj.setLastModUser(userId);
    obj.setLastModTime(modifiedTime);
    obj.setRevision(1);
  }
  public void setStateHost(ServerSideHost host) { stateHost = host; }
  public void setImportHiddenPaths(boolean value) { importHiddenPaths = value; }
  // Once set, the old-format flag stays on for every later import of this reader.
  public void setImportFromOldFormat() { isFromOldFormat = true; }

  private void putStateCaption(String caption) throws Exception {
    if (stateHost == null) return;
    stateHost.putRequestStateCaption(caption);
  }
  private void putStateText(String value) throws Exception {
    if (stateHost == null) return;
    stateHost.putRequestStateText(value);
  }
  private void putStateInstruction(String value) throws Exception {
    if (stateHost == null) return;
    stateHost.putRequestStateInstruction(value);
  }
  // Host errors are only logged, so reporting from inside catch blocks cannot throw.
  private void putStateLog(String value) {
    if (stateHost == null) return;
    try {
      stateHost.putRequestStateLog(value);
    } catch (Exception ex) {
      Core.logger.error("", ex);
    }
  }
  private void putStateProgressMin(int value) throws Exception {
    if (stateHost == null) return;
    stateHost.putRequestStateProgressMin(value);
  }
  private void putStateProgressMax(int value) throws Exception {
    if (stateHost == null) return;
    stateHost.putRequestStateProgressMax(value);
  }
  private void putStateProgressPosition(int value) throws Exception {
    if (stateHost == null) return;
    stateHost.putRequestStateProgressPosition(value);
  }

  private String printStackTrace(Exception e) {
    assert e != null;
    StringWriter st = new StringWriter();
    PrintWriter pw = new PrintWriter(st);
    e.printStackTrace(pw);
    pw.flush();
    return st.toString();
  }

  // Writes shape errors until the budget runs out: the first 100 calls write details, the next
  // writes a limit notice once, and later calls write nothing. Number parsing errors get their own
  // message.
  private void logError(VsdxShape shape, Exception e) {
    if (cntErrors >= 0) {
      if (cntErrors > 0) {
        String msg = (e instanceof NumberFormatException)
            ? "Ошибка преобразования в число текстового значения Visio"
            : "Ошибка при импорте фигуры";
        msg += ((shape.ID != null) && (!shape.ID.isEmpty()))
            ? " (Shape ID=" + shape.ID + "): "
            : ": ";
        putStateLog(msg + e.toString());
        Core.logger.error(msg, e);
      } else {
        String msg = "Достигнут лимит вывода ошибок...\n";
        putStateLog(msg);
        Core.logger.error(msg);
      }
      cntErrors--;
    }
  }

  private void transformPrimitive(AffineTransform tm, BaseGraphic bg)
  {
    assert tm != null;
    assert bg != null;

    double[] points = new double[2];
    if (bg instanceof GraphicBlock) {
      GraphicBlock gb = (GraphicBlock)bg;
      points[0] = gb.MinPtX;
      points[1] = gb.MinPtY;
      points = SchemeEngine.MulPointsTM(tm, points);
      gb.MinPtX = points[0];
      gb.MinPtY = points[1];

      points[0] = gb.MaxPtX;
      points[1] = gb.MaxPtY;
      points = SchemeEngine.MulPointsTM(tm, points);
      gb.MaxPtX = points[0];
      gb.MaxPtY = points[1];
    }

    if (bg.GluePoints != null) {
      for(BaseGraphic.GluePoint gp : bg.GluePoints) {
        points[0] = gp.ptX;
        points[1] = gp.ptY;
        points = SchemeEngine.MulPointsTM(tm, points);
        gp.ptX = points[0];
        gp.ptY = points[1];
      }
    }
  }

  // A nested reader converts the embedded drawing so its maps and scales stay separate from this
  // reader's; it has no host, so its progress calls do nothing.
  private GraphicBlock convertEmbeddingsVsdx(VsdxShape s, double layerId) throws Exception {
    assert s != null;
    VsdxReader r = new VsdxReader();
    if (s.foreignData.getRawFormat() == VsdxForeignData.OleFormat.VSD) {
      r.setImportFromOldFormat();
    }
    r.isEmbeddingsVsdx = true;
    return r.importEmbeddingsVsdx(s, s.foreignData.getRawData(), layerId);
  }

  // Converts an embedded drawing into one block sized to the host shape. The shown page and its
  // background pages are converted into the same block, every object is moved to the host's layer,
  // and the block is scaled from the drawing's size to the shape's size. No pages gives null.
  private GraphicBlock importEmbeddingsVsdx(VsdxShape rootShape, byte[] filedata, double newLayerId) throws Exception {
    contentType = CONTENT_TYPE.VSDX;
    Vsdx vsdx = parseVsdx(filedata, true);
    if (vsdx == null || vsdx.pages == null || vsdx.pages.isEmpty()) return null;
    
    scheme = new Scheme();
    engine = new SchemeEngine(scheme);
    engine.InitTmpProps();
    scheme.primInsFlags = 0;
    currentPageLayerID = newLayerId;

    // collect the current page and its chain of background pages, backmost first
    String pId = vsdx.currentPage;
    List<VsdxPage> currentPages = new ArrayList<>();
    VsdxPage p;
    // The walk stops at an unknown page, and the first page is used when nothing was found.
    while (pId != null && !pId.isEmpty()) {
      p = vsdx.pageById(pId);
      if (p == null)
        break;
      currentPages.add(0, p);
      pId = p.BackPage;
    }
    if (currentPages.isEmpty()) currentPages.add(vsdx.pages.get(0));
    VsdxPage borderPage = currentPages.get(currentPages.size() - 1);
    // The front page gets an invisible border of its full size, so the block's bounds cover the
    // whole page and not only its shapes.
    createBorderPage(borderPage);

    Set<String> layerNames = new HashSet<>();
    layers = new HashMap<>();
    primsHash = new HashMap<>();
    cntErrors = MAX_LOG_ERRORS;

    GraphicBlock result = new GraphicBlock();
    result.setEngine(engine);
    result.Objects = new ArrayList<>();

    // Page and layer IDs here are counted up from 1000, since only their distinction within this
    // conversion matters.
    int generateId = 1000;
    boolean hasScale = false;
    for (VsdxPage currentPage : currentPages) {
      visioShapesHash = new HashMap<>();
      pageObjects = new DoubleHash<>();
      pageShapes = new HashMap<>();
      parents = new HashMap<>();
      containerObjects = new HashMap<>();
      containerShapes = new HashMap<>();

      double pageScale = VsdxUtils.convertDouble(currentPage.PageScale, null);
      double drawingScale = VsdxUtils.convertDouble(currentPage.DrawingScale, null);
      currentPageScale = (Math.abs(drawingScale) > BaseGraphic.FloatTolerance
                          && Math.abs(pageScale) > BaseGraphic.FloatTolerance)
                           ? Math.abs(drawingScale / pageScale)
                           : 1.0;

      // Object size comes from the OLE data in inches, falling back to the shape's image size.
      double objectW = rootShape.foreignData.getObjectWidth() * 25.4;
      double objectH = rootShape.foreignData.getObjectHeight() * 25.4;
      if (SchemeUtils.isEqual(objectW, 0.0d, BaseGraphic.FloatTolerance)) {
        objectW = inchToMM(rootShape.ImgWidth, rootShape);
      }
      if (SchemeUtils.isEqual(objectH, 0.0d, BaseGraphic.FloatTolerance)) {
        objectH = inchToMM(rootShape.ImgHeight, rootShape);
      }
      BaseGraphic.RealPoint shapeSizeMM = rootShape.getShapeSizeMM();
      // A 100 mm wide shape showing a 50 mm wide object gives koefScaleX 2; a zero on either side
      // leaves the previous value.
      if (!SchemeUtils.isEqual(objectW, 0d, BaseGraphic.FloatTolerance)
          && !SchemeUtils.isEqual(shapeSizeMM.X, 0d, BaseGraphic.FloatTolerance)) {
        koefScaleX = shapeSizeMM.X / objectW;
      }
      if (!SchemeUtils.isEqual(objectH, 0d, BaseGraphic.FloatTolerance)
          && !SchemeUtils.isEqual(shapeSizeMM.Y, 0d, BaseGraphic.FloatTolerance)) {
        koefScaleY = shapeSizeMM.Y / objectH;
      }
      koefScale = Math.min(koefScaleX, koefScaleY);
      // Marks a page scale other than 0 or 1, which the final scale must undo.
      hasScale = !SchemeUtils.isEqual(currentPageScale, 1.0 , BaseGraphic.FloatTolerance)
                 && !SchemeUtils.isEqual(currentPageScale, 0.0 , BaseGraphic.FloatTolerance);

      double pageId = generateId++;
      double layerId = generateId++;
      double pageLayerId = layerId;
      layerIDs = new HashMap<>();
      layerColors = new HashMap<>();
      shapeConnects = new HashMap<>();

      PhxLayer phxLayer = new PhxLayer();
      phxLayer.ID = layerId;
      String name = updateName(currentPage.Name, layerNames);
      layerNames.add(name);
      layers.put(layerId, phxLayer);
      phxLayer.setCaption(name);

      if (vsdx.styles != null) {
        VsdxStyle lineStyle = (currentPage.LineStyle != null && !currentPage.LineStyle.isEmpty()) ? vsdx.styles.get(currentPage.LineStyle) : null;
        if (lineStyle != null && lineStyle.cellValues != null) {
          boolean transp = "1".equals(lineStyle.cellValues.get("LineColorTrans"));
          if (lineStyle.cellValues.containsKey("LinePattern"))
            phxLayer.PenPattern = VsdxUtils.convertLineStyle(lineStyle.cellValues.get("LinePattern"), transp);
          if (lineStyle.cellValues.containsKey("LineColor"))
            phxLayer.pColor = vsdx.parseColor(lineStyle.cellValues.get("LineColor"));
          if (lineStyle.cellValues.containsKey("LineWeight"))
            phxLayer.lWidth = roundWithTol(Math.abs(currentPageScale * inchToMM(lineStyle.cellValues.get("LineWeight"), null)), SIZE_STEP, true);
        }
        VsdxStyle fillStyle = (currentPage.FillStyle != null && !currentPage.FillStyle.isEmpty()) ? vsdx.styles.get(currentPage.FillStyle) : null;
        if (fillStyle != null && fillStyle.cellValues != null) {
          boolean transp = "1".equals(fillStyle.cellValues.get("FillForegndTrans"));
          if (fillStyle.cellValues.containsKey("FillPattern"))
            phxLayer.BrushPattern = VsdxUtils.convertFillStyle(fillStyle.cellValues.get("FillPattern"), transp);
          if (fillStyle.cellValues.containsKey("FillForegnd"))
            phxLayer.bColor = vsdx.parseColor(fillStyle.cellValues.get("FillForegnd"));
          if (fillStyle.cellValues.containsKey("FillBkgnd"))
            phxLayer.BkColor = vsdx.parseColor(fillStyle.cellValues.get("FillBkgnd"));
        }
        VsdxStyle textStyle = (currentPage.TextStyle != null && !currentPage.TextStyle.isEmpty()) ? vsdx.styles.get(currentPage.TextStyle) : null;
        if (textStyle != null && textStyle.characterValues != null && textStyle.characterValues.containsKey("Color")) {
          phxLayer.FontColor = vsdx.parseColor(textStyle.characterValues.get("Color"));
        }
      }

      phxLayer.PageId = pageId;

      int countLayers = currentPage.layers == null ? 0 : currentPage.layers.size();
      for (int j = 0; j < countLayers; j++) {
        VsdxLayer layer = currentPage.layers.get(j);
        if (layer.Name == null || layer.Name.isEmpty())
          layer.Name = "Layer Row=" + layer.ID;
        boolean isPageLayer = SchemeUtils.isEqual(layer.Name, currentPage.Name);
        // A Visio layer named like the page reuses the page's layer instead of creating a new
        // layer.
        if (isPageLayer) {
          layerId = pageLayerId;
          phxLayer = layers.get(layerId);
        } else {
          layerId = generateId++;
          phxLayer = new PhxLayer();
        }
        layerIDs.put(layer.ID, layerId);
        layerColors.put(layer.ID, layer.Color);
        Color color = vsdx.parseColor(layer.Color);
        phxLayer.pColor = color;
        phxLayer.bColor = color;
        phxLayer.FontColor = color;
        phxLayer.BkColor = Color.WHITE;

        phxLayer.Visible = layer.Visible;
        phxLayer.Selectable = !layer.Lock;
        if (!isPageLayer) {
          double transparency = VsdxUtils.convertDouble(layer.ColorTrans, null);
          if (transparency > 0.) {
            phxLayer.TransparentBorder = phxLayer.Transparent = (int)(255 * transparency);
          }

          phxLayer.ID = layerId;
          if (pageId > 1.)
            phxLayer.PageId = pageId;
          name = updateName(layer.Name, layerNames);
          layerNames.add(name);
          layers.put(layerId, phxLayer);
          phxLayer.setCaption(name);
        }
      }

      int cnt = currentPage.shapes == null ? 0 : currentPage.shapes.size();
      for (int j = 0; j < cnt; j++) {
        VsdxShape shape = currentPage.shapes.get(j);
        if (shape == null)
          continue;
        VsdxTheme.getTheme(currentPage, shape).ifPresentOrElse(shapeTheme -> {
          shape.applyStyles(true);
          int varColor = SchemeUtils.convertInt(currentPage.VariationColorIndex);
          shapeTheme.applyStyleToShape(shape, varColor);
        }, () -> shape.applyStyles(false));
        try {
          convertVsdxShape(shape, result, true, false, false, 0, new BaseGraphic.RealPoint());
        } catch (Exception e) {
          logError(shape, e);
        }
      }
      initContainers();
      // Everything converted from the embedded drawing moves to the host's layer.
      pageShapes.forEach((id, s) -> s.LayerID = newLayerId);
      layerNames.clear();
    }

    // The last page's scale decides the result: koefScaleX 2 with a page scale of 4 gives ScaleX
    // 0.5.
    result.calcOrgAndAdjust(BaseGraphic.NO_POINT, true);
    if (result.TransProps == null) result.TransProps = new TransformProps();
    if (!SchemeUtils.isEqual(koefScaleX, 1.0, BaseGraphic.FloatTolerance)) result.TransProps.ScaleX = koefScaleX;
    if (!SchemeUtils.isEqual(koefScaleY, 1.0, BaseGraphic.FloatTolerance)) result.TransProps.ScaleY = koefScaleY;
    if (hasScale) {
      result.TransProps.ScaleX /= currentPageScale;
      result.TransProps.ScaleY /= currentPageScale;
    }
    return result;
  }

  // Adds an unnamed shape with a page-sized rectangular geometry, so the embedded block's bounds
  // include the whole page.
  private void createBorderPage(VsdxPage page) {
    if (page == null) return;
    if (page.shapes == null) page.shapes = new ArrayList<>();
    VsdxShape shape = new VsdxShape(page.vsdx, null, page);
    page.shapes.add(shape);
    shape.geometries = new ArrayList<>();

    double w = VsdxUtils.convertDouble(page.PageWidth, null);
    double h = VsdxUtils.convertDouble(page.PageHeight, null);
    VsdxGeometry geom = VsdxGeometry.createBorderGeometry(shape, 0d, 0d, w, h);
    shape.geometries.add(geom);

    shape.LineColorTrans = "1.0"; // invisible border
  }

  // Decides whether a figure may carry embedded text: not null, not the top block of the primitive
  // being built, and not a paragraph, library instance, container, table, dimension or guide.
  private boolean enableEmbeddedText(BaseGraphic bg, GraphicBlock parent) {
    if (bg == null) return false;

    if ((currentPrimitiveBlock != null) && (parent != null) && (currentPrimitiveBlock.ID == parent.ID)) return false;
    if (bg instanceof Paragraph) return false;
    if ((bg instanceof GraphicBlock) && (((GraphicBlock) bg).SourceID != 0d)) return false;
    if (bg instanceof Container) return false;
    if (bg instanceof Table) return false;
    if (bg instanceof Dimension) return false;
    if (bg instanceof Guide) return false;

    return true;
  }
}

package inform.agent.schemes;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses Visio documents (VSDX) and stencils (VSSX) into the converter model, reporting caption,
 * status and progress as it goes.
 */
public class VsdxReader {

    enum CONTENT_TYPE {
        VSSX,
        VSDX
    }

    private static class ConnectToInfo {
        String shapeTo;
        int gluePointIdx = -1;
        String gluePointName;

        /**
         * Returns the first entry whose shapeTo equals shape. A null list, or a null or empty
         * shape, yields null.
         */
        public static ConnectToInfo findInList(List<ConnectToInfo> list, String shape) {
            if (list != null && shape != null && !shape.isEmpty()) {
                for (ConnectToInfo info : list) {
                    if (shape.equals(info.shapeTo)) return info;
                }
            }
            return null;
        }
    }

    private boolean isEmbeddingsVsdx = false;
    private boolean isFromOldFormat = false;
    private boolean importHiddenPaths;
    private ServerSideHost stateHost;
    private double userId = 0;
    private double modifiedTime;
    private boolean currentLayerColor;
    private double currentPageScale;
    private double koefScale = 1;
    private double koefScaleX = 1;
    private double koefScaleY = 1;

    private double currentLayerID;
    private double currentPageLayerID;
    private Map<String, Double> layerIDs;
    private Map<String, String> layerColors;
    private Map<Double, PhxLayer> layers;
    private Map<String, List<ConnectToInfo>> shapeConnects = new HashMap<String, List<ConnectToInfo>>();
    private Map<String, DoubleList> visioShapesHash;
    private DoubleHash<SchemeObject> pageObjects;
    private Map<Double, BaseGraphic> pageShapes;
    private Map<Double, Double> parents;
    private Map<String, Double> primsHash;

    private Map<String, BaseGraphic> containerObjects;
    private final Map<String, BaseGraphic> containerObjectsByName =
        new HashMap<String, BaseGraphic>();
    private Map<String, VsdxShape> containerShapes;

    private VsdxUtils.VsdxShapeStyle currentShapeStyle = new VsdxUtils.VsdxShapeStyle();
    private Scheme scheme;
    private SchemeEngine engine;
    private int orderIndex = 0;
    private int cntErrors = 100;

    private CONTENT_TYPE contentType;
    private GraphicBlock currentPrimitiveBlock = null;

    private static final double SIZE_STEP = 0.1;
    private static final double MIN_FONT_SCALE = 0.01;
    private static final double MAX_FONT_SCALE = 6.00;
    private static final int MAX_POLY_POINTS_COUNT = 4;
    private static final double GLUE_TOLERANCE = 0.001;
    private static final double RECT_TOLERANCE = 0.1;
    private static final String DEF_ATT_CAPTION = "Атрибут";
    private static final boolean USE_AUTO_SIZE = false;
    private static final String COSMETIC_LAYER_NAME = "Косметический слой";
    private static final int MAX_LOG_ERRORS = 100;



    /**
     * Per-shape working state carried between steps of shape conversion.
     */
    private static class ConvertShapeLocal {
        ArrayList<BaseGraphic> schemeObjects;
        int AddCount;
        int AddIdx;
        boolean IsPolylines;
        boolean GPDone;
        String ShapeId;
        int FirstShapeIdx;
    }

    /**
     * Per-text working state carried between steps of text conversion.
     */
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

    /**
     * Immutable argument bundle, so values cannot change between the caller and the callee.
     */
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

    private static class AddStyleGlueChildParams {
        public final int shapeType;
        public final BaseGraphic shape;
        public final boolean noFill;
        public final boolean noLine;

        public AddStyleGlueChildParams(BaseGraphic shape, int shapeType, boolean noFill, boolean noLine) {
            this.shape = shape;
            this.shapeType = shapeType;
            this.noFill = noFill;
            this.noLine = noLine;
        }
    }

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

    public static double inchToMM(String value, inform.agent.schemes.converters.vsdx.VsdxShape shape) {
        // There are 25.4 mm per inch, so "2" converts to 50.8.
        return inform.agent.schemes.converters.vsdx.VsdxUtils.convertDouble(value, shape)*25.4;
    }

    static int inchToPT(String value, inform.agent.schemes.converters.vsdx.VsdxShape shape) {
        return inform.agent.schemes.SchemeUtils.inchToPT(inform.agent.schemes.converters.vsdx.VsdxUtils.convertDouble(value, shape));
    }
    private inform.agent.schemes.converters.vsdx.Vsdx parseVssx(byte[] content) throws Exception {
        // Null or empty content returns null before any status text or progress is posted.
        if (content == null || content.length == 0) {
            return null;
        }
        putStateCaption("Выполняется импорт библиотеки");
        putStateText("Статус: анализ объектов библиотеки");
        Core.logger.info("Выполняется анализ библиотеки Visio");
        inform.agent.schemes.converters.vsdx.Vsdx vsdx = new inform.agent.schemes.converters.vsdx.Vsdx();
        // Set before masters are read, since the same Vsdx is handed to getVsdxMaster.
        vsdx.setFromOldFormat(isFromOldFormat);

        inform.agent.schemes.converters.vsdx.VsdxParser vsdxParser = new inform.agent.schemes.converters.vsdx.VsdxParser(content);
        inform.agent.schemes.converters.vsdx.VsdxDocumentParser documentParser = vsdxParser.getDocumentParser();
        if (documentParser != null) {
            vsdx.documentColors = documentParser.getColorEntries();
            vsdx.styles = documentParser.getStyles();
        }
        int cntMasters = vsdxParser.countMasters();
        int curPosition = 1;
        // Each master takes two progress steps plus one final step: 5 masters give a maximum of
        // 11. The second step only advances for accepted masters, so line 228 jumps straight to
        // the end.
        int maxPosition = cntMasters*2+1;

        putStateProgressMax(maxPosition);
        for (int masterIdx = 0; masterIdx < cntMasters; masterIdx++) {
            putStateProgressPosition(curPosition++);
            inform.agent.schemes.converters.vsdx.VsdxMasterParser masterParser = vsdxParser.getMaster(masterIdx);
            if (masterParser != null) {
                inform.agent.schemes.converters.vsdx.VsdxMaster vsdxMaster = masterParser.getVsdxMaster(vsdx);
                // Hidden or pattern-flagged masters are dropped unless importHiddenPaths is set.
                // Dropped masters count neither toward totalShapes nor toward the second progress
                // step.
                if (vsdxMaster != null && (importHiddenPaths || (!vsdxMaster.isHidden && !vsdxMaster.isPatternFlags))) {
                    vsdx.masters.add(vsdxMaster);
                    putStateProgressPosition(curPosition++);
                    int cnt = vsdxMaster.shapes == null ? 0 : vsdxMaster.shapes.size();
                    vsdx.totalShapes += cnt;
                }
            }
        }
        putStateProgressPosition(maxPosition);
        Core.logger.info("Выполнен анализ " + vsdx.totalShapes + " фигур библиотеки Visio");
        return vsdx;
    }

    /**
     * Non-silent parse, which posts caption, status text and progress.
     */
    private inform.agent.schemes.converters.vsdx.Vsdx parseVsdx(byte[] content) throws Exception {
        return parseVsdx(content, false);
    }
    private inform.agent.schemes.converters.vsdx.Vsdx parseVsdx(byte[] content, boolean silent) throws Exception {
        // Null or empty content returns null before any status text or progress is posted.
        if (content == null || content.length == 0) {
            return null;
        }
        if (!silent) {
            putStateCaption("Выполняется импорт схемы");
            putStateText("Статус: анализ объектов схемы");
            Core.logger.info("Выполняется анализ документа Visio");
        }
        inform.agent.schemes.converters.vsdx.Vsdx vsdx = new inform.agent.schemes.converters.vsdx.Vsdx();
        // The flag must be set before any page or shape is parsed, because this same Vsdx instance
        // is passed into parsePage and into every VsdxShape constructor.
        vsdx.setFromOldFormat(isFromOldFormat);

        inform.agent.schemes.converters.vsdx.VsdxParser vsdxParser = new inform.agent.schemes.converters.vsdx.VsdxParser(content);
        // Themes are added in index order, so each theme's list position equals its index in the
        // package.
        for (int i = 0; i < vsdxParser.countThemes(); i++) {
            vsdx.themes.add(vsdxParser.parseTheme(i));
        }
        inform.agent.schemes.converters.vsdx.VsdxDocumentParser documentParser = vsdxParser.getDocumentParser();
        if (documentParser != null) {
            vsdx.documentColors = documentParser.getColorEntries();
            vsdx.styles = documentParser.getStyles();
        }
        int cntPages = vsdxParser.countPages();
        int curPosition = 1;
        // Each page advances progress up to four times (before parsing, after the page, after
        // layers, after shapes), plus one final step: 3 pages give a maximum of 13.
        int maxPosition = cntPages*4+1;

        putStateProgressMax(maxPosition);

        for (int pageIdx = 0; pageIdx < cntPages; pageIdx++) {
            if (!silent) {
                putStateProgressPosition(curPosition++);
            }
            inform.agent.schemes.converters.vsdx.VsdxPageParser pageParser = vsdxParser.getPageParser(pageIdx);
            if (pageParser != null) {
                inform.agent.schemes.converters.vsdx.VsdxPage vsdxPage = pageParser.parsePage(vsdx);
                // Background is compared as the string "1", so any other value, or null, marks a
                // foreground page.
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
                int countLayers = pageParser.countLayers();
                vsdx.totalLayers += countLayers;
                for (int layerIdx = 0; layerIdx < countLayers; layerIdx++) {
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
                // The list is created only when the page has shapes, so a page with no shapes
                // keeps a null list. Layers and connects follow the same rule.
                if (shapesCount > 0 && vsdxPage.shapes == null) {
                    vsdxPage.shapes = new ArrayList<inform.agent.schemes.converters.vsdx.VsdxShape>();
                }
                for (int shapeIdx = 0; shapeIdx < shapesCount; shapeIdx++) {
                    inform.agent.schemes.converters.vsdx.VsdxShapeParser shapeParser = pageParser.getShapeParser(shapeIdx);
                    if (shapeParser != null) {
                        inform.agent.schemes.converters.vsdx.VsdxShape vsdxShape = new inform.agent.schemes.converters.vsdx.VsdxShape(vsdx, null, vsdxPage);
                        inform.agent.schemes.converters.vsdx.VsdxMasterParser masterParser = shapeParser.getMasterParser();
                        shapeParser.parseShape(vsdxShape, false, masterParser);
                        vsdxPage.shapes.add(vsdxShape);
                        if (vsdxShape.isMasterBase()) {
                            // Base shapes are keyed by their master base ID, so a later shape with
                            // the same ID replaces the earlier entry.
                            vsdx.baseShapes.put(vsdxShape.getMasterBaseID(), vsdxShape.getMasterShape());
                        }
                        vsdx.totalShapes++;

                        // totalShapes is counted across the whole document, not per page, so this
                        // status line appears at every 1000th shape overall.
                        if (vsdx.totalShapes % 1000 == 0) {
                            putStateText("Статус: анализ объектов схемы (обработано " + vsdx.totalShapes + " фигур)");
                        }
                    }
                }
                if (!silent) {
                    putStateProgressPosition(curPosition++);
                }
                for (int connectIdx = 0; connectIdx < pageParser.countConnects(); connectIdx++) {
                    inform.agent.schemes.converters.vsdx.VsdxConnect connect = pageParser.getConnect(connectIdx);
                    // Null connects are skipped, and the connects list is created only on the
                    // first non-null one.
                    if (connect != null) {
                        if (vsdxPage.connects == null) {
                            vsdxPage.connects = new ArrayList<inform.agent.schemes.converters.vsdx.VsdxConnect>();
                        }
                        vsdxPage.connects.add(connect);
                    }
                }
            }
        }
        // Background pages are held apart while parsing and appended only here. This puts every
        // foreground page first, in file order, followed by the background pages in file order.
        if (vsdx.backPages != null) {
            vsdx.pages.addAll(vsdx.backPages);
        }
        inform.agent.schemes.converters.vsdx.VsdxWindowsParser windowParser = vsdxParser.getWindowsParser();
        if (windowParser != null) {
            // currentPage stays unset when the package has no windows part.
            vsdx.currentPage = windowParser.parseCurrentPageID();
        }
        inform.agent.schemes.converters.vsdx.VsdxCommentsParser commentsParser = vsdxParser.getCommentsParser();
        if (commentsParser != null) {
            List<inform.agent.schemes.converters.vsdx.VsdxComment> comments = commentsParser.parseComments();
            if (comments != null && !comments.isEmpty()) {
                for (inform.agent.schemes.converters.vsdx.VsdxComment comment: comments) {
                    // A comment with no page ID cannot be placed and is skipped. So is one whose
                    // page is not found.
                    if (inform.agent.schemes.SchemeUtils.isEmpty(comment.PageID)) {
                        continue;
                    }
                    inform.agent.schemes.converters.vsdx.VsdxPage page = vsdx.findPage(comment.PageID);
                    if (page == null) {
                        continue;
                    }
                    // A comment without a shape ID belongs to the page itself.
                    if (inform.agent.schemes.SchemeUtils.isEmpty(comment.ShapeID)) {
                        if (page.comments == null) {
                            page.comments = new ArrayList<inform.agent.schemes.converters.vsdx.VsdxComment>();
                        }
                        page.comments.add(comment);
                        continue;
                    }
                    VsdxShape[] findShapePath = page.findShapePath(comment.ShapeID);
                    if (findShapePath == null || findShapePath.length == 0) {
                        continue;
                    }
                    // The comment is attached to the last shape in the returned path. Comments
                    // whose shape is not found are dropped.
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
        assert name != null;
        assert names != null;
        String result = name;
        int index = 0;
        // The counter is pre-incremented, so the first candidate is " 1". For "A" with names {"A",
        // "A 1"} the result is "A 2". If name is not in the set it is returned unchanged.
        while (names.contains(result))
            result = name + ' ' + ++index;
        return result;
    }


}

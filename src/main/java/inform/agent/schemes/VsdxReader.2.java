package inform.agent.schemes;

import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.EmfReader;
import inform.agent.schemes.converters.vsdx.Vsdx;
import inform.agent.schemes.converters.vsdx.VsdxMaster;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import java.util.HashMap;
import java.util.Map;

public class VsdxReader {
    enum CONTENT_TYPE {
        VSSX,
        VSDX,
    }

    private double currentPageScale;
    private Map<Double, PhxLayer> layers;
    private Map<String, DoubleList> visioShapesHash;
    private DoubleHash<SchemeObject> pageObjects; //объекты текущей страницы
    private Map<Double, BaseGraphic> pageShapes;
    private Map<Double, Double> parents; //отношение объект - родитель
    private Map<String, BaseGraphic> containerObjects; //внутренние объекты контейнеров
    private Map<String, VsdxShape> containerShapes; //внутренние фигуры контейнеров
    private Scheme scheme;
    private SchemeEngine engine;
    private int cntErrors = 100;
    private CONTENT_TYPE contentType;
    private GraphicBlock currentPrimitiveBlock = null;

    public byte[] importWmf(byte[] content)
            throws Exception {
        scheme = new Scheme();
        engine = new SchemeEngine(scheme);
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
            image = emfReader.parseWmfImage(content, EmfReader.DEFAULT_PIXELS, EmfReader.DEFAULT_PIXELS);
        }
        // If the content is neither EMF nor WMF, or parsing yields null, a scheme with no objects
        // is saved.
        if (image != null) {
            double layerId = Core.generateId();
            SchemeObject layerObject = new SchemeObject(layerId, 204);
            PhxLayer phxLayer = new PhxLayer();
            phxLayer.ID = layerId;
            phxLayer.Cosmetic = true;
            phxLayer.setCaption("Косметический слой");
            layerObject.setParams(phxLayer.asBinary());
            updateModifiedInfo(layerObject);
            scheme.placeLast(layerObject);
            image.initClipPoints();
            // The image sides are taken from the bitmap size.
            image.SideX = image.BmpWidth;
            image.SideY = image.BmpHeight;
            image.ID = Core.generateId();
            image.LayerID = layerId;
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

    /**
     * If the block holds exactly one object and that object has shape type 202, the inner object
     * is returned in place of its wrapper. Otherwise the block is returned unchanged, including
     * when it is null.
     */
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

    public byte[] importVssx(byte[] content)
            throws Exception {
        // This is set only when unset, so a type chosen earlier by the caller is kept.
        if (contentType == null) {
            contentType = CONTENT_TYPE.VSSX;
        }
        Vsdx vsdx = parseVssx(content);
        // If parsing fails, this returns before any scheme or engine state is replaced.
        if (vsdx == null) {
            return null;
        }
        scheme = new Scheme();
        engine = new SchemeEngine(scheme);
        engine.InitTmpProps();
        layers = new HashMap<>();
        //создаем косметический слой
        PhxLayer phxLayer = new PhxLayer();
        // The cosmetic layer always has ID 0 here.
        double layerId = 0;
        phxLayer.ID = layerId;
        phxLayer.Cosmetic = true;
        layers.put(layerId, phxLayer);
        phxLayer.setCaption("Косметический слой");
        PrimLibrary library = new PrimLibrary(0.0);
        putStateText("Статус: создание образцов библиотеки примитивов");
        Core.logger.info("Выполняется создание образцов библиотеки примитивов");
        int cntMasters = vsdx.masters == null ? 0 : vsdx.masters.size();
        // There is one progress step per master plus one. Null masters skip their step, and the
        // final position is set after the loop.
        int maxPosition = 1 + cntMasters;
        int curPosition = 1;
        putStateProgressMax(maxPosition);
        cntErrors = 100;
        for (int i = 0; i < cntMasters; i++) {
            VsdxMaster master = vsdx.masters.get(i);
            if (master == null) {
                continue;
            }
            Core.logger.info("Выполняется создание образца " + getMasterInfo(master));
            putStateProgressPosition(curPosition++);
            // These maps are rebuilt for each master, so shape and parent lookups never mix
            // masters.
            visioShapesHash = new HashMap<>();
            pageObjects = new DoubleHash<>();
            pageShapes = new HashMap<>();
            parents = new HashMap<>();
            containerObjects = new HashMap<>();
            containerShapes = new HashMap<>();
            double pageScale = VsdxUtils.convertDouble(master.PageScale, null);
            double drawingScale = VsdxUtils.convertDouble(master.DrawingScale, null);
            // A page scale that is exactly zero is treated as 1.
            if (pageScale == 0) {
                pageScale = 1;
            }
            // The scale is |drawingScale / pageScale|, or 1 when either is within FloatTolerance
            // of zero. For example, a drawing scale of 100 over a page scale of 2 gives 50.
            currentPageScale = Math.abs(drawingScale) > BaseGraphic.FloatTolerance && Math.abs(pageScale) > BaseGraphic.FloatTolerance
                    ? Math.abs(drawingScale / pageScale) : 1;
            GraphicBlock block = new GraphicBlock();
            block.setEngine(engine);
            block.ID = Core.generateId();
            currentPrimitiveBlock = block;
            VsdxShape textShape = null;
            int cnt = master.shapes == null ? 0 : master.shapes.size();
            for (int j = 0; j < cnt; j++) {
                VsdxShape shape = master.shapes.get(j);
                if (shape != null) {
                    shape.applyStyles(false);
                    // The first non-null shape of the master is kept as the source for the
                    // master's text.
                    if (textShape == null) {
                        textShape = shape;
                    }
                    // A failing shape is logged and skipped, so the rest of the master is still
                    // converted.
                    try {
                        convertVsdxShape(shape, block, true, false, false, 0, new BaseGraphic.RealPoint());
                    } catch (Exception e) {
                        logError(shape, e);
                    }
                }
            }
            // currentPrimitiveBlock is set only while this master's shapes are being converted.
            currentPrimitiveBlock = null;
            // After unwrapping, block may be a different object, so primitive.setID below takes
            // the inner block's ID rather than the one generated above.
            block = correctPrimitiveBlock(block);
            block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
            updateInscribeAttributes(block);
            addTextToMaster(textShape, block);
            Primitive primitive = new Primitive();
            primitive.BG = block;
            primitive.PrimParams = block.BlockParams;
            primitive.setID(block.ID);
            // The caption falls back to "Мастер." plus the master ID when the name is null or
            // empty.
            primitive.Caption = master.Name != null && !master.Name.isEmpty() ? master.Name : "Мастер." + master.ID;
            library.Primitives.put(primitive.key(), primitive);
            if (block.StringProps == null) {
                block.StringProps = new TextProps();
            }
            block.StringProps.Caption = primitive.Caption;
            initContainers();
        }
        putStateProgressPosition(maxPosition);
        putStateText("Статус: выполнено");
        Core.logger.info("Импорт библиотеки примитивов vssx выполнен");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(out);
        library.store(writer);
        writer.flush();
        return out.toByteArray();
    }

}

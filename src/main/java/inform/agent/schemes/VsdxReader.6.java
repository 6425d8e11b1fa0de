package inform.agent.schemes;
import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.IntegerList;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.VsdxChart;
import inform.agent.schemes.converters.vsdx.VsdxForeignData;
import inform.agent.schemes.converters.vsdx.VsdxGeometry;
import inform.agent.schemes.converters.vsdx.VsdxProperty;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxShapeParser;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Чтение файлов в формате Visio.
 */
public class VsdxReader {

    /** Файл прочитан из старого формата Visio. */
    private boolean isFromOldFormat = false;

    /** Нужно ли конвертировать невидимые линии. */
    private boolean importHiddenPaths;

    /**
     * Задан ли цвет у текущего слоя.
     */
    private boolean currentLayerColor;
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

    /**
     * Per-call state of convertVsdxShape, shared by its lambdas and read after the children have
     * been converted.
     */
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

    /**
     * Polyline to add, with its points and whether fill and line are suppressed.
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

    /**
     * Shape with its type code and fill and line suppression, passed on to styling and AddChild.
     */
    private static class AddStyleGlueChildParams {
        public final int shapeType;
        public final BaseGraphic shape;
        public final boolean noFill;
        public final boolean noLine;

        public AddStyleGlueChildParams(BaseGraphic shape, int shapeType, boolean noFill, boolean noLine) {
            this.shape = shape; this.shapeType = shapeType; this.noFill = noFill; this.noLine = noLine;
        }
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
        // Each recursive call gets its own state object. The lambdas below can only capture
        // effectively final locals, so counters they change live here and not in plain local
        // variables.
        final ConvertShapeLocal vars = new ConvertShapeLocal();
        vars.AddCount = 0;
        vars.AddIdx = -1;
        vars.IsPolylines = false;
        vars.GPDone = false;
        vars.ShapeId = "";

        String shapeType = shape.Type;
        boolean oneD = shape.isOneD();

        final List<VsdxShape> shapes = shape.getShapes();
        final int count = (shapes == null) ? 0 : shapes.size(); // количество дочерних фигур

        final boolean isLibMaster = "TypePage".equals(shapeType); // является мастер группой в библиотеке (не на страничном уровне)
        // Inside a master, isMaster is passed on from the caller. Elsewhere it holds for a shape
        // with a master that is not text-only, or for a library master page.
        boolean isMaster = isLibMaster; // обрабатывается фигура в мастереклассе (на страничном уровне или в дочерних группах)
        boolean isOnlyText = shape.onlyText();
        if (!isLibMaster) {
            if (!inMaster)
                isMaster = shape.hasMaster() && !isOnlyText;
        }

        // Does nothing for local passes, so a shape that also converts itself into its own group
        // is not registered twice. One file ID can map to several built objects, hence a list.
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

        // A deleted shape is dropped before connections are looked up or anything is recorded.
        if ("1".equals(shape.Del)) // удалённая фигура
            return;

        findShapeConnect(shape); // найти связи с другими фигурами

        boolean hasRelationships = shape.Relationships != null && !shape.Relationships.isEmpty();

        // Local passes leave ShapeId empty.
        if (!local)
            vars.ShapeId = shape.ID;

        VsdxShape.ContainerType containerType = shape.getContainerType();
        // A HEADING shape is not built as a container. Its non-null type still puts it into
        // containerShapes below.
        boolean isContainer = containerType != null && containerType != VsdxShape.ContainerType.HEADING;

        // запомнить фигуры контейнеров и фигуры со связями
        if ((containerType != null || hasRelationships) && !shape.isMaster)
            containerShapes.put(shape.ID, shape);

        // Null, empty and "0" count as unset.
        final Predicate<String> EmptyProperty = s -> s == null || s.isEmpty() || "0".equals(s);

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

            // Unlike the category properties, "0" is applied here; only null and empty are
            // skipped.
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
                        // The check runs before primsHash.put below. So only the insert that
                        // creates the primitive gets fresh attribute IDs; later inserts of the
                        // same base keep the IDs copied by assign().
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
                    // The first insert's objects are moved into the primitive's block and the
                    // insert itself is left without objects. Later inserts only reuse primId.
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

                    primBlock.calcOrgAndAjust(BaseGraphic.NO_POINT, true);

                    prim.BG = primBlock;
                    // The number is the library's primitive count after this put, e.g. the third
                    // primitive stored is captioned "Примитив 3".
                    prim.Caption = "Примитив " + scheme.internalLib.Primitives.size();
                } // создание примитива

                GraphicBlock insertBlock = (GraphicBlock)target;
                insertBlock.LibID = scheme.internalLib.key();
                insertBlock.SourceID = primId;
            } // у данной фигуры указана мастер-фигура
        }; // обработка свойств вставки примитива

        final BiConsumer<BaseGraphic, Boolean> AddGluePoints = (target, isPoly) -> {
            if (!(target instanceof BaseShape)) return;

            if (local) return;

            // Polylines always get glue points. Any other target gets them only for the first
            // non-polyline added for this shape. Local passes return above and get neither glue
            // points nor a visioShapesHash entry.
            if (isPoly || !vars.GPDone)
                convertGluePoints(shape, target, root, isPoly);
            if (!isPoly)
                vars.GPDone = true;

            if (target.ID == 0)
                target.ID = Core.generateId();
            AddVisioShapesHash.accept(shape.ID, target.ID);
        }; // добавление точек привязки

        // Both values are set per shape in instance fields and are read while its objects are
        // added.
        currentLayerColor = !SchemeUtils.isEmpty(shape.LayerMember) && layerIDs != null && layerIDs.containsKey(shape.LayerMember)
                && layerColors != null && layerColors.containsKey(shape.LayerMember) && !"255".equals(layerColors.get(shape.LayerMember));
        currentLayerID = !SchemeUtils.isEmpty(shape.LayerMember) && layerIDs != null && layerIDs.containsKey(shape.LayerMember) ? layerIDs.get(shape.LayerMember) : currentPageLayerID;

        final BiConsumer<BaseGraphic, Integer> AddChild = (target, bgType) -> { // добавление дочерней фигуры / группы фигур
            // Invalid shapes add nothing, and AddCount stays unchanged.
            if (shape.InvalidConverting) return;

            assert target != null && bgType != null;

            if (target.StringProps == null)
                target.StringProps = new TextProps();
            target.StringProps.Caption = shape.getName();

            if (target.ID == 0)
                target.ID = Core.generateId();

            shape.avesID = target.ID;
            pageShapes.put(target.ID, target);

            // Type 207 is a primitive insert. It gets its library link instead of a layer ID.
            if (bgType == 207) // импорт примитива
                ApplyImportPrimitive.accept(target);
            else
                target.LayerID = currentLayerID;

            vars.AddCount++;
            if (parent != null) { // по ссылке на родительскую группу
                if (parent.Objects == null) {
                    parent.Objects = new ArrayList<>();
                }
                // Only the index of the first object added in this call is kept.
                if (vars.AddIdx < 0) {
                    vars.AddIdx = parent.Objects.size();
                }
                parent.Objects.add(target);

                parents.put(target.ID, parent.ID);
            } else {
                assert bgType != 0;

                SchemeObject obj = new SchemeObject(target.ID, bgType);

                if (vars.schemeObjects == null) {
                    vars.schemeObjects = new ArrayList<>();
                }
                if (vars.AddIdx < 0) {
                    vars.AddIdx = vars.schemeObjects.size();
                }
                vars.schemeObjects.add(target);

                // Top-level order is numbered across the whole reader, not per shape.
                obj.setOrder(orderIndex++);
                pageObjects.add(obj);
            }

            // Containers and shapes with relationships are looked up by file ID and by name. A
            // repeated name keeps the last object.
            if ((bgType == 232 // импорт контейнера
                    || hasRelationships) && !shape.isMaster) // импорт связей
            {
                containerObjects.put(shape.ID, target);
                containerObjectsByName.put(shape.Name, target);
            }

            target.setBgNotes(convertVsdxComments(shape.comments)); // добавить комментарии из модели Visio
        }; // добавление дочерней фигуры / группы фигур

        final Consumer<AddStyleGlueChildParams> AddStyleGlueChild = prm -> { // применить стиль, добавить точки связи к фигуре из списка и добавить её в дочерние
            assert prm != null && prm.shape != null && prm.shapeType != 0;

            boolean polyline = prm.shapeType == 210;
            // Tells styling whether this is the first object added in this call.
            applyShapeStyle(prm.shape, polyline, vars.AddCount == 0, prm.noFill, prm.noLine, shape);

            AddGluePoints.accept(prm.shape, polyline);
            AddChild.accept(prm.shape, prm.shapeType);
        }; // применить стиль, добавить точки связи к фигуре из списка и добавить её в дочерние

        final Consumer<AddPolyParams> AddPoly = prm -> { // создание полилинии с добавлением стиля, точек связи и смещением
            assert prm != null && prm.poly != null && prm.pts != null;

            int type = 210;
            if (prm.poly instanceof Region)
                type = 213;
            else if (prm.poly instanceof Spline)
                type = 212;
            else if (prm.poly instanceof Polygon)
                type = 211;
            // Only open polylines and splines set this flag; polygons and regions do not.
            if (type == 210 || type == 212)
                vars.IsPolylines = true;
            // Points are set and the origin computed before styling. Only after that is the result
            // shifted by half the parent size, e.g. a 40 × 20 mm parent moves it by −20 in X and
            // +10 in Y.
            prm.poly.Points = prm.pts.getPoints();

            prm.poly.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
            AddStyleGlueChild.accept(new AddStyleGlueChildParams(prm.poly, type, prm.noFill, prm.noLine));
            // смещение на половину размера родителя
            prm.poly.OrgX -= 0.5 * parentSize.X;
            prm.poly.OrgY += 0.5 * parentSize.Y;
        }; // создание полилинии с добавлением стиля, точек связи и смещением

        // Проверяет наличие геометрии
        final Predicate<GraphicBlock> CheckIsGeom = blk -> {
            if (blk != null && blk.Objects != null) {
                for (BaseGraphic g : blk.Objects) {
                    // Hidden objects and attributes do not count as geometry.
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

        BaseGraphic.RealPoint shapeSize = shape.getShapeSizeMM(); // фактический размер объекта в мм
        final BaseGraphic.RealPoint centerShift = new BaseGraphic.RealPoint(); // смещение центра в мм

        if (parent != null && root) { // заполнить свойства группы
            for (VsdxProperty property : shape.Properties) {
                if (property.isDel()) continue;

                // A property is included when it is visible or when an action formula contains its
                // name.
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
        // Hidden paths count here even when importHiddenPaths is off. Example: three paths with at
        // most one fill path are put into a group.
        int allPathsCount = shape.getVisiblePaths() == null? 0 : shape.getVisiblePaths().size();
        allPathsCount += shape.getHiddenPaths() == null? 0 : shape.getHiddenPaths().size();
        // несколько путей при не более чем одной заливке помещаются в группу
        boolean putGeometriesInGroup = allPathsCount > 1 && shape.getFillArr().size() <= 1;

        String text = shape.getText();
        boolean hasText = !emptyText(text);

        // Foreign shapes always take this branch. Other shapes take it in local passes, or when
        // they are not containers, groups, shapes with children, non-1D masters, or multi-path
        // shapes with geometry.
        if (local || !(isContainer || isGroup || count > 0 || isMaster && !oneD || putGeometriesInGroup && !isOnlyText) || "Foreign".equals(shapeType)) { // в группу не входит и самостоятельно создавать группу или контейнер не надо
            if ("Guide".equals(shapeType)) { // * Guide
                double angle = SchemeUtils.convertAngle(shape.getAngle());
                byte direct = 0;
                // Only axis-aligned guides are built: 0° or 180° give direct 2, 90° or 270° give
                // 1. Any other angle leaves 0 and no guide is made.
                if (SchemeUtils.isEqual(angle, 0.0) || SchemeUtils.isEqual(angle, 180.0))
                    direct = 2;
                else if (SchemeUtils.isEqual(angle, 90.0) || SchemeUtils.isEqual(angle, 270.0))
                    direct = 1;

                // The guide is only created when the first geometry has a visible line.
                if (direct != 0 && shape.geometries != null && !shape.geometries.isEmpty() && !shape.geometries.get(0).isNoLine()) {
                    Guide guide = new Guide();
                    guide.Direct = direct;
                    guide.OrgX = SchemeUtils.inchToMM(VsdxUtils.convertDouble(shape.PinX, shape));
                    // Y is negated against PinY, the same sign convention used by the OrgY shift
                    // in AddPoly.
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
                // Hidden paths are counted only when importHiddenPaths is set.
                int hiddenPathsCount = !importHiddenPaths || hiddenPaths == null ? 0 : hiddenPaths.size();
                if (visiblePathsCount + hiddenPathsCount > 0) {
                    boolean singlePath = localCount <= 0 && visiblePathsCount == 1;
                    // полигон из нескольких путей заливки
                    IntegerList fillArr = shape.getFillArr();
                    int fillCount = fillArr.size();
                    // Several fill paths are merged into one multi-section polygon.
                    boolean isPolyPolygon = fillCount > 1;
                    if (isPolyPolygon) {
                        boolean asBezier = false;
                        int cntBezier;
                        // A positive Bezier count on any path makes the whole polygon a Bezier
                        // region. A negative count on any path forces plain polygons and ends the
                        // scan.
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
                            // Fill paths with fewer than two distinct points are left out of the
                            // polygon.
                            if (SchemeUtils.removeDuplicatePoints(points).size() < 2)
                                continue;

                            int pointsCount = points.size();
                            IntegerList moveArr = geometry.getMoveArr(asBezier);
                            int lastMove = 0;
                            if (geometry.isNoLine()) {
                                pointListNoLine.addAll(points);
                                // Section lengths are differences between MoveTo indices, with the
                                // first section taken to start at 0. Example: moves [0, 4, 7] over
                                // 10 points give counts 4, 3, 3.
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
                                    // A one-point section is padded with a copy of its previous
                                    // point, so every polygon section has at least two points.
                                    if (cntMove == 1) { // полигон не может быть из 1 точки, добавлю 2-ую секцию с одной точкой
                                        cntMove++;
                                        points.add(curMove, new BaseGraphic.RealPoint(points.get(curMove - 1)));
                                    }
                                    cntList.add(cntMove);
                                    lastMove = curMove;
                                }
                                int cntMove = pointsCount - lastMove;
                                // The last section is handled the same way. Example: moves [0, 3]
                                // over 4 points leave a last section of 1, so a copy of the last
                                // point is appended and its count becomes 2.
                                if (cntMove == 1) { // полигон не может быть из 1 точки, добавлю 2-ую секцию с одной точкой
                                    cntMove++;
                                    pointsCount = points.size();
                                    points.add(new BaseGraphic.RealPoint(points.get(pointsCount - 1)));
                                }
                                cntList.add(cntMove);
                                pointList.addAll(points);
                            }
                        }

                        // Outlined and unoutlined fill paths become two separate polygons, both
                        // Regions when asBezier. Effects are applied only to the outlined one, and
                        // the other is added with noLine.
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
                    // Slot 0 is reserved for a single fill path, then come the outline paths, then
                    // hidden paths. Example: fill [2], lines [0, 1], one hidden path 3 visit paths
                    // 2, 0, 1, 3.
                    int pathsCount = lineCount + 1;
                    // проходим пути: сначала путь заливки (если он один), потом пути контуров
                    for (int i = 0; i < pathsCount + hiddenPathsCount; i++) {
                        // Outline paths are drawn without fill. The fill slot and hidden paths may
                        // be filled when the shape's fill is not empty.
                        noFill = i != 0 && i < pathsCount;
                        isFill = !noFill && !shape.checkEmptyFill();
                        hidden = false;
                        if (i == 0) {
                            // With no fill path, or with several, slot 0 is skipped; several fill
                            // paths were already drawn as one polygon above.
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
                        // Duplicates are removed only for non-Bezier paths. Bezier control points
                        // may repeat and must all be kept.
                        int pointsCount = asBezier ? points.size() : SchemeUtils.removeDuplicatePoints(points).size();
                        IntegerList moveToIdxs = geometry.getMoveArr(asBezier);

                        boolean closed = geometry.getClosed() > 0;
                        boolean isEllipse = !asBezier && geometry.isEllipse();
                        boolean isRect = !asBezier && geometry.isRect();

                        if (isEllipse || isRect || pointsCount >= 2) {
                            // Only the fill slot may drop its line; outline and hidden paths are
                            // always drawn with a line.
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
                                    ellipseRow = VsdxUtils.calcEllipseRow(shape, geometry.rows.get(0), ellipseInfo);
                                }
                                else
                                    rectangle = new Rectangle();

                                // An ellipse row gives its own radii and centre offset. Otherwise
                                // the figure fills the whole shape size.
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
                                // Local passes skip transformBG, so any centre shift is stored
                                // directly in the transform.
                                if (!local) // для дочерней штатной группы не будет вызываться transformBG()
                                    transformBG(shape, rectangle, shapeSize, parentSize, centerShift);
                                else if (centerShift.X != 0 || centerShift.Y != 0) {
                                    if (rectangle.TransProps == null)
                                        rectangle.TransProps = new TransformProps();
                                    rectangle.TransProps.CenterX = centerShift.X;
                                    rectangle.TransProps.CenterY = centerShift.Y;
                                }
                                // The ellipse row's own rotation is added to the transform angle
                                // and folded into a single turn. The centre offset is then moved
                                // into the origin and zeroed, so the shape rotates about its new
                                // origin.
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
                                int moveToIdxsCount = moveToIdxs.size();
                                int moveToCount = moveToIdxsCount;

                                Function<Integer, BaseGraphic.RealPoints> GetPointsByMoveToIdx = moveToIdx -> {
                                    // With at most one MoveTo the whole flipped point list is used
                                    // as is, without removing duplicates.
                                    if (moveToCount <= 1)
                                        return arrPoints;
                                    else if (moveToIdx >= 0 && moveToIdx < moveToCount) {
                                        int startIdx = moveToIdxs.get(moveToIdx);
                                        // A subpath ends just before the next MoveTo index, or at
                                        // the last point. Example: moves [0, 5] over 8 points give
                                        // points 0–4 and 5–7.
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
                                        // A closed path with more than two points becomes a
                                        // polygon or region only when filled or when it is the
                                        // only subpath. Otherwise it is drawn as an open line.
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
                                            // Routed connectors keep their routing style in
                                            // ConnectorView.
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
                    shapeSize = shape.getShapeSizeMM();

                    String foreignType = shape.foreignData.getAttribute("ForeignType");
                    PhxImage image = null;
                    // Embedded vsd or vsdx content becomes a block of its own. A failure is logged
                    // and conversion of the page continues without it.
                    if (shape.foreignData.getRawFormat() == VsdxForeignData.OleFormat.VSD || shape.foreignData.getRawFormat() == VsdxForeignData.OleFormat.VSDX) { // Shape OLE-Embedding
                        try {
                            GraphicBlock block = convertEmbeddingsVsdx(shape, currentPageLayerID);
                            if (block != null) {
                                block.ID = Core.generateId();
                                updateInscribeAttributes(block);
                                if (!local) { // для дочерней штатной группы не будет вызываться transformBG()
                                    transformBG(shape, block, shapeSize, parentSize, centerShift);

                                    // The centre offset left by transformBG is rotated by the
                                    // shape angle, added to the origin and then zeroed.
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
                                case AREA: serieType = 2; break;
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

                            // Column X gets the cell index 0..n−1 and column Y the cell value.
                            // Labels fill the text column separately, so its length can differ.
                            int cnt = vsdxSeries.cells == null ? 0 : vsdxSeries.cells.size();
                            for (int i = 0; i < cnt; i++) {
                                VsdxChart.VsdxChartCell cell = vsdxSeries.cells.get(i);
                                colX.Values.add(DiagramTable.DiagramValue.createNumValue(i));
                                colY.Values.add(DiagramTable.DiagramValue.createNumValue(cell.numValue));
                            }

                            int labelCount = vsdxSeries.categoryLabels == null ? 0 : vsdxSeries.categoryLabels.size();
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

                    if (image != null) {
                        double transparency = VsdxUtils.convertDouble(shape.Transparency, shape);
                        // Transparency 0..1 is scaled to 0..255 and truncated, e.g. 0.5 gives 127.
                        if (transparency > 0)
                            image.Transparent = (int)(double)(255 * transparency);

                        if (!local) { // для дочерней штатной группы не будет вызываться transformBG()
                            // transformBG overwrites the origin. The image's own offset is saved
                            // and added back afterwards.
                            double shiftX = image.OrgX;
                            double shiftY = image.OrgY;
                            transformBG(shape, image, shapeSize, parentSize, centerShift);
                            image.OrgX += shiftX;
                            image.OrgY += shiftY;
                        }

                        convertEffects(shape, image);

                        // Contrast and brightness fractions are scaled by 100, e.g. 0.5 gives 50.
                        // Gamma is copied unscaled.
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

                if (!local && hasText) {
                    if (vars.AddIdx >= 0 && vars.AddCount > 0) { // надо добавить текст в последние добавленные дочерние фигуры
                        // With one added child the text goes into that child, if it accepts
                        // embedded text and the shape is not text-only.
                        if (vars.AddCount == 1) { // простой случай, текст должен встать в дочерний виртуальный прямоугольник
                            BaseGraphic bg = parent == null ? vars.schemeObjects.get(vars.schemeObjects.size() - 1) : parent.Objects.get(parent.Objects.size() - 1);
                            assert bg != null;
                            if (enableEmbeddedText(bg, parent) && !shape.onlyText()) { // Вставить текст
                                convertText(shape, text, parent, false, false, true,
                                        true, true, parentSize, new BaseGraphic.RealPoint(), bg);
                                hasText = false;
                            }
                        } // простой случай

                        // With open polylines or splines among the added objects, no wrapping
                        // block is built. The text is then placed by the branch below.
                        if (hasText && !vars.IsPolylines) { // сложный случай, группу или несколько фигур оформим контейнером, а текст на него
                            GraphicBlock block = new GraphicBlock();
                            block.setEngine(engine); // необходимо для последующего геттера Bounds
                            block.ID = Core.generateId();
                            block.Objects = new ArrayList<>();

                            for (int i = 0; i < vars.AddCount; i++) { // переместим группу фигур из последних дочерних в контейнер
                                // Objects are taken from the end of the list AddCount times. This
                                // relies on them being the last ones AddChild appended, and it
                                // leaves them in block.Objects in reverse order of addition.
                                BaseGraphic bg = parent == null ? vars.schemeObjects.remove(vars.schemeObjects.size() - 1) : parent.Objects.remove(parent.Objects.size() - 1);
                                assert bg != null;
                                // Top-level objects are also removed from pageObjects, so only the
                                // wrapping block reaches the page. orderIndex is not rewound.
                                if (parent == null)
                                    pageObjects.remove(bg.ID);
                                block.Objects.add(bg);
                                parents.put(bg.ID, block.ID);
                            }

                            block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);

                            // Glue points are lifted from the children to the wrapping block only
                            // for root shapes.
                            if (root) SchemeUtils.liftGluePoints(block);

                            AddVisioShapesHash.accept(vars.ShapeId, block.ID);

                            double angle = SchemeUtils.convertAngle(shape.getAngle());
                            if (angle != 0)
                                rotateWithoutChildren(block, angle);

                            BaseGraphic txtShape = hasText && enableEmbeddedText(block, parent) && !shape.onlyText() ? block : null;

                            convertText(shape, text, block, false, false, !CheckIsGeom.test(block),
                                    true, true, parentSize, new BaseGraphic.RealPoint(block.OrgX, block.OrgY), txtShape);

                            AddChild.accept(block, 202);

                            hasText = false;
                        } // сложный случай, группу или несколько фигур оформим контейнером, а текст на него
                    } // надо добавить текст в последние добавленные дочерние фигуры

                    if (hasText) { // текст на единственную фигуру в списке, либо в отдельный прямоугольник поверх фигур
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
            if (isContainer)
                block = new Container();
            else
                block = insertPrimitive ? new PhxGraphicInsert() : new GraphicBlock();

            // Свойства контейнера
            ApplyContainerProperties.accept(block); // обработка свойств контейнера

            // A master-based shape points to its library block only when the internal library
            // exists.
            if (shape.isMasterBase() && shape.vsdx.baseShapes != null) { // импорт мастер-фигуры
                VsdxShape libShape = shape.vsdx.baseShapes.get(shape.getMasterBaseID());
                if (libShape != null && scheme != null && scheme.internalLib != null) {
                    block.LibID = scheme.internalLib.key();
                    block.SourceID = libShape.avesID;
                }
            }

            // Root shapes copy visible properties, and properties named in an action formula, into
            // the block parameters.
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
            // A missing DisplayMode counts as "2". With "1" the shape's own geometry goes into the
            // block before the children, with "2" after them, and with any other value it is not
            // converted at all.
            String groupDisplayMode = shape.DisplayMode != null ? shape.DisplayMode : "2"; // масштабируемая группа?
            vars.FirstShapeIdx = -1;

            if (!isLibMaster) {
                lSize = shapeSize;
                if ("1".equals(groupDisplayMode)) // фигуры сами на себе
                    convertVsdxShape(shape, block, false, isMaster || inMaster, true, count, lSize);
            }

            // Index of the last object the own-geometry pass added, or -1 if it added none. A
            // child loop below may then set it.
            vars.FirstShapeIdx = (block.Objects == null ? 0 : block.Objects.size()) - 1;

            // Converting a child sets currentLayerID to that child's layer. The parent value is
            // saved here and restored after the loop.
            double parentLayerId = currentLayerID;
            for (int i = 0; i < count; i++) { // добавляются все дочерние фигуры, без проверки isGeom
                VsdxShape childShape = shapes.get(i);
                if (childShape != null) {
                    // Children of a library master are treated as roots.
                    convertVsdxShape(childShape, block, isLibMaster, isMaster || inMaster, false, 0, lSize);

                    // Only set while still negative, the first time the block holds exactly one
                    // object. It stores the child loop index plus one.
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

                if (isGeom || hasText) {
                    if (isGeom)
                        block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
                    else if (block instanceof Container) // иначе текст на виртуальном рамке у Контейнера
                        block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
                    // Checked before transformBG moves the block: an origin within 1e-6 of zero
                    // lets the text step fit content into group coordinates.
                    boolean canInscribe = SchemeUtils.isEqual(block.OrgX, 0.0, 1e-6) && SchemeUtils.isEqual(block.OrgY, 0.0, 1e-6); // вписать дочерний документ или встроенный объект у группы в координаты группы?
                    transformBG(shape, block, lSize, parentSize, new BaseGraphic.RealPoint(block.OrgX, block.OrgY));

                    // Runs even without text when the block has no attributes.
                    if (hasText || !CheckHasAttribute.test(block)) {
                        BaseGraphic txtShape = hasText && enableEmbeddedText(block, parent)? block : null;
                        convertText(shape, text, block, true, false, !isGeom, canInscribe, false,
                            new BaseGraphic.RealPoint(), new BaseGraphic.RealPoint(), txtShape); // textBounds
                    }

                    // Text conversion can add objects to the block, so geometry is checked again.
                    isGeom = isGeom || CheckIsGeom.test(block); // проверка геометрии снова
                    if (isGeom) {
                        updateInscribeAttributes(block);
                        convertGluePoints(shape, block, root, false); // для штатных групп не будет вызываться addGluePoints

                        AddVisioShapesHash.accept(vars.ShapeId, block.ID);
                    }
                } else if (block instanceof Container) { // пустой контейнер без текста
                    block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
                    transformBG(shape, block, lSize, parentSize, new BaseGraphic.RealPoint(block.OrgX, block.OrgY));
                }
            } else if (isGeom) {
                block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
                updateInscribeAttributes(block);
            }

            if (insertPrimitive && (scalePrimitive.X != 1 || scalePrimitive.Y != 1)) { // масштаб вставки примитива
                if (block.TransProps == null)
                    block.TransProps = new TransformProps();
                block.TransProps.ScaleX = scalePrimitive.X;
                block.TransProps.ScaleY = scalePrimitive.Y;

                // The block carries the insert scale, so its contents are scaled by the inverse to
                // keep their drawn size.
                AffineTransform TM = new AffineTransform();
                TM.scale(1. / scalePrimitive.X, 1. / scalePrimitive.Y);
                transformPrimitive(TM, block);
            }

            // A group without visible geometry is dropped; a container is always added.
            if (isGeom || isContainer)
                AddChild.accept(block, isContainer ? 232 : insertPrimitive ? 207 : 202);
        } // * new group or container
    } // конвертация фигуры vsdx в объекты схемы
}

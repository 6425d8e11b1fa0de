package inform.agent.schemes;
import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.Vsdx;
import inform.agent.schemes.converters.vsdx.VsdxLayer;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxStyle;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import inform.agent.schemes.converters.vsdx.themes.VsdxTheme;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"UseOfObsoleteDateTimeApi", "DuplicatedCode", "SequencedCollectionMethodCanBeUsed"})
public class VsdxReader
{
  enum CONTENT_TYPE { VSSX, VSDX }
  private boolean isEmbeddingsVsdx = false;

  private double currentPageScale;
  private double currentPageLayerID;
  private Map<String, Double> layerIDs;
  private Map<String, String> layerColors;
  private Map<Double, PhxLayer> layers;
  private Map<String, List<ConnectToInfo>> shapeConnects = new HashMap<>();
  private Map<String, DoubleList> visioShapesHash;
  private DoubleHash<SchemeObject> pageObjects;
  private Map<Double, BaseGraphic> pageShapes;
  private Map<Double, Double> parents;
  private Map<String, Double> primsHash;
  private Map<String, BaseGraphic> containerObjects;
  private Map<String, VsdxShape> containerShapes;

  private Scheme scheme;
  private SchemeEngine engine;
  private int orderIndex = 0;
  private int cntErrors = 100;
  private CONTENT_TYPE contentType;
  private GraphicBlock currentPrimitiveBlock = null;

  // Converts VSDX bytes into a saved scheme document, or returns null when parseVsdx returns null.
  // The reader keeps per-import state in fields, so one instance must not run two imports at once.
  // Output order: default properties, then for each page its page object and layers and shapes,
  // then internal-library primitives, then diagram tables.
  public byte[] importVsdx(byte[] content) throws Exception
  {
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
    // One progress step for the default properties, one per base shape, one per layer and one per
    // page shape. With curPosition starting at 0, the last increment reaches exactly maxPosition.
    maxPosition = 1 + vsdx.totalLayers + vsdx.totalShapes;
    if (vsdx.baseShapes != null)
      maxPosition += vsdx.baseShapes.size();
    curPosition = 0;
    putStateProgressMax(maxPosition);
    putStateProgressPosition(curPosition++);

    // свойства схемы по умолчанию
    scheme.placeLast(scheme.createPropObject(-6));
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

    Set<String> layerNames = new HashSet<>();
    layers = new HashMap<>();
    primsHash = new HashMap<>();
    int pageIndex = 0;
    int layerOrder = 1;
    double cosmLayerID = 0;

    cntErrors = 100;

    // обработка базовых фигур
    if (vsdx.baseShapes != null && !vsdx.baseShapes.isEmpty())
    {
      // These maps are filled during conversion and must exist before the first convertVsdxShape
      // call. They are recreated for every page, so objects from one page never carry into the
      // next.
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
        // A base shape without a master still advances progress but produces no primitive.
        if (shape.master == null)
          continue;

        double pageScale = VsdxUtils.convertDouble(shape.master.PageScale, null);
        double drawingScale = VsdxUtils.convertDouble(shape.master.DrawingScale, null);

        if (pageScale == 0)
          pageScale = 1;
        // Ratio of drawing scale to page scale, made positive. DrawingScale 100 with PageScale 1
        // gives 100. A PageScale of 0 is treated as 1, and if either value is within
        // FloatTolerance of zero the scale falls back to 1.
        currentPageScale = Math.abs(drawingScale) > BaseGraphic.FloatTolerance
            && Math.abs(pageScale) > BaseGraphic.FloatTolerance ? Math.abs(drawingScale / pageScale) : 1;

        double primId = Core.generateId();
        GraphicBlock block = new GraphicBlock();
        block.setEngine(engine);
        block.ID = Core.generateId();
        // Set only while this master converts and cleared afterwards even on failure. A failed
        // conversion is logged, and the primitive is still built from whatever the block holds.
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
        shape.avesID = primId;
        prim.ImportID = shape.getBaseID();
        prim.Imported = true;
        scheme.internalLib.Primitives.put(primId, prim);
        updateInscribeAttributes(block);
        addTextToMaster(shape, block);
        // Runs last, after inscribe attributes and master text have been added to the block.
        block.calcOrgAndAjust(BaseGraphic.NO_POINT, true);

        prim.BG = block;
        // The size is read after the put, so the first primitive is numbered 1.
        prim.Caption = "Примитив " + scheme.internalLib.Primitives.size();
        prim.PrimParams = block.BlockParams;
      }
      initContainers();
    }

    int cntPages = vsdx.pages == null ? 0 : vsdx.pages.size();
    // Null pages are skipped without advancing pageIndex, so the first non-null page gets ID 1.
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
      double pageRulerOriginX = page.XRulerOrigin == null ? 0 : inchToMM(page.XRulerOrigin, null);
      double pageRulerOriginY = page.YRulerOrigin == null ? 0 : inchToMM(page.YRulerOrigin, null);

      if (pageScale == 0)
        pageScale = 1;
      currentPageScale = Math.abs(drawingScale) > BaseGraphic.FloatTolerance
          && Math.abs(pageScale) > BaseGraphic.FloatTolerance ? Math.abs(drawingScale / pageScale) : 1;

      boolean isBackPage = "1".equals(page.Background);
      double pageId;
      // The first page is always ID 1, and a background first page records that ID so later
      // BackPage references resolve to 1. Other pages reuse an avesID assigned below when an
      // earlier page referenced them as a background page. Otherwise they get a new ID.
      if (pageIndex == 0)
      {
        pageId = 1;
        if (isBackPage) // фоновую первую страницу помечаем её ID
          page.avesID = pageId;
      }
      else
      {
        pageId = page.avesID;
        if (pageId == 0)
          pageId = Core.generateId();
      }

      SchemeObject pageObject = new SchemeObject(pageId, 116);
      pageObject.setOrder(pageIndex);

      ByteArrayOutputStream os = new ByteArrayOutputStream();
      TaggedWriter writer = new TaggedWriter(os);

      if (page.Name != null && !page.Name.isEmpty())
        writer.putString(1, page.Name);

      SchemePageLayout layout = convertPageLayout(page);
      if (layout != null)
      {
        ByteArrayOutputStream os2 = new ByteArrayOutputStream();
        TaggedWriter writer2 = new TaggedWriter(os2);
        layout.store(writer2);
        writer2.flush();
        // Tag 2 is written only when the layout produced bytes.
        if (os2.size() > 0)
          writer.putRaw(2, os2);
      }

      if (isBackPage)
        writer.putBool(5, true);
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
      if (lineJumpCode > 0)
      {
        double lineJumpSize;
        // Code 1 takes the X size, code 2 the Y size, and any other positive code the smaller of
        // the two.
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
        // Only non-default values go into the nested block; the size is skipped when within 1e-6
        // of 2.0. Tags 9 and 202 are written even when the nested block ends up empty.
        if (lineJumpType != VsdxPage.LINE_JUMP_DEF_TYPE)
          writer3.putInt32(2, lineJumpType);
        if (!SchemeUtils.isEqual(lineJumpSize, 2.0, 1e-6))
          writer3.putDouble(3, lineJumpSize);
        writer3.flush();
        writer.putEmpty(9);
        writer.putRaw(202, os3.toByteArray());
      }

      writer.flush();
      // Params stay unset when nothing was written.
      if (os.size() > 0)
        pageObject.setParams(os.toByteArray());
      scheme.placeLast(pageObject);
      layerIDs = new HashMap<>();
      layerColors = new HashMap<>();
      shapeConnects = new HashMap<>();

      // The cosmetic layer is created once, on the first page, and is shared by all pages.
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
        String name = updateName("Косметический слой", layerNames);
        layerNames.add(name);
        layers.put(layerId, phxLayer);
        phxLayer.setCaption(name);

        if (pageId > 1)
          phxLayer.PageId = pageId;

        layerObject.setParams(phxLayer.asBinary());
        updateModifiedInfo(layerObject);
        scheme.placeLast(layerObject);
      }

      // создаем слой, соответствующий странице
      double layerId = Core.generateId();
      // When isEmbeddingsVsdx is set, the previous page layer stays current, and the lookup after
      // the layer loop reads that layer.
      if (!isEmbeddingsVsdx)
        currentPageLayerID = layerId;
      // Created now but placed after the page's other layers, so it gets the highest layer order
      // on the page.
      SchemeObject pageLayerObject = new SchemeObject(layerId, 204);
      PhxLayer phxLayer = new PhxLayer();
      phxLayer.ID = layerId;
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
          boolean transp = "1".equals(lineStyle.cellValues.get("LineColorTrans"));
          if (lineStyle.cellValues.containsKey("LinePattern")) // определяем стиль линии
            phxLayer.PenPattern = VsdxUtils.convertLineStyle(lineStyle.cellValues.get("LinePattern"), transp);

          if (lineStyle.cellValues.containsKey("LineColor"))
            phxLayer.pColor = vsdx.parseColor(lineStyle.cellValues.get("LineColor"));

          if (lineStyle.cellValues.containsKey("LineWeight"))
            phxLayer.lWidth = roundWithTol(Math.abs(currentPageScale * inchToMM(lineStyle.cellValues.get("LineWeight"), null)), 0.1, true);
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
        // Unnamed layers get a row-based name so they still have a caption and can be matched by
        // name.
        if (layer.Name == null || layer.Name.isEmpty())
          layer.Name = "Layer Row=" + layer.ID;

        // On the first page, a layer named like the cosmetic layer maps to the shared one and
        // creates no object.
        if (i == 0 && SchemeUtils.isEqual(layer.Name, "Косметический слой"))
        {
          layerIDs.put(layer.ID, cosmLayerID);
          continue;
        }

        // A layer named like the page merges into the page layer. Its colors override the style
        // colors set above. Transparency, ID and object creation are skipped, because the page
        // layer object is written after this loop.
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

        Color color = vsdx.parseColor(layer.Color);
        phxLayer.pColor = color;
        phxLayer.bColor = color;
        phxLayer.FontColor = color;
        phxLayer.BkColor = Color.WHITE;

        phxLayer.Visible = layer.Visible;
        phxLayer.Selectable = !layer.Lock;
        if (!isPageLayer)
        {
          double transparency = VsdxUtils.convertDouble(layer.ColorTrans, null);
          if (transparency > 0)
            phxLayer.TransparentBorder = phxLayer.Transparent = (int) (255 * transparency);
          phxLayer.ID = layerId;
          if (pageId > 1)
            phxLayer.PageId = pageId;
          // Names are made unique against layerNames, which is cleared after each page, so
          // uniqueness holds within a page only.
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

        // A page with a theme applies shape styles with the flag set and then the theme's
        // variation color. Otherwise styles are applied without it.
        VsdxTheme.getTheme(page, shape).ifPresentOrElse(theme -> {
          shape.applyStyles(true);
          int varColor = SchemeUtils.convertInt(page.VariationColorIndex);
          theme.applyStyleToShape(shape, varColor);
        }, () -> shape.applyStyles(false));

        try
        {
          convertVsdxShape(shape, null, true, false, false, 0, new BaseGraphic.RealPoint());
        }
        catch (Exception ex)
        {
          logError(shape, ex);
        }
      }

      // Containers are initialized before gluing.
      initContainers();
      putStateText("Статус: соединение фигур");
      gluePageShapes(page);
      putStateProgressPosition(maxPosition);

      // Objects are written only after gluing, so connection results are in the stored params.
      pageObjects.forEach(obj -> {
        BaseGraphic bg = pageShapes.get(obj.getID());
        assert bg != null;

        try
        {
          // The X origin is subtracted and the Y origin added. Origin (10, 5) moves OrgX from 50
          // to 40 and OrgY from 20 to 25.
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
          // The lambda cannot throw the checked IOException, so it is wrapped.
          throw new InformException("Ошибка конвертации VSDX", e);
        }
      });

      layerNames.clear();
      pageIndex++;
    }

    // добавляем примитивы внутренней библиотеки
    if (scheme.internalLib != null && scheme.internalLib.Primitives != null)
    {
      for (Primitive prim : scheme.internalLib.Primitives.values())
      {
        // orderIndex is not reset by this method, and primitives and diagram tables share it, so
        // tables continue after the last primitive.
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
    Core.logger.info("Создан документ aves (" + (bytes == null ? 0 : bytes.length) + "b)");
    return bytes;
  }
}

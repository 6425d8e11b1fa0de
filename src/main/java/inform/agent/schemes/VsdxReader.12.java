package inform.agent.schemes;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.schemes.converters.vsdx.Vsdx;
import inform.agent.schemes.converters.vsdx.VsdxForeignData;
import inform.agent.schemes.converters.vsdx.VsdxGeometry;
import inform.agent.schemes.converters.vsdx.VsdxLayer;
import inform.agent.schemes.converters.vsdx.VsdxPage;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxStyle;
import inform.agent.schemes.converters.vsdx.VsdxUtils;
import inform.agent.schemes.converters.vsdx.themes.VsdxTheme;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VsdxReader {
  enum CONTENT_TYPE {
    VSSX,
    VSDX
  }

  private boolean isEmbeddingsVsdx = false;
  private boolean isFromOldFormat = false;
  private boolean importHiddenPaths;
  private ServerSideHost stateHost;
  private double userId = 0d;
  private double modifiedTime;

  private double currentPageScale;
  private double koefScale = 1.0d;
  private double koefScaleX = 1.0d;
  private double koefScaleY = 1.0d;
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
  private int cntErrors = 100;
  private CONTENT_TYPE contentType;

  private GraphicBlock currentPrimitiveBlock = null;
  private void updateModifiedInfo(SchemeObject obj) {
    obj.setLastModUser(userId);
    obj.setLastModTime(modifiedTime);
    obj.setRevision(1);
  }
  public void setStateHost(ServerSideHost host) { stateHost = host; }
  public void setImportHiddenPaths(boolean value) { importHiddenPaths = value; }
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
  /**
   * Unlike the other state setters, this one swallows host failures, so a failing log channel
   * cannot abort an import that is still converting shapes.
   */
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

  private void logError(VsdxShape shape, Exception e) {
    // Errors are capped per import. Values 100 down to 1 log the shape error, 0 logs the single
    // limit notice once, and from -1 on nothing is logged at all.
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

    // One two-element buffer is reused for every point. The result of MulPointsTM is reassigned
    // each time, so it works whether that call fills the array in place or returns a new one.
    double[] points = new double[2];
    // Only a block carries a bounding box. Glue points are transformed for every graphic.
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

  private GraphicBlock convertEmbeddingsVsdx(VsdxShape s, double layerId) throws Exception {
    assert s != null;
    // A separate reader keeps the nested document's scheme, layers and hashes from overwriting
    // this reader's state.
    VsdxReader r = new VsdxReader();
    if (s.foreignData.getRawFormat() == VsdxForeignData.OleFormat.VSD) {
      r.setImportFromOldFormat();
    }
    r.isEmbeddingsVsdx = true;
    return r.importEmbeddingsVsdx(s, s.foreignData.getRawData(), layerId);
  }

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
    while (pId != null && !pId.isEmpty()) {
      p = vsdx.pageById(pId);
      if (p == null)
        break;
      currentPages.add(0, p);
      pId = p.BackPage;
    }
    // If the current page id is missing or unknown, the first page is used.
    if (currentPages.isEmpty()) currentPages.add(vsdx.pages.get(0));
    // The frame goes on the last page of the chain, which is the current page. It is added before
    // conversion so it is converted like any other shape.
    VsdxPage borderPage = currentPages.get(currentPages.size() - 1);
    createBorderPage(borderPage);

    Set<String> layerNames = new HashSet<>();
    layers = new HashMap<>();
    primsHash = new HashMap<>();
    // Every embedded import starts with its own full error budget.
    cntErrors = 100;

    GraphicBlock result = new GraphicBlock();
    result.setEngine(engine);
    result.Objects = new ArrayList<>();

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
      // The scale is DrawingScale divided by PageScale, for example 100 / 1 = 100. It falls back
      // to 1.0 when either value is near zero, which avoids dividing by zero.
      currentPageScale = (Math.abs(drawingScale) > BaseGraphic.FloatTolerance
                          && Math.abs(pageScale) > BaseGraphic.FloatTolerance)
                           ? Math.abs(drawingScale / pageScale)
                           : 1.0;

      // The object size is stored in inches and converted to millimetres, for example 2 in gives
      // 50.8 mm. A zero size falls back to the shape's image size.
      double objectW = rootShape.foreignData.getObjectWidth() * 25.4;
      double objectH = rootShape.foreignData.getObjectHeight() * 25.4;
      if (SchemeUtils.isEqual(objectW, 0.0d, 1.e-6)) {
        objectW = inchToMM(rootShape.ImgWidth, rootShape);
      }
      if (SchemeUtils.isEqual(objectH, 0.0d, 1.e-6)) {
        objectH = inchToMM(rootShape.ImgHeight, rootShape);
      }
      BaseGraphic.RealPoint shapeSizeMM = rootShape.getShapeSizeMM();
      if (!SchemeUtils.isEqual(objectW, 0d, 1.e-6)
          && !SchemeUtils.isEqual(shapeSizeMM.X, 0d, 1.e-6)) {
        // The stretch of the host shape over the embedded object, for example 101.6 mm / 50.8 mm =
        // 2. These factors are never reset between pages, so the last page that sets them wins.
        koefScaleX = shapeSizeMM.X / objectW;
      }
      if (!SchemeUtils.isEqual(objectH, 0d, 1.e-6)
          && !SchemeUtils.isEqual(shapeSizeMM.Y, 0d, 1.e-6)) {
        koefScaleY = shapeSizeMM.Y / objectH;
      }
      // The smaller factor is the uniform scale that fits both directions.
      koefScale = Math.min(koefScaleX, koefScaleY);
      hasScale = !SchemeUtils.isEqual(currentPageScale, 1.0 , 1.e-6)
                 && !SchemeUtils.isEqual(currentPageScale, 0.0 , 1.e-6);

      // Page and default layer ids are taken in pairs from 1000 upward, and extra Visio layers
      // continue the same sequence.
      double pageId = generateId++;
      double layerId = generateId++;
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
            phxLayer.lWidth = roundWithTol(Math.abs(currentPageScale * inchToMM(lineStyle.cellValues.get("LineWeight"), null)), 0.1d, true);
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
        // A Visio layer named like the page reuses the caller's layer id instead of creating a new
        // layer.
        if (isPageLayer) {
          layerId = currentPageLayerID;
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
            // The fractional transparency 0..1 maps onto 0..255 with truncation, for example 0.5
            // gives 127.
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
        // A themed shape applies its styles with true and then the theme colours using the page's
        // variation index. An unthemed shape applies its styles with false.
        VsdxTheme.getTheme(currentPage, shape).ifPresentOrElse(shapeTheme -> {
          shape.applyStyles(true);
          int varColor = SchemeUtils.convertInt(currentPage.VariationColorIndex);
          shapeTheme.applyStyleToShape(shape, varColor);
        }, () -> shape.applyStyles(false));
        // A failing shape is logged and skipped, so the rest of the page still converts.
        try {
          convertVsdxShape(shape, result, true, false, false, 0, new BaseGraphic.RealPoint());
        } catch (Exception e) {
          logError(shape, e);
        }
      }
      initContainers();
      // Whatever Visio layer was mapped above, every converted shape finally lands on the caller's
      // layer.
      pageShapes.forEach((id, s) -> s.LayerID = newLayerId);
      // Names are deduplicated only within a page, so a later page may reuse a caption.
      layerNames.clear();
    }

    result.calcOrgAndAjust(BaseGraphic.NO_POINT, true);
    if (result.TransProps == null) result.TransProps = new TransformProps();
    if (!SchemeUtils.isEqual(koefScaleX, 1.0, 1.e-6)) result.TransProps.ScaleX = koefScaleX;
    if (!SchemeUtils.isEqual(koefScaleY, 1.0, 1.e-6)) result.TransProps.ScaleY = koefScaleY;
    // hasScale and currentPageScale come from the last page processed. For example, a factor of 2
    // with a page scale of 100 gives a final ScaleX of 0.02.
    if (hasScale) {
      result.TransProps.ScaleX /= currentPageScale;
      result.TransProps.ScaleY /= currentPageScale;
    }
    return result;
  }

  private void createBorderPage(VsdxPage page) {
    if (page == null) return;
    if (page.shapes == null) page.shapes = new ArrayList<>();
    // The frame spans the whole page from (0,0) to (width, height), giving the imported block the
    // page's extent. A line transparency of 1.0 keeps it from being drawn.
    VsdxShape shape = new VsdxShape(page.vsdx, null, page);
    page.shapes.add(shape);
    shape.geometries = new ArrayList<>();

    double w = VsdxUtils.convertDouble(page.PageWidth, null);
    double h = VsdxUtils.convertDouble(page.PageHeight, null);
    VsdxGeometry geom = VsdxGeometry.createBorderGeometry(shape, 0d, 0d, w, h);
    shape.geometries.add(geom);

    shape.LineColorTrans = "1.0"; // invisible border
  }

  /**
   * Returns false for graphics that must not get embedded text: anything whose parent is the block
   * currently being built, paragraphs, blocks with a source id, containers, tables, dimensions and
   * guides.
   */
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

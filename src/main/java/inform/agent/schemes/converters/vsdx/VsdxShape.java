/*
 * Holds one drawing shape read from a diagram package: nearly every cell is kept as the raw string
 * it was read with, and is parsed only when a getter asks for it. Values reach the shape in
 * layers. applyMaster and applyProperties copy every non-null cell of a master shape over this
 * one. applyStyles then fills cells that are still empty from the line, fill and text style
 * sheets, and keeps following each style's own parent id until none is left. Readers then turn the
 * merged strings into numbers: geometry is split into visible, filled, stroked and hidden path
 * index lists, pins and sizes come out in inches or millimetres, text runs are built, and
 * connection points are placed in drawing space. Several getters cache their first result, so the
 * cells they read must be final before the first call.
 */
package inform.agent.schemes.converters.vsdx;

import inform.adt.collections.IntegerList;
import inform.agent.schemes.BaseGraphic;
import inform.agent.schemes.Polyline;
import inform.agent.schemes.SchemeUtils;
import inform.agent.schemes.VsdxReader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Most cell fields are public strings that keep the text as read; a null means the cell was never
 * set. The private RealPoint and IntegerList fields are caches that their getters fill on the
 * first call.
 */
public class VsdxShape {
    /**
     * One run of text produced by getTextParts: the cp, pp and tp strings are the IX values of the
     * character, paragraph and tab elements that were last seen before the run, and newLine marks
     * a run that starts a new line.
     */
    public static class VsdxTextPart {
        public String text;
        public String cp; 
        public String pp; 
        public String tp; 
        public boolean newLine;
    }
    /**
     * One node of the text body, walked by getTextContent and getTextParts. Entries with nodeType
     * 3 carry text in content; entries with nodeType 1 are named elements (cp, pp, tp, fld) whose
     * attributes hold an IX; entries of any other type are skipped.
     */
    public static class VsdxTextInfo {
        public short nodeType;
        public String name;
        public String content;
        public Map<String, String> attributes;
    }
    
    public double avesID = 0.0;
    public String ID;
    public String Master;
    public String MasterShape;
    public String Del;
    public String Name;
    public String Type;
    public String LineStyle;
    public String FillStyle;
    public String TextStyle;
    public String Width;
    public String Height;
    public String PinX;
    public String PinY;
    public String LocPinX;
    public String LocPinY;
    public String Angle;
    public String LayerMember;  
    public String LineColor;     
    public String FillBkgnd;    
    public String FillForegnd;  
    public String LineWeight;    
    public String LinePattern;   
    public String LineCap;       
    public String FillPattern;   
    public String FillForegndTrans;  
    public String LineColorTrans;   
    public String Contrast;          
    public String Brightness;       
    public String Gamma;            
    public String FPinX;            
    public String FPinY;             
    public String FlipX;            
    public String FlipY;              
    public String BeginX;           
    public String BeginY;            
    public String EndX;            
    public String EndY;     
    /**
     * Package-private raw text. getText turns a null into an empty string, and applyProperties
     * replaces it whenever the master's text is non-null.
     */
    String Text;
    /**
     * Ordered text nodes. When a master has them, applyProperties replaces this list with a new
     * list holding the master's entries, so the entries themselves are shared with the master.
     */
    public List<VsdxTextInfo> TextInfo;
    public String HideText;
    public String ObjType;
    /**
     * applyProperties only ever raises this flag from a master; nothing shown here clears it.
     */
    public boolean hasControlSection = false;
    /**
     * Starts as an empty list. The master merge and findFieldById match its entries by getIX().
     */
    public List<VsdxField> Fields = new ArrayList<>();
    public VsdxCharacter Character;
    public VsdxParagraph Paragraph;
    public List<VsdxCharacter> Characters;
    public List<VsdxParagraph> Paragraphs;
    public VsdxTabs Tabs;
    /**
     * Written as a side effect of getTextContent: the IX of the character or paragraph element
     * whose run covered the most text. Both values are reset to an empty string at the start of
     * each call.
     */
    public String PreferredCharacterIX;
    public String PreferredParagraphIX;
    public List<VsdxProperty> Properties = new ArrayList<>();
    public List<VsdxAction> Actions = new ArrayList<>();
    public String TxtPinX;
    public String TxtPinY;
    public String TxtWidth;
    public String TxtHeight;
    public String TxtLocPinX;
    public String TxtLocPinY;
    public String TxtAngle;
    public String TextBkgnd;
    public String LeftMargin;
    public String RightMargin;
    public String TopMargin;
    public String BottomMargin;
    public String VerticalAlign;
    public String DefaultTabStop;
    public String TextDirection;
    public String TextBkgndTrans;
    public String ImgWidth;
    public String ImgHeight;
    public String ImgOffsetX;
    public String ImgOffsetY;
    public String Transparency;
    public String BeginArrow;
    public String EndArrow;
    public String BeginArrowSize;
    public String EndArrowSize;
    public String Rounding;
    public String FillGradientDir;
    public String FillGradientEnabled;
    public String FillGradientAngle;
    public String DisplayMode;
    public String QuickStyleLineColor;
    public String QuickStyleFillColor;
    public String QuickStyleShadowColor;
    public String QuickStyleFontColor;     
    public String QuickStyleLineMatrix; 
    public String QuickStyleFillMatrix;
    public String QuickStyleEffectsMatrix;
    public String QuickStyleFontMatrix;
    public String QuickStyleType; 
    public String QuickStyleVariation;
    public String ThemeIndex;
    public String ColorSchemeIndex;
    public String EffectSchemeIndex;
    public String ConnectorSchemeIndex;
    public String FontSchemeIndex;
    public String msvStructureType;
    public String msvSDContainerMargin;
    public String msvSDContainerResize;
    public String msvSDContainerLocked;
    public String msvShapeCategories;
    public String msvSDContainerRequiredCategories;
    public String msvSDContainerExcludedCategories;
    public String msvSDContainerHeadingEdge;
    public String msvSDListAlignment;
    public String msvSDListDirection;
    public String msvSDListRequiredCategories;
    public String msvSDListExcludedCategories;
    /**
     * applyProperties replaces this with a new list of the master's entries; the String arrays
     * inside are the same objects as the master's.
     */
    public List<String[]> Relationships;
    public Map<String, String> UserVars;
    public String ShapeRouteStyle;
    public String ConFixedCode;
    public String ConLineRouteExt;
    /**
     * getMasterBaseID reads these two fields from the master shape, and isMasterBase reads BaseID.
     */
    protected String BaseID;
    protected String UniqueID;
    public List<VsdxGeometry> geometries;
    public VsdxShapes shapes;
    /**
     * Index lists into geometries, built together by initInfo. A null visiblePaths means they have
     * not been built yet. hiddenPaths stays null when no geometry is hidden.
     */
    private IntegerList visiblePaths;
    private IntegerList fillArr;
    private IntegerList lineArr;
    private IntegerList hiddenPaths;
    /**
     * Caches for the pin and size getters. They are filled on the first call and never cleared, so
     * a later change to Width, Height, PinX, PinY, LocPinX or LocPinY is not reflected.
     */
    private BaseGraphic.RealPoint shapeSize;
    private BaseGraphic.RealPoint locPin;
    private BaseGraphic.RealPoint pin;
    private BaseGraphic.RealPoint shapeSizeMM;
    private BaseGraphic.RealPoint locPinMM;
    private BaseGraphic.RealPoint pinMM;
    public String ShdwForegnd;
    public String ShdwForegndTrans;
    public String ShdwPattern;
    public String ShapeShdwOffsetX;
    public String ShapeShdwOffsetY;
    public String ShapeShdwType;
    public String ShapeShdwObliqueAngle;
    public String ShapeShdwScaleFactor;
    public String ShapeShdwBlur;
    public String ShapeShdwShow;
    public String ReflectionTrans;
    public String ReflectionBlur;
    public String ReflectionSize;
    public String ReflectionDist;
    public String GlowColor;
    public String GlowColorTrans;
    public String GlowSize;
    public String SoftEdgesSize;
    /**
     * Connection point rows. The master merge can create this, and getConnectionPoints and
     * getConnectionPointIndexByName read it.
     */
    protected VsdxConnection connection;
    public VsdxForeignData foreignData;
    public VsdxGradientStops fillGradient;
    public List<VsdxChart> charts;
    public List<VsdxComment> comments;
    public boolean InvalidConverting = false;
    /**
     * Cell names that applyStyles must not fill from a fill style; only FillPattern and
     * FillGradientEnabled are checked in that method. A missing entry counts as not protected, and
     * a master's entries are copied in by applyProperties.
     */
    private Map<String, Boolean> isProtected = new HashMap<>();
    public final Vsdx vsdx;
    public final VsdxPage page;
    /**
     * Enclosing shape, or null at the top level. findMasterShape climbs this chain.
     */
    final VsdxShape parent;     
    public VsdxMaster master;
    /**
     * Set only by applyMaster. It is the source for isPrimitiveInsert, isMasterBase and
     * getMasterBaseID.
     */
    private VsdxShape masterShape;
    /**
     * Set to true by applyMaster and returned by isPrimitiveInsert. Nothing shown here resets it.
     */
    boolean onlyMaster = false;    
    public boolean isMaster = false;
    /**
     * Raised when the line style chain includes a style named "Connector", or when the master had
     * it raised. isConnector requires it.
     */
    boolean inheritsConnectorStyleSheet = false;

    /**
     * Structure kinds that getContainerType derives from msvStructureType.
     */
    public enum ContainerType {
        CONTAINER,
        LIST,
        CALLOUT,
        HEADING
    }

    /**
     * Leaves page null, so getPageMeasureUnits returns an empty string for shapes built this way.
     */
    public VsdxShape(Vsdx vsdx, VsdxShape parent) {
        this(vsdx, parent, null);
    }

    public VsdxShape(Vsdx vsdx, VsdxShape parent, VsdxPage page) {
        this.vsdx = vsdx;
        this.parent = parent;
        this.page = page;
    }

    /**
     * Both an absent entry and an explicit false count as unprotected. The map lookup is done
     * twice, so a value that is present and true is the only case that returns false.
     */
    public boolean isNotProtected(String attrName) {
        return isProtected.get(attrName) == null || !isProtected.get(attrName);
    }

    /**
     * Marks a cell name so that applyStyles leaves it alone even when it is empty.
     */
    public void protectAttr(String attrName) {
        isProtected.put(attrName, true);
    }

    /**
     * Copies the master's cells first and only then records the master. After that, this shape
     * reports onlyMaster and the master reports isMaster. A null master leaves everything
     * unchanged, flags included.
     */
    void applyMaster(VsdxShape masterShape) {
        if (masterShape == null) {
            return;
        }
        applyProperties(masterShape);
        this.masterShape = masterShape;
        onlyMaster = true;
        masterShape.isMaster = true;
    }

    /**
     * Overlays the master on this shape. Any scalar cell that is non-null on the master replaces
     * the value here, even a value this shape already had, so the shape's own cells must be
     * assigned after this call if they are meant to win. For example, master Width "2" over shape
     * Width "1" gives "2"; a null master Width keeps "1". Sections made of rows are merged row by
     * row instead of being replaced.
     */
    void applyProperties(VsdxShape masterShape) {
        if (masterShape == null) {
            return;
        }
        if (masterShape.Name != null) {
            Name = masterShape.Name;
        }
        if (masterShape.Del != null) {
            Del = masterShape.Del;
        }        
        if (masterShape.Type != null) {
            Type = masterShape.Type;
        }        
        if (masterShape.LineStyle != null) {
            LineStyle = masterShape.LineStyle;
        }        
        if (masterShape.FillStyle != null) {
            FillStyle = masterShape.FillStyle;
        }
        if (masterShape.TextStyle != null) {
            TextStyle = masterShape.TextStyle;
        }
        if (masterShape.Width != null) {
            Width = masterShape.Width;
        }
        if (masterShape.Height != null) {
            Height = masterShape.Height;
        }
        if (masterShape.PinX != null) {
            PinX = masterShape.PinX;
        }
        if (masterShape.PinY != null) {
            PinY = masterShape.PinY;
        }
        if (masterShape.LocPinX != null) {
            LocPinX = masterShape.LocPinX;
        }
        if (masterShape.LocPinY != null) {
            LocPinY = masterShape.LocPinY;
        }
        if (masterShape.Angle != null) {
            Angle = masterShape.Angle;
        }
        if (masterShape.LayerMember != null) {
            LayerMember = masterShape.LayerMember;
        }
        if (masterShape.LineColor != null) {
            LineColor = masterShape.LineColor;
        }
        if (masterShape.FillBkgnd != null) {
            FillBkgnd = masterShape.FillBkgnd;
        }
        if (masterShape.FillForegnd != null) {
            FillForegnd = masterShape.FillForegnd;
        }
        if (masterShape.LineWeight != null) {
            LineWeight = masterShape.LineWeight;
        }
        if (masterShape.LinePattern != null) {
            LinePattern = masterShape.LinePattern;
        }
        if (masterShape.LineCap != null) {
            LineCap = masterShape.LineCap;
        }
        if (masterShape.FillPattern != null) {
            FillPattern = masterShape.FillPattern;
        }
        if (masterShape.FillForegndTrans != null) {
            FillForegndTrans = masterShape.FillForegndTrans;
        }
        if (masterShape.LineColorTrans != null) {
            LineColorTrans = masterShape.LineColorTrans;
        }
        if (masterShape.DisplayMode != null) {
            DisplayMode = masterShape.DisplayMode;
        }
        if (masterShape.ObjType != null) {
            ObjType = masterShape.ObjType;
        }
        if (masterShape.FPinX != null) {
            FPinX = masterShape.FPinX;
        }
        if (masterShape.FPinY != null) {
            FPinY = masterShape.FPinY;
        }
        if (masterShape.FlipX != null) {
            FlipX = masterShape.FlipX;
        }        
        if (masterShape.FlipY != null) {
            FlipY = masterShape.FlipY;
        }
        if (masterShape.BeginX != null) {
            BeginX = masterShape.BeginX;
        }
        if (masterShape.BeginY != null) {
            BeginY = masterShape.BeginY;
        }        
        if (masterShape.EndX != null) {
            EndX = masterShape.EndX;
        }
        if (masterShape.EndY != null) {
            EndY = masterShape.EndY;
        }
        if (masterShape.ShapeRouteStyle != null) {
            ShapeRouteStyle = masterShape.ShapeRouteStyle;
        }
        if (masterShape.ConLineRouteExt != null) {
            ConLineRouteExt = masterShape.ConLineRouteExt;
        }
        if (masterShape.ConFixedCode != null) {
            ConFixedCode = masterShape.ConFixedCode;
        }
        if (masterShape.inheritsConnectorStyleSheet) {
            inheritsConnectorStyleSheet = true;
        }
        if (masterShape.TxtPinX != null) {
            TxtPinX = masterShape.TxtPinX;
        }
        if (masterShape.TxtPinY != null) {
            TxtPinY = masterShape.TxtPinY;
        }
        if (masterShape.TxtWidth != null) {
            TxtWidth = masterShape.TxtWidth;
        }
        if (masterShape.TxtHeight != null) {
            TxtHeight = masterShape.TxtHeight;
        }
        if (masterShape.TxtLocPinX != null) {
            TxtLocPinX = masterShape.TxtLocPinX;
        }
        if (masterShape.TxtLocPinY != null) {
            TxtLocPinY = masterShape.TxtLocPinY;
        }
        if (masterShape.TxtAngle != null) {
            TxtAngle = masterShape.TxtAngle;
        }
        if (masterShape.TextBkgnd != null) {
            TextBkgnd = masterShape.TextBkgnd;
        }
        if (masterShape.LeftMargin != null) {
            LeftMargin = masterShape.LeftMargin;
        }
        if (masterShape.RightMargin != null) {
            RightMargin = masterShape.RightMargin;
        }
        if (masterShape.TopMargin != null) {
            TopMargin = masterShape.TopMargin;
        }
        if (masterShape.BottomMargin != null) {
            BottomMargin = masterShape.BottomMargin;
        }
        if (masterShape.VerticalAlign != null) {
            VerticalAlign = masterShape.VerticalAlign;
        }
        if (masterShape.DefaultTabStop != null) {
            DefaultTabStop = masterShape.DefaultTabStop;
        }
        if (masterShape.TextDirection != null) {
            TextDirection = masterShape.TextDirection;
        }
        if (masterShape.TextBkgndTrans != null) {
            TextBkgndTrans = masterShape.TextBkgndTrans;
        }
        if (masterShape.ImgWidth != null) {
            ImgWidth = masterShape.ImgWidth;
        }
        if (masterShape.ImgHeight != null) {
            ImgHeight = masterShape.ImgHeight;
        }
        if (masterShape.ImgOffsetX != null) {
            ImgOffsetX = masterShape.ImgOffsetX;
        }
        if (masterShape.ImgOffsetY != null) {
            ImgOffsetY = masterShape.ImgOffsetY;
        }
        if (masterShape.Transparency != null) {
            Transparency = masterShape.Transparency;
        }
        if (masterShape.Contrast != null) {
            Contrast = masterShape.Contrast;
        }
        if (masterShape.Brightness != null) {
            Brightness = masterShape.Brightness;
        }
        if (masterShape.Gamma != null) {
            Gamma = masterShape.Gamma;
        }
        if (masterShape.BeginArrow != null) {
            BeginArrow = masterShape.BeginArrow;
        }
        if (masterShape.EndArrow != null) {
            EndArrow = masterShape.EndArrow;
        }
        if (masterShape.BeginArrowSize != null) {
            BeginArrowSize = masterShape.BeginArrowSize;
        }
        if (masterShape.EndArrowSize != null) {
            EndArrowSize = masterShape.EndArrowSize;
        }
        if (masterShape.Rounding != null) {
            Rounding = masterShape.Rounding;
        }
        if (masterShape.FillGradientEnabled != null) {
            FillGradientEnabled = masterShape.FillGradientEnabled;
        }
        if (masterShape.FillGradientDir != null) {
            FillGradientDir = masterShape.FillGradientDir;
        }
        if (masterShape.FillGradientAngle != null) {
            FillGradientAngle = masterShape.FillGradientAngle;
        }        
        if (masterShape.DisplayMode != null) {
            DisplayMode = masterShape.DisplayMode;
        }
        // When the shape has no single Character yet, a new one is created that takes the master's
        // IX before it copies the other properties. Paragraph below works the same way.
        if (masterShape.Character != null) {
            if (Character == null) {
                Character = new VsdxCharacter();
                Character.IX = masterShape.Character.IX;
            }
            Character.applyProperties(masterShape.Character);
        }
        if (masterShape.Paragraph != null) {
            if (Paragraph == null) {
                Paragraph = new VsdxParagraph();
                Paragraph.IX = masterShape.Paragraph.IX;
            }
            Paragraph.applyProperties(masterShape.Paragraph);
        }
        // Rows are matched by IX. isEmpty is read once before the loop, so a list that started
        // empty skips the lookups and simply gets one new row per master row. For example, shape
        // rows {0} and master rows {0, 1} give row 0 merged in place and row 1 appended.
        if (masterShape.Characters != null && !masterShape.Characters.isEmpty()) {
            if (Characters == null) {
                Characters = new ArrayList<>();
            }
            boolean isEmpty = Characters.isEmpty();
            for (VsdxCharacter masterCharacter : masterShape.Characters) {
                VsdxCharacter character = isEmpty ? null : findCharacterById(masterCharacter.IX);
                if (character == null) {
                    character = new VsdxCharacter();
                    character.IX = masterCharacter.IX;
                    Characters.add(character);
                }
                character.applyProperties(masterCharacter);
            }
        }
        if (masterShape.Paragraphs != null && !masterShape.Paragraphs.isEmpty()) {
            if (Paragraphs == null) {
                Paragraphs = new ArrayList<>();
            }
            boolean isEmpty = Paragraphs.isEmpty();
            for (VsdxParagraph masterParagraph : masterShape.Paragraphs) {
                VsdxParagraph paragraph = isEmpty ? null : findParagraphById(masterParagraph.IX);
                if (paragraph == null) {
                    paragraph = new VsdxParagraph();
                    paragraph.IX = masterParagraph.IX;
                    Paragraphs.add(paragraph);
                }
                paragraph.applyProperties(masterParagraph);
            }
        }
        // Only a master with at least one tab entry is merged. A shape with no Tabs gets a fresh
        // object with an empty TabList before the merge.
        if (masterShape.Tabs != null && masterShape.Tabs.TabList != null && !masterShape.Tabs.TabList.isEmpty()) {
            if (Tabs == null) {
                Tabs = new VsdxTabs();
                Tabs.TabList = new ArrayList<>();
            }
            Tabs.applyProperties(masterShape.Tabs);
        }
        // The connection, foreign data and gradient stop sections are each created empty when
        // missing, and the master's section is merged into them through their own applyProperties.
        if (masterShape.connection != null) {
            if (connection == null) {
                connection = new VsdxConnection();
            }
            connection.applyProperties(masterShape.connection);
        }
        if (masterShape.foreignData != null) {
            if (foreignData == null) {
                foreignData = new VsdxForeignData();
            }
            foreignData.applyProperties(masterShape.foreignData);
        }
        if (masterShape.fillGradient != null) {
            if (fillGradient == null) {
                fillGradient = new VsdxGradientStops();
            }
            fillGradient.applyProperties(masterShape.fillGradient);
        }
        // Fields are matched by getIX(). A field missing here is created with that id and then
        // filled from the master's field.
        if (masterShape.Fields != null && !masterShape.Fields.isEmpty()) {
            if (Fields == null) {
                Fields = new ArrayList<>();
            }
            boolean isEmpty = Fields.isEmpty();
            for (VsdxField masterField : masterShape.Fields) {
                String id = masterField.getIX();
                VsdxField field = isEmpty ? null : findFieldById(id);
                if (field == null) {
                    field = new VsdxField(id);
                    Fields.add(field);
                }
                field.applyProperties(masterField);
            }
        }
        // Text is replaced as a whole, with no merge. This follows the same rule as the scalar
        // cells.
        if (masterShape.Text != null) {
            Text = masterShape.Text;
        }
        if (masterShape.TextInfo != null) {
            TextInfo = new ArrayList<>(masterShape.TextInfo);
        }
        if (masterShape.HideText != null) {
            HideText = masterShape.HideText;
        }
        if (masterShape.hasControlSection) {
            hasControlSection = masterShape.hasControlSection;
        }
        // Properties and Actions are matched by name, not by index. A new entry is created empty
        // and filled only by its own applyProperties.
        if (masterShape.Properties != null && !masterShape.Properties.isEmpty()) {
            if (Properties == null) {
                Properties = new ArrayList<>();
            }
            boolean isEmpty = Properties.isEmpty();
            for (VsdxProperty masterProperty : masterShape.Properties) {
                VsdxProperty property = isEmpty ? null : findPropertyByName(masterProperty.getName());
                if (property == null) {
                    property = new VsdxProperty();
                    Properties.add(property);
                }
                property.applyProperties(masterProperty);
            }
        }
        if (masterShape.Actions != null && !masterShape.Actions.isEmpty()) {
            if (Actions == null) {
                Actions = new ArrayList<>();
            }
            boolean isEmpty = Actions.isEmpty();
            for (VsdxAction masterAction : masterShape.Actions) {
                VsdxAction action = isEmpty ? null : findActionByName(masterAction.getName());
                if (action == null) {
                    action = new VsdxAction();
                    Actions.add(action);
                }
                action.applyProperties(masterAction);
            }
        }
        // Geometry sections are matched by ID. A new geometry is built with this shape as its
        // owner and is given the master's ID before it copies the master's rows and flags.
        if (masterShape.geometries != null && !masterShape.geometries.isEmpty()) {
            if (geometries == null) {
                geometries = new ArrayList<>();
            }
            boolean isEmpty = geometries.isEmpty();
            for (VsdxGeometry shapeGeometry : masterShape.geometries) {
                VsdxGeometry geometry = isEmpty ? null : findGeometryById(shapeGeometry.ID);
                if (geometry == null) {
                    geometry = new VsdxGeometry(this);
                    geometry.ID = shapeGeometry.ID;
                    geometries.add(geometry);
                }
                geometry.applyProperties(shapeGeometry);
            }
        }
        if (masterShape.QuickStyleLineColor != null) {
            QuickStyleLineColor = masterShape.QuickStyleLineColor;
        }
        if (masterShape.QuickStyleFillColor != null) {
            QuickStyleFillColor = masterShape.QuickStyleFillColor;
        }
        if (masterShape.QuickStyleShadowColor != null) {
            QuickStyleShadowColor = masterShape.QuickStyleShadowColor;
        }
        if (masterShape.QuickStyleFontColor != null) {
            QuickStyleFontColor = masterShape.QuickStyleFontColor;
        }
        if (masterShape.QuickStyleLineMatrix != null) {
            QuickStyleLineMatrix = masterShape.QuickStyleLineMatrix;
        }
        if (masterShape.QuickStyleFillMatrix != null) {
            QuickStyleFillMatrix = masterShape.QuickStyleFillMatrix;
        }
        if (masterShape.QuickStyleEffectsMatrix != null) {
            QuickStyleEffectsMatrix = masterShape.QuickStyleEffectsMatrix;
        }
        if (masterShape.QuickStyleFontMatrix != null) {
            QuickStyleFontMatrix = masterShape.QuickStyleFontMatrix;
        }
        if (masterShape.QuickStyleVariation != null) {
            QuickStyleVariation = masterShape.QuickStyleVariation;
        }
        if (masterShape.QuickStyleType != null) {
            QuickStyleType = masterShape.QuickStyleType;
        }
        // The master's protection flags are added to this shape's map. An entry for the same cell
        // name takes the master's value.
        if (masterShape.isProtected != null) {
            isProtected.putAll(masterShape.isProtected);
        }
        if (masterShape.msvStructureType != null) {
            msvStructureType = masterShape.msvStructureType;
        }
        if (masterShape.msvSDContainerMargin != null) {
            msvSDContainerMargin = masterShape.msvSDContainerMargin;
        }
        if (masterShape.msvSDContainerResize != null) {
            msvSDContainerResize = masterShape.msvSDContainerResize;
        }
        if (masterShape.msvSDContainerLocked != null) {
            msvSDContainerLocked = masterShape.msvSDContainerLocked;
        }
        if (masterShape.msvShapeCategories != null) {
            msvShapeCategories = masterShape.msvShapeCategories;
        }
        if (masterShape.msvSDContainerRequiredCategories != null) {
            msvSDContainerRequiredCategories = masterShape.msvSDContainerRequiredCategories;
        }
        if (masterShape.msvSDContainerExcludedCategories != null) {
            msvSDContainerExcludedCategories = masterShape.msvSDContainerExcludedCategories;
        }
        if (masterShape.msvSDContainerHeadingEdge != null) {
            msvSDContainerHeadingEdge = masterShape.msvSDContainerHeadingEdge;
        }
        if (masterShape.msvSDListAlignment != null) {
            msvSDListAlignment = masterShape.msvSDListAlignment;
        }
        if (masterShape.msvSDListDirection != null) {
            msvSDListDirection = masterShape.msvSDListDirection;
        }
        if (masterShape.msvSDListRequiredCategories != null) {
            msvSDListRequiredCategories = masterShape.msvSDListRequiredCategories;
        }
        if (masterShape.msvSDListExcludedCategories != null) {
            msvSDListExcludedCategories = masterShape.msvSDListExcludedCategories;
        }
        if (masterShape.Relationships != null) {
            Relationships = new ArrayList<>(masterShape.Relationships);
        }
        // UserVars becomes a new map with the master's entries, replacing any variables this shape
        // already had.
        if (masterShape.UserVars != null) {
            UserVars = new HashMap<>(masterShape.UserVars);
        }
        if (masterShape.ShdwForegnd != null) {
            ShdwForegnd = masterShape.ShdwForegnd;
        }
        if (masterShape.ShdwForegndTrans != null) {
            ShdwForegndTrans = masterShape.ShdwForegndTrans;
        }
        if (masterShape.ShdwPattern != null) {
            ShdwPattern = masterShape.ShdwPattern;
        }
        if (masterShape.ShapeShdwOffsetX != null) {
            ShapeShdwOffsetX = masterShape.ShapeShdwOffsetX;
        }
        if (masterShape.ShapeShdwOffsetY != null) {
            ShapeShdwOffsetY = masterShape.ShapeShdwOffsetY;
        }
        if (masterShape.ShapeShdwType != null) {
            ShapeShdwType = masterShape.ShapeShdwType;
        }
        if (masterShape.ShapeShdwObliqueAngle != null) {
            ShapeShdwObliqueAngle = masterShape.ShapeShdwObliqueAngle;
        }
        if (masterShape.ShapeShdwScaleFactor != null) {
            ShapeShdwScaleFactor = masterShape.ShapeShdwScaleFactor;
        }
        if (masterShape.ShapeShdwBlur != null) {
            ShapeShdwBlur = masterShape.ShapeShdwBlur;
        }
        if (masterShape.ShapeShdwShow != null) {
            ShapeShdwShow = masterShape.ShapeShdwShow;
        }
        if (masterShape.ReflectionTrans != null) {
            ReflectionTrans = masterShape.ReflectionTrans;
        }
        if (masterShape.ReflectionBlur != null) {
            ReflectionBlur = masterShape.ReflectionBlur;
        }
        if (masterShape.ReflectionSize != null) {
            ReflectionSize = masterShape.ReflectionSize;
        }
        if (masterShape.ReflectionDist != null) {
            ReflectionDist = masterShape.ReflectionDist;
        }
        if (masterShape.GlowColor != null) {
            GlowColor = masterShape.GlowColor;
        }
        if (masterShape.GlowColorTrans != null) {
            GlowColorTrans = masterShape.GlowColorTrans;
        }
        if (masterShape.GlowSize != null) {
            GlowSize = masterShape.GlowSize;
        }
        if (masterShape.SoftEdgesSize != null) {
            SoftEdgesSize = masterShape.SoftEdgesSize;
        }
        if (masterShape.ThemeIndex != null) {
            ThemeIndex = masterShape.ThemeIndex;
        }
        if (masterShape.ColorSchemeIndex != null) {
            ColorSchemeIndex = masterShape.ColorSchemeIndex;
        }
        if (masterShape.EffectSchemeIndex != null) {
            EffectSchemeIndex = masterShape.EffectSchemeIndex;
        }
        if (masterShape.ConnectorSchemeIndex != null) {
            ConnectorSchemeIndex = masterShape.ConnectorSchemeIndex;
        }
        if (masterShape.FontSchemeIndex != null) {
            FontSchemeIndex = masterShape.FontSchemeIndex;
        }
    }

    /**
     * Linear search that returns the first geometry whose ID equals id. A null id or a shape with
     * no geometries gives null.
     */
    public VsdxGeometry findGeometryById(String id) {
        if (id == null || geometries == null) {
            return null;
        }
        for (VsdxGeometry g : geometries) {
            if (id.equals(g.ID)) {
                return g;
            }
        }
        return null;        
    }

    /**
     * Looks first in this shape's direct container through shapes.get, then searches each child
     * depth-first and returns the first hit. The assert states the expectation that the
     * container's list is present whenever the direct lookup misses.
     */
    public VsdxShape findShapeById(String id) {
        if (id == null || shapes == null) {
            return null;
        }
        VsdxShape result = shapes.get(id);
        if (result == null) {
            assert (shapes.shapes != null);
            for (VsdxShape s : shapes.shapes) {
                result = s.findShapeById(id);
                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first field whose IX equals id, or null when id is null, the list is null, or
     * nothing matches.
     */
    public VsdxField findFieldById(String id) {
        if (id == null || Fields == null) {
            return null;
        }
        for (VsdxField f : Fields) {
            if (id.equals(f.getIX())) {
                return f;
            }
        }
        return null;
    }

    /**
     * Returns the first character row whose IX equals id. getCharacter maps an empty or null index
     * to "0" before calling this method.
     */
    public VsdxCharacter findCharacterById(String id) {
        if (id == null || Characters == null) {
            return null;
        }
        for (VsdxCharacter c : Characters) {
            if (id.equals(c.IX)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Returns the first paragraph row whose IX equals id. A null id gives null, which in
     * getParagraph leads to the fallback to the first row.
     */
    public VsdxParagraph findParagraphById(String id) {
        if (id == null || Paragraphs == null) {
            return null;
        }
        for (VsdxParagraph p : Paragraphs) {
            if (id.equals(p.IX)) {
                return p;
            }
        }
        return null;
    }

    /**
     * An empty or null index returns null without asking Tabs. Otherwise the lookup is handed to
     * Tabs.
     */
    public VsdxTabs.VsdxTab findTabByIndex(String index) {
        if (Tabs == null || index == null || index.isEmpty()) {
            return null;
        }
        return Tabs.findVsdxTabByIndex(index);
    }

    /**
     * Matches by exact name. A null or empty name returns null, so unnamed properties can never be
     * found here.
     */
    public VsdxProperty findPropertyByName(String name) {
        if (name == null || name.isEmpty() || Properties == null) {
            return null;
        }
        for (VsdxProperty p : Properties) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        return null;
    }    

    /**
     * Works like findPropertyByName, but over the Actions list.
     */
    public VsdxAction findActionByName(String name) {
        if (name == null || name.isEmpty() || Actions == null) {
            return null;
        }
        for (VsdxAction a : Actions) {
            if (name.equals(a.getName())) {
                return a;
            }
        }
        return null;
    }
    /**
     * visiblePaths is assigned before anything else in initInfo, so this check alone tells whether
     * the three index lists exist.
     */
    private boolean isInitInfo() {
        return visiblePaths != null;
    }

    /**
     * Sorts geometries into index lists the first time it is called. A geometry is hidden when
     * NoShow is set or when it would draw neither fill nor line. Every other geometry is visible.
     * A closed filled geometry goes to fillArr, and any other drawn geometry goes to lineArr. An
     * open geometry that may be filled is drawn as a line; if it has more than two rows, a closed
     * copy is also appended to geometries for the fill. For example, with [closed filled, NoShow,
     * open filled with 4 rows], the result is visible {0,2}, hidden {1}, fill {0} plus {3} when
     * the copy closes, and line {2}.
     */
    private void initInfo() {
        if (isInitInfo()) {
            return;
        }
        // The lists are created before the null check on geometries, so a shape without geometry
        // still counts as initialized and gets empty lists rather than null. hiddenPaths is the
        // exception and stays null.
        visiblePaths = new IntegerList(2);
        fillArr = new IntegerList(2);
        lineArr = new IntegerList(2);
        if (geometries == null) {
            return;
        }
        // Shape-level settings override the per-geometry flags: a transparent or empty fill, or an
        // empty line, turns the fill or line off for every path.
        boolean fillEmpty = checkEmptyFill();
        boolean lineEmpty = checkEmptyLine();
        int cnt = geometries.size();
        for (int i = 0; i < cnt; i++) {
            VsdxGeometry geom = geometries.get(i);
            boolean isFill = !geom.isNoFill() && !fillEmpty;
            boolean isLine = !geom.isNoLine() && !lineEmpty;
            if (geom.isNoShow() || (!isFill && !isLine)) {
                if (hiddenPaths == null) {
                    hiddenPaths = new IntegerList(0);
                }
                hiddenPaths.add(i);
                continue;                
            }
            visiblePaths.add(i);            
            // getClosed() is read as a number, and any nonzero value counts as closed.
            boolean closed = geom.getClosed() != 0;
            if (isFill) {
                if (closed) {
                    fillArr.add(i);
                    continue;
                }
                lineArr.add(i);
                // No fill copy is made when the shape's fill is empty or when the path has two
                // rows or fewer. In those cases the path is only stroked.
                if (checkEmptyFill() || geom.rows == null || geom.rows.size() <= 2) {
                    continue;
                }
                // An open filled path is drawn as a line; a closed copy without line is added for the fill
                VsdxGeometry fill = new VsdxGeometry(this);
                // The copy takes the original rows and flags and then sets NoLine to "1", so it
                // adds only fill and never doubles the stroke already drawn for this index.
                fill.applyProperties(geom);
                fill.NoLine = "1";
                assert (fill.rows != null);
                // A duplicate of the first row is appended, which ends the path where it started.
                VsdxGeometryRow lastr = new VsdxGeometryRow();
                lastr.applyProperties(fill.rows.get(0));
                fill.rows.add(lastr);
                int cntj = fill.rows.size();
                // Starting after row 0, every move row becomes a line row of the same kind,
                // absolute or relative. This joins the subpaths into one outline, and the first
                // row keeps its move.
                for (int j = 1; j < cntj; j++) {
                    VsdxGeometryRow r = fill.rows.get(j);
                    if ("MoveTo".equals(r.T)) {
                        r.T = "LineTo";
                    } else if ("RelMoveTo".equals(r.T)) {
                        r.T = "RelLineTo";
                    }
                }
                // The copy is kept only when the copy itself reports closed. Its index is taken as
                // geometries.size() before the add, so it equals the position the copy is stored
                // at. Because cnt was read before the loop, the appended copies are never visited
                // by this loop.
                closed = fill.getClosed() != 0;
                if (closed) {
                    fillArr.add(geometries.size());
                    geometries.add(fill);
                }
                continue;
            }
            if (isLine) {
                lineArr.add(i);
            }
        }
    }

    /**
     * True when at least one geometry has NoFill. A shape with no geometries gives false.
     */
    public boolean isNoFill() {
        if (geometries != null) {
            for (VsdxGeometry g : geometries) {
                if (g.isNoFill()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when at least one geometry has NoLine. A shape with no geometries gives false.
     */
    public boolean isNoLine() {
        if (geometries != null) {
            for (VsdxGeometry g : geometries) {
                if (g.isNoLine()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The fill counts as empty when its transparency cell is exactly "1" or when the pattern
     * converts to code 1. initInfo, calcGeometriesRect and onlyText all rely on this test.
     */
    public boolean checkEmptyFill() {
        return "1".equals(FillForegndTrans) || VsdxUtils.convertFillStyle(FillPattern) == 1;
    }

    /**
     * The line counts as empty when its transparency is exactly "1" or when the pattern converts
     * to code 5.
     */
    public boolean checkEmptyLine() {
        return "1".equals(LineColorTrans) || VsdxUtils.convertLineStyle(LinePattern) == 5;
    }

    /**
     * Absolute values, so a negative Width or Height still gives a positive size. The value is
     * computed once and then cached.
     */
    public BaseGraphic.RealPoint getShapeSize() {
        if (shapeSize == null) {
            shapeSize = new BaseGraphic.RealPoint(Math.abs(convertDouble(Width)), Math.abs(convertDouble(Height)));
        }
        return shapeSize;
    }

    // 25.4 converts inches to millimetres
    public BaseGraphic.RealPoint getShapeSizeMM() {
        if (shapeSizeMM == null) {
            shapeSizeMM = new BaseGraphic.RealPoint(
                25.4 * Math.abs(convertDouble(Width)),
                25.4 * Math.abs(convertDouble(Height)));
        }
        return shapeSizeMM;
    }

    /**
     * Unlike the size getters, the pin getters keep the sign of the parsed value. Each of them
     * caches its own result independently.
     */
    public BaseGraphic.RealPoint getLocPinMM() {
        if (locPinMM == null) {
            locPinMM = new BaseGraphic.RealPoint(25.4 * convertDouble(LocPinX), 25.4 * convertDouble(LocPinY));
        }
        return locPinMM;
    }

    public BaseGraphic.RealPoint getLocPin() {
        if (locPin == null) {
            locPin = new BaseGraphic.RealPoint(convertDouble(LocPinX), convertDouble(LocPinY));
        }
        return locPin;
    }

    public BaseGraphic.RealPoint getPinMM() {
        if (pinMM == null) {
            pinMM = new BaseGraphic.RealPoint(25.4 * convertDouble(PinX), 25.4 * convertDouble(PinY));
        }
        return pinMM;
    }

    public BaseGraphic.RealPoint getPin() {
        if (pin == null) {
            pin = new BaseGraphic.RealPoint(convertDouble(PinX), convertDouble(PinY));
        }
        return pin;
    }

    /**
     * The text pin, text local pin and text size getters build a new point on every call and cache
     * nothing, so they always reflect the current text cells.
     */
    public BaseGraphic.RealPoint getTxtPin() {
        return new BaseGraphic.RealPoint(convertDouble(TxtPinX), convertDouble(TxtPinY));
    }

    public BaseGraphic.RealPoint getTxtLocPin() {
        return new BaseGraphic.RealPoint(convertDouble(TxtLocPinX), convertDouble(TxtLocPinY));
    }

    public BaseGraphic.RealPoint getTxtSize() {
        return new BaseGraphic.RealPoint(Math.abs(convertDouble(TxtWidth)), Math.abs(convertDouble(TxtHeight)));
    }    

    /**
     * Each of these getters builds all the index lists on first use. A caller that holds a
     * returned list sees it stay fixed, apart from what initInfo added during that first build.
     */
    public IntegerList getVisiblePaths() {
        initInfo();
        return visiblePaths;
    }

    public IntegerList getFillArr() {
        initInfo();
        return fillArr;
    }

    public IntegerList getLineArr() {
        initInfo();
        return lineArr;
    }

    /**
     * Can return null when no geometry was hidden, unlike the other three lists.
     */
    public IntegerList getHiddenPaths() {
        initInfo();
        return hiddenPaths;
    }    

    /**
     * Falls back to a name built from the ID; for example, ID "5" gives "Sheet.5". A null ID gives
     * "Sheet.null".
     */
    public String getName() {
        if (Name == null || Name.isEmpty()) {
            return "Sheet." + ID;
        }
        return Name;
    }

    /**
     * Only the exact string "1" counts as true. "true", "0" and null are all false, and the same
     * holds for isFlipY, isFillGradientEnabled and isHideText.
     */
    public boolean isFlipX() {
        return "1".equals(FlipX);
    }

    public boolean isFlipY() {
        return "1".equals(FlipY);
    }

    public boolean isFillGradientEnabled() {
        return "1".equals(FillGradientEnabled);
    }

    public double getAngle() {
        return convertDouble(Angle);
    }

    /**
     * A shape counts as one-dimensional only when all four begin and end cells are non-empty
     * strings.
     */
    public boolean isOneD() {
        return BeginX != null && !BeginX.isEmpty() &&
            BeginY != null && !BeginY.isEmpty() &&
            EndX != null && !EndX.isEmpty() &&
            EndY != null && !EndY.isEmpty();
    }

    public Color getLineColor() {
        return vsdx.parseColor(LineColor);
    }

    public Color getFillBkgnd() {
        return vsdx.parseColor(FillBkgnd);
    }

    /**
     * An unset foreground fill defaults to white instead of going to the color parser.
     */
    public Color getFillForegnd() {
        return FillForegnd == null || FillForegnd.isEmpty() ? Color.WHITE : vsdx.parseColor(FillForegnd);
    }

    public String getText() {
        return Text == null ? "" : Text;
    }

    public boolean isHideText() {
        return "1".equals(HideText);
    }

    /**
     * Returns true when any text cell is set and differs numerically from its shape counterpart,
     * or when a non-zero text angle is set. An empty text cell never counts as a difference.
     */
    public boolean hasTextTransform() {
        if (!SchemeUtils.isEmpty(TxtWidth) && !SchemeUtils.isEqualAsDouble(TxtWidth, Width)) {
            return true;
        }
        if (!SchemeUtils.isEmpty(TxtHeight) && !SchemeUtils.isEqualAsDouble(TxtHeight, Height)) {
            return true;
        }
        if (!SchemeUtils.isEmpty(TxtLocPinX) && !SchemeUtils.isEqualAsDouble(TxtLocPinX, LocPinX)) {
            return true;
        }
        if (!SchemeUtils.isEmpty(TxtLocPinY) && !SchemeUtils.isEqualAsDouble(TxtLocPinY, LocPinY)) {
            return true;
        }
        // The text pin is tested only when both of its coordinates are set. A swapped pair does
        // not count as a change: PinX 1, PinY 2 with TxtPinX 2, TxtPinY 1 fails the first test,
        // matches the swapped test, and so returns nothing here.
        if (!SchemeUtils.isEmpty(TxtPinX) && !SchemeUtils.isEmpty(TxtPinY)) {
            if (!SchemeUtils.isEqualAsDouble(TxtPinX, PinX) || !SchemeUtils.isEqualAsDouble(TxtPinY, PinY)) {
                if (!SchemeUtils.isEqualAsDouble(TxtPinX, PinY) || !SchemeUtils.isEqualAsDouble(TxtPinY, PinX)) {
                    return true;
                }
            }
        }
        return !SchemeUtils.isEmpty(TxtAngle) && !SchemeUtils.isEqual(VsdxUtils.convertDouble(TxtAngle, null), 0.0);
    }

    public Color parseColor(String color) {
        return vsdx.parseColor(color);
    }

    /**
     * Both conditions are needed: ObjType must be "2" and the connector flag must have been raised
     * by styles or by the master.
     */
    public boolean isConnector() {
        return "2".equals(ObjType) & inheritsConnectorStyleSheet;
    }

    /**
     * Fills empty cells from the style sheets named by LineStyle, FillStyle and TextStyle, with
     * child shapes handled first. After each sheet is used, its id field is replaced by that
     * sheet's own parent id, or set to null when the sheet is unknown. The method then calls
     * itself while any id remains, so the cells are filled from the nearest style outward. A value
     * found earlier in the chain is never overwritten by a later one.
     */
    public void applyStyles(boolean usesTheme) {
        if (shapes != null) {
            shapes.shapes.forEach(s -> s.applyStyles(usesTheme));
        }
        // A cell counts as empty when it is null, an empty string, or "Themed" while usesTheme is
        // false. For example, LineColor "Themed" is replaced from the style when usesTheme is
        // false, but is kept when usesTheme is true.
        Predicate<String> Empty = v -> v == null || v.isEmpty() || "Themed".equals(v) && !usesTheme;
        // EmptyOrThemed treats "Themed" as unset whatever usesTheme is; it is used for most
        // character and paragraph cells.
        Predicate<String> EmptyOrThemed = v -> v == null || v.isEmpty() || "Themed".equals(v);
        // Without a style table nothing is filled, although the child shapes have already been
        // processed above.
        if (vsdx.styles == null) {
            return;
        }
        VsdxStyle lineStyle = LineStyle == null ? null : vsdx.styles.get(LineStyle);
        if (lineStyle != null) {
            if (lineStyle.cellValues != null) {
                if (Empty.test(LineColor)) {
                    LineColor = lineStyle.cellValues.get("LineColor");
                }
                if (Empty.test(LinePattern)) {
                    LinePattern = lineStyle.cellValues.get("LinePattern");
                }
                if (Empty.test(LineWeight)) {
                    LineWeight = lineStyle.cellValues.get("LineWeight");
                }
                if (Empty.test(LineColorTrans)) {
                    LineColorTrans = lineStyle.cellValues.get("LineColorTrans");
                }
                if (Empty.test(LineCap)) {
                    LineCap = lineStyle.cellValues.get("LineCap");
                }
                if (Empty.test(BeginArrow)) {
                    BeginArrow = lineStyle.cellValues.get("BeginArrow");
                }
                if (Empty.test(EndArrow)) {
                    EndArrow = lineStyle.cellValues.get("EndArrow");
                }
                if (Empty.test(BeginArrowSize)) {
                    BeginArrowSize = lineStyle.cellValues.get("BeginArrowSize");
                }
                if (Empty.test(EndArrowSize)) {
                    EndArrowSize = lineStyle.cellValues.get("EndArrowSize");
                }
                if (Empty.test(Rounding)) {
                    Rounding = lineStyle.cellValues.get("Rounding");
                }
                if (Empty.test(QuickStyleLineColor)) {
                    QuickStyleLineColor = lineStyle.cellValues.get("QuickStyleLineColor");
                }
                if (Empty.test(QuickStyleLineMatrix)) {
                    QuickStyleLineMatrix = lineStyle.cellValues.get("QuickStyleLineMatrix");
                }
            }
            if (lineStyle.lineGradientValues != null) {
            }
            // A line style named "Connector" anywhere along the chain marks the shape for
            // isConnector.
            if ("Connector".equals(lineStyle.Name)) {
                inheritsConnectorStyleSheet = true;
            }
            // Moves LineStyle to the parent line style id, so the recursive call continues with
            // the next style in the chain.
            LineStyle = lineStyle.LineStyleID;
        } else {
            LineStyle = null;
        }
        VsdxStyle fillStyle = FillStyle == null ? null : vsdx.styles.get(FillStyle);
        if (fillStyle != null) {
            if (fillStyle.cellValues != null) {
                if (Empty.test(FillForegnd)) {
                    FillForegnd = fillStyle.cellValues.get("FillForegnd");
                }
                if (Empty.test(FillForegndTrans)) {
                    FillForegndTrans = fillStyle.cellValues.get("FillForegndTrans");
                }
                if (Empty.test(FillBkgnd)) {
                    FillBkgnd = fillStyle.cellValues.get("FillBkgnd");
                }
                // Protected cells keep their empty value even when the fill style has one.
                if (Empty.test(FillPattern) && isNotProtected("FillPattern")) {
                    FillPattern = fillStyle.cellValues.get("FillPattern");
                }
                if (Empty.test(FillGradientEnabled) && isNotProtected("FillGradientEnabled")) {
                    FillGradientEnabled = fillStyle.cellValues.get("FillGradientEnabled");
                }
                if (Empty.test(FillGradientDir)) {
                    FillGradientDir = fillStyle.cellValues.get("FillGradientDir");
                }
                if (Empty.test(FillGradientAngle)) {
                    FillGradientAngle = fillStyle.cellValues.get("FillGradientAngle");
                }
                if (Empty.test(QuickStyleFillColor)) {
                    QuickStyleFillColor = fillStyle.cellValues.get("QuickStyleFillColor");
                }
                if (Empty.test(QuickStyleFillMatrix)) {
                    QuickStyleFillMatrix = fillStyle.cellValues.get("QuickStyleFillMatrix");
                }
                if (Empty.test(QuickStyleFontColor)) {
                    QuickStyleFontColor = fillStyle.cellValues.get("QuickStyleFontColor");
                }
                if (Empty.test(QuickStyleFontMatrix)) {
                    QuickStyleFontMatrix = fillStyle.cellValues.get("QuickStyleFontMatrix");
                }
                if (Empty.test(QuickStyleShadowColor)) {
                    QuickStyleShadowColor = fillStyle.cellValues.get("QuickStyleShadowColor");
                }
                if (Empty.test(QuickStyleEffectsMatrix)) {
                    QuickStyleEffectsMatrix = fillStyle.cellValues.get("QuickStyleEffectsMatrix");
                }
                if (Empty.test(QuickStyleVariation)) {
                    QuickStyleVariation = fillStyle.cellValues.get("QuickStyleVariation");
                }
                if (Empty.test(QuickStyleType)) {
                    QuickStyleType = fillStyle.cellValues.get("QuickStyleType");
                }
                if (Empty.test(ShdwForegnd)) {
                    ShdwForegnd = fillStyle.cellValues.get("ShdwForegnd");
                }
                if (Empty.test(ShdwForegndTrans)) {
                    ShdwForegndTrans = fillStyle.cellValues.get("ShdwForegndTrans");
                }
                if (Empty.test(ShdwPattern)) {
                    ShdwPattern = fillStyle.cellValues.get("ShdwPattern");
                }
                if (Empty.test(ShapeShdwOffsetX)) {
                    ShapeShdwOffsetX = fillStyle.cellValues.get("ShapeShdwOffsetX");
                }
                if (Empty.test(ShapeShdwOffsetY)) {
                    ShapeShdwOffsetY = fillStyle.cellValues.get("ShapeShdwOffsetY");
                }
                if (Empty.test(ShapeShdwType)) {
                    ShapeShdwType = fillStyle.cellValues.get("ShapeShdwType");
                }
                if (Empty.test(ShapeShdwObliqueAngle)) {
                    ShapeShdwObliqueAngle = fillStyle.cellValues.get("ShapeShdwObliqueAngle");
                }
                if (Empty.test(ShapeShdwScaleFactor)) {
                    ShapeShdwScaleFactor = fillStyle.cellValues.get("ShapeShdwScaleFactor");
                }
                if (Empty.test(ShapeShdwBlur)) {
                    ShapeShdwBlur = fillStyle.cellValues.get("ShapeShdwBlur");
                }
                if (Empty.test(ShapeShdwShow)) {
                    ShapeShdwShow = fillStyle.cellValues.get("ShapeShdwShow");
                }
                if (Empty.test(GlowColor)) {
                    GlowColor = fillStyle.cellValues.get("GlowColor");
                }
                if (Empty.test(GlowColorTrans)) {
                    GlowColorTrans = fillStyle.cellValues.get("GlowColorTrans");
                }
                if (Empty.test(GlowSize)) {
                    GlowSize = fillStyle.cellValues.get("GlowSize");
                }
                if (Empty.test(SoftEdgesSize)) {
                    SoftEdgesSize = fillStyle.cellValues.get("SoftEdgesSize");
                }
                if (Empty.test(ThemeIndex)) {
                    ThemeIndex = fillStyle.cellValues.get("ThemeIndex");
                }
                if (Empty.test(ColorSchemeIndex)) {
                    ColorSchemeIndex = fillStyle.cellValues.get("ColorSchemeIndex");
                }
                if (Empty.test(EffectSchemeIndex)) {
                    EffectSchemeIndex = fillStyle.cellValues.get("EffectSchemeIndex");
                }
                if (Empty.test(ConnectorSchemeIndex)) {
                    ConnectorSchemeIndex = fillStyle.cellValues.get("ConnectorSchemeIndex");
                }
                if (Empty.test(FontSchemeIndex)) {
                    FontSchemeIndex = fillStyle.cellValues.get("FontSchemeIndex");
                }
                if (Empty.test(ReflectionTrans)) {
                    ReflectionTrans = fillStyle.cellValues.get("ReflectionTrans");
                }
                if (Empty.test(ReflectionBlur)) {
                    ReflectionBlur = fillStyle.cellValues.get("ReflectionBlur");
                }
                if (Empty.test(ReflectionSize)) {
                    ReflectionSize = fillStyle.cellValues.get("ReflectionSize");
                }
                if (Empty.test(ReflectionDist)) {
                    ReflectionDist = fillStyle.cellValues.get("ReflectionDist");
                }
                if (Empty.test(Contrast)) {
                    Contrast = fillStyle.cellValues.get("Contrast");
                }
                if (Empty.test(Brightness)) {
                    Brightness = fillStyle.cellValues.get("Brightness");
                }
                if (Empty.test(Gamma)) {
                    Gamma = fillStyle.cellValues.get("Gamma");
                }
            }
            // Gradient stop rows from the fill style are merged into fillGradient by their IX; a
            // row missing here is created and appended. Empty maps are skipped.
            if (fillStyle.fillGradientValues != null && fillStyle.fillGradientValues.size() > 0) {
                if (fillGradient == null) {
                    fillGradient = new VsdxGradientStops();
                }
                for(Map<String, String> point : fillStyle.fillGradientValues) {
                    if (point.isEmpty()) {
                        continue;
                    }
                    String rowId = point.get("IX");
                    VsdxGradientStops.VsdxGradientStopsRow row = fillGradient.findRowById(rowId);
                    if (row == null) {
                        row = new VsdxGradientStops.VsdxGradientStopsRow();
                        row.ID = rowId;
                        if (fillGradient.rows == null) {
                            fillGradient.rows = new ArrayList<>();
                        }
                        fillGradient.rows.add(row);
                    }
                    // Del is filled first. A row that ends up deleted skips its color and position
                    // cells, but it stays in the row list.
                    if(Empty.test(row.Del)) {
                        row.Del = point.get("Del");
                    }
                    if("1".equals(row.Del)) {
                        continue;
                    }
                    if (Empty.test(row.GradientStopColor)) {
                        row.GradientStopColor = point.get("GradientStopColor");
                    }
                    if (Empty.test(row.GradientStopPosition)) {
                        row.GradientStopPosition = point.get("GradientStopPosition");
                    }
                    if (Empty.test(row.GradientStopColorTrans)) {
                        row.GradientStopColorTrans = point.get("GradientStopColorTrans");
                    }
                }
            }
            FillStyle = fillStyle.FillStyleID;
        } else {
            FillStyle = null;
        }
        // textStyle is read only when TextStyle names a key that exists in the style table, so the
        // branch always has a style to work with.
        VsdxStyle textStyle = TextStyle == null ? null : vsdx.styles.get(TextStyle);
        if (TextStyle != null && vsdx.styles.containsKey(TextStyle)) {
            if (textStyle.cellValues != null) {
                if (Empty.test(TxtPinX)) {
                    TxtPinX = textStyle.cellValues.get("TxtPinX");
                }
                if (Empty.test(TxtPinY)) {
                    TxtPinY = textStyle.cellValues.get("TxtPinY");
                }
                if (Empty.test(TxtLocPinX)) {
                    TxtLocPinX = textStyle.cellValues.get("TxtLocPinX");
                }
                if (Empty.test(TxtLocPinY)) {
                    TxtLocPinY = textStyle.cellValues.get("TxtLocPinY");
                }
                if (Empty.test(TxtAngle)) {
                    TxtAngle = textStyle.cellValues.get("TxtAngle");
                }
                if (Empty.test(TxtWidth)) {
                    TxtWidth = textStyle.cellValues.get("TxtWidth");
                }
                if (Empty.test(TxtHeight)) {
                    TxtHeight = textStyle.cellValues.get("TxtHeight");
                }
                if (Empty.test(LeftMargin)) {
                    LeftMargin = textStyle.cellValues.get("LeftMargin");
                }
                if (Empty.test(RightMargin)) {
                    RightMargin = textStyle.cellValues.get("RightMargin");
                }
                if (Empty.test(TopMargin)) {
                    TopMargin = textStyle.cellValues.get("TopMargin");
                }
                if (Empty.test(BottomMargin)) {
                    BottomMargin = textStyle.cellValues.get("BottomMargin");
                }
                if (Empty.test(TextDirection)) {
                    TextDirection = textStyle.cellValues.get("TextDirection");
                }
                if (Empty.test(VerticalAlign)) {
                    VerticalAlign = textStyle.cellValues.get("VerticalAlign");
                }
                if (Empty.test(TextBkgnd)) {
                    TextBkgnd = textStyle.cellValues.get("TextBkgnd");
                }
                if (Empty.test(TextBkgndTrans)) {
                    TextBkgndTrans = textStyle.cellValues.get("TextBkgndTrans");
                }
                if (Empty.test(DefaultTabStop)) {
                    DefaultTabStop = textStyle.cellValues.get("DefaultTabStop");
                }
            }
            // A Character is created when the style has character values. Style and Color follow
            // the theme-aware Empty rule, while the other cells treat "Themed" as unset every
            // time. The created Character has no IX set here.
            if (textStyle.characterValues != null) {
                if (Character == null) {
                    Character = new VsdxCharacter();
                }
                if (EmptyOrThemed.test(Character.Font)) {
                    Character.Font = textStyle.characterValues.get("Font");
                }
                if (EmptyOrThemed.test(Character.Size)) {
                    Character.Size = textStyle.characterValues.get("Size");
                }
                if (Empty.test(Character.Style)) {
                    Character.Style = textStyle.characterValues.get("Style");
                }
                if (Empty.test(Character.Color)) {
                    Character.Color = textStyle.characterValues.get("Color");
                }
                if (EmptyOrThemed.test(Character.Case)) {
                    Character.Case = textStyle.characterValues.get("Case");
                }
                if (EmptyOrThemed.test(Character.Strikethru)) {
                    Character.Strikethru = textStyle.characterValues.get("Strikethru");
                }
                if (EmptyOrThemed.test(Character.FontScale)) {
                    Character.FontScale = textStyle.characterValues.get("FontScale");
                }
                if (EmptyOrThemed.test(Character.ColorTrans)) {
                    Character.ColorTrans = textStyle.characterValues.get("ColorTrans");
                }
            }
            // Paragraph values use EmptyOrThemed for every cell, so a "Themed" paragraph value is
            // always replaced from the style.
            if (textStyle.paragraphValues != null) {
                if (Paragraph == null) {
                    Paragraph = new VsdxParagraph();
                }
                if (EmptyOrThemed.test(Paragraph.IndFirst)) {
                    Paragraph.IndFirst = textStyle.paragraphValues.get("IndFirst");
                }
                if (EmptyOrThemed.test(Paragraph.IndLeft)) {
                    Paragraph.IndLeft = textStyle.paragraphValues.get("IndLeft");
                }
                if (EmptyOrThemed.test(Paragraph.IndRight)) {
                    Paragraph.IndRight = textStyle.paragraphValues.get("IndRight");
                }
                if (EmptyOrThemed.test(Paragraph.SpLine)) {
                    Paragraph.SpLine = textStyle.paragraphValues.get("SpLine");
                }
                if (EmptyOrThemed.test(Paragraph.SpBefore)) {
                    Paragraph.SpBefore = textStyle.paragraphValues.get("SpBefore");
                }
                if (EmptyOrThemed.test(Paragraph.SpAfter)) {
                    Paragraph.SpAfter = textStyle.paragraphValues.get("SpAfter");
                }
                if (EmptyOrThemed.test(Paragraph.HorzAlign)) {
                    Paragraph.HorzAlign = textStyle.paragraphValues.get("HorzAlign");
                }
                if (EmptyOrThemed.test(Paragraph.Bullet)) {
                    Paragraph.Bullet = textStyle.paragraphValues.get("Bullet");
                }
                if (EmptyOrThemed.test(Paragraph.BulletStr)) {
                    Paragraph.BulletStr = textStyle.paragraphValues.get("BulletStr");
                }
                if (EmptyOrThemed.test(Paragraph.BulletFont)) {
                    Paragraph.BulletFont = textStyle.paragraphValues.get("BulletFont");
                }
                if (EmptyOrThemed.test(Paragraph.BulletFontSize)) {
                    Paragraph.BulletFontSize = textStyle.paragraphValues.get("BulletFontSize");
                }
                if (EmptyOrThemed.test(Paragraph.TextPosAfterBullet)) {
                    Paragraph.TextPosAfterBullet = textStyle.paragraphValues.get("TextPosAfterBullet");
                }
                if (EmptyOrThemed.test(Paragraph.Flags)) {
                    Paragraph.Flags = textStyle.paragraphValues.get("Flags");
                }
            }
            TextStyle = textStyle.TextStyleID;
        } else {
            TextStyle = null;
        }
        // Recursion continues while any style id is still set; each pass moves that id one step up
        // its chain.
        if (LineStyle != null || FillStyle != null || TextStyle != null) {
            applyStyles(usesTheme);
        }
    }    

    /**
     * Returns the child list itself rather than a copy, or null when the shape has no child
     * container.
     */
    public List<VsdxShape> getShapes() {
        return shapes == null ? null : shapes.shapes;
    }

    /**
     * Searches the parent's master shapes and their descendants for masterShapeId, then climbs
     * through the parents. The search ends with null at the top shape, whose parent is null.
     * Neither this shape's own master nor the top shape's master is searched.
     */
    VsdxShape findMasterShape(String masterShapeId, boolean remove) {
        if (masterShapeId == null || parent == null) {
            return null;
        }
        if (parent.master != null && parent.master.shapes != null) {
            for (int i = 0, cnt = parent.master.shapes.size(); i < cnt; i++) {
                VsdxShape shape = parent.master.shapes.get(i);
                if (shape != null) {
                    VsdxShape result = masterShapeId.equals(shape.ID) ? shape : shape.findShapeById(masterShapeId);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return parent.findMasterShape(masterShapeId, remove);
    }

    /**
     * True when either the Master reference or the MasterShape reference is a non-empty string.
     */
    public boolean hasMaster() {
        return Master != null && !Master.isEmpty() || MasterShape != null && !MasterShape.isEmpty();
    }

    /**
     * Either a foreground color, a pattern, or an existing gradient section counts as a fill
     * property.
     */
    public boolean hasFillProperties() {
        return !SchemeUtils.isEmpty(FillForegnd) || !SchemeUtils.isEmpty(FillPattern) || fillGradient != null;
    }
    
    /**
     * Parsing goes through VsdxUtils with this shape passed along as context, so every cell in
     * this class is converted in the same way.
     */
    private double convertDouble(String s) {
        return VsdxUtils.convertDouble(s, this);
    }

    public VsdxShape getMasterShape() {
        return masterShape;
    }
    
    /**
     * Writes the ratio of this shape's size to its master's size into scale, as an output
     * parameter, and returns whether the shape came from applyMaster. A zero on either side gives
     * 1; for example, Width 4 with master Width 2 gives X 2, and Height 0 gives Y 1. Without a
     * master, it returns false and leaves scale untouched.
     */
    public boolean isPrimitiveInsert(BaseGraphic.RealPoint scale) {
        assert(scale != null);
        if (masterShape == null) {
            return false;
        }
        double W = VsdxUtils.convertDouble(Width, this);
        double H = VsdxUtils.convertDouble(Height, this);
        double mW = VsdxUtils.convertDouble(masterShape.Width, this);
        double mH = VsdxUtils.convertDouble(masterShape.Height, this);
        scale.X = (mW != 0 && W != 0) ? (W/mW) : 1;
        scale.Y = (mH != 0 && H != 0) ? (H/mH) : 1;
        return onlyMaster;
    }    

    public boolean isMasterBase() {
        return masterShape != null && masterShape.BaseID != null && !masterShape.BaseID.isEmpty();
    }

    /**
     * Prefers the master's UniqueID and falls back to its BaseID. Null is returned only when there
     * is no master.
     */
    public String getMasterBaseID() {
        return masterShape == null ? null :
            masterShape.UniqueID != null && !masterShape.UniqueID.isEmpty() ?
            masterShape.UniqueID : masterShape.BaseID;
    }

    public String getBaseID() {
        return BaseID == null ? "" : BaseID;
    }

    /**
     * Matching ignores case, so "List" and "LIST" both give LIST. An unrecognised value gives
     * null, the same as an empty one.
     */
    public ContainerType getContainerType() {
        if (msvStructureType == null || msvStructureType.isEmpty()) {
            return null;
        }
        String s = msvStructureType.toLowerCase();
        if ("container".equals(s)) {
            return ContainerType.CONTAINER;
        } 
        if ("list".equals(s)) {
            return ContainerType.LIST;
        }
        if ("callout".equals(s)) {
            return ContainerType.CALLOUT;
        } 
        if ("heading".equals(s)) {
            return ContainerType.HEADING;
        }
        return null;
    }

    /**
     * An empty string stands in for both a missing page and a page without units.
     */
    public String getPageMeasureUnits() {
        return page != null && page.PageMeasureUnits != null ? page.PageMeasureUnits : "";
    }

    /**
     * Returns the bounds of all drawn geometry, or null when nothing is drawn. Hidden geometries
     * and those with neither fill nor line are skipped, and the result is null when the shape's
     * fill and line are both empty. The points are taken in millimetres and each edge is converted
     * to inches, with Top holding the largest Y.
     */
    public BaseGraphic.RealRect calcGeometriesRect() {
        if (geometries == null || geometries.isEmpty()) {
            return null;
        }
        if (checkEmptyFill() && checkEmptyLine()) {
            return null;
        }
        double maxX = BaseGraphic.initMaxX();
        double maxY = BaseGraphic.initMaxY();
        double minX = BaseGraphic.initMinX();
        double minY = BaseGraphic.initMinY();
        // Tells whether any point was seen. Without it, the initial extreme values would come out
        // as a rectangle.
        boolean result = false;
        for (VsdxGeometry g : geometries) {
            if (g.isNoShow()) {
                continue;
            }
            if (g.isNoFill() && g.isNoLine()) {
                continue;
            }
            for (BaseGraphic.RealPoint p : g.getPoints(true, false)) {
                if (p.X > maxX) {
                    maxX = p.X;
                }
                if (p.X < minX) {
                    minX = p.X;
                }
                if (p.Y > maxY) {
                    maxY = p.Y;
                }
                if (p.Y < minY) {
                    minY = p.Y;
                }
                result = true;
            }
        }
        if (result) {
            BaseGraphic.RealRect rect = new BaseGraphic.RealRect();
            rect.Left = SchemeUtils.mmToInch(minX);
            rect.Bottom = SchemeUtils.mmToInch(minY);
            rect.Right = SchemeUtils.mmToInch(maxX);
            rect.Top = SchemeUtils.mmToInch(maxY);
            return rect;
        }
        return null;
    }
    
    /**
     * The route predicates each compare one raw cell with fixed codes; an unset cell never matches
     * any of them.
     */
    public boolean isLineRoute() {
        return "2".equals(ObjType);
    }
    
    public boolean isRepairLineRoute() {
        return "1".equals(ConFixedCode) || "2".equals(ConFixedCode) || "3".equals(ConFixedCode);
    }

    public boolean isCurveLineRoute() {
        return "2".equals(ConLineRouteExt);
    }

    /**
     * Only the six listed codes count as straight. An empty or null style is rejected before the
     * comparison.
     */
    public boolean isStraightLineRoute() {
        if (ShapeRouteStyle == null || ShapeRouteStyle.isEmpty()) {
            return false;
        }
        return "2".equals(ShapeRouteStyle) || "7".equals(ShapeRouteStyle) || "8".equals(ShapeRouteStyle)
            || "14".equals(ShapeRouteStyle) || "15".equals(ShapeRouteStyle) || "16".equals(ShapeRouteStyle);
    }

    /**
     * Concatenates text nodes with the text of referenced fields. Along the way it records in
     * PreferredCharacterIX and PreferredParagraphIX the IX of the element whose run added the most
     * text. For example, with cp "0", then "Hello world", then cp "1", then "ok", the run of cp
     * "0" covers 11 characters and the run of cp "1" covers 2, so "0" is chosen. Every entry of
     * type 1 or 3 must have a non-null name, because the name is compared even for text nodes.
     */
    public String getTextContent() {
        if (TextInfo == null || TextInfo.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int lastlenCP = 0;
        int maxlenCP = -1;
        // The chained assignment resets both the tracker and the stored field to an empty string.
        // The chosen IX is therefore empty when no element comes before the longest run.
        String lastCP = PreferredCharacterIX = "";
        int lastlenPP = 0;
        int maxlenPP = -1;
        String lastPP = PreferredParagraphIX = "";
        for(VsdxTextInfo info : TextInfo) {
            if (info.nodeType == 3) {
                sb.append(info.content);
            } else if (info.nodeType != 1) {
                continue;
            }
            // On reaching a cp element, the length of the run since the previous cp is compared
            // with the best run so far. The start-of-run mark is then moved to the current length.
            if (info.name.equalsIgnoreCase("cp")) {
                int len = sb.toString().trim().length();
                if (len - lastlenCP > maxlenCP) {
                    maxlenCP = len - lastlenCP;
                    PreferredCharacterIX = lastCP;
                }
                lastlenCP = sb.length();
                lastCP = info.attributes.get("IX");
            } else if (info.name.equalsIgnoreCase("pp")) {
                int len = sb.toString().trim().length();
                if (len - lastlenPP > maxlenPP) {
                    maxlenPP = len - lastlenPP;
                    PreferredParagraphIX = lastPP;
                }
                lastlenPP = sb.length();
                lastPP = info.attributes.get("IX");
            } else if (info.name.equalsIgnoreCase("fld")) {
                // A field is appended only when it has an IX attribute and a field with that IX
                // exists. Otherwise the element adds nothing.
                if (info.attributes != null) {
                    String ix = info.attributes.get("IX");
                    if (ix == null) {
                        continue;
                    }
                    VsdxField field = findFieldById(ix);
                    if (field == null) {
                        continue;
                    }
                    String text = field.getText("");
                    if (text != null) {
                        sb.append(text);
                    }
                }
            }
        }
        // The text after the last cp or pp element is a run that no later element closes, so it is
        // checked once more here.
        int len = sb.toString().trim().length();
        if (len - lastlenCP > maxlenCP) {
            PreferredCharacterIX = lastCP;
        }
        if (len - lastlenPP > maxlenPP) {
            PreferredParagraphIX = lastPP;
        }
        return sb.toString();
    }

    /**
     * Splits text at tabs, makes each tab its own part, and gives every part the same cp, pp and
     * tp. For example, "a\tb" gives "a", "\t" and "b"; "a\t" gives "a" and "\t"; and null or ""
     * gives a single empty part. Only the first part keeps the newLine flag.
     */
    private void addTextPart(List<VsdxTextPart> parts, String text, 
        String cp, String pp, String tp, boolean newLine)
    {
        if (parts == null) {
            return;
        }
        String txt = text == null ? "" : text;
        ArrayList<String> texts = new ArrayList<>();
        int begIdx = 0;
        int idx;
        while((idx = txt.indexOf("\t", begIdx)) >= 0) {
            if (idx > begIdx) {
                texts.add(txt.substring(begIdx, idx));
            }
            texts.add("\t");
            begIdx = idx + 1;
        }
        // The remainder is added when no tab was found at all, so that empty text still produces
        // one part, or when characters follow the last tab.
        if (begIdx == 0 || begIdx < txt.length()) {
            texts.add(txt.substring(begIdx));
        }
        for(String s : texts) {
            VsdxTextPart part = new VsdxTextPart();
            part.text = s;
            part.cp = cp;
            part.pp = pp;
            part.tp = tp;
            part.newLine = newLine;
            newLine = false;
            parts.add(part);
        }
    }    

    /**
     * Builds styled runs from the text nodes, tracking the last cp, pp and tp IX seen before each
     * run. A text node is split by SchemeUtils.getStrings, and a piece starts a new line when it
     * is not the first piece of its node, when it is the first part overall, or when the previous
     * text node ended with a newline. Returns null when there is no text body.
     */
    public List<VsdxTextPart> getTextParts() {
        if (TextInfo == null || TextInfo.isEmpty()) {
            return null;
        }
        List<VsdxTextPart> parts = new ArrayList<>();
        String lastCP = "";
        String lastPP = "";
        String lastTP = "";
        boolean nextNewLine = false;
        for(VsdxTextInfo info : TextInfo) {
            if (info.nodeType == 3) {
                List<String> textStrings = SchemeUtils.getStrings(info.content);
                int cnti = textStrings.size();
                for(int i = 0; i < cnti; i++) {
                    addTextPart(parts, textStrings.get(i), lastCP, lastPP, lastTP, 
                        i > 0 || parts.isEmpty() || nextNewLine);
                    nextNewLine = false;
                }
                // Is set only after the pieces are added, so a trailing newline affects the next
                // text node and not this one.
                nextNewLine = info.content != null && info.content.endsWith("\n");
            } else if (info.nodeType != 1) {
                continue;
            }
            if (info.name.equalsIgnoreCase("cp")) {
                lastCP = info.attributes.get("IX");
            } else if (info.name.equalsIgnoreCase("pp")) {
                lastPP = info.attributes.get("IX");
            } else if (info.name.equalsIgnoreCase("tp")) {
                lastTP = info.attributes.get("IX");
            } else if (info.name.equalsIgnoreCase("fld")) {
                if (info.attributes != null) {
                    String ix = info.attributes.get("IX");
                    if (ix == null) {
                        continue;
                    }
                    VsdxField field = findFieldById(ix);
                    if (field == null) {
                        continue;
                    }
                    String text = field.getText("");
                    if (text != null) {
                        // Field text is added with newLine false, so a field never starts a line
                        // itself.
                        addTextPart(parts, text, lastCP, lastPP, lastTP, false);
                    }
                }
            }
        }
        return parts;
    }

    /**
     * Builds a new Character that takes the shape-level Character first and then the row with a
     * matching IX. A null or empty index looks up row "0". The IX of the result keeps the index as
     * it was given.
     */
    public VsdxCharacter getCharacter(String ix) {
        VsdxCharacter result = new VsdxCharacter();
        result.IX = ix;
        if (Character != null) {
            result.applyProperties(Character);
        }
        VsdxCharacter c = findCharacterById(ix == null || ix.isEmpty() ? "0" : ix);
        if (c != null) {
            result.applyProperties(c, true);
        }
        return result;
    }

    /**
     * Merges the shape-level Paragraph with the matching row, much as getCharacter does. An
     * unmatched index falls back to the first row, except when the index is "0" and a shape-level
     * Paragraph exists; in that case the shape-level one is used alone.
     */
    public VsdxParagraph getParagraph(String ix) {
        VsdxParagraph result = new VsdxParagraph();
        result.IX = ix;
        if (Paragraph != null) {
            result.applyProperties(Paragraph);
        }
        VsdxParagraph p = findParagraphById(ix);
        if (p == null && Paragraphs != null && !Paragraphs.isEmpty()
                && (!"0".equals(ix) || Paragraph == null)) {
            p = Paragraphs.get(0);
        }
        if (p != null) {
            result.applyProperties(p, true);
        }
        return result;
    }

    /**
     * A connection point position in millimetres, paired with the contact number converted from
     * the row's Type.
     */
    public static class VsdxConnectionPoint { 
        public int ContactNumber;
        public double X;
        public double Y;
        public VsdxConnectionPoint(int n, double x, double y) {
            ContactNumber = n;
            X = x;
            Y = y;
        }
    }

    /**
     * Converts the non-deleted connection rows into points. With local set, the row coordinates
     * are only converted to millimetres. Otherwise each point is mirrored and rotated about the
     * local pin as needed, the Y axis is turned to point down, and the result is moved into the
     * coordinate space of bg. Returns null when there are no rows.
     */
    public List<VsdxConnectionPoint> getConnectionPoints(boolean local, boolean checkAngle, BaseGraphic bg) {
        if (connection == null || connection.rows == null || connection.rows.isEmpty()) {
            return null;
        }
        List<VsdxConnectionPoint> result = new ArrayList<>();
        if (local) {
            for(int i = 0, rowCount = connection.rows.size(); i < rowCount; i++) {
                VsdxConnection.VsdxConnectionRow row = connection.rows.get(i);
                if (row == null || "1".equals(row.Del)) {
                    continue;
                }
                VsdxConnectionPoint cp = new VsdxConnectionPoint(
                    VsdxUtils.convertContactNumber(row.Type),
                    VsdxReader.inchToMM(row.X, this),
                    VsdxReader.inchToMM(row.Y, this));
                result.add(cp);
            }            
            return result;
        }
        // For a polyline, the offset also adds the pin, and the points are moved against the
        // polyline origin. For other graphics, they are moved against the transform centre when bg
        // has one.
        boolean polyline = bg instanceof Polyline;
        boolean flipX = isFlipX();
        boolean flipY = isFlipY();
        BaseGraphic.RealPoint shapePin = getPin();
        BaseGraphic.RealPoint shapeLocPin = getLocPin();
        // Without a polyline, X is measured from the local pin, and Y is the local pin minus the
        // row Y, which points the axis down.
        double deltaX = -shapeLocPin.X;
        double deltaY = shapeLocPin.Y;
        double shiftX = 0;
        double shiftY = 0;
        if (polyline) {
            deltaX = shapePin.X - shapeLocPin.X;
            deltaY = shapeLocPin.Y - shapePin.Y;
            shiftX = -bg.OrgX;
            shiftY = -bg.OrgY;
        } else if (bg.TransProps != null) {
            shiftX -= bg.TransProps.CenterX;
            shiftY -= bg.TransProps.CenterY;
        }
        // Math.cos and Math.sin take radians, so Angle is treated as radians. Angles within
        // FloatTolerance of zero, or a checkAngle of false, skip the rotation.
        double angle = getAngle();
        boolean hasAngle = checkAngle && Math.abs(angle) > BaseGraphic.FloatTolerance;
        double cos = 1.0, sin = 0.0;
        if (hasAngle) {
            cos = Math.cos(angle);
            sin = Math.sin(angle);
        }            
        double x, y, pX, pY, dx, dy;
        if (hasAngle || flipX || flipY) {
            for(int i = 0, rowCount = connection.rows.size(); i < rowCount; i++) {
                VsdxConnection.VsdxConnectionRow row = connection.rows.get(i);
                if (row == null || "1".equals(row.Del)) {
                    continue;
                }
                pX = convertDouble(row.X);
                pY = convertDouble(row.Y);
                // Flipping mirrors the offset from the local pin, so a flipped point lands on the
                // opposite side of the pin.
                dx = flipX ? shapeLocPin.X - pX : pX - shapeLocPin.X;
                dy = flipY ? shapeLocPin.Y - pY : pY - shapeLocPin.Y;
                // A standard rotation of the offset (dx, dy) about the local pin by the shape
                // angle.
                x = shapeLocPin.X + dx*cos - dy*sin;
                y = shapeLocPin.Y + dx*sin + dy*cos;
                x = deltaX + x;
                y = deltaY - y;
                VsdxConnectionPoint cp = new VsdxConnectionPoint(
                    VsdxUtils.convertContactNumber(row.Type),
                    SchemeUtils.inchToMM(x) + shiftX,
                    SchemeUtils.inchToMM(y) + shiftY);
                result.add(cp);
            }
        } else {
            for(int i = 0, rowCount = connection.rows.size(); i < rowCount; i++) {
                VsdxConnection.VsdxConnectionRow row = connection.rows.get(i);
                if (row == null || "1".equals(row.Del)) {
                    continue;
                }
                // Fast path with no rotation or flip. For example, local pin (1, 0.5) and row
                // (0.2, 0.3) give x = -1 + 0.2 = -0.8 and y = 0.5 - 0.3 = 0.2 inches, before the
                // conversion to millimetres and the shift are applied.
                x = deltaX + convertDouble(row.X);
                y = deltaY - convertDouble(row.Y);
                VsdxConnectionPoint cp = new VsdxConnectionPoint(
                    VsdxUtils.convertContactNumber(row.Type),
                    SchemeUtils.inchToMM(x) + shiftX,
                    SchemeUtils.inchToMM(y) + shiftY);
                result.add(cp);
            }
        }
        return result;
    }

    /**
     * Returns -1 when the shape has no connection rows. Otherwise the search by name is left to
     * the connection section.
     */
    public int getConnectionPointIndexByName(String name) {
        if (connection == null || connection.rows == null || connection.rows.isEmpty()) {
            return -1;
        }
        return connection.getRowIndexByName(name);
    }

    /**
     * True when the shape has text that is not just whitespace and no shown geometry would draw a
     * closed fill or any line. An open path that is only filled does not count as drawing, and a
     * shape without geometry whose text is not blank counts as text-only.
     */
    public boolean onlyText() {
        String text = getText();
        if (text == null) {
            return false;
        }
        text = text.replaceAll("\\s+", "");
        if (text.isEmpty()) {
            return false;
        }
        if (geometries != null) {
            boolean fillEmpty = checkEmptyFill();
            boolean lineEmpty = checkEmptyLine();
            for(VsdxGeometry g : geometries) {
                if (g.isNoShow()) {
                    continue;
                }
                boolean noFill = g.isNoFill();
                boolean noLine = g.isNoLine();
                if (noFill && noLine) {
                    continue;
                }
                if ((!fillEmpty && !noFill) && (g.getClosed() != 0)) {
                    return false;
                }
                if ((!lineEmpty && !noLine)) {
                    return false;
                }
            }
        }
        return true;
    }
}

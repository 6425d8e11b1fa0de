/*
 * Reads and writes a page control's properties as tagged records. loadTaggedContent maps each tag,
 * up to the zero terminator, onto one property; most properties parse their own payload. Tab
 * style, tab position and border visibility are unpacked here as single bytes, and unclaimed tags
 * go to DFormControl.loadTag. storeTaggedContent writes the value properties under the same
 * numbers, then writes the boolean flags as bare tags only when they are true.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormPageControl extends DFormControl {
  public DFormPageControl(int id, int left, int top, int right, int bottom, int options) {
    super(9, id, left, top, right, bottom, options);
  }
  public void loadTaggedContent(TaggedReader in) throws IOException {
    int tag;
    while((tag = in.getNextTag()) != 0) {
      switch(tag) {
        case 40: hotTrack.loadTaggedContent(in); break;
        // The enum value comes straight from one payload byte rather than through the enum's own
        // loader. storeTaggedContent writes it back with putInt08 under the same tag, and tag 46
        // for tabPosition works the same way.
        case 41: tabStyle.value = in.getByte(); break;
        case 42: multiline.loadTaggedContent(in); break;
        case 43: raggedRight.loadTaggedContent(in); break;
        case 44: tabStop.loadTaggedContent(in); break;
        case 45: tabOrder.loadTaggedContent(in); break;
        case 46: tabPosition.value = in.getByte(); break;
        case 47: scrollOpposite.loadTaggedContent(in); break;
        case 48: borderWidth.loadTaggedContent(in); break;
        case 49: tabVisible.loadTaggedContent(in); break;
        case 50: activePageIndex.loadTaggedContent(in); break;
        case 51: onChange.loadTaggedContent(in); break;
        case 52: actionIndex.loadTaggedContent(in); break;
        case 53: onChanging.loadTaggedContent(in); break;
        case 54: imageId.loadTaggedContent(in); break;
        case 56: datasourceId.loadTaggedContent(in); break;
        case 57: fieldId.loadTaggedContent(in); break;
        case 58: formatId.loadTaggedContent(in); break;
        case 60: dataType.loadTaggedContent(in); break;
        case 61: enableSheetDragDrop.loadTaggedContent(in); break;
        case 62: saveTabsPos.loadTaggedContent(in); break;
        // Border visibility travels as a raw byte array of which only the first byte is used. An
        // empty array leaves the current value unchanged, and any extra bytes are ignored.
        case 63: {
          byte[] data = in.getRaw();
          if (data.length > 0)
            borderVisibility.value = data[0];
        } break;
        case 65: styleId.loadTaggedContent(in); break;
        case 66: onHint.loadTaggedContent(in); break;
        // Tags not listed, such as 55, 59 and 64, are passed to DFormControl.loadTag.
        default: super.loadTag(in);
      }
    }
  }
  public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
    // Fills the caller's header array before any tag is written.
    this.getHeader(header);
    
    // Properties
    tabOrder.storeTaggedContentAs(45, out);
    borderWidth.storeTaggedContentAs(48, out);
    activePageIndex.storeTaggedContentAs(50, out);
    actionIndex.storeTaggedContentAs(52, out);
    imageId.storeTaggedContentAs(54, out);
    datasourceId.storeTaggedContentAs(56, out);
    fieldId.storeTaggedContentAs(57, out);
    formatId.storeTaggedContentAs(58, out);
    dataType.storeTaggedContentAs(60, out);
    // Both enums are always written, cast to a byte. A value outside -128 to 127 wraps: for
    // example, 200 is written as the byte -56 and reads back as -56.
    out.putInt08(41, (byte)tabStyle.value);
    out.putInt08(46, (byte)tabPosition.value);
    onChange.storeTaggedContentAs(51, out);
    onChanging.storeTaggedContentAs(53, out);
    onHint.storeTaggedContentAs(66, out);
    styleId.storeTaggedContentAs(65, out);
    // Zero is not written, so a missing tag 63 on reload leaves the initial value. Any other value
    // is stored as its low 8 bits in a one-byte raw record, matching the loader's read of data[0].
    if (borderVisibility.value != 0) {
      byte[] data = new byte[1];
      data[0] = (byte)borderVisibility.value;
      out.putRaw(63, data);
    }
    
    // Booleans
    if (hotTrack.value)                   out.putEmpty(40);
    if (multiline.value)                  out.putEmpty(42);
    if (raggedRight.value)                out.putEmpty(43);
    if (tabStop.value)                    out.putEmpty(44);
    if (scrollOpposite.value)             out.putEmpty(47);
    if (tabVisible.value)                 out.putEmpty(49);
    if (enableSheetDragDrop.value)        out.putEmpty(61);
    if (saveTabsPos.value)                out.putEmpty(62);
  }
  
  protected final DPropertyInt                tabOrder                    = new DPropertyInt(           this, "tabOrder",                 32770);
  protected final DPropertyInt                borderWidth                 = new DPropertyInt(           this, "borderWidth",              32770);
  protected final DPropertyInt                activePageIndex             = new DPropertyInt(           this, "activePageIndex",          32770);
  protected final DPropertyInt                actionIndex                 = new DPropertyInt(           this, "actionIndex",              32770);
  protected final DPropertyInt                imageId                     = new DPropertyInt(           this, "imageId",                  32770);
  /**
   * Unlike its neighbours, this field is not final. fieldId receives this object at construction,
   * and Java runs field initialisers top to bottom, so moving this line below fieldId would pass
   * fieldId a null. Reassigning datasourceId later would not change the reference fieldId already
   * holds.
   */
  protected       DPropertyDatasource         datasourceId                = new DPropertyDatasource(    this, "datasourceId");
  protected       DPropertyField              fieldId                     = new DPropertyField(         this, "fieldId", 32770, datasourceId);
  protected final DPropertyInt                formatId                    = new DPropertyInt(           this, "formatId",                 32770);
  protected final DPropertyInt                dataType                    = new DPropertyInt(           this, "dataType",                 32770);
  protected final DPropertyInt                borderVisibility            = new DPropertyInt(           this, "borderVisibility",         131074);
  protected final DPropertyEnum               tabStyle                    = new DPropertyEnum(          this, "tabStyle",                 131072, 0, null, FORM_PAGE_CONTROL_TAB_STYLES_NAMES, FORM_PAGE_CONTROL_TAB_STYLES_TITLES);
  protected final DPropertyEnum               tabPosition                 = new DPropertyEnum(          this, "tabPosition",              131072, 0, null, FORM_PAGE_CONTROL_TAB_POSITIONS_NAMES, FORM_PAGE_CONTROL_TAB_POSITIONS_TITLES);
  protected final DPropertyString             onChange                    = new DPropertyString(        this, "onChange",                 524288, "");
  protected final DPropertyString             onChanging                  = new DPropertyString(        this, "onChanging",               524288, "");
  protected final DPropertyString             onHint                      = new DPropertyString(        this, "onHint",                   524288, "");
  protected final DPropertyBool               hotTrack                    = new DPropertyBool(          this, "hotTrack",                 4096);
  protected final DPropertyBool               multiline                   = new DPropertyBool(          this, "multiline",                4096);
  protected final DPropertyBool               raggedRight                 = new DPropertyBool(          this, "raggedRight",              4096);
  protected final DPropertyBool               tabStop                     = new DPropertyBool(          this, "tabStop",                  4096);
  protected final DPropertyBool               scrollOpposite              = new DPropertyBool(          this, "scrollOpposite",           4096);
  protected final DPropertyBool               tabVisible                  = new DPropertyBool(          this, "tabVisible",               4096);
  protected final DPropertyBool               enableSheetDragDrop         = new DPropertyBool(          this, "enableSheetDragDrop",      4096);
  protected final DPropertyBool               saveTabsPos                 = new DPropertyBool(          this, "saveTabsPos",              4096);
  protected final DPropertyDouble             styleId                     = new DPropertyDouble(        this, "styleId",                  2);
}

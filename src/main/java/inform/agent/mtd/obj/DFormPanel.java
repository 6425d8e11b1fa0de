/*
 * Serialises a panel control's properties. loadTaggedContent reads tags until a zero tag and hands
 * each known tag to the matching property's own loader, and any other tag goes to
 * DFormControl.loadTag. storeTaggedContent writes every property back under the same tag number.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormPanel extends DFormControl {
  public DFormPanel(int id, int left, int top, int right, int bottom, int options) {
    super(7, id, left, top, right, bottom, options);
  }
  public void loadTaggedContent(TaggedReader in) throws IOException {
    int tag;
    // Each tag selects exactly one property, so the order of tags in the stream does not change
    // the result. A repeated tag is simply read again by the same property.
    while((tag = in.getNextTag()) != 0) {
      switch(tag) {
        case 15: caption.loadTaggedContent(in); break;
        case 41: autoSize.loadTaggedContent(in); break;
        case 42: borderWidth.loadTaggedContent(in); break;
        case 43: borderStyle.loadTaggedContent(in); break;
        case 44: tabStop.loadTaggedContent(in); break;
        case 45: tabOrder.loadTaggedContent(in); break;
        case 46: bevelInner.loadTaggedContent(in); break;
        case 47: bevelOuter.loadTaggedContent(in); break;
        case 48: bevelWidth.loadTaggedContent(in); break;
        case 49: bevelKind.loadTaggedContent(in); break;
        case 50: borders.loadTaggedContent(in); break;
        case 51: layout.loadTaggedContent(in); break;
        case 52: designStyleID.loadTaggedContent(in); break;
        // Tags other than 15 and 41 to 52 are read by DFormControl.loadTag.
        default: super.loadTag(in);
      }
    }
  }
  public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
    // Writes the header first, then every property in a fixed order that differs from the tag
    // numbering. Because the loader does not depend on order, this order only shapes the output
    // bytes.
    this.getHeader(header);
    
    // Properties
    caption.storeTaggedContentAs(15, out);
    autoSize.storeTaggedContentAs(41, out);
    tabOrder.storeTaggedContentAs(45, out);
    tabStop.storeTaggedContentAs(44, out);
    bevelInner.storeTaggedContentAs(46, out);
    bevelOuter.storeTaggedContentAs(47, out);
    bevelKind.storeTaggedContentAs(49, out);
    bevelWidth.storeTaggedContentAs(48, out);
    borderStyle.storeTaggedContentAs(43, out);
    borderWidth.storeTaggedContentAs(42, out);
    borders.storeTaggedContentAs(50, out);
    layout.storeTaggedContentAs(51, out);
    designStyleID.storeTaggedContentAs(52, out);
  }
  
  protected final DPropertyString       caption                       = new DPropertyString(  this, "caption",                       2097154);
  protected final DPropertyBool         autoSize                      = new DPropertyBool(    this, "autoSize",                      4098);
  protected final DPropertyBool         tabStop                       = new DPropertyBool(    this, "tabStop",                       32770);
  protected final DPropertyBool         borders                       = new DPropertyBool(    this, "borders",                       4098);
  /**
   * borderWidth and bevelWidth pass an explicit third constructor value, 0 and 1, while the other
   * integer properties here use the shorter constructor.
   */
  protected final DPropertyInt          borderWidth                   = new DPropertyInt(     this, "borderWidth",                   32770, 0);
  protected final DPropertyInt          tabOrder                      = new DPropertyInt(     this, "tabOrder",                      32770);
  protected final DPropertyInt          bevelWidth                    = new DPropertyInt(     this, "bevelWidth",                    32770, 1);
  protected final DPropertyInt          layout                        = new DPropertyInt(     this, "layout",                        32770);
  protected final DPropertyInt          borderStyle                   = new DPropertyInt(     this, "borderStyle",                   131074);
  protected final DPropertyEnum         bevelInner                    = new DPropertyEnum(    this, "bevelInner",                    131074, 0,   BEVEL_CUT_NAMES);
  protected final DPropertyEnum         bevelOuter                    = new DPropertyEnum(    this, "bevelOuter",                    131072,      BEVEL_CUT_NAMES);
  protected final DPropertyEnum         bevelKind                     = new DPropertyEnum(    this, "bevelKind",                     131074, 0,   BEVEL_KIND_NAMES);
  protected final DPropertyDouble       designStyleID                 = new DPropertyDouble(  this, "designStyleID",                 2);
}

/*
 * Maps a navigator control's properties to and from a tagged stream. loadTaggedContent reads tags
 * until a zero tag and sends each one to the matching property or flag. storeTaggedContent writes
 * them back under the same tag numbers. Value properties read and write their own payloads. Button
 * and layout flags travel as bare tags whose presence moves a flag away from its initial state, so
 * only non-default flags are written. Tags this class does not claim go to DFormControl.loadTag.
 * The imageSizeWasRead field links cases 67 and 49, so the order of those two tags in the stream
 * matters.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormNavigator extends DFormControl {
  public DFormNavigator(int id, int left, int top, int right, int bottom, int options) {
    super(12, id, left, top, right, bottom, options);
  }
  /**
   * Reads until getNextTag returns 0. Tags 40 to 45 and 48 hide buttons that start visible. Tags
   * 51, 55, 57 and 60 to 62 show buttons that start hidden. None of these flag cases reads a
   * payload.
   */
  public void loadTaggedContent(TaggedReader in) throws IOException {
    int tag;
    while((tag = in.getNextTag()) != 0) {
      switch(tag) {
        case 40: visBtnFirst.value = false; break;
        case 41: visBtnPrior.value = false; break;
        case 42: visBtnNext.value = false; break;
        case 43: visBtnLast.value = false; break;
        case 44: visBtnInsert.value = false; break;
        case 45: visBtnDelete.value = false; break;
        case 48: visBtnRefresh.value = false; break;
        // Applies only if tag 67 has not yet been read into this object. For a stream holding 67
        // and then 49, which is the order storeTaggedContent uses, largeBtn stays at its initial
        // false and imageSize decides the button size.
        case 49: if (!imageSizeWasRead) largeBtn.value = true; break;
        case 50: datasourceId.loadTaggedContent(in); break;
        case 51: visBtnFind.value = true; break;
        // One tag turns on both filter buttons. The store side writes 52 from visBtnAddFilter
        // alone, so on reload into a fresh object visBtnDelFilter mirrors visBtnAddFilter.
        case 52: visBtnAddFilter.value = true; visBtnDelFilter.value = true; break;
        case 53: contrComponentId.loadTaggedContent(in); break;
        // The button list is not parsed from this reader directly but from the nested sub-stream
        // reader obtained at this tag.
        case 54: extButtons.loadTaggedContent(in.getSubStreamReader()); break;
        case 55: visBtnSelectAll.value = true; break;
        case 56: showCaptions.value = true; break;
        case 57: visBtnDeselectAll.value = true; break;
        case 58: fixedSize.value = false; break;
        case 59: vertical.value = true; break;
        case 60: visBtnColumnVisible.value = true; break;
        case 61: visBtnPrint.value = true; break;
        case 62: visBtnTreeLevels.value = true; break;
        case 63: treeLevel0.loadTaggedContent(in); break;
        case 64: treeLevel1.loadTaggedContent(in); break;
        case 65: treeLevel2.loadTaggedContent(in); break;
        case 66: styleId.loadTaggedContent(in); break;
        // The marker is set before the payload is loaded, so any tag 49 that comes later in the
        // same stream is ignored.
        case 67: imageSizeWasRead = true; imageSize.loadTaggedContent(in); break;
        case 68: treeImageIndexHideAll.loadTaggedContent(in); break;
        case 69: treeImageIndexShowFirst.loadTaggedContent(in); break;
        case 70: treeImageIndexShowAll.loadTaggedContent(in); break;
        // Unclaimed tags, including 46, 47 and anything above 70, are handed to
        // DFormControl.loadTag to read.
        default: super.loadTag(in);
      }
    }
  }
  /**
   * Fills the caller's header through getHeader before writing any tag, then emits value
   * properties followed by flag tags. Each tag number here matches the case that reads it back in
   * loadTaggedContent.
   */
  public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
    this.getHeader(header);
    
    // Associated components
    datasourceId.storeTaggedContentAs(50, out);
    contrComponentId.storeTaggedContentAs(53, out);
    
    // Style ID
    styleId.storeTaggedContentAs(66, out);
    
    // treeLevels
    treeLevel0.storeTaggedContentAs(63, out);
    treeLevel1.storeTaggedContentAs(64, out);
    treeLevel2.storeTaggedContentAs(65, out);
    
    // treeImageIndex's
    treeImageIndexHideAll.storeTaggedContentAs(68, out);
    treeImageIndexShowFirst.storeTaggedContentAs(69, out);
    treeImageIndexShowAll.storeTaggedContentAs(70, out);
    
    // ImageSize
    imageSize.storeTaggedContentAs(67, out);
    
    // ExtButtons container
    extButtons.storeTaggedContentAsNonEmptyStream(54, out);
    
    // Booleans
    if (vertical.value)                  out.putEmpty(59);
    // Each flag is written as a bare tag only when it differs from its initial value, which
    // mirrors the loader. For example, vertical true gives tag 59 and visBtnFirst false gives tag
    // 40, so an all-default navigator writes none of these tags.
    if (showCaptions.value)              out.putEmpty(56);
    // Written after tag 67, so when imageSize is also in the output, the reloaded largeBtn is
    // dropped by the imageSizeWasRead check in the loader.
    if (largeBtn.value)                  out.putEmpty(49);
    // fixedSize starts true, so only a false value is recorded, as tag 58.
    if (!fixedSize.value)                out.putEmpty(58);
    if (!visBtnFirst.value)              out.putEmpty(40);
    if (!visBtnPrior.value)              out.putEmpty(41);
    if (!visBtnNext.value)               out.putEmpty(42);
    if (!visBtnLast.value)               out.putEmpty(43);
    if (!visBtnInsert.value)             out.putEmpty(44);
    if (!visBtnDelete.value)             out.putEmpty(45);
    if (!visBtnRefresh.value)            out.putEmpty(48);
    if (visBtnFind.value)                out.putEmpty(51);
    if (visBtnSelectAll.value)           out.putEmpty(55);
    if (visBtnDeselectAll.value)         out.putEmpty(57);
    if (visBtnAddFilter.value)           out.putEmpty(52);
    if (visBtnColumnVisible.value)       out.putEmpty(60);
    if (visBtnPrint.value)               out.putEmpty(61);
    if (visBtnTreeLevels.value)          out.putEmpty(62);
  }
  
  /**
   * Each value property is read by its own loadTaggedContent at its tag and written back by
   * storeTaggedContentAs under the same number.
   */
  protected final DPropertyInt                  datasourceId                  = new DPropertyInt(         this, "datasourceId",                  32770);
  protected final DPropertyInt                  contrComponentId              = new DPropertyInt(         this, "contrComponentId",              32770);
  protected final DPropertyInt                  treeLevel0                    = new DPropertyInt(         this, "treeLevel0",                    32770);
  protected final DPropertyInt                  treeLevel1                    = new DPropertyInt(         this, "treeLevel1",                    32770);
  protected final DPropertyInt                  treeLevel2                    = new DPropertyInt(         this, "treeLevel2",                    32770);
  protected final DPropertyInt                  treeImageIndexHideAll         = new DPropertyInt(         this, "treeImageIndexHideAll",         32770);
  protected final DPropertyInt                  treeImageIndexShowFirst       = new DPropertyInt(         this, "treeImageIndexShowFirst",       32770);
  protected final DPropertyInt                  treeImageIndexShowAll         = new DPropertyInt(         this, "treeImageIndexShowAll",         32770);
  protected final DPropertyDouble               styleId                       = new DPropertyDouble(      this, "styleId",                       2);
  protected final DPropertyEnum                 imageSize                     = new DPropertyEnum(        this, "imageSize",                     32770, IMAGE_SIZE_NAMES);
  protected final DFormExtButtons               extButtons                    = new DFormExtButtons(      this, "extButtons");
  /**
   * The trailing boolean is the state kept when a flag's tag is absent. The loader only moves a
   * flag away from it, and the store writes a tag only when the flag differs from it.
   */
  protected final DPropertyBool                 showCaptions                  = new DPropertyBool(        this, "showCaptions",                  4098, false);
  protected final DPropertyBool                 vertical                      = new DPropertyBool(        this, "vertical",                      4098, false);
  protected final DPropertyBool                 largeBtn                      = new DPropertyBool(        this, "largeBtn",                      4098, false);
  protected final DPropertyBool                 fixedSize                     = new DPropertyBool(        this, "fixedSize",                     4098, true);
  protected final DPropertyBool                 visBtnFirst                   = new DPropertyBool(        this, "visBtnFirst",                   4098, true);
  protected final DPropertyBool                 visBtnPrior                   = new DPropertyBool(        this, "visBtnPrior",                   4098, true);
  protected final DPropertyBool                 visBtnNext                    = new DPropertyBool(        this, "visBtnNext",                    4098, true);
  protected final DPropertyBool                 visBtnLast                    = new DPropertyBool(        this, "visBtnLast",                    4098, true);
  protected final DPropertyBool                 visBtnInsert                  = new DPropertyBool(        this, "visBtnInsert",                  4098, true);
  protected final DPropertyBool                 visBtnDelete                  = new DPropertyBool(        this, "visBtnDelete",                  4098, true);
  protected final DPropertyBool                 visBtnRefresh                 = new DPropertyBool(        this, "visBtnRefresh",                 4098, true);
  protected final DPropertyBool                 visBtnFind                    = new DPropertyBool(        this, "visBtnFind",                    4098, false);
  protected final DPropertyBool                 visBtnSelectAll               = new DPropertyBool(        this, "visBtnSelectAll",               4098, false);
  protected final DPropertyBool                 visBtnDeselectAll             = new DPropertyBool(        this, "visBtnDeselectAll",             4098, false);
  protected final DPropertyBool                 visBtnAddFilter               = new DPropertyBool(        this, "visBtnAddFilter",               4098, false);
  /**
   * Has no store line of its own; it is only set by tag 52, together with visBtnAddFilter.
   */
  protected final DPropertyBool                 visBtnDelFilter               = new DPropertyBool(        this, "visBtnDelFilter",               4098, false);
  protected final DPropertyBool                 visBtnColumnVisible           = new DPropertyBool(        this, "visBtnColumnVisible",           4098, false);
  protected final DPropertyBool                 visBtnPrint                   = new DPropertyBool(        this, "visBtnPrint",                   4098, false);
  protected final DPropertyBool                 visBtnTreeLevels              = new DPropertyBool(        this, "visBtnTreeLevels",              4098, false);
  
  /**
   * Set by tag 67 and checked by tag 49, so an image size read earlier wins over the large-button
   * flag. Nothing here clears it again.
   */
  private boolean imageSizeWasRead = false;
}

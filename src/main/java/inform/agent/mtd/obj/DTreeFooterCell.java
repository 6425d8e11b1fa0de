/*
 * Writes the settings of one tree footer cell (font, color, summary function, data handler and
 * format) to a tagged stream as numbered tags 6 to 12.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

public class DTreeFooterCell extends DObject {
  protected final DFont font = new DFont(this, "font");
  protected final inform.agent.mtd.obj.DFormat formatOption = new inform.agent.mtd.obj.DFormat(this, "formatOption", 0x00002);
  protected final DPropertyInt color = new DPropertyInt(this, "color", 0xC002);
  protected final DPropertyInt formatId = new DPropertyInt(this, "formatId", 0x8002);
  protected final DPropertyBool parentFont = new DPropertyBool(this, "parentFont", 0x1002, false);
  protected final DPropertyEnum summaryFunction = new DPropertyEnum(this, "summaryFunction", 0x8002, DTreeFooterCell.TREE_SUMMARY_FUNCTION);
  protected final DPropertyString onGetData = new DPropertyString(this, "onGetData", 0x200002);

  public DTreeFooterCell(inform.agent.mtd.obj.DProperty parent) {
    super(parent, null, 0x00020);
  }

  public void storeTaggedContent(TaggedWriter out) throws java.io.IOException {
    // The parent-font flag and an explicit font are exclusive: when parentFont is true, only empty
    // tag 6 is written and the font under tag 7 is skipped.
    if (parentFont.value) out.putEmpty(6);
    else font.storeTaggedContentAs(7, out);
    color.storeTaggedContentAs(8, out);
    summaryFunction.storeTaggedContentAs(9, out);
    onGetData.storeTaggedContentAs(10, out);
    formatId.storeTaggedContentAs(11, out);
    formatOption.storeTaggedContentAs(12, out);
  }
}

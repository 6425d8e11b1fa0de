/*
 * Holds a header made of three values (brace count, kind and operator) and converts it to and from
 * one fixed-size raw block in a tagged stream. loadTaggedContent and storeTaggedContentAs use the
 * same byte positions, so a stored header reads back to the same values. isDefault lets a caller
 * see whether anything storable differs from its default.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;

public class DTagTermHeader extends inform.agent.mtd.obj.DObject {
  protected final inform.agent.mtd.obj.DPropertyInt braceCount = new inform.agent.mtd.obj.DPropertyInt(this, "braceCount", 32770);
  protected final inform.agent.mtd.obj.DPropertyInt kind = new inform.agent.mtd.obj.DPropertyInt(this, "kind", 32770);
  protected final inform.agent.mtd.obj.DPropertyInt operator = new inform.agent.mtd.obj.DPropertyInt(this, "operator", 32770);

  public DTagTermHeader(inform.agent.mtd.obj.DProperty parent, String sName) {
    super(parent, sName, 0x00002);
  }

  // Raw header layout: 4-byte brace count, then one byte each for kind and operator.
  public void loadTaggedContent(inform.adt.taggedio.TaggedReader in) throws java.io.IOException {
    // The whole header arrives as one raw block, and offset steps 0, 4, 5, so kind is byte 4 and
    // operator is byte 5, read little-endian.
    byte[] header = in.getRaw();
    int offset = 0;
    braceCount.value = LittleEndian.getInt(header, offset); offset += 4;
    kind.value = LittleEndian.getByte(header, offset); offset += 1;
    operator.value = LittleEndian.getByte(header, offset);
  }
    
  public void storeTaggedContentAs(int tag, inform.adt.taggedio.TaggedWriter out) throws java.io.IOException {
    // Six bytes is 4 for the count plus one each for kind and operator; the 0xFF mask keeps only
    // the low byte, so a kind of 300 would be stored and read back as 44.
    byte[] header = new byte[6];
    int offset = 0;
    LittleEndian.setInteger(braceCount.value, header, offset); offset += 4;
    LittleEndian.setByte((byte) (kind.value & 0xFF), header, offset); offset += 1;
    LittleEndian.setByte((byte) (operator.value & 0xFF), header, offset);
    out.putRaw(tag, header);
  }

  /**
   * The header is default only when every storable property still holds its default; a changed
   * property that is not storable does not count.
   */
  public boolean isDefault() {
    java.util.Iterator iter = properties.iterator();
    while (iter.hasNext()) {
      inform.agent.mtd.obj.DProperty p = (inform.agent.mtd.obj.DProperty) iter.next();
      if (!p.isDefault() && p.isStorable()) return false;
    }
    return true;
  }
}

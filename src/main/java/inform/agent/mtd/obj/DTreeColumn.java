/*
 * Models the settings of one tree column as typed properties and maps them to and from numbered
 * tags in a tagged stream. loadTaggedContent loops over the incoming tags and dispatches on each
 * one. A tag either fills a property, opens a nested reader for sub-columns, the footer, the veer
 * or the font group, or, as a data-less flag, just sets a boolean. Tags it does not recognize are
 * kept through addUnhandled. storeTaggedContent writes the same tag numbers back, emitting flag
 * tags only when they differ from the default and grouping font data into one nested stream. The
 * inner Veer class reads and writes its own tag set inside tag 61.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

public class DTreeColumn extends DObject {
  protected final DPropertyDouble styleId = new DPropertyDouble(this, "styleId", 0x02);
  protected final DPropertyInt color = new DPropertyInt(this, "color", 0xC002);
  protected final DPropertyInt titleColor = new DPropertyInt(this, "titleColor", 0xC002);
  protected final DPropertyInt columnId = new DPropertyInt(this, "columnId", 0x8002);
  protected final DPropertyInt searchModuleParam = new DPropertyInt(this, "searchModuleParam", 0x8002);
  protected final DPropertyInt width = new DPropertyInt(this, "width", 0x8002);
  protected final DPropertyBool invisibleFind = new DPropertyBool(this, "invisibleFind", 0x1002, false);
  protected final DPropertyBool veerHidden = new DPropertyBool(this, "veerHidden", 0x1002, false);
  protected final DPropertyBool storeWidth = new DPropertyBool(this, "storeWidth", 0x1002, false);
  protected final DPropertyBool optional = new DPropertyBool(this, "optional", 0x1002, false);
  protected final DPropertyBool parentFont = new DPropertyBool(this, "parentFont", 0x1002, false);
  protected final DPropertyBool parentTitleFont = new DPropertyBool(this, "parentTitleFont", 0x1002, false);
  protected final DPropertyBool visible = new DPropertyBool(this, "visible", 0x1002, true);
  protected final DPropertyBool readOnly = new DPropertyBool(this, "readOnly", 0x1002, false);
  protected final DPropertyString name = new DPropertyString(this, "name", 0x200002);
  protected final DPropertyString caption = new DPropertyString(this, "caption", 0x200002);
  protected final DPropertyString onSelect = new DPropertyString(this, "onSelect", 0x200002);
  protected final DPropertyString onHeaderClick = new DPropertyString(this, "onHeaderClick", 0x200002);
  protected final DPropertyString onVeerInitialize = new DPropertyString(this, "onVeerInitialize", 0x200002);
  protected final DPropertyString hint = new DPropertyString(this, "hint", 0x200002);
  protected final DPropertyEnum titleJustify = new DPropertyEnum(this, "titleJustify", 0x8002, DTreeColumn.TEXT_JUSTIFY);
  protected final DPropertyEnum titlePresentation = new DPropertyEnum(this, "titlePresentation", 0x8002, DTreeColumn.TITLE_KIND);
  protected final DPropertyEnum ranging = new DPropertyEnum(this, "ranging", 0x8002, DTreeColumn.COLUMN_RANGING_KIND);
  protected final DPropertyEnum minimizationType = new DPropertyEnum(this, "minimizationType", 0x8002, DTreeColumn.MINIMIZATION_TYPE);
  protected final DFont font = new DFont(this, "font");
  protected final DFont titleFont = new DFont(this, "titleFont");
  protected final DTreeColumns subColumns = new DTreeColumns(this, "subColumns");
  protected final DTreeColumnFooter footer = new DTreeColumnFooter(this, "footer");

  /**
   * The veer's settings are not flattened into the column's own tags; they travel as a separate
   * nested block under tag 61.
   */
  protected final Veer veer = new Veer(this, "veer");

  public DTreeColumn(DProperty parent) {
    super(parent, null, 0x00020);
  }

  /**
   * The loop runs until the reader has no more tags, and each case depends only on the tag number,
   * so tags may arrive in any order. Flag tags carry no payload: 41 sets visible to false because
   * its default is true, and 50, 83, 86, 87 and 88 set their flags to true.
   */
  public void loadTaggedContent(TaggedReader in) throws java.io.IOException {
    while (in.next()) {
      switch (in.getCurrentTag()) {
        case 15: caption.loadTaggedContent(in); break;
        case 40: columnId.loadTaggedContent(in); break;
        case 41: visible.value = false; break;
        case 42: width.loadTaggedContent(in); break;
        case 47: subColumns.loadTaggedContent(in.getSubStreamReader()); break;
        case 50: readOnly.value = true; break;
        case 51: titleJustify.loadTaggedContent(in); break;
        case 52: name.loadTaggedContent(in); break;
        case 53: color.loadTaggedContent(in); break;
        case 59: {
            // nested stream with font and title font settings
            TaggedReader fontStream = in.getStreamReader();
            // Tags 1 and 2 are alternatives: 1 loads an explicit font and clears parentFont, while
            // 2 sets parentFont with no font data. Tags 3 and 4 do the same for the title font.
            // Any other tag inside this nested stream matches no case and is passed over.
            while (fontStream.next()) {
              switch (fontStream.getCurrentTag()) {
                case 1: 
                  parentFont.value = false;
                  font.loadTaggedContent(fontStream);
                  break;
                case 2: parentFont.value = true; break;
                case 3:
                  parentTitleFont.value = false;
                  titleFont.loadTaggedContent(fontStream);
                  break;
                case 4: parentTitleFont.value = true; break;
                case 7: titleColor.loadTaggedContent(fontStream); break;
              }
            }
          }
          break;
        case 61: veer.loadTaggedContent(in.getSubStreamReader()); break;
        case 63: ranging.loadTaggedContent(in); break;
        case 80: footer.loadTaggedContent(in.getStreamReader()); break;
        case 83: invisibleFind.value = true; break;
        case 86: veerHidden.value = true; break;
        case 87: storeWidth.value = true; break;
        case 88: optional.value = true; break;
        case 90: hint.loadTaggedContent(in); break;
        case 91: minimizationType.loadTaggedContent(in); break;
        case 92: onSelect.loadTaggedContent(in); break;
        case 93: searchModuleParam.loadTaggedContent(in); break;
        case 95: onHeaderClick.loadTaggedContent(in); break;
        case 96: titlePresentation.loadTaggedContent(in); break;
        case 99: onVeerInitialize.loadTaggedContent(in); break;
        case 102: styleId.loadTaggedContent(in); break;
        // An unknown tag is not dropped; it is loaded into a new entry from addUnhandled.
        default: addUnhandled().loadTaggedContent(in); break;
      }
    }
  }

  /**
   * The write order here is not ascending (40 comes after 90, 96 before 52). The loader matches on
   * tag numbers alone, so this order does not affect reading the data back.
   */
  public void storeTaggedContent(TaggedWriter out) throws java.io.IOException {
    caption.storeTaggedContentAs(15, out);
    // Only the hidden state is recorded, as empty tag 41, because visible defaults to true and the
    // loader flips it only when that tag appears.
    if (!visible.value) out.putEmpty(41);
    width.storeTaggedContentAs(42, out);
    if (readOnly.value) out.putEmpty(50);
    color.storeTaggedContentAs(53, out);
    hint.storeTaggedContentAs(90, out);
    columnId.storeTaggedContentAs(40, out);

    // font settings go into a nested stream, written only when not empty
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    TaggedWriter stream = new TaggedWriter(data);
    if (parentFont.value) stream.putEmpty(2);
    else font.storeTaggedContentAs(1, stream);
    if (parentTitleFont.value) stream.putEmpty(4);
    else titleFont.storeTaggedContentAs(3, stream);
    titleColor.storeTaggedContentAs(7, stream);
    stream.flush();
    // The font group is collected in its own buffer first so it can be left out entirely when
    // nothing was written into it. Otherwise the empty marker 59 is written, followed by the
    // collected bytes as a raw block under TaggedReader.SUBSTREAM_TAG.
    if (data.size() != 0) {
      out.putEmpty(59);
      out.putRaw(TaggedReader.SUBSTREAM_TAG, data);
    }

    subColumns.storeTaggedContentAsNonEmptyStream(47, out);
    titleJustify.storeTaggedContentAs(51, out);
    titlePresentation.storeTaggedContentAs(96, out);
    name.storeTaggedContentAs(52, out);
    ranging.storeTaggedContentAs(63, out);
    minimizationType.storeTaggedContentAs(91, out);
    footer.storeTaggedContentAs(80, out);
    // Each presence flag becomes an empty tag only when it is true, matching the loader, which
    // sets the flag to true whenever the tag appears.
    if (invisibleFind.value) out.putEmpty(83);
    if (veerHidden.value) out.putEmpty(86);
    if (storeWidth.value) out.putEmpty(87);
    if (optional.value) out.putEmpty(88);
    onSelect.storeTaggedContentAs(92, out);
    searchModuleParam.storeTaggedContentAs(93, out);
    onVeerInitialize.storeTaggedContentAs(99, out);
    styleId.storeTaggedContentAs(102, out);
    onHeaderClick.storeTaggedContentAs(95, out);
    veer.storeTaggedContentAsNonEmptyStream(61, out);
  }

  /**
   * Holds the key, caption and hint datasource and field references plus the caption format for a
   * column. isDefault reports true only when no storable property differs from its default.
   */
  protected static class Veer extends DObject {
    protected final DPropertyInt keyDatasourceId = new DPropertyInt(this, "keyDatasourceId", 0x8002);
    protected final DPropertyInt keyFieldId = new DPropertyInt(this, "keyFieldId", 0x8002);
    protected final DPropertyInt captionDatasourceId = new DPropertyInt(this, "captionDatasourceId", 0x8002);
    protected final DPropertyInt captionFieldId = new DPropertyInt(this, "captionFieldId", 0x8002);
    protected final DPropertyInt hintDatasourceId = new DPropertyInt(this, "hintDatasourceId", 0x8002);
    protected final DPropertyInt hintFieldId = new DPropertyInt(this, "hintFieldId", 0x8002);
    protected final DPropertyInt captionFormatId = new DPropertyInt(this, "captionFormatId", 0x8002);
    protected final DFormat captionFormatOptions = new DFormat(this, "captionFormatOptions", 0x00002);
    protected final DPropertyBool staticKey = new DPropertyBool(this, "staticKey", 0x1002, false);

    public Veer(DProperty parent, String sName) {
      super(parent, sName, 0x00002);
    }

    public boolean isDefault() {
      java.util.Iterator iter = properties.iterator();
      while (iter.hasNext()) {
        DProperty p = (DProperty) iter.next();
        if (!p.isDefault() && p.isStorable()) return false;
      }
      return true;
    }

    /**
     * Tags not listed here match no case and are passed over without being kept, unlike in the
     * column loader. Tag 10 opens a nested stream for captionFormatOptions.
     */
    public void loadTaggedContent(TaggedReader in) throws java.io.IOException {
      while (in.next()) {
        switch (in.getCurrentTag()) {
          case 8: staticKey.value = true; break;
          case 2: keyDatasourceId.loadTaggedContent(in); break;
          case 3: keyFieldId.loadTaggedContent(in); break;
          case 4: captionDatasourceId.loadTaggedContent(in); break;
          case 5: captionFieldId.loadTaggedContent(in); break;
          case 11: hintDatasourceId.loadTaggedContent(in); break;
          case 12: hintFieldId.loadTaggedContent(in); break;
          case 9: captionFormatId.loadTaggedContent(in); break;
          case 10: captionFormatOptions.loadTaggedContent(in.getStreamReader()); break;
        }
      }
    }

    /**
     * Writing treats staticKey and the reference fields as exclusive. When staticKey is true, only
     * empty tag 8 is written and every id and format setting is omitted. Reading that output back
     * therefore leaves those properties at their prior values, which are the defaults on a new
     * object.
     */
    public void storeTaggedContent(TaggedWriter out) throws java.io.IOException {
      if (staticKey.value) out.putEmpty(8);
      else {
        keyDatasourceId.storeTaggedContentAs(2, out);
        keyFieldId.storeTaggedContentAs(3, out);
        captionDatasourceId.storeTaggedContentAs(4, out);
        captionFieldId.storeTaggedContentAs(5, out);
        hintDatasourceId.storeTaggedContentAs(11, out);
        hintFieldId.storeTaggedContentAs(12, out);
        captionFormatId.storeTaggedContentAs(9, out);
        captionFormatOptions.storeTaggedContentAsNonEmptyStream(10, out);
      }
    }
  }
}

/*
 * Maps one field of a source datasource to one field of a destination datasource, held as four
 * integer ids and stored under subtags 1 to 4.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDatamodelFieldMap extends DObject {

  protected final DPropertyInt souDatasource = new DPropertyInt(this, "souDatasourceID", 32770);
  protected final DPropertyInt souDatafield = new DPropertyInt(this, "souDatafieldID", 32770);

  protected final DPropertyInt destDatasource = new DPropertyInt(this, "destDatasourceID", 32770);
  protected final DPropertyInt destDatafield = new DPropertyInt(this, "destDatafieldID", 32770);

  public DDatamodelFieldMap(DProperty object, String name) {
    super(object, name, 2);
  }

  static final int DDATAMODEL_FIELDMAP_ITEM_SUBTAG_SOU_DATASOURCE = 1;
  static final int DDATAMODEL_FIELDMAP_ITEM_SUBTAG_SOU_DATAFIELD = 2;
  static final int DDATAMODEL_FIELDMAP_ITEM_SUBTAG_DEST_DATASOURCE = 3;
  static final int DDATAMODEL_FIELDMAP_ITEM_SUBTAG_DEST_DATAFIELD = 4;

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    // Reads until tag 0. A tag outside 1 to 4 matches no case and assigns nothing.
    for (int tag; (tag = in.getNextTag()) != 0; ) {
      switch (tag) {
        case DDATAMODEL_FIELDMAP_ITEM_SUBTAG_SOU_DATASOURCE: souDatasource.loadTaggedContent(in); break;
        case DDATAMODEL_FIELDMAP_ITEM_SUBTAG_SOU_DATAFIELD: souDatafield.loadTaggedContent(in); break;
        case DDATAMODEL_FIELDMAP_ITEM_SUBTAG_DEST_DATASOURCE: destDatasource.loadTaggedContent(in); break;
        case DDATAMODEL_FIELDMAP_ITEM_SUBTAG_DEST_DATAFIELD: destDatafield.loadTaggedContent(in); break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    // All four ids are written every time, in the same order as their subtags.
    souDatasource.storeTaggedContentAs(DDATAMODEL_FIELDMAP_ITEM_SUBTAG_SOU_DATASOURCE, out);
    souDatafield.storeTaggedContentAs(DDATAMODEL_FIELDMAP_ITEM_SUBTAG_SOU_DATAFIELD, out);
    destDatasource.storeTaggedContentAs(DDATAMODEL_FIELDMAP_ITEM_SUBTAG_DEST_DATASOURCE, out);
    destDatafield.storeTaggedContentAs(DDATAMODEL_FIELDMAP_ITEM_SUBTAG_DEST_DATAFIELD, out);
  }

  @Override
  public boolean isDefault() {
    for (DProperty p : properties) {
      if (!p.isDefault() && p.isStorable()) return false;
    }
    return true;
  }
}

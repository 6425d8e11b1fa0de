package inform.agent.mtd.obj.search;

import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

//------------------------------------------------------------------------------
// D S E A R C H   D A T A B A S E   O P T I O N S
//------------------------------------------------------------------------------

public class DSearchDatabaseOptions extends DObject {

  public DSearchDatabaseOptions(DProperty object, String name, int propOptions) {
    super(object, name, propOptions);
  }

  /**
   * Counts as default when every storable property still holds its default value. Non-storable
   * properties are ignored, and an empty property list is default.
   */
  public boolean isDefault() {
    for(DProperty p: properties) { if(!p.isDefault() && p.isStorable()) return false; }
    return true;
  }

  //............................................................................

  protected final DSearchOracleOptions oracle = new DSearchOracleOptions(this, "oracle", 2);
}

//------------------------------------------------------------------------------

/*
 * Pairs a field id with a master datasource and a master field, stored as tagged children 1, 2 and
 * 3.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DPropertyFieldMatch extends DObject
{
	public DPropertyFieldMatch(DProperty object,String name,int propOptions)
	{
		super(object,name,propOptions);
	}
	public boolean isDefault()
	{
		// Counts as default when every storable child is at its default.
		for(DProperty p:properties) if( !p.isDefault() && p.isStorable() ) return false;
		return true;
	}
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Reads until the reader has no more tags; any tag other than 1 to 3 is ignored.
		while( in.next() )
		{
			switch( in.getCurrentTag() )
			{
				case 1 : fieldId.loadTaggedContent(in); break;
				case 2 : masterDatasourceId.loadTaggedContent(in); break;
				case 3 : masterFieldId.loadTaggedContent(in); break;
			}
		}
	}
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		fieldId.storeTaggedContentAs(1,out);
		masterDatasourceId.storeTaggedContentAs(2,out);
		masterFieldId.storeTaggedContentAs(3,out);
	}

	protected final DPropertyInt fieldId = new DPropertyInt(this,"fieldId",(1<<15)|2,0);
	protected DPropertyDatasource masterDatasourceId = new DPropertyDatasource(this,"masterDatasourceId",2);
	/**
	 * Relies on masterDatasourceId being initialized first, because that object is passed in as
	 * uid; getComment then resolves the field through whatever datasource id it holds.
	 */
	protected DPropertyField masterFieldId = new DPropertyField(this,"masterFieldId",(1<<15)|2,masterDatasourceId);
}

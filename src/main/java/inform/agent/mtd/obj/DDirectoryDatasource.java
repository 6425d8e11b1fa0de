/*
 * Datasource of kind 4 that adds a referenceFieldId, read and written under tag 70 on top of the
 * base DDatasource tagged content. subType and searchNode are marked non-storable in the
 * constructor.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDirectoryDatasource extends DDatasource {

	public DDirectoryDatasource(DProperty object, DDatamodelNode parent) {
		super(object, 4, parent, "MtdForm.directoryDatasource");
		subType.setStorable(false);
		searchNode.setStorable(false);
	}

	@Override
	protected void loadTag(TaggedReader in) throws IOException {
		// Tag 70 is handled here before delegating, so the base class never sees it; every other
		// tag falls through to DDatasource.loadTag.
		if (in.getCurrentTag() == 70)
			referenceFieldId.loadTaggedContent(in);
		else
			super.loadTag(in);
	}

	@Override
	protected void internalStoreTaggedContent(TaggedWriter out) throws IOException {
		super.internalStoreTaggedContent(out);
		referenceFieldId.storeTaggedContentAs(70, out);
	}
	
	protected DPropertyField referenceFieldId = new DPropertyField(this, "referenceFieldId", 0, parent);

}

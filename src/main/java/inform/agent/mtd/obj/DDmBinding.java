/*
 * Holds one data-model binding (control, binding and source ids, bind kind, data link, search node
 * id and a parameter map) and round-trips it through the tagged stream format. Loading reads tags
 * until tag 0 and passes each one to its property. Storing writes an empty marker under the
 * caller's tag, then a substream bracketed by tags 0x96 and 8. The parameter map and the search id
 * go into that substream only when they are non-default. storeTaggedContent fixes the outer tag at
 * 0x2F.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DDmBinding extends DObject {

	public DDmBinding(DProperty object) {
		this(object, "dmLaunchParams");
	}

	public DDmBinding(DProperty object, String name) {
		super(object, name, 2);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		while ((tag = in.getNextTag()) != 0)
			switch (tag) {
				case 9: controlId.loadTaggedContent(in); break;
				case 10: bindingId.loadTaggedContent(in); break;
				case 1: uid.loadTaggedContent(in); break;
				case 2: bindKind.loadTaggedContent(in); break;
				case 3: souUid.loadTaggedContent(in); break;
				case 4: dataLink.loadTaggedContent(in); break;
				case 5: souControlId.loadTaggedContent(in); break;
				case 6: 
					// the value is either inline or nested under tag 0x97
					if (in.getCurrentTagSize() == 0) {
						in.skip();
						bindSearchId.value = in.getDouble(TaggedReader.NODE_ID_TAG);
					} else
						bindSearchId.value = in.getDouble();
					break;
				// The parameter map is read through its own nested substream reader, not the
				// current one.
				case 7: paramMap.loadTaggedContent(in.getSubStreamReader()); break;
			}
	}

	@Override
	public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
		out.putEmpty(tag);
		// Fields are buffered into a separate writer so the whole body can be emitted afterwards
		// as one SUBSTREAM_TAG entry following the empty header tag.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter newOut = new TaggedWriter(data);
		// Tags 0x96 and 8 bracket the body; loadTaggedContent has no case for either of them.
		newOut.putEmpty(0x96);
		controlId.storeTaggedContentAs(9, newOut);
		bindingId.storeTaggedContentAs(0x0A, newOut);
		uid.storeTaggedContentAs(1, newOut);
		bindKind.storeTaggedContentAs(2, newOut);
		souUid.storeTaggedContentAs(3, newOut);
		dataLink.storeTaggedContentAs(4, newOut);
		souControlId.storeTaggedContentAs(5, newOut);
		if (!paramMap.isDefault())
			paramMap.storeTaggedContentAsNonEmptyStream(7, newOut);
		if (!bindSearchId.isDefault()) {
			newOut.putEmpty(6);
			bindSearchId.storeTaggedContentAs(TaggedReader.NODE_ID_TAG, newOut);
		}
		newOut.putEmpty(8);
		newOut.flush();
		if (data.size() != 0)
			out.putRaw(TaggedReader.SUBSTREAM_TAG, data);
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		storeTaggedContentAs(0x2F, out);
	}

	@Override
	public boolean isDefault() {
		// A property counts only if it is storable and differs from its default, so non-storable
		// properties never make the binding non-default.
		for (DProperty p : properties)
			if (!p.isDefault() && p.isStorable())
				return false;
		return true;
	}

	protected final DPropertyInt controlId = new DPropertyInt(this, "controlId", 32770);
	protected final DPropertyInt bindingId = new DPropertyInt(this, "bindingId", 32770);
	protected final DPropertyInt uid = new DPropertyInt(this, "uid", 32770);
	protected DPropertyDatasource souUid = new DPropertyDatasource(this, "souUid", 2);
	protected final DPropertyInt souControlId = new DPropertyInt(this, "souControlId", 32770);
	protected final DPropertyEnum bindKind = new DPropertyEnum(this, "bindKind", 32770, -1, DM_BIND_KIND_NAMES);
	protected final DPropertyEnum dataLink = new DPropertyEnum(this, "dataLink", 32770, -1, DM_DATA_LINK_NAMES);
	protected final DPropertyDouble bindSearchId = new DPropertyDouble(this, "bindSearchId", 2);
	DParametersMap paramMap = new DParametersMap(this);
	
}

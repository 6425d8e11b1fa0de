/*
 * Non-visual component of kind 601 holding a node reference, a description and a datasource
 * synchronization list. After the header is filled, its own properties are written under tags 1 to
 * 3, followed by the superclass content. Loading routes tags 1 to 3 here and every other tag to
 * the superclass.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DNodeLauncherComponent extends NonVisualComponent {

	public DNodeLauncherComponent(int id, int options) {
		super(601, id, options);
	}

	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {

		getHeader(header);
		nodeId.storeTaggedContentAs(1, out);
		nodeLauncherDescription.storeTaggedContentAs(2, out);
		datasourceSyncList.storeTaggedContentAs(3, out);
		// Inherited content is written after tags 1 to 3.
		super.storeTaggedContent(header, out);

	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		while ((tag = in.getNextTag()) != 0) {
			switch (tag) {
			case 1:
				nodeId.loadTaggedContent(in);
				break;
			case 2:
				nodeLauncherDescription.loadTaggedContent(in);
				break;
			case 3:
				// Tag 3 is read through a sub-stream reader, while tags 1 and 2 read directly from
				// the main reader.
				datasourceSyncList.loadTaggedContent(in.getSubStreamReader());
				break;
			default:
				super.loadTag(in);
			}
		}
	}

	protected final DPropertyNodeRef nodeId = new DPropertyNodeRef(this, "nodeId",
			2);
	protected final DPropertyString nodeLauncherDescription = new DPropertyString(this,"nodeLauncherDescription",
			2);

	protected final DDatasourceSynchronizer datasourceSyncList =
			new DDatasourceSynchronizer(this, "datasourceSyncList");
}

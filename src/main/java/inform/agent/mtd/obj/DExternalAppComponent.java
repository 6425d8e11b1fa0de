/*
 * Describes a non-visual component (type code 603) that launches an external application, holding
 * its name, parameters, folder, connection settings, credentials and node action. Loading skips
 * the current tag, opens the following SUBSTREAM_TAG stream and passes each inner tag to a
 * property, handing unknown tags to the base loadTag. Storing fills the header through getHeader,
 * buffers the properties in a fresh writer, and writes them as one substream after an empty 0x28
 * tag.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DExternalAppComponent extends NonVisualComponent {

	/**
	 * Value names for the appType enum; the enum defaults to index 0.
	 */
	private final String[] appTypes = { "external", "phenix" };

	public DExternalAppComponent(int id, int options) {
		super(603, id, options);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		// The current tag is only a marker; the payload follows as a separate SUBSTREAM_TAG entry,
		// the same shape storeTaggedContent writes after 0x28.
		in.skip();
		TaggedReader stream = in.getStreamReader(TaggedReader.SUBSTREAM_TAG);
		while ((tag = stream.getNextTag()) != 0)
			switch(tag){
			case 1:  appName.loadTaggedContent(stream); break;
			case 2:  appParam.loadTaggedContent(stream); break;
			case 3:  appFolder.loadTaggedContent(stream); break;
			case 4:  server.loadTaggedContent(stream); break;
			case 5:  database.loadTaggedContent(stream); break;
			case 7:  userFromConnection.loadTaggedContent(stream); break;
			case 8:  user.loadTaggedContent(stream); break;
			case 9:  password.loadTaggedContent(stream); break;
			case 10: showLogin.loadTaggedContent(stream); break;
			case 11: type.loadTaggedContent(stream); break;
			case 12: iniFile.loadTaggedContent(stream); break;
			case 14: nodeID.loadTaggedContent(stream); break;
			case 15: nodeAction.loadTaggedContent(stream); break;
			case 16: useSelfDb.loadTaggedContent(stream); break;
			// Unknown inner tags go to the base handler, which reads from the substream rather
			// than the outer reader.
			default: super.loadTag(stream); break;
			}
	}

	@Override
	public void storeTaggedContent(int[] header, TaggedWriter writer) throws IOException {
		getHeader(header);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(baos);
		// Tags are written in a fixed order that is not numeric; the loader dispatches on the tag
		// value, so it does not depend on that order.
		type.storeTaggedContentAs(0x0B, out);
		appName.storeTaggedContentAs(0x01, out);
		appParam.storeTaggedContentAs(0x02, out);
		appFolder.storeTaggedContentAs(0x03, out);
		server.storeTaggedContentAs(0x04, out);
		database.storeTaggedContentAs(0x05, out);
		iniFile.storeTaggedContentAs(0x0C, out);
		useSelfDb.storeTaggedContentAs(0x10, out);
		nodeID.storeTaggedContentAs(0x0E, out);
		nodeAction.storeTaggedContentAs(0x0F, out);
		userFromConnection.storeTaggedContentAs(0x07, out);
		// explicit credentials are stored only when not taken from the connection
		if (!userFromConnection.value) {
			user.storeTaggedContentAs(0x08, out);
			password.storeTaggedContentAs(0x09, out);
		}
		showLogin.storeTaggedContentAs(0x0A, out);
		out.flush();
		// The 0x28 marker is written to the caller's writer only after the body has been fully
		// buffered and flushed, so the substream follows it directly.
		writer.putEmpty(0x28);
		writer.putRaw(TaggedReader.SUBSTREAM_TAG, baos);
	}

	/**
	 * Stored under tag 0x0B but exposed under the property name appType.
	 */
	protected final DPropertyEnum type = new DPropertyEnum(this, "appType", 32770, 0, appTypes);
	protected final DPropertyBool useSelfDb = new DPropertyBool(this, "useSelfDb", 4098, false);
	protected final DPropertyDouble nodeID = new DPropertyDouble(this, "nodeID", 2, 0.0);
	protected final DPropertyInt nodeAction = new DPropertyInt(this, "nodeAction", 32770, 0);
	/**
	 * Defaults to true, so a freshly created component stores neither user nor password.
	 */
	protected final DPropertyBool userFromConnection = new DPropertyBool(this, "userFromCon", 32770, true);
	protected final DPropertyBool showLogin = new DPropertyBool(this, "showLogin", 2, true);
	protected final DPropertyString user = new DPropertyString(this, "user", 2097154);
	protected final DPropertyString password = new DPropertyString(this, "password", 2097154);
	protected final DPropertyString iniFile = new DPropertyString(this, "iniFile", 2097154);
	protected final DPropertyString server = new DPropertyString(this, "server", 2097154);
	protected final DPropertyString database = new DPropertyString(this, "database", 2097154);
	protected final DPropertyString appName = new DPropertyString(this, "appName", 2097154);
	protected final DPropertyString appParam = new DPropertyString(this, "appParam", 2097154);
	protected final DPropertyString appFolder = new DPropertyString(this, "appFolder", 2097154);

}

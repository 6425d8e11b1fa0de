/*
 * Non-visual component of kind 602 carrying a channel node, a scope, an applying kind, a
 * description and on-receive text. Loading sends tags 41 to 45 to those properties until
 * getNextTag returns 0, and passes any other tag to the superclass loader. Storing fills the
 * header, then always writes channel, scope and applying kind, and writes the two strings only
 * when they are non-empty.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DMessageExchange extends NonVisualComponent {
	public DMessageExchange(int id, int options) {
		super(602, id, options);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		// A tag of 0 ends the content.
		while ((tag = in.getNextTag()) != 0)
			switch (tag) {
			case 41:
				channel.loadTaggedContent(in);
				break;
			case 42:
				scope.loadTaggedContent(in);
				break;
			case 43:
				meDescription.loadTaggedContent(in);
				break;
			case 44:
				onReceive.loadTaggedContent(in);
				break;
			case 45:
				applyingKind.loadTaggedContent(in);
				break;
			// Unrecognised tags go to the superclass so inherited component properties are still
			// read.
			default:
				super.loadTag(in);
			}
	}

	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
	
			getHeader(header);
			channel.storeTaggedContentAs(41, out);
			scope.storeTaggedContentAs(42, out);
			// Tag 45 is written before 43 and 44; the loader dispatches on the tag, so order does
			// not affect reading.
			applyingKind.storeTaggedContentAs(45, out);
			// An empty string is left out of the stream, so on reload the field keeps its initial
			// value.
			if (!meDescription.isEmpty())
				meDescription.storeTaggedContentAs(43, out);
			if (!onReceive.isEmpty())
				onReceive.storeTaggedContentAs(44, out);

	}

	protected final DPropertyMetadataNode channel = new DPropertyMetadataNode(this, "channel", 2, 0.0);
	protected final DPropertyEnum scope = new DPropertyEnum(this, "scope", 32768, MESSAGE_EXCHANGE_SCOPE);
	protected final DPropertyEnum applyingKind = new DPropertyEnum(this, "applyingKind", 32768, MESSAGE_EXCHANGE_APPLYING_KIND);
	protected final DPropertyString meDescription = new DPropertyString(this, "meDescription", 524290, "");
	protected final DPropertyString onReceive = new DPropertyString(this, "onReceive", 524288);
}

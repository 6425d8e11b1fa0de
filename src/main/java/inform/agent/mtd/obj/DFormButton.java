/*
 * Describes a push button on a form, created as control type 3 with its position and options
 * passed to DFormControl. loadTaggedContent pulls tags until the reader returns 0, sending each
 * known tag to a button property and everything else to the inherited loadTag. storeTaggedContent
 * fills the shared header array through getHeader and then writes the button properties under the
 * same tag numbers it reads. Several tags carry no data: their presence alone sets a flag, and on
 * write they are emitted as empty tags only when the flag is true.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormButton extends DFormControl {
	public DFormButton(int id,
			int left, int top, int right, int bottom, int options) {
		super(3, id, left, top, right, bottom, options);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		// A tag value of 0 ends this control's content.
		while ((tag = in.getNextTag()) != 0) {
			switch (tag) {
			case 0x0F:
				textCaption.loadTaggedContent(in);
				break;
			case 0x12:
				onClick.loadTaggedContent(in);
				break;
			case 0x26:
				onHelp.loadTaggedContent(in);
				break;
			case 0x28:
				// Flag tag: presence alone means true, so nothing is read, and a flag absent from
				// the stream keeps its false default.
				buttonCancel.value = true;
				break;
			case 0x29:
				buttonDefault.value = true;
				break;
			case 0x2B:
				margin.loadTaggedContent(in);
				break;
			case 0x2C:
				tabStop.value = true;
				break;
			case 0x2D:
				tabOrder.loadTaggedContent(in);
				break;
			case 0x2E:
				spacing.loadTaggedContent(in);
				break;
			case 0x2F:
				modalResult.loadTaggedContent(in);
				break;
			case 0x30:
				autosave.value = true;
				break;
			case 0x31:
				imageId.loadTaggedContent(in);
				break;
			case 0x32:
				imageSize.loadTaggedContent(in);
				break;
			case 0x33:
				glyphLayout.loadTaggedContent(in);
				break;
			case 0x34:
				editModeOnly.value = true;
				break;
			case 0x35:
				// The help node id sits inside the 0x35 tag under NODE_ID_TAG, so the outer tag is
				// skipped first; storeTaggedContent mirrors this with an empty 0x35 followed by
				// the double.
				in.skip();
				helpNodeId.value = in.getDouble(TaggedReader.NODE_ID_TAG);
				break;
			case 0x36:
				helpAnchor.loadTaggedContent(in);
				break;
			case 0x37:
				styleId.loadTaggedContent(in);
				break;
			default:
				// Any tag the button does not handle goes to the inherited loadTag.
				super.loadTag(in);
			}
		}
	}
	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		// Runs first so the caller's header array holds this control's type, id, edges and options
		// before any content is written.
		getHeader(header);
		textCaption.storeTaggedContentAs(0x0F, out);
		// Empty handler strings are not written at all, which matches their empty-string default.
		if (!onClick.isEmpty()) {
			onClick.storeTaggedContentAs(0x12, out);
		}
		if (!onHelp.isEmpty()) {
			onHelp.storeTaggedContentAs(0x26, out);
		}
		// Written only when changed from its default, in the two-level 0x35 form the loader
		// expects.
		if (!helpNodeId.isDefault()) {
			out.putEmpty(0x35);
			out.putDouble(TaggedReader.NODE_ID_TAG, helpNodeId.value);
		}
		styleId.storeTaggedContentAs(0x37, out);
		// Flags are written as empty tags and only when true, because the loader treats the
		// presence of a tag as true.
		if (tabStop.value) {
			out.putEmpty(0x2C);
		}
		if (buttonCancel.value) {
			out.putEmpty(0x28);
		}
		if (buttonDefault.value) {
			out.putEmpty(0x29);
		}
		if (autosave.value) {
			out.putEmpty(0x30);
		}
		if (editModeOnly.value) {
			out.putEmpty(0x34);
		}
		tabOrder.storeTaggedContentAs(0x2D, out);
		modalResult.storeTaggedContentAs(0x2F, out);
		margin.storeTaggedContentAs(0x2B, out);
		spacing.storeTaggedContentAs(0x2E, out);
		imageId.storeTaggedContentAs(0x31, out);
		imageSize.storeTaggedContentAs(0x32, out);
		glyphLayout.storeTaggedContentAs(0x33, out);
		helpAnchor.storeTaggedContentAs(0x36, out);
	}

	protected final DPropertyString textCaption = new DPropertyString(this, "textCaption", 2097154);
	protected final DPropertyString onClick = new DPropertyString(this, "onClick", 524288, "");
	protected final DPropertyString onHelp = new DPropertyString(this, "onHelp", 524288, "");
	protected final DPropertyDouble helpNodeId = new DPropertyDouble(this, "helpNodeId", 2);
	protected final DPropertyDouble styleId = new DPropertyDouble(this, "styleId", 2);
	protected final DPropertyBool tabStop = new DPropertyBool(this, "tabStop", 4098, false);
	protected final DPropertyBool buttonCancel = new DPropertyBool(this, "buttonCancel", 4098, false);
	protected final DPropertyBool buttonDefault = new DPropertyBool(this, "buttonDefault", 4098, false);
	protected final DPropertyBool autosave = new DPropertyBool(this, "autosave", 4098, false);
	protected final DPropertyBool editModeOnly = new DPropertyBool(this, "editModeOnly", 4098, false);
	protected final DPropertyInt tabOrder = new DPropertyInt(this, "tabOrder", 32770);
	protected final DPropertyInt modalResult = new DPropertyInt(this, "modalResult", 32770);
	protected final DPropertyInt margin = new DPropertyInt(this, "margin", 32770);
	protected final DPropertyInt spacing = new DPropertyInt(this, "spacing", 32770);
	protected final DPropertyInt imageId = new DPropertyInt(this, "imageId", 32770);
	protected final DPropertyInt imageSize = new DPropertyInt(this, "imageSize", 32770);
	protected final DPropertyEnum glyphLayout = new DPropertyEnum(this, "glyphLayout", 32768, 1, null, FORM_BUTTON_GLYPH_LAYOUT_NAMES, FORM_BUTTON_GLYPH_LAYOUT_TITLES);
	protected final DPropertyInt helpAnchor = new DPropertyInt(this, "helpAnchor", 32770);

}

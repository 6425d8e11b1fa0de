/*
 * Describes a check box on a form, created as control type 4. Its loadTaggedContent reads tags
 * until the reader returns 0 and hands each known tag to the matching property's own loader, so
 * boolean settings such as checked or readOnly are decoded by DPropertyBool rather than set by the
 * tag's presence. Tags it does not recognise go to the inherited loadTag. storeTaggedContent fills
 * the caller's header array through getHeader and then asks every property to write itself under
 * the same tag it is read from.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormCheckBox extends DFormControl {
	public DFormCheckBox(int id, int left, int top, int right, int bottom, int options) {
		super(4, id, left, top, right, bottom, options);
	}
	
	protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
	protected final DPropertyBool checked = new DPropertyBool(this, "checked", 32770);
	protected final DPropertyBool allowGrayed = new DPropertyBool(this, "allowGrayed", 32770);
	protected final DPropertyBool tabStop = new DPropertyBool(this, "tabStop", 32770);
	
	protected final DPropertyBool autoSize = new DPropertyBool(this, "autoSize", 4098);
	protected final DPropertyBool readOnly = new DPropertyBool(this, "readOnly", 4098);
	protected final DPropertyBool alignment = new DPropertyBool(this, "alignment", 4098);
	protected final DPropertyBool manualControlling = new DPropertyBool(this, "manualControlling", 4098);
	protected final DPropertyEnum textAlignment = new DPropertyEnum(this, "textAlignment", 32770, DFormCheckBox.FORM_CONTROL_ALIGNMENT);

	protected final DPropertyInt tabOrder = new DPropertyInt(this, "tabOrder", 32770);
	protected final DPropertyInt dataSourceID = new DPropertyInt(this, "dataSourceID", 32770);
	protected final DPropertyInt dataFieldID = new DPropertyInt(this, "dataFieldID", 32770);
	/**
	 * state has its own tag 0x2A, separate from checked (0x28) and allowGrayed (0x29).
	 */
	protected final DPropertyInt state = new DPropertyInt(this, "state", 131074);

	protected final DPropertyDouble designStyleID = new DPropertyDouble(this, "designStyleID", 2);
	
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		// Reading stops at tag 0, which ends this control's content.
		while ((tag = in.getNextTag()) != 0) {
			switch (tag) {
			case 0x0F:
				caption.loadTaggedContent(in);
				break;
			case 0x28:
				checked.loadTaggedContent(in);
				break;
			case 0x29:
				allowGrayed.loadTaggedContent(in);
				break;
			case 0x2A:
				state.loadTaggedContent(in);
				break;
			case 0x2C:
				tabStop.loadTaggedContent(in);
				break;
			case 0x2D:
				tabOrder.loadTaggedContent(in);
				break;
			case 0x2E:
				dataSourceID.loadTaggedContent(in);
				break;
			case 0x2F:
				dataFieldID.loadTaggedContent(in);
				break;
			case 0x30:
				readOnly.loadTaggedContent(in);
				break;
			case 0x31:
				alignment.loadTaggedContent(in);
				break;
			case 0x32:
				autoSize.loadTaggedContent(in);
				break;
			case 0x33:
				textAlignment.loadTaggedContent(in);
				break;
			case 0x34:
				manualControlling.loadTaggedContent(in);
				break;
			case 0x35:
				designStyleID.loadTaggedContent(in);
				break;
			default:
				// Any other tag, including 0x2B, which this class does not handle, goes to the
				// inherited loadTag.
				super.loadTag(in);
			}
		}
	}
	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		// Fills the header before any property is written, so the caller gets this control's type,
		// id, edges and options.
		getHeader(header);
		// Every property is passed to storeTaggedContentAs whatever its value; whether a default
		// value is left out is decided inside that call, not here.
		caption.storeTaggedContentAs(0x0F, out);
		checked.storeTaggedContentAs(0x28, out);
		allowGrayed.storeTaggedContentAs(0x29, out);
		tabStop.storeTaggedContentAs(0x2C, out);
		autoSize.storeTaggedContentAs(0x32, out);
		readOnly.storeTaggedContentAs(0x30, out);
		alignment.storeTaggedContentAs(0x31, out);
		manualControlling.storeTaggedContentAs(0x34, out);
		textAlignment.storeTaggedContentAs(0x33, out);
		tabOrder.storeTaggedContentAs(0x2D, out);
		designStyleID.storeTaggedContentAs(0x35, out);
		dataSourceID.storeTaggedContentAs(0x2E, out);
		dataFieldID.storeTaggedContentAs(0x2F, out);
		state.storeTaggedContentAs(0x2A, out);
	}
}

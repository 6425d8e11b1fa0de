/*
 * Base for form controls built from a type code, an id, edge coordinates and an options word. The
 * constructor keeps the left and top edges as x and y and converts right and bottom into width and
 * height. getHeader reverses that conversion when a subclass fills the seven-slot header array
 * before writing its content. The class also offers setters for common layout and state
 * properties, and in text output it names the control by its script name when one is set.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormControl extends DControl {
	protected int options;
	public DFormControl(int type, int id, int left, int top, int right, int bottom, int options) {
		this.type.setValue(type);
		this.id.setValue(id);
		this.x.setValue(left);
		this.y.setValue(top);
		// Edges become sizes: left 10 and right 110 give width 100, and getHeader later rebuilds
		// 10 + 100 = 110.
		this.width.setValue(right - left);
		this.width.propOptions |= 0x80;
		this.height.setValue(bottom - top);
		this.options = options;
		// The DSL name uses the enum's mapped name for the type code, so type has to be set before
		// this line.
		this.dsl = "MtdForm."+this.type.mapValue(this.type.value);
	}
	/**
	 * The caller must pass an array with at least 7 slots.
	 */
	void getHeader(int[] header) {
		header[0] = type.value;
		header[1] = id.value;
		header[2] = x.value;
		header[3] = y.value;
		header[4] = x.value + width.value;
		header[5] = y.value + height.value;
		header[6] = options;
	}
	
	@Override
	public boolean isTextNameStorable() {
		return !scriptName.isEmpty();
	}
	@Override
	public StringBuilder storeTextName(StringBuilder out) {
		// Without a script name, the inherited text name is used instead.
		if (scriptName.isEmpty()) {
			return super.storeTextName(out);
		}
		return out.append(scriptName.value);
	}
	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		getHeader(header);
		super.storeTaggedContent(header, out);
	}
	public void setAlign(int align) {
		this.align.setValue(align);
	}
	public void setAnchors(byte anchors) {
		this.anchors.setValue(anchors);
	}
	public void setVisible(boolean value) {
		visible.setValue(value);
	}
	public void setEnabled(boolean value) {
		enabled.setValue(value);
	}
	public void setHint(String value) {
		hint.setValue(value);
	}
	public void setPopupMenuID(int value) {
		popupMenu.setValue(value);
	}
	
	protected final DPropertyEnum type = new DPropertyEnum(this, "control", 32769, FORM_CONTROL_VALUES, FORM_CONTROL_NAMES);
	protected final DPropertyEnum align = new DPropertyEnum(this, "align", 131072, FORM_ALIGN_NAMES);
	protected final DPropertyEnumSet anchors = new DPropertyEnumSet(this, "anchors", 131072, 3, FORM_ANCHOR_NAMES);
	protected final DPropertyComponent popupMenu = new DPropertyComponent(this, "popupMenu");
	protected final DPropertyBool visible = new DPropertyBool(this, "visible", 8194, true);
	protected final DPropertyBool enabled = new DPropertyBool(this, "enabled", 8194, true);
	
	protected final DPropertyString hint = new DPropertyString(this, "hint", 2097154);
}

/*
 * Stands in for form controls that are no longer supported. Assigning from another item or loading
 * script content throws an InformException naming the control, and each addUnhandled overload
 * hands back the shared DDeprecatedComponent.unhandled object rather than creating one.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;

import org.mozilla.javascript.ScriptableObject;

public class DDeprecatedControl extends DFormControl {

	public DDeprecatedControl(int type, int id, int left, int top, int right, int bottom, int options) {
		super(type, id, left, top, right, bottom, options);
	}
	
	/**
	 * The message names the control by mapping type.value through FORM_CONTROL_VALUES to its entry
	 * in FORM_CONTROL_TITLES.
	 */
	private void deprecate() {
		throw new InformException("Элемент управления " + DPropertyEnum.mapValue(type.value, FORM_CONTROL_VALUES, FORM_CONTROL_TITLES) + " устарел и теперь не поддерживается");
	}

	@Override
	protected void doAssign(DItem obj) {
		deprecate();
	}
	
	@Override
	public void loadScriptContent(ScriptableObject obj) {
		deprecate();
	}
	
	@Override
	public RawObject addUnhandled() {
		return DDeprecatedComponent.unhandled;
	}

	@Override
	public RawObject addUnhandled(int tag) {
		return DDeprecatedComponent.unhandled;
	}

	@Override
	public RawObject addUnhandled(int tag, byte[] bytes) {
		return DDeprecatedComponent.unhandled;
	}

}

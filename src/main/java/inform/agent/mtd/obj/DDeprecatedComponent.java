package inform.agent.mtd.obj;

import inform.adt.InformException;

import org.mozilla.javascript.ScriptableObject;

/**
 * A non-visual component of a type that is no longer supported: its content is dropped, and a
 * script cannot make or copy it.
 */
public class DDeprecatedComponent extends NonVisualComponent {

    /** where the tags of deprecated components go */
    static final RawObject unhandled = new RawObject();

    public DDeprecatedComponent(int type, int id, int options) {
        super(type, id, options);
    }

    private void deprecate() {
        throw new InformException("Компонент с кодом типа " + componentType + " устарел и теперь не поддерживается");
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
        return unhandled;
    }

    @Override
    public RawObject addUnhandled(int tag) {
        return unhandled;
    }

    @Override
    public RawObject addUnhandled(int tag, byte[] bytes) {
        return unhandled;
    }
}

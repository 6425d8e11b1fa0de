/*
 * Runs the text form of a form as JavaScript with Rhino. load builds a scope whose MtdForm object
 * holds one Maker function per name in KINDS, evaluates the text, and requires its last value to
 * be a DForm. Each call of a Maker builds a fresh object through make and fills it from its first
 * argument when that argument is a script object. Nested calls in the text therefore build the
 * whole tree of objects. The form resolves its owners only after the text has run, and the Rhino
 * context is exited on every path.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.agent.Core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script library of the text form of forms: MtdForm.&lt;kind&gt;({...}) makes the object of
 * that kind and loads it from the script object. Its functions are the names that the objects
 * print.
 */
public final class MtdForm {

    /** the kinds: controls, non-visual components, datamodel nodes, parameter and form */
    static final List<String> KINDS = new ArrayList<String>();

    static {
        // Every name added here becomes a function of the MtdForm object in load.
        KINDS.addAll(Arrays.asList(DConstants.FORM_CONTROL_NAMES));
        KINDS.addAll(Arrays.asList(DConstants.COMPONENT_NAMES));
        KINDS.addAll(Arrays.asList("datamodel", "datasource", "searchDatasource", "queryDatasource",
                "buildupDatasource", "directoryDatasource", "parameter", "form"));
    }

    private MtdForm() {
    }

    /**
     * @return a new object of the kind
     */
    static DProperty make(String kind) {
        // Control names are looked up first, then component names, then the fixed names. The
        // values arrays are indexed in parallel with their names arrays, so the i-th name gives
        // the i-th type code. The remaining arguments are zeros.
        int index = Arrays.asList(DConstants.FORM_CONTROL_NAMES).indexOf(kind);
        if (index >= 0) {
            return DForm.createControl(DConstants.FORM_CONTROL_VALUES[index], 0, 0, 0, 0, 0, 0);
        }
        index = Arrays.asList(DConstants.COMPONENT_NAMES).indexOf(kind);
        if (index >= 0) {
            return DForm.createComponent(DConstants.COMPONENT_VALUES[index], 0, 0);
        }
        switch (kind) {
            case "datamodel": return new DDatamodel(null);
            case "buildupDatasource": return new DBuildupDatasource(null, null);
            case "directoryDatasource": return new DDirectoryDatasource(null, null);
            case "parameter": return new DParameter(null, DParameters.Kind.Client, "MtdForm.parameter");
            case "form": return new DForm();
            // Any other kind, such as "datasource", "searchDatasource" or "queryDatasource",
            // becomes a DDatasource whose type is the name's position in
            // DATAMODEL_NODE_TYPE_NAMES. A name not found there gives -1.
            default: return new DDatasource(null, Arrays.asList(DConstants.DATAMODEL_NODE_TYPE_NAMES).indexOf(kind), null);
        }
    }

    /**
     * Runs the text form of a form.
     *
     * @return the form that the text ends with
     */
    public static DForm load(String text) {
        // The finally block exits the context even when evaluation or the result check throws.
        Context cx = Core.asmoJsContextFactory.enterContext();
        try {
            ScriptableObject scope = cx.initStandardObjects();
            Scriptable library = cx.newObject(scope);
            for (String kind : KINDS) {
                Maker maker = new Maker(kind);
                // Gives the function the scope's Function prototype and parent, so scripts can
                // call it like any other function.
                ScriptRuntime.setFunctionProtoAndParent(maker, scope);
                library.put(kind, library, maker);
            }
            scope.put("MtdForm", scope, library);
            Object result = cx.evaluateString(scope, text, "form", 1, null);
            // The value of the script is its last expression, so the text must end with a
            // MtdForm.form(...) call.
            if (!(result instanceof DForm)) {
                throw new InformException("Текст формы должен заканчиваться вызовом MtdForm.form");
            }
            DForm form = (DForm) result;
            // Runs after the whole text has run, when every nested object exists.
            form.resolveOwners();
            return form;
        } finally {
            Context.exit();
        }
    }

    private static class Maker extends BaseFunction {

        private final String kind;

        Maker(String kind) {
            this.kind = kind;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            DProperty item = make(kind);
            // With no argument, or with one that is not a script object, the new object keeps its
            // defaults.
            if (args.length > 0 && args[0] instanceof ScriptableObject) {
                item.loadScriptContent((ScriptableObject) args[0]);
            }
            return item;
        }
    }
}

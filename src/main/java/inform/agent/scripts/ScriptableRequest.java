package inform.agent.scripts;

import inform.agent.db.connect.ConnectionManager;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The top-level scope of a host's scripts: the standard objects of JavaScript.
 */
public class ScriptableRequest extends ScriptableObject {

    @Override
    public String getClassName() {
        return "Request";
    }

    /**
     * @return the host's top-level scope, made on first use
     */
    public static Scriptable createTopLevelScope(Context cx, BaseServerSideExecutable exe, ScriptableHost host, ConnectionManager cm) {
        Scriptable scope = host.getTopLevelScope();
        if (scope == null) {
            scope = cx.initStandardObjects(new ScriptableRequest());
            host.setTopLevelScope(scope);
        }
        return scope;
    }
}

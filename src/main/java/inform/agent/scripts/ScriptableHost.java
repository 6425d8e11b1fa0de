package inform.agent.scripts;

import inform.agent.ServerSideHost;

import org.mozilla.javascript.Scriptable;

/**
 * A host that runs server scripts: it keeps their top-level scope for the runs that follow.
 */
public interface ScriptableHost extends ServerSideHost {

    Scriptable getTopLevelScope();

    void setTopLevelScope(Scriptable topLevelScope);

    Constants getConstants();

    void setConstants(Constants constants);

    SSContext getRootContext();

    SSContext getSSContext();

    void sendTraceLabel(SSContext context, String text);
}

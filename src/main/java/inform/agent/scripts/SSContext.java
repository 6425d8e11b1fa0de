package inform.agent.scripts;

/**
 * The context that traces of a host's scripts are sent with (ScriptableHost.sendTraceLabel).
 */
public interface SSContext {

    /**
     * The context of runs that nobody traces.
     */
    class DefaultContext implements SSContext {
    }
}

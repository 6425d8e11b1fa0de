package inform.agent.mtd.request;

/**
 * Where a node record stands against its row: UNLOADED has the header only (content and DSL text
 * are read on demand), LOADED is whole and saved, MODIFIED must be written.
 */
public enum NodeStatus {
    UNLOADED,
    LOADED,
    MODIFIED
}

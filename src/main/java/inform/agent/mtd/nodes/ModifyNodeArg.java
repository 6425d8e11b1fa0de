package inform.agent.mtd.nodes;

/**
 * What a change of a node is made with; the changes here need nothing from it.
 */
public class ModifyNodeArg {
}

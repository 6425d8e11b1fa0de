package inform.agent.schemes;

/**
 * An attribute of a primitive insert: a copy of the primitive's AttributeDef holding the value
 * of this insert.
 */
public class AttributeRef extends Attribute {
}

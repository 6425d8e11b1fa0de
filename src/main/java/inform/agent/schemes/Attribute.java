package inform.agent.schemes;

/**
 * Text that names a value of its block: the common base of attribute definitions and references.
 */
public abstract class Attribute extends Paragraph {
}

package inform.agent.schemes;

/**
 * Text hung on a graphic (BaseGraphic.EmbeddedText); its origin and transform are relative to
 * the host.
 */
public class EmbeddedText extends AttributeDef {
}

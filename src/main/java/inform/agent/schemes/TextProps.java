package inform.agent.schemes;

/**
 * Texts of an object: its caption.
 */
public class TextProps {
    public String Caption = null;
}

package inform.agent.schemes.converters.vsdx;

/**
 * A Connect element of a page: which cell of FromSheet is glued to which cell of ToSheet.
 */
public class VsdxConnect {
    public String FromSheet;
    public String FromCell;
    public String FromPart;
    public String ToSheet;
    public String ToCell;
    public String ToPart;
}

package inform.agent.schemes.converters.vsdx;

/**
 * A comment of the document, on a page or on one of its shapes. EditDate is a DateTime value.
 */
public class VsdxComment {
    public String PageID;
    public String ShapeID;
    public String Text;
    public String Author;
    public double EditDate;
}

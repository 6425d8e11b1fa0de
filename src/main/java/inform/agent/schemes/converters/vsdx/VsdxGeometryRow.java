/*
 * Holds the raw string cells of one geometry row, with a merge that lets another row override them
 * and a check for the deletion flag.
 */
package inform.agent.schemes.converters.vsdx;

public class VsdxGeometryRow {
    public String ID = "";
    public String Del;
    public String T;
    public String X;
    public String Y;

    public String A;
    public String B;
    public String C;
    public String D;
    public String E;

    public String FunctionA;
    public String FunctionE;

    /**
     * Copies each non-null field of props over this row's value; ID is not copied, so the row
     * keeps its own.
     */
    void applyProperties(VsdxGeometryRow props) {
        if (props == null)
            return;
        if (props.Del != null)
            Del = props.Del;
        if (props.T != null)
            T = props.T;
        if (props.X != null)
            X = props.X;
        if (props.Y != null)
            Y = props.Y;
        if (props.A != null)
            A = props.A;
        if (props.B != null)
            B = props.B;
        if (props.C != null)
            C = props.C;
        if (props.D != null)
            D = props.D;
        if (props.E != null)
            E = props.E;
        if (props.FunctionA != null)
            FunctionA = props.FunctionA;
        if (props.FunctionE != null)
            FunctionE = props.FunctionE;
    }

    /**
     * True only for the exact string "1"; null or any other text gives false.
     */
    public boolean isDel() {
        return "1".equals(Del);
    }
}

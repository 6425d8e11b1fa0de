/*
 * Plain holder of one layer's ID, names, colour strings and flags, visible and unlocked by
 * default.
 */
package inform.agent.schemes.converters.vsdx;

public class VsdxLayer {
    public String ID;
    public String Name;
    public String NameUniv;
    public String Color;
    public String ColorTrans;

    public boolean Visible = true;
    public boolean Lock = false;
}

package inform.agent.schemes.converters.vsdx;

/**
 * A row of the Actions section: its name and the formula of its Action cell.
 */
public class VsdxAction {
    String Name;
    String ActionFormula;

    public VsdxAction() {
    }

    public String getName() {
        return Name;
    }

    public String getActionFormula() {
        return ActionFormula;
    }

    void applyProperties(VsdxAction src) {
        if (src == null) {
            return;
        }
        Name = VsdxUtils.pick(Name, src.Name, false);
        ActionFormula = VsdxUtils.pick(ActionFormula, src.ActionFormula, false);
    }
}

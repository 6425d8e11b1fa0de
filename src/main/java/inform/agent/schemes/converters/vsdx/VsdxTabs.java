package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.List;

/**
 * The Tabs section: one tab stop per row, Position in inches.
 */
public class VsdxTabs {
    public static class VsdxTab {
        public String IX;
        public String Position;
        public String Alignment;
    }

    public List<VsdxTab> TabList = new ArrayList<>();

    /**
     * Merges by IX: set values of src replace those of the same tab, new tabs are added.
     */
    void applyProperties(VsdxTabs src) {
        if (src == null || src.TabList == null) {
            return;
        }
        for (VsdxTab s : src.TabList) {
            VsdxTab tab = findVsdxTabByIndex(s.IX);
            if (tab == null) {
                tab = new VsdxTab();
                tab.IX = s.IX;
                TabList.add(tab);
            }
            tab.Position = VsdxUtils.pick(tab.Position, s.Position, false);
            tab.Alignment = VsdxUtils.pick(tab.Alignment, s.Alignment, false);
        }
    }

    public VsdxTab findVsdxTabByIndex(String ix) {
        for (VsdxTab tab : TabList) {
            if (tab.IX != null && tab.IX.equals(ix)) {
                return tab;
            }
        }
        return null;
    }
}

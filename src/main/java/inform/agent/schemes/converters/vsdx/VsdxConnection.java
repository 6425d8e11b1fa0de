package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.List;

/**
 * The Connection section: connection points in inches, Type 0 inward, 1 outward, 2 both.
 */
public class VsdxConnection {
    public static class VsdxConnectionRow {
        public String IX;
        public String N;
        public String Del;
        public String Type;
        public String X;
        public String Y;
    }

    public List<VsdxConnectionRow> rows = new ArrayList<>();

    /**
     * Merges by IX: set values of src replace those of the same row, new rows are added.
     */
    void applyProperties(VsdxConnection src) {
        if (src == null || src.rows == null) {
            return;
        }
        for (VsdxConnectionRow s : src.rows) {
            VsdxConnectionRow row = null;
            for (VsdxConnectionRow r : rows) {
                if (r.IX != null && r.IX.equals(s.IX)) {
                    row = r;
                }
            }
            if (row == null) {
                row = new VsdxConnectionRow();
                row.IX = s.IX;
                rows.add(row);
            }
            row.N = VsdxUtils.pick(row.N, s.N, false);
            row.Del = VsdxUtils.pick(row.Del, s.Del, false);
            row.Type = VsdxUtils.pick(row.Type, s.Type, false);
            row.X = VsdxUtils.pick(row.X, s.X, false);
            row.Y = VsdxUtils.pick(row.Y, s.Y, false);
        }
    }

    /**
     * Index of the row with this name, or -1.
     */
    public int getRowIndexByName(String name) {
        for (int i = 0; i < rows.size(); i++) {
            if (name != null && name.equals(rows.get(i).N)) {
                return i;
            }
        }
        return -1;
    }
}

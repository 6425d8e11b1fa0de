/*
 * Holds the rows of a FillGradient section as a list of stop records and merges another section
 * into it row by row, matching rows on their ID string. Lookup is a linear scan, so it returns the
 * first row with a given ID, and rows with a null ID are never found.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.List;

/**
 * The FillGradient section: one gradient stop per row.
 */
public class VsdxGradientStops {
    public static class VsdxGradientStopsRow {
        public String ID;
        public String Del;
        public String GradientStopColor;
        public String GradientStopPosition;
        public String GradientStopColorTrans;

        public VsdxGradientStopsRow() {
        }
    }

    /**
     * Kept in insertion order, so after a merge this list's own rows come first and rows new from
     * src follow in src's order.
     */
    public List<VsdxGradientStopsRow> rows = new ArrayList<>();

    /**
     * Returns null when nothing matches, and also for a null id, since rows with a null ID are
     * skipped and equals is called on the row's ID.
     */
    public VsdxGradientStopsRow findRowById(String id) {
        for (VsdxGradientStopsRow row : rows) {
            if (row.ID != null && row.ID.equals(id)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Merges by ID: set values of src replace those of the same row, new rows are added.
     */
    void applyProperties(VsdxGradientStops src) {
        if (src == null || src.rows == null) {
            return;
        }
        for (VsdxGradientStopsRow s : src.rows) {
            // A src row whose ID is null never matches, so it is added as a new row with a null ID
            // instead of being merged.
            VsdxGradientStopsRow row = findRowById(s.ID);
            if (row == null) {
                row = new VsdxGradientStopsRow();
                row.ID = s.ID;
                rows.add(row);
            }
            // Every cell goes through VsdxUtils.pick with skipUnset false, the same mode
            // VsdxParagraph.applyProperties uses by default.
            row.Del = VsdxUtils.pick(row.Del, s.Del, false);
            row.GradientStopColor = VsdxUtils.pick(row.GradientStopColor, s.GradientStopColor, false);
            row.GradientStopPosition = VsdxUtils.pick(row.GradientStopPosition, s.GradientStopPosition, false);
            row.GradientStopColorTrans = VsdxUtils.pick(row.GradientStopColorTrans, s.GradientStopColorTrans, false);
        }
    }
}

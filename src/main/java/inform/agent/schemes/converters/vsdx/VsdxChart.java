package inform.agent.schemes.converters.vsdx;

import java.util.List;

/**
 * A chart embedded in a shape: its kind and its series of values.
 */
public class VsdxChart {
    public enum ChartType {
        BAR,
        LINE,
        PIE,
        AREA
    }

    public static class VsdxChartCell {
        public double numValue;
    }

    public static class VsdxChartSeries {
        public String title;
        public List<VsdxChartCell> cells;
        public List<String> categoryLabels;
    }

    public ChartType chartType;
    public List<VsdxChartSeries> chartSeries;
}

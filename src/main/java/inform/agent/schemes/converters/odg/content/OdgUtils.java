package inform.agent.schemes.converters.odg.content;

import java.awt.Color;

/**
 * Unit conversions between ODF attribute values and the scheme's values. Scheme lengths are in
 * millimetres, transparency is 0..255 (255 fully transparent).
 */
public class OdgUtils {

    public static String asPercent(double value) {
        return value + "%";
    }

    /**
     * Millimetres as an ODF length in centimetres; parseSizeValue(..) * 10 reads it back.
     */
    public static String asStringWithCentimeter(double millimeters) {
        return (millimeters / 10) + "cm";
    }

    /**
     * A 0..255 transparency as an ODF opacity: 0 gives "100%", 255 gives "0%".
     */
    public static String asStringWithPercent(int transparency) {
        return Math.round(100.0 * (255 - transparency) / 255) + "%";
    }

    /**
     * A border width as an ODF length in points. Paragraph borders read it back with
     * parseParagraphValue(..) * 0.62240969, so this is its inverse.
     */
    public static String asStringWithPoint(double value) {
        return (value / 0.62240969) + "pt";
    }

    /**
     * "#rrggbb"; no colour gives black.
     */
    public static String getColor(Color color) {
        return color == null ? "#000000" : String.format("#%06x", color.getRGB() & 0xFFFFFF);
    }

    /**
     * "60%" gives 60. A value that is not a percentage, such as a line height of "normal", counts
     * as 100%.
     */
    public static double parsePercentValue(String value) {
        return value.endsWith("%") ? number(value) : 100;
    }

    /**
     * An ODF length in centimetres. A bare number is taken as centimetres.
     */
    public static double parseSizeValue(String value) {
        double number = number(value);
        switch (unit(value)) {
            case "mm":
                return number / 10;
            case "in":
                return number * 2.54;
            case "pt":
                return number * 2.54 / 72;
            case "pc":
                return number * 2.54 / 6;
            case "px":
                return number * 2.54 / 96;
            default:
                return number;
        }
    }

    public static double asMillimeters(double centimeters) {
        return centimeters * 10;
    }

    /**
     * An ODF length in points. A bare number, or one with a unit that is not a length, is taken as
     * points.
     */
    public static double parseParagraphValue(String value) {
        switch (unit(value)) {
            case "cm":
            case "mm":
            case "in":
            case "pc":
            case "px":
                return parseSizeValue(value) / 2.54 * 72;
            default:
                return number(value);
        }
    }

    private static int unitStart(String value) {
        int i = value.length();
        while (i > 0 && !Character.isDigit(value.charAt(i - 1)) && value.charAt(i - 1) != '.') {
            i--;
        }
        return i;
    }

    private static double number(String value) {
        return Double.parseDouble(value.substring(0, unitStart(value)).trim());
    }

    private static String unit(String value) {
        return value.substring(unitStart(value)).trim();
    }
}

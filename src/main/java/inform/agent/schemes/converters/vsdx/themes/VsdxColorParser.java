/*
 * Converts between "#RRGGBB" strings and hue, saturation and lightness triples with the usual HSL
 * formulas, clamping saturation, lightness and each channel to 0..1 so that a shifted colour still
 * comes back as six hex digits.
 */
package inform.agent.schemes.converters.vsdx.themes;

/**
 * Colours as "#RRGGBB" and their hue (degrees), saturation and lightness (0..1).
 */
public class VsdxColorParser {
    public static boolean isHex(String color) {
        return color != null && color.matches("#[0-9A-Fa-f]{6}");
    }

    /**
     * Expects a string that isHex accepts; other text makes parseInt throw NumberFormatException.
     */
    public static double[] hexToHsl(String color) {
        int rgb = Integer.parseInt(color.substring(1), 16);
        double r = (rgb >> 16 & 0xFF) / 255.0;
        double g = (rgb >> 8 & 0xFF) / 255.0;
        double b = (rgb & 0xFF) / 255.0;
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double l = (max + min) / 2;
        double h = 0;
        double s = 0;
        double d = max - min;
        if (d > 0) {
            // Example #FF0000: max 1, min 0, l 0.5, s 1, and the red branch gives hue 0; #00FF00
            // takes the green branch, 2 × 60 = 120.
            s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
            if (max == r) {
                h = (g - b) / d + (g < b ? 6 : 0);
            } else if (max == g) {
                h = (b - r) / d + 2;
            } else {
                h = (r - g) / d + 4;
            }
            h *= 60;
        }
        return new double[]{h, s, l};
    }

    public static String hslToHex(double h, double s, double l) {
        s = Math.max(0, Math.min(1, s));
        l = Math.max(0, Math.min(1, l));
        double c = (1 - Math.abs(2 * l - 1)) * s;
        // Wraps any hue into 0..360 before splitting it into six sectors: −30 becomes 330, sector
        // 5.5.
        double hh = ((h % 360) + 360) % 360 / 60;
        double x = c * (1 - Math.abs(hh % 2 - 1));
        double[] rgb = hh < 1 ? new double[]{c, x, 0} : hh < 2 ? new double[]{x, c, 0} : hh < 3 ? new double[]{0, c, x}
            : hh < 4 ? new double[]{0, x, c} : hh < 5 ? new double[]{x, 0, c} : new double[]{c, 0, x};
        double m = l - c / 2;
        return rgbToHex(rgb[0] + m, rgb[1] + m, rgb[2] + m);
    }

    static String rgbToHex(double r, double g, double b) {
        return String.format("#%02X%02X%02X", channel(r), channel(g), channel(b));
    }

    private static int channel(double v) {
        // Rounds after clamping: 0.5 gives 127.5, rounded to 128 (hex 80).
        return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
    }
}

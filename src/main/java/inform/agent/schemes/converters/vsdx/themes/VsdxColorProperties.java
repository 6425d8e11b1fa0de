package inform.agent.schemes.converters.vsdx.themes;

import java.util.ArrayList;
import java.util.List;

/**
 * A DrawingML colour of a theme: its base (a "#RRGGBB", a scheme colour name or "phClr", the
 * placeholder for the style's colour) and the changes laid on it (lumMod, tint, alpha, ...).
 */
public class VsdxColorProperties {
    public String Color;
    final List<String[]> transforms = new ArrayList<>();

    /**
     * The base colour with the changes applied, as "#RRGGBB"; a base that is no such colour is
     * returned as it is.
     */
    public String mergeColorWithStyles(String baseHex) {
        if (!VsdxColorParser.isHex(baseHex)) {
            return baseHex;
        }
        String color = baseHex;
        for (String[] t : transforms) {
            double v = Double.parseDouble(t[1]) / 100000;
            double[] hsl = VsdxColorParser.hexToHsl(color);
            int rgb = Integer.parseInt(color.substring(1), 16);
            double r = (rgb >> 16 & 0xFF) / 255.0;
            double g = (rgb >> 8 & 0xFF) / 255.0;
            double b = (rgb & 0xFF) / 255.0;
            switch (t[0]) {
                case "lumMod":
                    color = VsdxColorParser.hslToHex(hsl[0], hsl[1], hsl[2] * v);
                    break;
                case "lumOff":
                    color = VsdxColorParser.hslToHex(hsl[0], hsl[1], hsl[2] + v);
                    break;
                case "satMod":
                    color = VsdxColorParser.hslToHex(hsl[0], hsl[1] * v, hsl[2]);
                    break;
                case "satOff":
                    color = VsdxColorParser.hslToHex(hsl[0], hsl[1] + v, hsl[2]);
                    break;
                case "hueMod":
                    color = VsdxColorParser.hslToHex(hsl[0] * v, hsl[1], hsl[2]);
                    break;
                case "hueOff":
                    color = VsdxColorParser.hslToHex(hsl[0] + Double.parseDouble(t[1]) / 60000, hsl[1], hsl[2]);
                    break;
                case "tint":
                    color = VsdxColorParser.rgbToHex(1 - (1 - r) * v, 1 - (1 - g) * v, 1 - (1 - b) * v);
                    break;
                case "shade":
                    color = VsdxColorParser.rgbToHex(r * v, g * v, b * v);
                    break;
                default:
                    break;
            }
        }
        return color;
    }

    /**
     * The transparency 0..1 that the alpha change gives; 0 without one.
     */
    public double getAlpha() {
        for (String[] t : transforms) {
            if ("alpha".equals(t[0])) {
                return 1 - Double.parseDouble(t[1]) / 100000;
            }
        }
        return 0;
    }
}

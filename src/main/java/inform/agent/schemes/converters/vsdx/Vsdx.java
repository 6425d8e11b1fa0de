/*
 * Holds a parsed Visio package in public fields that are filled from outside. Pages are found by
 * ID with a linear search. Colour cells are resolved through parseNullableColor: hex text is used
 * directly, and an index is looked up first in documentColors and then in the built-in table.
 * parseColor adds a black fallback.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.converters.vsdx.themes.VsdxTheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A parsed Visio package: document colours and style sheets, themes, pages or stencil masters.
 */
public class Vsdx {
    /**
     * Visio's built-in colour indices 0..23.
     */
    public static final Map<String, String> VSDX_SYS_COLORS = new HashMap<>();

    static {
        // Entry i is stored under its decimal text, so cell "3" resolves to "#0000FF".
        String[] colors = {"#000000", "#FFFFFF", "#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#FF00FF",
            "#00FFFF", "#800000", "#008000", "#000080", "#808000", "#800080", "#008080", "#C0C0C0",
            "#E6E6E6", "#CDCDCD", "#B3B3B3", "#9A9A9A", "#808080", "#666666", "#4D4D4D", "#333333",
            "#1A1A1A"};
        for (int i = 0; i < colors.length; i++) {
            VSDX_SYS_COLORS.put(Integer.toString(i), colors[i]);
        }
    }

    /**
     * May stay null; parseNullableColor checks it before use.
     */
    public Map<String, String> documentColors;
    public Map<String, VsdxStyle> styles;
    public final List<VsdxTheme> themes = new ArrayList<>();
    public final List<VsdxMaster> masters = new ArrayList<>();
    public final List<VsdxPage> pages = new ArrayList<>();
    public List<VsdxPage> backPages;
    /**
     * A LinkedHashMap, so iteration follows insertion order.
     */
    public Map<String, VsdxShape> baseShapes = new LinkedHashMap<>();
    public int totalShapes;
    public int totalLayers;
    public String currentPage;
    private boolean fromOldFormat;

    public void setFromOldFormat(boolean value) {
        fromOldFormat = value;
    }

    public boolean isFromOldFormat() {
        return fromOldFormat;
    }

    /**
     * Same result as pageById.
     */
    public VsdxPage findPage(String pageId) {
        return pageById(pageId);
    }

    public VsdxPage pageById(String pageId) {
        // A null or empty ID never matches; null pages are skipped and the first page with an
        // equal ID wins.
        if (pageId == null || pageId.isEmpty()) {
            return null;
        }
        for (VsdxPage page : pages) {
            if (page != null && pageId.equals(page.ID)) {
                return page;
            }
        }
        return null;
    }

    /**
     * A colour cell: "#RRGGBB", or a colour index looked up in the document colours, then in the
     * built-in ones. Anything else, an unset cell included, gives black.
     */
    public Color parseColor(String v) {
        return parseNullableColor(v).orElse(Color.BLACK);
    }

    public Optional<Color> parseNullableColor(String v) {
        if (v == null || v.isEmpty()) {
            return Optional.empty();
        }
        // Text starting with "#" goes to Color.decode unchanged, such as "#FF0000".
        String hex = v.startsWith("#") ? v : null;
        // An all-digit value is an index, and a document entry wins over the built-in one. For
        // example, "2" with no document entry gives "#FF0000", while "99" with none gives null and
        // so an empty result.
        if (hex == null && v.chars().allMatch(Character::isDigit)) {
            hex = documentColors != null && documentColors.containsKey(v) ? documentColors.get(v) : VSDX_SYS_COLORS.get(v);
        }
        try {
            // Malformed hex, from a cell or from the document table, throws NumberFormatException
            // and yields empty, which parseColor turns into black.
            return hex == null ? Optional.empty() : Optional.of(Color.decode(hex));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}

package inform.agent.schemes.converters.vsdx;

import java.util.List;
import java.util.Map;

/**
 * A style sheet of the document. The parent style IDs are null where the sheet names no parent
 * (or names itself).
 */
public class VsdxStyle {
    public enum TYPE {
        LINESTYLE,
        FILLSTYLE,
        TEXTSTYLE
    }

    public String ID;
    public String Name;
    public String LineStyleID;
    public String FillStyleID;
    public String TextStyleID;
    public Map<String, String> cellValues;
    public Map<String, String> characterValues;
    public Map<String, String> paragraphValues;
    public List<Map<String, String>> fillGradientValues;
    public List<Map<String, String>> lineGradientValues;
}

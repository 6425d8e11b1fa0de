/*
 * Holds an embedded object's raw bytes, its detected format and a map of string attributes, with
 * getters that read size values from that map. applyProperties merges another instance into this
 * one, and getOleFormat picks a format from a file path's extension.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.SchemeUtils;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VsdxForeignData {
    public enum OleFormat {
        EMF,
        VSD,
        VSDX,
        XLS,
    }
    byte[] rawData;
    Map<String, String> attributes;
    OleFormat rawFormat;

    public byte[] getRawData() {
        return rawData;
    }
    /**
     * A null attribute map behaves as empty: hasAttribute gives false and getAttribute gives null.
     */
    public boolean hasAttribute(String attrName) { return attributes == null ? false : attributes.containsKey(attrName); }
    public String getAttribute(String attrName) { return attributes == null ? null : attributes.get(attrName); }
    public OleFormat getRawFormat() {
        return rawFormat;
    }

    /**
     * Overlays only the non-null parts of the argument. The byte array is copied, so later edits
     * to the source array do not reach this object. Attributes are added onto any existing map,
     * and the argument's values replace equal keys.
     */
    void applyProperties(VsdxForeignData foreignData) {
        if (foreignData == null)
            return;
        if (foreignData.rawData != null)
            rawData = Arrays.copyOf(foreignData.rawData, foreignData.rawData.length);
        if (foreignData.rawFormat != null)
            rawFormat = foreignData.rawFormat;
        if (foreignData.attributes != null) {
            if (attributes == null)
                attributes = new HashMap<>();
            attributes.putAll(foreignData.attributes);
        }
    }

    /**
     * A missing attribute gives 0; a present value is parsed by SchemeUtils.convertInt.
     */
    public int getExtentX() {
        return hasAttribute("ExtentX") ? SchemeUtils.convertInt(getAttribute("ExtentX")) : 0;
    }

    public int getExtentY() {
        return hasAttribute("ExtentY") ? SchemeUtils.convertInt(getAttribute("ExtentY")) : 0;
    }

    public double getObjectWidth() {
        return hasAttribute("ObjectWidth") ? VsdxUtils.convertDouble(getAttribute("ObjectWidth"), null): 0.;
    }

    public double getObjectHeight() {
        return hasAttribute("ObjectHeight") ? VsdxUtils.convertDouble(getAttribute("ObjectHeight"), null): 0.;
    }

    /**
     * Matching ignores case by lowering the whole path, so "A.VDW" gives VSD, while "a.vsdx" fails
     * the ".vsd" test and reaches VSDX; a null path or any other extension gives null.
     */
    public static OleFormat getOleFormat(Path path) {
        if (path != null) {
            String filename = path.toString().toLowerCase();
            if (filename.endsWith(".vsd") || filename.endsWith(".vdw"))
                return OleFormat.VSD;
            else if (filename.endsWith(".vsdx") || filename.endsWith(".vsdm") || filename.endsWith(".vstx"))
                return OleFormat.VSDX;
            else if (filename.endsWith(".emf") || filename.endsWith(".wmf"))
                return OleFormat.EMF;
            else if (filename.endsWith(".xls"))
                return OleFormat.XLS;
        }
        return null;
    }
}

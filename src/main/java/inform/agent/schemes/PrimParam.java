/*
 * Turns a parameter's text fields, type and context-menu flag into a tagged byte array and back.
 * asBinary and parse use the same tag numbers, 1 to 8, so a parsed copy matches the original.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A parameter of a primitive (from a Visio shape data row): name, caption, prompt, type, format
 * and value as text, sort key.
 */
public class PrimParam {

    public String Name = null;
    public String Caption = null;
    public String Prompt = null;
    public int Type = 0;
    public String Format = null;
    public String Value = null;
    public String SortKey = null;
    public boolean ShowInContextMenu = false;

    public void setShowInContextMenu(boolean show) {
        ShowInContextMenu = show;
    }

    public byte[] asBinary() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(out);
        // Null strings are left out, and parse then leaves them null. Type is always written, and
        // the flag only when true, so a missing flag reads as false.
        putString(w, 1, Name);
        putString(w, 2, Caption);
        putString(w, 3, Prompt);
        w.putInt32(4, Type);
        putString(w, 5, Format);
        putString(w, 6, Value);
        putString(w, 7, SortKey);
        if (ShowInContextMenu)
            w.putBool(8, true);
        w.flush();
        return out.toByteArray();
    }

    private static void putString(TaggedWriter w, int tag, String s) throws IOException {
        if (s != null)
            w.putString(tag, s);
    }

    /**
     * Starts from a new PrimParam, so any tag absent from data keeps the field's default: null, 0
     * or false.
     */
    public static PrimParam parse(byte[] data) throws IOException {
        PrimParam p = new PrimParam();
        TaggedReader r = new TaggedReader(data);
        // Unknown tags are skipped, so data with extra tags still parses, and a repeated tag keeps
        // its last value.
        while (r.next()) {
            switch (r.getCurrentTag()) {
                case 1:
                    p.Name = r.getString();
                    break;
                case 2:
                    p.Caption = r.getString();
                    break;
                case 3:
                    p.Prompt = r.getString();
                    break;
                case 4:
                    p.Type = r.getInt();
                    break;
                case 5:
                    p.Format = r.getString();
                    break;
                case 6:
                    p.Value = r.getString();
                    break;
                case 7:
                    p.SortKey = r.getString();
                    break;
                case 8:
                    p.ShowInContextMenu = r.getBoolean();
                    break;
                default:
                    break;
            }
        }
        return p;
    }
}

/*
 * Holds a table of named columns of number or string values and turns it into a byte blob of
 * tagged params. The blob holds tag 1 (id), tag 2 (name, only when set), then one nested tag-3
 * stream per column with that column's name, value type and values in order. Each value's own
 * ValueType, not the column's, decides whether it is written as a string (tag 4) or a double (tag
 * 3).
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A table of values that diagrams draw; stored as its own scheme object (type 118).
 */
public class DiagramTable {

    public double ID = 0d;
    public String Name = null;
    public List<DiagramColumn> Columns = new ArrayList<>();

    public static class DiagramColumn {
        public String Name = null;
        /** 3 number, 5 string */
        public int ValueType = 0;
        public List<DiagramValue> Values = new ArrayList<>();
    }

    public static class DiagramValue {
        public int ValueType;
        public double NumValue;
        public String StrValue;

        /**
         * Pairs the value with type 3, so the blob writes it as a double.
         */
        public static DiagramValue createNumValue(double value) {
            DiagramValue v = new DiagramValue();
            v.ValueType = 3;
            v.NumValue = value;
            return v;
        }

        /**
         * Pairs the value with type 5, which is the one type the blob writes as a string.
         */
        public static DiagramValue createStrValue(String value) {
            DiagramValue v = new DiagramValue();
            v.ValueType = 5;
            v.StrValue = value;
            return v;
        }
    }

    /**
     * The params of the table object: id, name, then each column with its values.
     */
    public static byte[] diagramTableToBlob(DiagramTable table) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(out);
        w.putDouble(1, table.ID);
        if (table.Name != null)
            w.putString(2, table.Name);
        for (DiagramColumn column : table.Columns) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            TaggedWriter t = new TaggedWriter(s);
            if (column.Name != null)
                t.putString(1, column.Name);
            t.putInt32(2, column.ValueType);
            for (DiagramValue v : column.Values) {
                // Any type other than 5 is written as a number. A value built directly with type 0
                // writes its NumValue, which is 0.0 if never set.
                if (v.ValueType == 5)
                    t.putString(4, v.StrValue);
                else
                    t.putDouble(3, v.NumValue);
            }
            // The whole column becomes one tag-3 entry of the outer stream. The tag 3 inside the
            // column means a number value, at a different level.
            w.putRaw(3, s);
        }
        // Flushes so that everything written reaches the buffer before toByteArray copies it.
        w.flush();
        return out.toByteArray();
    }
}

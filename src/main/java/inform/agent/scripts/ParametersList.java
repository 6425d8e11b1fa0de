package inform.agent.scripts;

import inform.adt.LittleEndian;
import inform.adt.TimeZoneHost;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * Parameters by id, in the order they were read. The stream is that of DParameters: tag 1 starts
 * a parameter (id and data type, two little-endian ints), tag 16 its script name, tags 10-14 its
 * value (int, double, string, date, null), 15 clears the value.
 */
public class ParametersList extends LinkedHashMap<Integer, Parameter> {

    /**
     * @param owner the executable the parameters belong to, or null; the list needs nothing of it
     */
    public void load(Object owner, TaggedReader in, TimeZoneHost tz) throws IOException {
        Parameter p = null;
        while (in.next()) {
            int tag = in.getCurrentTag();
            if (tag == 1) {
                in.checkCurrentTag(1, 8);
                byte[] raw = in.getRaw();
                p = new Parameter(LittleEndian.getInt(raw, 0), DataType.fromInt(LittleEndian.getInt(raw, 4)));
                put(p.getId(), p);
                continue;
            }
            if (p == null && tag >= 10 && tag <= 16) {
                throw new IOException("parameter tag " + tag + " before a parameter");
            }
            switch (tag) {
                case 10:
                    p.setValue(in.getInt());
                    break;
                case 11:
                    p.setValue(in.getDouble());
                    break;
                case 12:
                    p.setValue(in.getString());
                    break;
                case 13:
                    p.setValue(in.getDate(tz));
                    break;
                case 14:
                case 15:
                    p.setValue(null);
                    break;
                case 16:
                    p.setName(in.getString());
                    break;
            }
        }
    }
}

/*
 * Holds one library primitive and converts it to and from a tagged byte stream. asBinary writes
 * the id under tag 1, the caption under 2, the import id under 3, the imported flag under 4, the
 * block's own binary under 5 and one tag-6 record per parameter. parse reads the same tags back.
 * Optional fields are written only when set, so a missing tag leaves the field at its default
 * after reading.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A primitive of a library: a block to insert, its caption and parameters. ImportID names the
 * master it was imported from.
 */
public class Primitive {

    /**
     * Also returned by key().
     */
    private double id = 0d;
    public GraphicBlock BG = null;
    public List<PrimParam> PrimParams = new ArrayList<>();
    public String Caption = null;
    public String ImportID = null;
    public boolean Imported = false;

    public void setID(double id) {
        this.id = id;
    }

    public double key() {
        return id;
    }

    public byte[] asBinary() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(out);
        // The id is always written, even when it is 0.
        w.putDouble(1, id);
        if (Caption != null)
            w.putString(2, Caption);
        if (ImportID != null)
            w.putString(3, ImportID);
        // A false flag is omitted; a stream without tag 4 reads back as false.
        if (Imported)
            w.putBool(4, true);
        if (BG != null)
            w.putRaw(5, BG.asBinary());
        // Each parameter is its own tag-6 record, and parse appends them in stream order, so the
        // list order survives a round trip.
        if (PrimParams != null) {
            for (PrimParam p : PrimParams)
                w.putRaw(6, p.asBinary());
        }
        // The writer is flushed before the bytes are taken from out.
        w.flush();
        return out.toByteArray();
    }

    static Primitive parse(SchemeParser parser, byte[] data, SchemeEngine engine) throws IOException {
        Primitive prim = new Primitive();
        TaggedReader r = new TaggedReader(data);
        while (r.next()) {
            switch (r.getCurrentTag()) {
                case 1:
                    prim.id = r.getDouble();
                    break;
                case 2:
                    prim.Caption = r.getString();
                    break;
                case 3:
                    prim.ImportID = r.getString();
                    break;
                case 4:
                    prim.Imported = r.getBoolean();
                    break;
                case 5:
                    // The block is rebuilt from a nested reader as type 202, which createObject
                    // makes into a GraphicBlock, so the cast matches; it is bound to the given
                    // engine.
                    prim.BG = (GraphicBlock) parser.parseObject(202, r.getStreamReader(), engine);
                    break;
                case 6:
                    prim.PrimParams.add(PrimParam.parse(r.getRaw()));
                    break;
                // Other tags are skipped, so a record with extra tags still parses.
                default:
                    break;
            }
        }
        return prim;
    }
}

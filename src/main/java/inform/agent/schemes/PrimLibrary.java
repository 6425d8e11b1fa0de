package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A library of primitives, keyed by their ids in the order they were put.
 */
public class PrimLibrary {

    private final double id;
    public Map<Double, Primitive> Primitives = new LinkedHashMap<>();

    public PrimLibrary(double id) {
        this.id = id;
    }

    public double key() {
        return id;
    }

    /**
     * Writes the library: its id, then each primitive.
     */
    public void store(TaggedWriter writer) throws IOException {
        writer.putDouble(1, id);
        for (Primitive prim : Primitives.values())
            writer.putRaw(2, prim.asBinary());
    }

    /**
     * Reads a library that store wrote.
     */
    public static PrimLibrary load(TaggedReader reader, SchemeEngine engine) throws IOException {
        PrimLibrary lib = new PrimLibrary(reader.getDouble(1));
        SchemeParser parser = new SchemeParser();
        while (reader.next()) {
            if (reader.getCurrentTag() == 2) {
                Primitive prim = Primitive.parse(parser, reader.getRaw(), engine);
                lib.Primitives.put(prim.key(), prim);
            }
        }
        return lib;
    }
}

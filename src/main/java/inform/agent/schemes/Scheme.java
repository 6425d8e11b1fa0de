package inform.agent.schemes;

import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A scheme document: its objects in order. Property objects have negative ids (-1..-34), the
 * kind of property; pages, layers, shapes, primitives and diagram tables follow. SchemeParser
 * reads what saveAll writes.
 */
public class Scheme {

    static final int TAG_PRIM_INS_FLAGS = 1;
    static final int TAG_OBJECT = 10;
    public static final int PROPERTY_TYPE = 100;

    public int primInsFlags = 0;
    /** primitives the document's blocks come from; null when there are none */
    public PrimLibrary internalLib = null;
    public List<DiagramTable> diagTables = null;

    private final List<SchemeObject> objects = new ArrayList<>();

    public void placeLast(SchemeObject obj) {
        objects.add(obj);
    }

    public List<SchemeObject> getObjects() {
        return Collections.unmodifiableList(objects);
    }

    /**
     * A property object of the given kind (a negative id) with empty params: every property at
     * its default.
     */
    public SchemeObject createPropObject(int kind) {
        return new SchemeObject(kind, PROPERTY_TYPE);
    }

    /**
     * Writes the document: its header, then each object with its id, type, order, change info
     * and params.
     *
     * @param ids       the objects to write, or null for all
     * @param withProps write the property objects too
     * @param clipboard a fragment for the clipboard: no header and no change info
     */
    public void saveAll(OutputStream out, DoubleList ids, boolean withProps, boolean clipboard) throws IOException {
        TaggedWriter w = new TaggedWriter(out);
        if (!clipboard)
            w.putInt32(TAG_PRIM_INS_FLAGS, primInsFlags);
        for (SchemeObject obj : objects) {
            if (obj.getID() < 0 && !withProps)
                continue;
            if (ids != null && !contains(ids, obj.getID()))
                continue;
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            TaggedWriter t = new TaggedWriter(s);
            t.putDouble(1, obj.getID());
            t.putInt32(2, obj.getType());
            if (obj.getOrder() != 0)
                t.putInt32(3, obj.getOrder());
            if (!clipboard) {
                if (obj.getLastModUser() != 0d)
                    t.putDouble(4, obj.getLastModUser());
                if (obj.getLastModTime() != 0d)
                    t.putDouble(5, obj.getLastModTime());
                if (obj.getRevision() != 0)
                    t.putInt32(6, obj.getRevision());
            }
            t.putRaw(7, obj.getParams());
            w.putRaw(TAG_OBJECT, s);
        }
        w.flush();
    }

    private static boolean contains(DoubleList ids, double id) {
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i) == id)
                return true;
        }
        return false;
    }
}

/*
 * Turns the bytes of a scheme document into a Scheme, and its objects into graphics. parse reads
 * the header flags and each tag-10 record into a SchemeObject, keeping stream order. parseObject
 * then creates a graphic from the object's type code through createObject, binds it to the engine
 * and lets it read its own params. parseColor decodes the stored colour ints that the classes here
 * read.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;

import java.awt.Color;
import java.io.IOException;

/**
 * Reads scheme documents (Scheme.saveAll) and the objects in them: a graphic is made from its
 * type code and params.
 */
public class SchemeParser {

    /** Delphi's clNone: "no colour" */
    static final int CL_NONE = 0x1FFFFFFF;

    /**
     * A colour as stored: 0x00BBGGRR, or CL_NONE.
     */
    public static Color parseColor(int value) {
        if (value == CL_NONE)
            return SchemeUtils.Colors.NONE;
        // Only the low 24 bits count, e.g. 0x00336699 gives red 0x99, green 0x66 and blue 0x33.
        return new Color(value & 0xFF, (value >> 8) & 0xFF, (value >> 16) & 0xFF);
    }

    public Scheme parse(byte[] data) throws IOException {
        Scheme scheme = new Scheme();
        TaggedReader reader = new TaggedReader(data);
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case Scheme.TAG_PRIM_INS_FLAGS:
                    // Other top-level tags are skipped.
                    scheme.primInsFlags = reader.getInt();
                    break;
                case Scheme.TAG_OBJECT:
                    // Objects are placed in the order they appear in the stream.
                    scheme.placeLast(parseRecord(reader.getStreamReader()));
                    break;
                default:
                    break;
            }
        }
        return scheme;
    }

    private static SchemeObject parseRecord(TaggedReader r) throws IOException {
        // The id and type are taken from tags 1 and 2 first, because the constructor needs both.
        SchemeObject obj = new SchemeObject(r.getDouble(1), r.getInt(2));
        while (r.next()) {
            switch (r.getCurrentTag()) {
                case 3:
                    obj.setOrder(r.getInt());
                    break;
                case 4:
                    obj.setLastModUser(r.getDouble());
                    break;
                case 5:
                    obj.setLastModTime(r.getDouble());
                    break;
                case 6:
                    obj.setRevision(r.getInt());
                    break;
                // The params are kept raw here and are only turned into a graphic later by
                // parseObject.
                case 7:
                    obj.setParams(r.getRaw());
                    break;
                default:
                    break;
            }
        }
        return obj;
    }

    /**
     * A new graphic of the given type code, or null when the type is not a graphic.
     */
    public static BaseGraphic createObject(int type) {
        // Type codes not listed here, such as 116 page, 117 primitive, 118 diagram table and 100
        // property, give null.
        switch (type) {
            case 202:
                return new GraphicBlock();
            case 204:
                return new PhxLayer();
            case 207:
                return new PhxGraphicInsert();
            case 210:
                return new Polyline();
            case 211:
                return new Polygon();
            case 212:
                return new Spline();
            case 213:
                return new Region();
            case 214:
                return new Rectangle();
            case 215:
                return new Ellipse();
            case 218:
                return new PhxImage();
            case 223:
                return new Paragraph();
            case 225:
                return new AttributeDef();
            case 232:
                return new Container();
            case 233:
                return new Table();
            case 234:
                return new Guide();
            case 235:
                return new Diagram();
            default:
                return null;
        }
    }

    /**
     * The graphic of a document object (a shape or a layer), or null for other objects.
     */
    public BaseGraphic parseObject(SchemeObject obj, SchemeEngine engine) throws IOException {
        return parseObject(obj.getType(), new TaggedReader(obj.getParams()), engine);
    }

    BaseGraphic parseObject(int type, TaggedReader reader, SchemeEngine engine) throws IOException {
        BaseGraphic bg = createObject(type);
        if (bg != null) {
            // The engine is set before parse so the graphic can use it while reading.
            bg.setEngine(engine);
            bg.parse(this, reader);
        }
        // For a type that is not a graphic, null is returned and the reader is left unread.
        return bg;
    }
}

package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

/**
 * Root of the metadata object tree. An item reads itself from the tagged format, writes itself
 * back, prints itself as script text (`dsl({...})`) and loads itself from a script object. It is a
 * script object itself, so the script library can hand items to scripts and take them back.
 */
public abstract class DItem extends ScriptableObject implements DConstants {

    /** the script function whose call prints and builds this item, e.g. "MtdForm.edit" */
    protected String dsl;
    /** tags read but not known, kept so that they print and are written back */
    protected final ArrayList<RawObject> unhandledItems = new ArrayList<RawObject>();

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    public RawObject addUnhandled() {
        return addUnhandled(0, null);
    }

    public RawObject addUnhandled(int tag) {
        return addUnhandled(tag, null);
    }

    public RawObject addUnhandled(int tag, byte[] bytes) {
        RawObject item = new RawObject(tag, bytes);
        unhandledItems.add(item);
        return item;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Reads to the end of the reader; every tag is kept as an unhandled item.
     */
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next()) {
            addUnhandled().loadTaggedContent(in);
        }
    }

    /**
     * Writes the unhandled items back.
     */
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (RawObject item : unhandledItems) {
            item.storeTaggedContent(out);
        }
    }

    /**
     * Writes the content as the payload of one record.
     */
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        out.putRaw(tag, storeContent());
    }

    /**
     * Writes an empty record of the tag, then the content in a record 202.
     */
    public void storeTaggedContentAsStream(int tag, TaggedWriter out) throws IOException {
        ByteArrayOutputStream data = storeContent();
        out.putEmpty(tag);
        out.putRaw(TaggedReader.SUBSTREAM_TAG, data);
    }

    /**
     * As storeTaggedContentAsStream, but writes nothing when the content is empty.
     */
    public void storeTaggedContentAsNonEmptyStream(int tag, TaggedWriter out) throws IOException {
        ByteArrayOutputStream data = storeContent();
        if (data.size() != 0) {
            out.putEmpty(tag);
            out.putRaw(TaggedReader.SUBSTREAM_TAG, data);
        }
    }

    private ByteArrayOutputStream storeContent() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        storeTaggedContent(stream);
        stream.flush();
        return data;
    }

    /**
     * @return the number of properties printed
     */
    public abstract int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma);

    public void loadScriptContent(ScriptableObject obj) {
    }

    /**
     * An object takes its content from a script object; value types override this.
     */
    public void loadScriptValue(Object value) {
        if (!(value instanceof ScriptableObject)) {
            throw new InformException("Для свойства типа " + getClassName() + " ожидается объект, получено: " + value);
        }
        loadScriptContent((ScriptableObject) value);
    }

    public DProperty loadScriptArrayItem(Object obj) {
        throw new InformException("Объект типа " + getClassName() + " не содержит элементов массива");
    }

    public void assign(DItem source) {
        doAssign(source);
    }

    protected abstract void doAssign(DItem source);

    protected static boolean checkAssignType(Object source, Class<?> type) {
        return type.isInstance(source);
    }

    protected static boolean isValidScriptNameSimple(String name) {
        if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // Text helpers. Text option 1 is one-line mode, where option 8 asks for a separating space;
    // otherwise a shift starts a new line, indented by level tabs.

    private static boolean atLineStart(StringBuilder out) {
        return out.length() == 0 || out.charAt(out.length() - 1) == '\n';
    }

    private static StringBuilder indent(StringBuilder out, int level) {
        for (int i = 0; i < level; i++) {
            out.append('\t');
        }
        return out;
    }

    protected static StringBuilder addTextShiftLn(int textOptions, StringBuilder out, int level) {
        if ((textOptions & 1) != 0) {
            return (textOptions & 8) != 0 ? out.append(' ') : out;
        }
        if (!atLineStart(out)) {
            out.append('\n');
        }
        return indent(out, level);
    }

    protected static StringBuilder addTextShift(int textOptions, StringBuilder out, int level) {
        if ((textOptions & 1) == 0 && atLineStart(out)) {
            return indent(out, level);
        }
        if ((textOptions & 8) != 0 && !atLineStart(out) && out.charAt(out.length() - 1) != ' ') {
            out.append(' ');
        }
        return out;
    }

    protected static StringBuilder addNewLineIfNeed(int textOptions, StringBuilder out) {
        if ((textOptions & 1) == 0 && !atLineStart(out)) {
            out.append('\n');
        }
        return out;
    }

    protected static StringBuilder addComma(StringBuilder out, boolean needComma) {
        return needComma ? out.append(',') : out;
    }

    protected static StringBuilder addComment(StringBuilder out, String comment) {
        return comment != null ? out.append("/*").append(comment.replace("*/", "* /")).append("*/") : out;
    }

    private static StringBuilder addPropName(int textOptions, StringBuilder out, int level, String name) {
        addTextShiftLn(textOptions, out, level);
        if (name != null && (textOptions & 0x10) == 0) {
            out.append(name).append(": ");
        }
        return out;
    }

    protected static StringBuilder textContentAddProp(int textOptions, StringBuilder out, int level, String name, int value) {
        return addPropName(textOptions, out, level, name).append(value);
    }

    protected static StringBuilder textContentAddProp(int textOptions, StringBuilder out, int level, String name, boolean value) {
        return addPropName(textOptions, out, level, name).append(value);
    }

    protected static StringBuilder textContentAddProp(int textOptions, StringBuilder out, int level, String name, double value) {
        return appendNumber(addPropName(textOptions, out, level, name), value);
    }

    protected static StringBuilder textContentAddProp(int textOptions, StringBuilder out, int level, String name, String value) {
        return appendString(addPropName(textOptions, out, level, name), value);
    }

    protected static StringBuilder textContentAddHexProp(int textOptions, StringBuilder out, int level, String name, int value) {
        return addPropName(textOptions, out, level, name).append("0x").append(Integer.toHexString(value));
    }

    protected static StringBuilder textContentAddPropName(int textOptions, StringBuilder out, int level, String name, String kind) {
        return addPropName(textOptions, out, level, name).append(kind);
    }

    /**
     * A number as a script literal; whole numbers without a fraction.
     */
    static StringBuilder appendNumber(StringBuilder out, double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return out.append((long) value);
        }
        return out.append(value);
    }

    static String toHex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return out.toString();
    }

    /**
     * A string as a script literal in double quotes; null as null.
     */
    static StringBuilder appendString(StringBuilder out, String value) {
        if (value == null) {
            return out.append("null");
        }
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"');
    }
}

/*
 * Keeps a list of notes and converts it to and from a tagged byte stream. Each note becomes one
 * nested record under tag 1, holding the user name under tag 1, the time under tag 2 and the text
 * under tag 3. parse reads the records back in order and builds a new instance from them.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Comments on a page or an object: who wrote each, when (a TDateTime), and its text.
 */
public class SchemePageNotes {

    /**
     * setNotes stores the caller's list itself, and getNotes returns that same list, so changes
     * through either one show in both.
     */
    private List<SchemeNote> notes = new ArrayList<>();

    public static class SchemeNote {
        public String userName;
        public double dateTime;
        public String text;
    }

    public void setNotes(List<SchemeNote> notes) {
        this.notes = notes;
    }

    public List<SchemeNote> getNotes() {
        return notes;
    }

    public byte[] asBinary() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(out);
        for (SchemeNote note : notes) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            TaggedWriter t = new TaggedWriter(s);
            // Null strings are omitted and read back as null.
            if (note.userName != null)
                t.putString(1, note.userName);
            // The time is always written, even when it is 0.
            t.putDouble(2, note.dateTime);
            if (note.text != null)
                t.putString(3, note.text);
            w.putRaw(1, s);
        }
        w.flush();
        return out.toByteArray();
    }

    static SchemePageNotes parse(byte[] data) throws IOException {
        SchemePageNotes result = new SchemePageNotes();
        TaggedReader r = new TaggedReader(data);
        while (r.next()) {
            // Every top-level record is read as a note, whatever its tag.
            TaggedReader nr = r.getStreamReader();
            SchemeNote note = new SchemeNote();
            while (nr.next()) {
                switch (nr.getCurrentTag()) {
                    case 1:
                        note.userName = nr.getString();
                        break;
                    case 2:
                        note.dateTime = nr.getDouble();
                        break;
                    case 3:
                        note.text = nr.getString();
                        break;
                    default:
                        break;
                }
            }
            // A note is added even when its record is empty, and it then holds null, 0 and null.
            result.notes.add(note);
        }
        return result;
    }
}

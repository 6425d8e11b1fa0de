/*
 * Checks that the option value given to each property constructor decides whether a record is
 * written, how wide it is, and whether the property shows in its owner's text. The helpers write
 * one property into a tagged record, reopen bytes as a reader standing on the first record, and
 * collect an owner's property text, so each assertion compares sizes, bytes or text against what
 * the options should give.
 */
package inform.agent.mtd.obj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The option bits of properties decide what is stored and printed.
 */
class PropertyOptionsTest {

    /**
     * Returns the bytes of a single record written under the given tag; an empty array means the
     * property wrote nothing. The flush comes before toByteArray so any buffered output has
     * reached data.
     */
    static byte[] stored(DProperty p, int tag) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        p.storeTaggedContentAs(tag, out);
        out.flush();
        return data.toByteArray();
    }

    static TaggedReader record(byte[] bytes) throws IOException {
        TaggedReader in = new TaggedReader(bytes);
        // Advances onto the first record, so loadTaggedContent finds the record in place rather
        // than an unpositioned reader.
        in.next();
        return in;
    }

    static String printed(DObject owner) {
        StringBuilder out = new StringBuilder();
        owner.storeTextContentProperties(1, out, 0);
        return out.toString();
    }

    @Test
    void optionsDecideWhatIsStoredAndPrinted() throws IOException {
        DObject owner = new DObject(null, null);
        DPropertyInt omitted = new DPropertyInt(owner, "omitted", 2, 3);
        DPropertyInt always = new DPropertyInt(owner, "always", 0, 3);
        DPropertyInt hidden = new DPropertyInt(owner, "hidden", 4);
        DPropertyInt unstored = new DPropertyInt(owner, "unstored", 8);
        hidden.value = 1;
        unstored.value = 1;
        assertEquals(0, stored(omitted, 1).length, "omitted while default");
        // Ten bytes, as the datasourceId check at the end spells out: a two-byte tag, a four-byte
        // length and a four-byte value.
        assertEquals(10, stored(always, 1).length);
        assertEquals(10, stored(hidden, 1).length, "not scriptable, still stored");
        assertEquals(0, stored(unstored, 1).length);
        // Only always is printed: omitted still equals its default, and hidden and unstored stay
        // out of the text even with value 1.
        assertEquals("always: 3", printed(owner));
        omitted.value = 4;
        // Once omitted leaves its default it is printed too, in creation order, with entries
        // joined by a comma and newline.
        assertEquals("omitted: 4,\nalways: 3", printed(owner));

        DPropertyInt small = new DPropertyInt(owner, "small", 1 << 17, 0);
        DPropertyInt shortInt = new DPropertyInt(owner, "shortInt", 1 << 16, 0);
        small.value = -2;
        shortInt.value = 300;
        // Seven and eight bytes are the six-byte header plus one and two value bytes; reading the
        // seven-byte record back still yields -2, so the narrow form keeps the sign.
        assertEquals(7, stored(small, 1).length);
        assertEquals(8, stored(shortInt, 1).length);
        DPropertyInt back = new DPropertyInt(owner, "back", 1 << 17);
        back.loadTaggedContent(record(stored(small, 1)));
        assertEquals(-2, back.value);

        DPropertyBool present = new DPropertyBool(owner, "present", 4098);
        DPropertyBool absent = new DPropertyBool(owner, "absent", 8194, true);
        present.value = true;
        absent.value = false;
        // A true flag is stored as an empty record under its tag, and with default true a false
        // value is stored the same way; loading that empty record below gives false again.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0}, stored(present, 1));
        assertArrayEquals(new byte[] {2, 0, 0, 0, 0, 0}, stored(absent, 2));
        absent.value = true;
        absent.loadTaggedContent(record(new byte[] {2, 0, 0, 0, 0, 0}));
        assertFalse(absent.value);

        DPropertyString ansi = new DPropertyString(owner, "ansi", 1 << 19);
        DPropertyString unicode = new DPropertyString(owner, "unicode", 1 << 21);
        ansi.value = unicode.value = "Да";
        // The two string options encode the same two characters to different sizes, eight and
        // thirteen bytes.
        assertEquals(8, stored(ansi, 1).length);
        assertEquals(13, stored(unicode, 1).length);

        DFormPanel panel = new DFormPanel(1, 0, 0, 10, 10, 0);
        panel.setVisible(false);
        DFormPanel panelBack = new DFormPanel(1, 0, 0, 10, 10, 0);
        // The visible flag survives a store under tag 7 and a load into a fresh panel.
        panelBack.visible.loadTaggedContent(record(stored(panel.visible, 7)));
        assertFalse(panelBack.visible.value);
        assertTrue(printed(panel).contains("visible: false"));

        DFormTabshit sheet = new DFormTabshit(1, 0, 0, 10, 10, 0);
        assertEquals(0, sheet.datasourceId.value, "no datasource until one is set");
        sheet.datasourceId.value = 2;
        // Tag 56 in two bytes, length 4 in four, then the value 2 in four, all little-endian.
        assertTrue(Arrays.equals(new byte[] {56, 0, 4, 0, 0, 0, 2, 0, 0, 0}, stored(sheet.datasourceId, 56)));
    }
}

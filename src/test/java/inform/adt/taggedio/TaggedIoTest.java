/*
 * Checks TaggedWriter and TaggedReader against each other: the tests write records into bytes and
 * read them back by tag and type. They cover stepping with next, peeking with getNextTag and
 * tagback, tag-checked reads, empty marker records, nested streams, dates in a given zone, and
 * streams that the reader refuses.
 */
package inform.adt.taggedio;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaggedIoTest {

    interface Content {
        void write(TaggedWriter out) throws IOException;
    }

    static byte[] bytes(Content content) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        content.write(out);
        out.flush();
        return data.toByteArray();
    }

    @Test
    void valuesOfEachTypeReadBackInOrder() throws IOException {
        byte[] data = bytes(out -> {
            out.putBool(1, true);
            out.putInt08(2, (byte) -3);
            // 200 does not fit a signed byte, so it comes back as a negative byte and is compared
            // unsigned.
            out.putInt08(3, 200);
            out.putInt16(4, (short) -12345);
            out.putInt32(5, 0x12345678);
            out.putDouble(6, -2.5);
            out.putString(7, "Привет, 世界");
            out.putAnsi(8, "Схема");
            // An empty string writes no record: after tag 8, the next tag read is 10.
            out.putAnsiIf(9, "");
            out.putRaw(10, new byte[]{1, 2, 3});
        });
        TaggedReader in = new TaggedReader(new ByteArrayInputStream(data), data.length);
        assertTrue(in.next());
        assertTrue(in.getBoolean());
        in.next();
        assertEquals(-3, in.getByte());
        in.next();
        assertEquals(200, Byte.toUnsignedInt(in.getByte()));
        in.next();
        assertEquals(-12345, in.getShort());
        // getNextTag moves to the following record and gives its tag. getInt then reads that
        // record, and getDouble(6) reads the one after it with a tag check.
        assertEquals(5, in.getNextTag());
        assertEquals(0x12345678, in.getInt());
        assertEquals(-2.5, in.getDouble(6));
        in.next();
        assertEquals("Привет, 世界", in.getString());
        in.next();
        assertEquals("Схема", in.getString());
        assertEquals(10, in.getNextTag());
        assertEquals(3, in.getCurrentTagSize());
        assertArrayEquals(new byte[]{1, 2, 3}, in.getRaw());
        // At the end of the data, getNextTag and getCurrentTag both give 0.
        assertEquals(0, in.getNextTag());
        assertFalse(in.next());
        assertEquals(0, in.getCurrentTag());
    }

    @Test
    void emptyMarkersAndNodeIds() throws IOException {
        byte[] data = bytes(out -> {
            out.putEmpty(7);
            out.putDouble(151, 42);
            out.putEmpty(17);
            out.putDouble(151, 43);
            out.putDouble(18, 44);
            out.putEmpty(19);
        });
        TaggedReader in = new TaggedReader(data);
        in.next();
        assertEquals(0, in.getCurrentTagSize());
        in.skip();
        assertEquals(42, in.getDouble(151));
        in.next();
        assertEquals(17, in.getCurrentTag());
        // For an empty record followed by a 151 record, the node id comes from that 151 record,
        // while tag 18 holds the id in its own double.
        assertEquals(43, in.getNodeID());
        in.next();
        assertEquals(44, in.getNodeID());
        in.next();
        // An empty record reads as true.
        assertTrue(in.getBoolean());
        assertFalse(in.next());
    }

    @Test
    void subStreamsInlineAndUnder202() throws IOException {
        byte[] inner = bytes(out -> out.putInt32(1, 5));
        byte[] data = bytes(out -> {
            out.putRaw(3, inner);
            out.putEmpty(4);
            out.putRaw(202, inner);
            out.putRaw(5, new byte[0]);
            out.putEmpty(6);
            out.putRaw(202, inner);
            out.putInt32(8, 9);
        });
        TaggedReader in = new TaggedReader(data);
        in.next();
        // A raw record can be read in place as a nested stream.
        assertEquals(5, in.getStreamReader().getInt(1));
        in.next();
        assertEquals(4, in.getCurrentTag());
        // After an empty record, the nested stream is the 202 record that follows. The sub-reader
        // consumes that record, so the next record is tag 5.
        TaggedReader sub = in.getSubStreamReader();
        assertEquals(5, sub.getInt(1));
        assertFalse(sub.next());
        in.next();
        assertEquals(5, in.getCurrentTag());
        // An empty raw record gives a stream with no records.
        assertFalse(in.getStreamReader().next());
        in.next();
        assertArrayEquals(inner, in.getSubStreamData());
        assertEquals(8, in.getNextTag());
        assertEquals(9, in.getInt());

        in = new TaggedReader(data);
        in.next();
        in.skip();
        in.skip();
        assertEquals(202, in.getCurrentTag());
        // After two skips from tag 3, the reader stands on the 202 record itself.
        assertEquals(5, in.getStreamReader(202).getInt(1));
    }

    @Test
    void peekWithTagbackLeavesTheRecordForTheLoop() throws IOException {
        byte[] data = bytes(out -> {
            out.putInt32(1, 10);
            out.putEmpty(2);
            out.putRaw(202, bytes(o -> o.putInt32(1, 11)));
            out.putInt32(3, 12);
        });
        TaggedReader in = new TaggedReader(data);
        assertEquals(1, in.getNextTag());
        // tagback undoes the peek, so the same tag comes again and a loop would still see the
        // record.
        in.tagback();
        assertEquals(1, in.getNextTag());
        assertEquals(10, in.getInt());
        assertEquals(2, in.getNextTag());
        assertEquals(202, in.getNextTag());
        in.tagback();
        // The 202 record that was peeked and put back is still read as the sub-stream.
        assertEquals(11, in.getSubStreamReader().getInt(1));
        assertEquals(3, in.getNextTag());
        in.tagback();
        assertEquals(12, in.getInt(3));
    }

    @Test
    void tagCheckedReads() throws IOException {
        byte[] data = bytes(out -> {
            out.putEmpty(150);
            out.putInt32(3, 7);
            out.putInt32(2, -1);
            out.putInt32(4, 8);
            out.putRaw(1, new byte[8]);
        });
        TaggedReader in = new TaggedReader(data);
        in.get(150);
        assertEquals(7, in.getInt(3));
        in.skipInt();
        assertEquals(4, in.getNextTag());
        assertEquals(8, in.getInt(4));
        // A tag that does not match the next record is refused.
        assertThrows(TaggedReaderException.class, () -> in.getInt(9));
        // The reader stands on the tag 1 record, whose 8 bytes pass the size check for 8 and fail
        // it for 4.
        in.checkCurrentTag(1, 8);
        assertThrows(TaggedReaderException.class, () -> in.checkCurrentTag(1, 4));
    }

    @Test
    void datesAreLocalTimeOfTheZone() throws IOException {
        byte[] data = bytes(out -> out.putDouble(1, 25569.5));
        TaggedReader in = new TaggedReader(data);
        in.next();
        // The expected instant is 12 hours minus the zone's offset of 3 * 3600 seconds. The stored
        // value is read as local time in the zone that the lambda gives, then turned into UTC.
        assertEquals(new Date(12 * 3600_000L - 3 * 3600_000L), in.getDate(() -> 3 * 3600));
    }

    @Test
    void malformedStreamsAreRefused() throws IOException {
        byte[] data = bytes(out -> out.putInt32(1, 5));
        byte[] truncated = java.util.Arrays.copyOf(data, data.length - 1);
        // A record cut short by one byte is refused when it is read.
        assertThrows(TaggedReaderException.class, () -> new TaggedReader(truncated).next());
        TaggedReader in = new TaggedReader(data);
        in.next();
        // Reading the int32 record as a double is refused.
        assertThrows(TaggedReaderException.class, in::getDouble);
        // A declared length beyond the available bytes is refused at construction.
        assertThrows(TaggedReaderException.class,
                () -> new TaggedReader(new ByteArrayInputStream(data), data.length + 1));
        assertThrows(IllegalArgumentException.class, () -> bytes(out -> out.putEmpty(0)));
        // A null array gives a reader with no records.
        assertFalse(new TaggedReader((byte[]) null).next());
    }
}

package inform.adt.taggedio;

import inform.adt.DateTime;
import inform.adt.TimeZoneHost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * Reads the records that TaggedWriter writes. The stream ends at the end of the bytes it was made
 * on (or at a record with tag 0): then getNextTag gives 0 and next gives false. Values are read in
 * order from the payload of the current record; a nested reader is a view over the same bytes.
 */
public class TaggedReader {

    public static final int SUBSTREAM_TAG = 202;
    public static final int NODE_ID_TAG = 151;
    private static final int ANY_TAG = -1;

    private final byte[] data;
    private final int limit;
    /** offset of the next record's header */
    private int next;
    /** current tag; 0 before the first record and at the end */
    private int tag;
    /** the current payload is [start, end); pos is the read position in it */
    private int start;
    private int end;
    private int pos;
    private boolean pushedBack;

    public TaggedReader(byte[] data) throws IOException {
        this(data, 0, data == null ? 0 : data.length);
    }

    public TaggedReader(InputStream in, int length) throws IOException {
        this(readFully(in, length), 0, length);
    }

    private TaggedReader(byte[] data, int offset, int length) {
        this.data = data == null ? new byte[0] : data;
        next = offset;
        limit = offset + length;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] b = in.readNBytes(length);
        if (b.length != length) {
            throw new TaggedReaderException("stream ended after " + b.length + " of " + length + " bytes");
        }
        return b;
    }

    private int advance() throws TaggedReaderException {
        if (pushedBack) {
            pushedBack = false;
            return tag;
        }
        if (next >= limit) {
            return endOfStream();
        }
        if (limit - next < 6) {
            throw new TaggedReaderException("truncated record header at " + next);
        }
        int t = (data[next] & 0xFF) | (data[next + 1] & 0xFF) << 8;
        int length = (data[next + 2] & 0xFF) | (data[next + 3] & 0xFF) << 8
                | (data[next + 4] & 0xFF) << 16 | (data[next + 5] & 0xFF) << 24;
        if (t == 0) {
            return endOfStream();
        }
        if (length < 0 || length > limit - next - 6) {
            throw new TaggedReaderException("tag " + t + ": payload overruns the stream");
        }
        tag = t;
        start = pos = next + 6;
        end = next = start + length;
        return tag;
    }

    private int endOfStream() {
        tag = 0;
        start = pos = end = next = limit;
        return 0;
    }

    private int peekTag() {
        if (pushedBack) {
            return tag;
        }
        return next + 6 > limit ? 0 : (data[next] & 0xFF) | (data[next + 1] & 0xFF) << 8;
    }

    private boolean hasUnread() {
        return !pushedBack && tag != 0 && pos < end;
    }

    /**
     * Makes the record with the wanted tag current: the current one when it is unread and has that
     * tag, else the next one, which must have it.
     */
    private void select(int wanted) throws TaggedReaderException {
        if (pushedBack) {
            pushedBack = false;
        } else if (tag == 0 || pos >= end || (wanted != ANY_TAG && tag != wanted)) {
            advance();
        }
        if (tag == 0) {
            throw new TaggedReaderException("expected tag " + wanted + ", found end of stream");
        }
        if (wanted != ANY_TAG && tag != wanted) {
            throw new TaggedReaderException("expected tag " + wanted + ", found " + tag);
        }
    }

    private int take(int n) throws TaggedReaderException {
        if (pushedBack || tag == 0) {
            throw new TaggedReaderException("no current record");
        }
        if (end - pos < n) {
            throw new TaggedReaderException("tag " + tag + ": need " + n + " bytes, " + (end - pos) + " left");
        }
        int p = pos;
        pos += n;
        return p;
    }

    public boolean next() throws TaggedReaderException {
        return advance() != 0;
    }

    public int getNextTag() throws TaggedReaderException {
        return advance();
    }

    public int getCurrentTag() {
        return tag;
    }

    public int getCurrentTagSize() {
        return end - start;
    }

    /**
     * The next advance gives the current record again, unread. One level only.
     */
    public void tagback() {
        pushedBack = true;
    }

    /**
     * Leaves the rest of the current record and moves onto the next one.
     */
    public void skip() throws TaggedReaderException {
        advance();
    }

    public void checkCurrentTag(int t, int size) throws TaggedReaderException {
        if (tag != t || end - start != size) {
            throw new TaggedReaderException("expected tag " + t + " of " + size + " bytes, found tag " + tag
                    + " of " + (end - start));
        }
    }

    private long getLittleEndian(int size) throws TaggedReaderException {
        int p = take(size);
        long v = 0;
        for (int i = size - 1; i >= 0; i--) {
            v = v << 8 | (data[p + i] & 0xFF);
        }
        return v;
    }

    public byte getByte() throws TaggedReaderException {
        return (byte) getLittleEndian(1);
    }

    public short getShort() throws TaggedReaderException {
        return (short) getLittleEndian(2);
    }

    public int getInt() throws TaggedReaderException {
        return (int) getLittleEndian(4);
    }

    public double getDouble() throws TaggedReaderException {
        return Double.longBitsToDouble(getLittleEndian(8));
    }

    /**
     * @return true for an empty record, which marks a flag by its presence
     */
    public boolean getBoolean() throws TaggedReaderException {
        if (!pushedBack && tag != 0 && pos == end) {
            return true;
        }
        return getByte() != 0;
    }

    /**
     * The rest of the record as a string: UTF-8 after a byte order mark, ANSI otherwise.
     */
    public String getString() throws TaggedReaderException {
        int p = take(0);
        int n = end - p;
        pos = end;
        byte[] bom = TaggedWriter.UTF8_BOM;
        if (n >= bom.length && data[p] == bom[0] && data[p + 1] == bom[1] && data[p + 2] == bom[2]) {
            return new String(data, p + bom.length, n - bom.length, StandardCharsets.UTF_8);
        }
        return new String(data, p, n, TaggedWriter.ANSI);
    }

    public String getAnsi() throws TaggedReaderException {
        return getString();
    }

    public byte[] getRaw() throws TaggedReaderException {
        int p = take(0);
        pos = end;
        return Arrays.copyOfRange(data, p, end);
    }

    /**
     * A date stored as a double in the local time of the given zone.
     */
    public Date getDate(TimeZoneHost tz) throws TaggedReaderException {
        long local = Math.round((getDouble() - DateTime.UNIX_EPOCH) * DateTime.MS_PER_DAY);
        return new Date(local - (tz == null ? 0L : tz.getTimeZoneOffset() * 1000L));
    }

    /**
     * A node id: the double in the current record, or, after an empty marker, in the record 151
     * that follows.
     */
    public double getNodeID() throws TaggedReaderException {
        if (hasUnread() && end - pos >= 8) {
            return getDouble();
        }
        return getDouble(NODE_ID_TAG);
    }

    public void get(int t) throws TaggedReaderException {
        select(t);
        pos = end;
    }

    public int getInt(int t) throws TaggedReaderException {
        select(t);
        return getInt();
    }

    public double getDouble(int t) throws TaggedReaderException {
        select(t);
        return getDouble();
    }

    public String getAnsi(int t) throws TaggedReaderException {
        select(t);
        return getAnsi();
    }

    public void skipInt() throws TaggedReaderException {
        select(ANY_TAG);
        take(4);
    }

    private TaggedReader rest() {
        TaggedReader r = new TaggedReader(data, pos, end - pos);
        pos = end;
        return r;
    }

    /**
     * The stream in the rest of the current record; when that is read, the one in a following 202.
     */
    public TaggedReader getStreamReader() throws TaggedReaderException {
        if (hasUnread()) {
            return rest();
        }
        if (peekTag() == SUBSTREAM_TAG) {
            advance();
            return rest();
        }
        return new TaggedReader(null, 0, 0);
    }

    public TaggedReader getStreamReader(int t) throws TaggedReaderException {
        select(t);
        return rest();
    }

    private boolean toSubStream() throws TaggedReaderException {
        if (hasUnread() && tag == SUBSTREAM_TAG) {
            return true;
        }
        if (peekTag() == SUBSTREAM_TAG) {
            advance();
            return true;
        }
        return hasUnread();
    }

    /**
     * The stream in the following record 202; without one, the rest of the current record.
     */
    public TaggedReader getSubStreamReader() throws TaggedReaderException {
        return toSubStream() ? rest() : new TaggedReader(null, 0, 0);
    }

    public byte[] getSubStreamData() throws TaggedReaderException {
        return toSubStream() ? getRaw() : new byte[0];
    }
}

/*
 * Each put method writes one whole record: header fills a reused six-byte buffer and writes it,
 * then the payload follows at once. Numbers pass through putLittleEndian, strings go as UTF-8
 * after a byte order mark or as windows-1251 bytes, and byte blocks go as they are. The writer
 * holds only the stream and that buffer; flush passes straight on to the stream.
 */
package inform.adt.taggedio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes a tagged stream: a sequence of records, each a 16-bit tag, a 32-bit payload length (both
 * little-endian) and the payload. Nothing marks the end of a stream; a nested stream is the
 * payload of one record, inline or in a following record 202.
 */
public class TaggedWriter {

    /**
     * String.getBytes with a Charset replaces characters this code page lacks with its replacement
     * byte.
     */
    public static final Charset ANSI = Charset.forName("windows-1251");
    /**
     * The reader looks for these three bytes at the start of a payload to tell UTF-8 from ANSI.
     */
    static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    private final OutputStream out;
    private final byte[] header = new byte[6];

    public TaggedWriter(OutputStream out) {
        this.out = out;
    }

    private void header(int tag, int length) throws IOException {
        // The reader takes tag 0 as the end of the stream, so tag 0 is refused, as are tags that
        // do not fit in 16 bits.
        if (tag <= 0 || tag > 0xFFFF) {
            throw new IllegalArgumentException("bad tag " + tag);
        }
        header[0] = (byte) tag;
        header[1] = (byte) (tag >>> 8);
        // The length goes low byte first, so 300 is written as 2C 01 00 00.
        for (int i = 0; i < 4; i++) {
            header[2 + i] = (byte) (length >>> (8 * i));
        }
        out.write(header);
    }

    private void putLittleEndian(int tag, long v, int size) throws IOException {
        header(tag, size);
        for (int i = 0; i < size; i++) {
            // OutputStream.write keeps only the low 8 bits, so each pass emits the next byte; -1
            // with size 1 gives FF.
            out.write((int) (v >>> (8 * i)));
        }
    }

    public void putEmpty(int tag) throws IOException {
        header(tag, 0);
    }

    public void putBool(int tag, boolean v) throws IOException {
        putLittleEndian(tag, v ? 1 : 0, 1);
    }

    public void putInt08(int tag, byte v) throws IOException {
        putLittleEndian(tag, v, 1);
    }

    public void putInt08(int tag, int v) throws IOException {
        // Only the low byte of v is kept, so 300 is stored as 2C.
        putLittleEndian(tag, v, 1);
    }

    public void putInt16(int tag, short v) throws IOException {
        putLittleEndian(tag, v, 2);
    }

    public void putInt32(int tag, int v) throws IOException {
        putLittleEndian(tag, v, 4);
    }

    public void putDouble(int tag, double v) throws IOException {
        putLittleEndian(tag, Double.doubleToRawLongBits(v), 8);
    }

    /**
     * A Unicode string: the UTF-8 byte order mark, then UTF-8.
     */
    public void putString(int tag, String s) throws IOException {
        // A null string is written as empty, so the payload is then just the three mark bytes.
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        header(tag, UTF8_BOM.length + b.length);
        out.write(UTF8_BOM);
        out.write(b);
    }

    public void putAnsi(int tag, String s) throws IOException {
        putRaw(tag, (s == null ? "" : s).getBytes(ANSI));
    }

    public void putAnsiIf(int tag, String s) throws IOException {
        // A null or empty string writes no record at all, whereas putAnsi writes an empty one.
        if (s != null && !s.isEmpty()) {
            putAnsi(tag, s);
        }
    }

    public void putRaw(int tag, byte[] data) throws IOException {
        // Null data gives a record of length 0.
        putRaw(tag, data, data == null ? 0 : data.length);
    }

    public void putRaw(int tag, byte[] data, int length) throws IOException {
        header(tag, length);
        if (length > 0) {
            out.write(data, 0, length);
        }
    }

    public void putRaw(int tag, java.io.ByteArrayOutputStream data) throws IOException {
        // size() gives the header the same count of bytes that writeTo then copies.
        header(tag, data.size());
        data.writeTo(out);
    }

    public void flush() throws IOException {
        out.flush();
    }
}

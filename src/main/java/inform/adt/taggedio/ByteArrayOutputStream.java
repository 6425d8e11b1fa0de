package inform.adt.taggedio;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

    public ByteArrayOutputStream() {
        super();
    }

    /**
     * @return the backing buffer, valid up to size()
     */
    public byte[] internalBuffer() {
        return buf;
    }
}

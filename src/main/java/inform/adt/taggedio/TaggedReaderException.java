package inform.adt.taggedio;

import java.io.IOException;

/**
 * Malformed tagged data: a truncated record, a tag that is not the one expected, or a read past
 * the end of a record.
 */
public class TaggedReaderException extends IOException {

    public TaggedReaderException(String message) {
        super(message);
    }

    public TaggedReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Unchecked exception used across the package. Its wrap method turns any throwable into one,
 * keeping the original as the cause.
 */
package inform.adt;

public class InformException extends RuntimeException {

    public InformException(String message) {
        super(message);
    }

    public InformException(String message, Throwable cause) {
        super(message, cause);
    }

    public static InformException wrap(Throwable t) {
        if (t instanceof InformException) {
            return (InformException) t;
        }
        // String.valueOf turns a null message into the text "null".
        return new InformException(String.valueOf(t.getMessage()), t);
    }
}

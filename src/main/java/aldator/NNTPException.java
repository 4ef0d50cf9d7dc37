package aldator;

/**
 * A reply from the news server other than the one expected, or a login that cannot be sent.
 */
public class NNTPException extends Exception {
    public NNTPException(String message) {
        super(message);
    }
}

package aldator;

/** Input that a decoder cannot decode, or no place to put the result
 */
public class DecodeException extends Exception {
	public DecodeException(String message) {
		super(message);
	}
}

package aldator;

/** Chooses the decoder for a message's binary type
 */
public class DecoderFactory {
	/** A new decoder for one of the Decoder binary types; the base
	 * Decoder for any other type
	 */
	public static Decoder newDecoder(int type) {
		if (type == Decoder.UUENC) {
			return new uuDecoder();
		} else if (type == Decoder.YENC) {
			return new yEncDecoder();
		}
		return new Decoder();
	}
}

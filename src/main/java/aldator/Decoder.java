package aldator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Generic interface for decoding binary data. The base decoder simply
 * copies data from the input to the output
 */
public class Decoder {
	/**
	 * Size of both the input and output buffers created by each decode call.
	 */
	protected static final int BFSZ = 16384;

	/** Articles are saved as received, so their lines end in CRLF on every platform */
	public static final String EOL = "\r\n";

	/** Possible binary types */
	public static final int UNKNOWN = 0;
	public static final int NONE    = 1;
	public static final int UUENC   = 2;
	public static final int YENC    = 3;

	protected RandomAccessFile out = null;
	protected RandomAccessFile in = null;
	protected boolean complete;

	/** The name of the decoded file after decoding */
	public String filename = null;

	/** The size of the entire decoded file */
	public long size = 0;

	/** A buffer for data decoding */
	protected class Buffer {
		/** The array */
		public byte[] buf;
		/** Current remaining offset into the array */
		public int off;
		/** The length of data in the buffer */
		public int len;

		/** Create a new Buffer with a preallocated buffer */
		public Buffer(int bufsz) {
			buf = new byte[bufsz];
			off = 0;
			len = 0;
		}

		/** Get the remaining space in the buffer */
		int space() {
			return buf.length - off;
		}
	}

	/** Garbage collect the Decoder, closing the file if still open */
	public void finalize() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	/** Execute the decoding
	 * @param in input data
	 * @param filename path to set the parent of the decoded file
	 * @return true if all input was consumed
	 */
	public boolean decode(RandomAccessFile in, String filename) throws IOException, FileNotFoundException, DecodeException {
		Buffer i = new Buffer(BFSZ);
		Buffer o = new Buffer(BFSZ);

		// The base class never assigns out, so it must be opened before decode is called.
		if (out == null) {
			throw new DecodeException("No output file supplied");
		}

		complete = false;

		while (complete == false) {
			// The length counts bytes kept from the previous pass at i.off plus the newly read
			// bytes.
			i.len = i.off +
				in.read(i.buf, i.off, i.space());
			if (i.len == -1) {
				break;
			}

			decode(i, o);
			// An empty output pass ends the loop even if complete is still false, so the result
			// reports whether the decoder reached the end.
			if (o.len == 0) {
				break;
			}

			out.write(o.buf, o.off, o.len);
			size += o.len;
		}

		return complete;
	}

	/** Shift remaing data to beginning of in buffer */
	protected void byteShift(Buffer in, int at, int len) {
		// Moves the tail starting at 'at' to the front. For example, at=100 and len=20 move bytes
		// 100..119 to 0..19, then off=len=20, so the next read appends after them.
		byte[] temp = new byte[len];
		System.arraycopy(in.buf, at, temp, 0, len);
		System.arraycopy(temp, 0, in.buf, 0, len);
		in.len = len;
		in.off = len;
	}

	/** Compare bytes in two buffers to see if they are all equal */
	protected boolean byteCompare(byte[] a, int ai, byte[] b, int bi, int len) {
		// Stops at the first mismatch. A zero length returns true.
		for (; len > 0 && a[ai] == b[bi]; len--, ai++, bi++) {
		}

		return (len == 0);
	}

	/** Internal decode method, called by public decode method.
	 * This method will copy all input to output as the base class
	 * has no knowledge of the properties of the data being
	 * copied.
	 * @param in source data
	 * @param out destination data (may contain old data on entry
	 *            if this fact is ignored demons may fly out)
	 */
	public void decode(Buffer in, Buffer out) {
		// The base copy never sets complete, so the outer loop ends only on end of input or an
		// empty output pass.
		System.arraycopy(in.buf, 0, out.buf, 0, in.len);
		out.len = in.len;
		out.off = 0;
	}
}

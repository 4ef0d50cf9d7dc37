/*
 * Decodes uuencoded text into a file. On the first call, decode(RandomAccessFile, String) names
 * the output from a "begin" header, or checks that the first line has a uuencoded length. It then
 * opens the output and passes on to the inherited decode. decode(Buffer, Buffer) turns data lines
 * into bytes. first, lineLength and eol keep their values between calls, so a line can be finished
 * in the next buffer.
 */
package aldator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class uuDecoder extends Decoder {
    private boolean first = true;
    private int lineLength = 0;
    private int tick = 0;
    private boolean eol;
    private File file = null;

    public boolean decode(RandomAccessFile in, String path) throws java.io.IOException,java.io.FileNotFoundException,DecodeException {
        String line;
        long test;

        if (first) {
            test = in.getFilePointer();
            line = in.readLine();
            if (line.startsWith("begin ")) {
                // Skips "begin ", the mode and a space: "begin 644 a.bin" gives "a.bin".
                filename = line.split(" ", 3)[2];
                String base = path + System.getProperty("file.separator");
                file = new File(base + filename);
                if (!isInside(new File(base), file)) {
                    file = null;
                    throw new DecodeException("Unable to determine destination filename.");
                }
            } else {
                // Rewinds so the line is decoded, or read again by the caller. A data line holds
                // its length character and four characters for every three bytes: 'M' gives 61.
                in.seek(test);
                if (line.length() != 1 + (line.charAt(0) - 32 + 2) / 3 * 4) {
                    throw new DecodeException("File is not UU encoded.");
                }
            }
            // An existing file is deleted first because a "rw" RandomAccessFile does not truncate,
            // and old bytes past the new end would otherwise remain.
            if (out == null) {
                if (file == null) {
                    throw new DecodeException("Unable to determine destination filename.");
                } else {
                    file.delete();
                    out = new RandomAccessFile(file,"rw");
                    size = 0;
                }
            }
            first = false;
        }
        eol = true;
        return super.decode(in,path);
    }

    /**
     * Canonical paths resolve ".." and links before the comparison. The added separator stops a
     * base of "/dl" from accepting "/dl2/x".
     */
    private static boolean isInside(File base, File f) throws IOException {
        String b = base.getCanonicalPath();
        if (!b.endsWith(File.separator)) b += File.separator;
        return f.getCanonicalPath().startsWith(b);
    }

    /**
     * Looks for "end" or "." followed by EOL at offset. When too few bytes remain to decide, it
     * moves the tail to the buffer start with byteShift and returns true, so decode stops there.
     */
    private boolean isend(Buffer in, int offset) {
        int bytesInBuf = in.len - offset;

        if (in.buf[offset] == 'e') {
            if (bytesInBuf < 3 + EOL.length()) {
                byteShift(in,offset,bytesInBuf);
                return true;
            }
            if (in.buf[++offset] != 'n') return false;
            if (in.buf[++offset] != 'd') return false;
            ++offset;
        } else if (in.buf[offset] == '.') {
            if (bytesInBuf < 1 + EOL.length()) {
                byteShift(in,offset,bytesInBuf);
                return true;
            }
            ++offset;
        } else {
            return false;
        }
        complete = byteCompare(in.buf,offset,EOL.getBytes(),0,EOL.length());
        return complete;
        
    }

   public void decode(Buffer in, Buffer out) {
        int off = 0;

        in.off = 0;
        out.off = 0;
        int i = in.off;
        for(; i < in.len; i++) {
          if ((in.buf[i] == '\r') || (in.buf[i] == '\n')) {
            eol = true;
          } else {
            if (eol) {
                if(isend(in,i)) break;
                // The length character minus 32 gives the number of bytes on the line: '#' gives
                // 3.
                lineLength = in.buf[i]-32;
                eol = false;
            } else {
                if (in.len - i <= 3) break;
                if (lineLength != 0) {
                    // Each group of four characters gives three bytes from 6-bit values. For
                    // "#0V%T", ('0'-32)<<2 | ('V'-32)>>4 = 64 | 3 = 67, which is 'C'. Once
                    // lineLength reaches zero, the rest of the line is skipped until CR or LF.
                    out.buf[off++] = (byte)((((in.buf[i++]-32)&0x3F)<<2) |
                        ((((in.buf[i]-32)&0x3F))>>4));
                    if (--lineLength != 0) {
                        out.buf[off++] = (byte)((((in.buf[i++]-32)&0x3F)<<4) |
                            ((((in.buf[i]-32)&0x3F))>>2));
                        if (--lineLength != 0) {
                            out.buf[off++] = (byte)((((in.buf[i++]-32)&0x3F)<<6) |
                                ((((in.buf[i]-32)&0x3F))>>0));
                            if (--lineLength == 0) {
                                continue;
                            }
                        }
                    }
                }
            }
          }
        }
        
        if (i < in.len) byteShift(in,i,in.len-i);
        out.len = off;
    }
}

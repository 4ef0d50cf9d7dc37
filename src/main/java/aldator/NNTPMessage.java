/*
 * Opens a saved article read-only and finds where its binary attachment starts, so a decoder can
 * read from there. The first getBinaryType call scans lines from the current file position and
 * caches the type and offset. readBinary then seeks to that offset and returns the same file
 * handle, so the caller's reads move the position for later calls.
 */
package aldator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class NNTPMessage {
    private RandomAccessFile file =         null;
    /**
     * UNKNOWN means the file has not been scanned yet.
     */
    private int binaryType =                Decoder.UNKNOWN;
    private long binaryOffset =             0;
    
    public NNTPMessage(String _file) throws FileNotFoundException {
        file = new RandomAccessFile(_file, "r");
    }
    
    public RandomAccessFile readBinary() throws DecodeException {
        if (getBinaryType() == Decoder.NONE) throw new DecodeException("No binary part found in message.");
        try {
            file.seek(binaryOffset);
        } catch (IOException ex) {
        }
        return file;
    }
    
    // One of Decoder.NONE (no binary part), Decoder.UUENC or Decoder.YENC
    public int getBinaryType() {
        String line = null;
        long oset = 0;
        
        if (binaryType == Decoder.UNKNOWN) {
            try {
                while ((line = file.readLine()) != null) {
                    // Matches a yEnc header, a "begin 644 " uuencode header, or a bare
                    // 61-character line starting with 'M', the shape of a full 45-byte uuencoded
                    // data line.
                    if (line.length() >= 8 && line.substring(0, 8).equals("=ybegin ")) {
                        binaryType = Decoder.YENC;
                        // Seeking back to the start of the matched line means the decoder sees the
                        // header line too.
                        file.seek(oset);
                        break;
                    } else if (line.length() >= 10 && line.substring(0, 10).equals("begin 644 ")) {
                        binaryType = Decoder.UUENC;
                        file.seek(oset);
                        break;
                    } else if (line.length() == 61 && line.charAt(0) == 'M') {
                        binaryType = Decoder.UUENC;
                        file.seek(oset);
                        break;
                    }
                    // oset now holds the start of the next line, so a match records where its own
                    // line began.
                    oset = file.getFilePointer();
                }
            } catch (IOException ex) {
                line = null;
            }
            // Reaching end of file without a match, or failing to read on, means there is no
            // binary part.
            if (line == null) {
                binaryType = Decoder.NONE;
            } else {
                binaryOffset = oset;
            }
        }
        return binaryType;
    }
    
    public void close() throws IOException {
        file.close();
    }
}

package aldator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class yEncDecoder extends Decoder
{
    private File file = null;
    private int upto = 1;
    private boolean escape = false;
    
    int part;
    int total;
    int line;
    int encSize;
    int begin;
    int end;
    
    /**
     *  Reads from the (text/binary) file 'in', which is assumed to be
     *  yEnc-encoded. The decoded data will be written to path directory.
     *
     *  @return (true/false) If decode success.
     *  @throws FileNotFoundException If the destination file cannot be opened.
     *  @throws DecodeException If input file is not yEnc encoded.
     *  @throws IOException If an I/O error occurs.
     */
    public boolean decode(RandomAccessFile in, String path) throws
            IOException, FileNotFoundException, DecodeException
    {
        long mark = in.getFilePointer();
        String line = in.readLine();
        // header
        if (!line.startsWith("=ybegin "))
        {
            // Rewinds so the stream is left where it was before the header check.
            in.seek(mark);
            throw new DecodeException("File is not yEnc encoded.");
        }
        else
        {
            String s[] = line.split(" ");
            for(int i=1; i<s.length; i++)
            {
                String pair[] = s[i].split("=", 2);
                if (pair.length != 2)
                    continue;
                if (pair[0].equals("part"))
                    part = Integer.parseInt(pair[1]);
                else if (pair[0].equals("total"))
                    total = Integer.parseInt(pair[1]);
                else if (pair[0].equals("line"))
                    this.line = Integer.parseInt(pair[1]);
                else if (pair[0].equals("size"))
                    encSize = Integer.parseInt(pair[1]);
                else if (pair[0].equals("name"))
                {
                    // The name is the last field and runs to the end of the line, spaces and
                    // "=" included.
                    pair[1] = line.substring(line.indexOf(" name=") + 6);
                    File base = new File(path +
                            System.getProperty("file.separator"));
                    File target = new File(path +
                            System.getProperty("file.separator") + pair[1]);
                    if (!isInside(base, target))
                        throw new DecodeException(
                                "Invalid destination filename.");
                    file = target;
                    filename = pair[1];
                    break;
                }
            }
        }
        
        // multipart header (optional)
        mark = in.getFilePointer();
        line = in.readLine();
        if (!line.startsWith("=ypart "))
        {
            // "=ypart" is optional, so the line is given back to the body when it is absent, and
            // the part is then the whole file.
            in.seek(mark);
            begin = 1;
            end = encSize;
        }
        else
        {
            String s[] = line.split(" ");
            for(int i=1; i<s.length; i++)
            {
                String pair[] = s[i].split("=");
                if (pair.length != 2)
                    continue;
                if (pair[0].equals("begin"))
                    begin = Integer.parseInt(pair[1]);
                else if (pair[0].equals("end"))
                    end = Integer.parseInt(pair[1]);
            }
        }
        
        // body
        if (out == null)
        {
                if (file == null)
                    throw new DecodeException(
                            "Unable to determine destination filename.");
                else
                    out = new RandomAccessFile(file, "rw");
            size = 0;
        }
        // The yEnc "begin" offset is 1-based, so part data starting at begin=1 is written at file
        // offset 0.
        upto = begin - 1;
        out.seek(upto);
        if (!super.decode(in, path))
            return false;
        // Success requires that the decoded byte count reaches the part's "end" offset exactly.
        if (upto == end)
            return true;
        return false;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. A
     * name that escapes the directory, or that names the directory itself, is rejected.
     */
    private static boolean isInside(File base, File target) throws IOException
    {
        String b = base.getCanonicalPath();
        String t = target.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/outx" from matching the base
        // "/data/out".
        if (!b.endsWith(File.separator))
            b += File.separator;
        return t.startsWith(b) && t.length() > b.length();
    }

    private boolean isend(Buffer in, int off)
    {
        int len = in.len - off;
        
        if (in.buf[off] != '=')
            return false;
        // handle if len < 6, too few bytes to hold "=yend "
        if (len < 6)
        {
            // move it to the beginning of the buffer for the next read
            byte tmp[] = new byte[len];
            System.arraycopy(in.buf, off, tmp, 0, len);
            System.arraycopy(tmp, 0, in.buf, 0, len);
            in.len = len;
            in.off = len;
            return true;
        }
        if (in.buf[off+1] != 'y')
            return false;
        if (in.buf[off+2] != 'e')
            return false;
        if (in.buf[off+3] != 'n')
            return false;
        if (in.buf[off+4] != 'd')
            return false;
        if (in.buf[off+5] != ' ')
            return false;
        complete = true;
        return true;
    }

    public void decode(Buffer in, Buffer out)
    {
        in.off = 0;
        out.off = 0;
        // CR and LF (\r\n) are skipped here.
        // '=' escapes the next byte, which is shifted by a further 64.
        int i = 0;
        for (int n = in.off; n<in.len; n++)
        {
            if (in.buf[n] == '\r' || in.buf[n] == '\n')
            {
            }
            else if (in.buf[n] == '=')
            {
                if (isend(in, n))
                {
                    break;
                }
                escape = true;
            }
            else
            {
                if (!escape)
                {
                    out.buf[i++] = (byte)(in.buf[n] - 42);
                }
                else
                {
                    // The escaped byte takes a further 64 off. For example, "=@" gives 64-64-42 =
                    // -42, which is stored as byte 214.
                    out.buf[i++] = (byte)(in.buf[n] - 64 - 42);
                    escape = false;
                }
                // Counts decoded bytes only, so CR, LF and '=' do not advance the write position.
                upto++;
            }
        }
        out.len = i;
    }
}

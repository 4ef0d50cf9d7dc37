/*
 * Writes timestamped lines to one file, filtered by a level from NONE to DEBUG, with ERROR as the
 * default. assign sets the target; open creates or truncates the file, and the message methods do
 * nothing until it succeeds. An exception is logged as a header followed by its stack trace, which
 * goes through a PrintStream on the same file stream. I/O failures are stored in error and never
 * thrown.
 */
package aldator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFile {
    public static final int NONE =      0;
    public static final int ERROR =     1;
    public static final int INFO =      2;
    public static final int DEBUG =     3;
    
    /**
     * Day, month abbreviation and time to the millisecond, with no year.
     */
    private DateFormat date =           new SimpleDateFormat("dd MMM HH:mm:ss.SSS");
    /**
     * Holds the most recent failure from open or a write; a later success does not clear it.
     */
    public Exception error =            null;
    
    FileOutputStream ostream =          null;
    BufferedWriter writer =             null;
    PrintStream pstream =               null;
    File file;
    int level;
    
    public LogFile(String _file) {
        assign(_file);
        level = ERROR;
    }
    
    public void assign(String _file) {
        file = new File(_file);
    }
    
    public boolean open() {
        // Closing first lets open be called again after assign without leaving the old stream
        // open.
        close();
        try {
            ostream = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
            error = ex;
            return false;
        }
        writer = new BufferedWriter(new OutputStreamWriter(ostream));
        return true;
    }
    
    public void close() {
        if (ostream != null) {
            try {
                ostream.close();
            } catch (IOException ex) {
            }
            ostream = null;
        }
        if (pstream != null) {
            pstream.close();
            pstream = null;
        }
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ex) {
            }
            writer = null;
        }
    }
    
    public void delete() {
        close();
        file.delete();
    }
    
    public void setLevel(int _level) {
        level = _level;
    }
    
    private void write(String level, String text) throws IOException {
        // Produces "time (LEVEL) (text) " with a trailing space and no line end; callers add the
        // newline. The tags are five letters, hence "INFOR".
        writer.write(date.format(new Date(System.currentTimeMillis()))+" ("+level+") ("+text+") ");
    }
    
    public void emsg(String text) {
        if (writer == null) return;
        if (level < ERROR) return;
        try {
            write("ERROR", text);
            writer.newLine();
            writer.flush();
        } catch (IOException ex) {
            error = ex;
        }
    }
    
    public void imsg(String text) {
        if (writer == null) return;
        if (level < INFO) return;
        try {
            write("INFOR", text);
            writer.newLine();
            writer.flush();
        } catch (IOException ex) {
            error = ex;
        }
    }
    
    public void dmsg(String text) {
        if (writer == null) return;
        if (level < DEBUG) return;
        try {
            write("DEBUG", text);
            writer.newLine();
            writer.flush();
        } catch (IOException ex) {
            error = ex;
        }
    }
    
    /**
     * Fatal errors are logged at ERROR and above, others only at DEBUG. The header is flushed
     * before the trace because the trace goes through a separate PrintStream, and without a
     * newline the trace starts on the header's line.
     */
    public void exception(String text, Exception e, boolean fatal) {
        if (writer == null) return;
        try {
            if (fatal) {
                if (level < ERROR) return;
                write("ERROR", text);
            } else {
                if (level < DEBUG) return;
                write("DEBUG", text);
            }
            writer.flush();
            e.printStackTrace(printStream());
        } catch (IOException ex) {
            error = ex;
        }
    }
    
    /**
     * Wraps the file stream on first use and opens the file if no stream exists yet; returns null
     * when that open fails.
     */
    public PrintStream printStream() {
        if (pstream == null) {
            if (ostream == null && !open()) return null;
            pstream = new PrintStream(ostream);
        }
        return pstream;
    }
}

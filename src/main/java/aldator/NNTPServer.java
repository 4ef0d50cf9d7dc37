package aldator;

import java.io.DataInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Vector;

/**
 * One pooled connection to a news server. state records whether a caller currently holds it.
 */
public class NNTPServer {
    public static int IDLE =                0; // server not in use
    public static int INUSE =               1; // server currently in use
    
    private Socket sk =     null;
    private DataInputStream in =    null; // reads no further than the end of a line
    private BufferedWriter out =    null;
    private Thread thread =         null;
    
    public int state =      IDLE; // state is either not in use or in use
    public String line =    null; // last line received from server
    public int code =       0; // last code sent from server
    
    public NNTPServer() {
    }
    
    // marks the server as in use and returns true if it was not in use, otherwise false
    public synchronized boolean aquire(int waitFor) {
        // Test and set run under the object lock, so two callers never both get true. Returns at
        // once, never waits.
        if (state != IDLE) {
            return false;
        }
        state = INUSE;
        return true;
    }
    
    public synchronized void release() {
        state = IDLE;
    }
    
    // creates a connection to the specified server
    // throws IOException, SecurityException, NNTPException
    public void connect(String host, int port) throws IOException, SecurityException, NNTPException {
        // Any open connection is ended with QUIT before a new socket is opened.
        disconnect();
        sk = new java.net.Socket(host, port);
        in = new DataInputStream(getInputStream());
        out = new BufferedWriter(new java.io.OutputStreamWriter(getOutputStream()));
        // The server greeting must be 2xx, otherwise NNTPException.
        readResponse(2);
    }
    
    // returns the input stream being used by the connection
    // throws IOException
    public InputStream getInputStream() throws java.io.IOException {
        return sk.getInputStream();
    }
    
    // returns the output stream being used by the connection
    // throws IOException
    public OutputStream getOutputStream() throws java.io.IOException {
        return sk.getOutputStream();
    }
    
    // returns true if this server is connected
    public boolean connected() {
        // True whenever a socket object exists; disconnect is what clears it.
        return !(sk == null);
    }
    
    // terminates the connection to the specified server
    // throws IOException, NNTPException
    public void disconnect() throws IOException, NNTPException {
        if (sk == null) {
            return;
        } else if (sk.isClosed()) {
            return;
        }
        try {
            quit();               // disconnect from server
        } finally {
            sk.close();           // close socket, even when QUIT failed
            sk = null;
        }
    }
    
    // logs the user into server, throws if the user name or pass is missing or rejected
    // throws IOException, NNTPException
    public void login(String user, String pass) throws java.io.IOException, NNTPException {
        if (user == null || pass == null) {
            throw new NNTPException("user or pass missing");
        }
        
        writeLine("AUTHINFO USER " + user);
        // USER expects 3xx (password needed), and PASS expects 2xx.
        readResponse(3);
        writeLine("AUTHINFO PASS " + pass);
        readResponse(2);
    }
    
    // terminates the connection to the specified server
    // throws IOException, NNTPException
    public void quit() throws IOException, NNTPException {
        writeLine("QUIT");
        readResponse(2);
    }
    
    // obtains a list of all the groups that are on the server
    // throws IOException, NNTPException
    public Vector groups() throws IOException, NNTPException {
        Vector list = null;
        
        writeLine("LIST");
        readResponse(2);
        list = new Vector();
        for (;;) {
            // Multi-line replies end with a line holding only ".".
            readLine();
            if (line.equals(".")) break;
            list.addElement(new NNTPGroup(line));
        }
        return list;
    }
    
    // changes the group that is being accessed on the server
    // throws IOException, NNTPException
    public void group(String group) throws IOException, NNTPException {
        writeLine("GROUP "+group);
        readResponse(2);
    }
    
    // obtains the article with the given number from the server
    // throws IOException, NNTPException
    public void article(int number, DownloadFile obj) throws IOException, NNTPException {
        writeLine("ARTICLE "+number);
        readResponse(2);
        // The article body is left unread on this connection and is read by obj on a new thread.
        obj.server = this;
        thread = new Thread(obj);
        thread.start();
    }
    
    // obtains a list of all the files currently being downloaded
    // throws IOException, NNTPException
    public Vector xqlist() throws IOException, NNTPException {
        Vector list = null;
        
        writeLine("XQLIST");
        readResponse(2);
        list = new Vector();
        QlistItem item = null;
        QlistItem nitem;
        for (;;) {
            readLine();
            if (line.equals(".")) break;
            // Consecutive lines with the same id become parts of one item. A different id makes
            // add return a new item, which is appended once.
            if (item == null) {
                item = new QlistItem(line);
            } else {
                nitem = item.add(line);
                if (nitem == item) continue;
                item = nitem;
            }
            list.addElement(item);
        }
        return list;
    }
    
    // obtains the status of the item with the specified id
    // throws IOException, NNTPException
    public void xqstatus(String id) throws IOException, NNTPException {
        writeLine("XQSTATUS "+id);
        readResponse(2);
    }
    
    // deletes the specified job from the download queue
    // throws IOException, NNTPException
    public void xqdelete(String id) throws IOException, NNTPException {
        writeLine("XQDELETE "+id);
        readResponse(2);
    }
    
    // throws IOException when there is no connection or the server has closed it
    public String readLine() throws IOException {
        if (in != null) {
            line = in.readLine();
            if (line != null) return line;
        }
        throw new IOException("No connection to the server");
    }
    
    public void readResponse(int expected) throws IOException, NNTPException {
        readLine();
        // A reply such as "281 Authentication accepted" gives code 281 and line "Authentication
        // accepted".
        code = Integer.parseInt(line.substring(0, 3));
        line = line.substring(4);
        ok(expected);
    }
    
    public void write(String line) throws IOException {
        if (out != null) out.write(line);
    }
    
    public void flush() throws IOException {
        if (out != null) out.flush();
    }
    
    public void writeLine(String line) throws IOException {
        if (out != null) {
            out.write(line);
            out.newLine();
            out.flush();
        }
    }
    
    private void ok(int expected) throws NNTPException {
        // expected is the first digit of the code; for example, 2 accepts 200 to 299.
        if (code >= (expected*100) && code < (expected*100)+100) {
            return;
        }
        throw new NNTPException(line);
    }
}

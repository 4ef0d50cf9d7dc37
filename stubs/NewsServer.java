/*
 * Stand-in for the news (NNTP) server that AldaTor talks to, for running and testing the program
 * here. It is not the real server: it serves only the commands the program sends, from a spool
 * folder, and keeps the per-user download queue in memory.
 *
 *   java stubs/NewsServer.java PORT SPOOL [USER PASS]
 *
 * SPOOL/queue holds one line per queued part, "id group number", the parts of an id in order.
 * SPOOL/group/number is an article: headers (the Subject names the file), a blank line, the body.
 * It listens on 127.0.0.1 and prints each command it receives (passwords hidden).
 */
import java.io.BufferedReader;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

public class NewsServer implements Runnable {
    static File spool;
    static String user = null;
    static String pass = null;
    /** Queued parts, each a String[] { id, group, number } */
    static Vector queue = new Vector();

    private Socket sk;
    private OutputStream out;

    NewsServer(Socket sk) {
        this.sk = sk;
    }

    public static void main(String[] args) throws IOException {
        spool = new File(args[1]);
        if (args.length > 3) {
            user = args[2];
            pass = args[3];
        }
        BufferedReader q = new BufferedReader(new FileReader(new File(spool, "queue")));
        String l;
        while ((l = q.readLine()) != null) {
            String[] f = l.trim().split("\\s+");
            if (f.length == 3) queue.add(f);
        }
        q.close();
        ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("listening on 127.0.0.1:" + ss.getLocalPort());
        for (;;) {
            new Thread(new NewsServer(ss.accept())).start();
        }
    }

    public void run() {
        String group = null;
        String name = null;
        boolean auth = (user == null);
        String line;

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(sk.getInputStream(), "ISO-8859-1"));
            out = new BufferedOutputStream(sk.getOutputStream());
            reply("200 news server stand-in ready");
            out.flush();
            while ((line = in.readLine()) != null) {
                String[] w = line.split(" ", 3);
                String cmd = w[0].toUpperCase();
                String arg = w.length > 1 ? w[1] : "";
                System.out.println(line.toUpperCase().startsWith("AUTHINFO PASS") ? "AUTHINFO PASS ****" : line);
                if (cmd.equals("QUIT")) {
                    reply("205 closing connection");
                    break;
                } else if (cmd.equals("AUTHINFO") && arg.equalsIgnoreCase("USER")) {
                    name = w.length > 2 ? w[2] : "";
                    reply("381 password required");
                } else if (cmd.equals("AUTHINFO") && arg.equalsIgnoreCase("PASS")) {
                    if (user == null || (user.equals(name) && pass.equals(w.length > 2 ? w[2] : ""))) {
                        auth = true;
                        reply("281 authentication accepted");
                    } else {
                        reply("481 authentication rejected");
                    }
                } else if (!auth) {
                    reply("480 authentication required");
                } else if (cmd.equals("GROUP")) {
                    String[] n = new File(spool, arg).list();
                    if (arg.length() == 0 || n == null) {
                        reply("411 no such group");
                    } else {
                        group = arg;
                        reply("211 " + n.length + " 1 " + n.length + " " + group);
                    }
                } else if (cmd.equals("ARTICLE")) {
                    File a = new File(new File(spool, group == null ? "" : group), arg);
                    if (group == null) {
                        reply("412 no group selected");
                    } else if (arg.length() == 0 || !a.isFile()) {
                        reply("423 no such article number in this group");
                    } else {
                        reply("220 " + arg + " <" + arg + "@" + group + "> article follows");
                        sendArticle(a);
                    }
                } else if (cmd.equals("XQLIST")) {
                    reply("275 queue follows");
                    xqlist();
                } else if (cmd.equals("XQDELETE")) {
                    if (xqdelete(arg)) {
                        reply("276 " + arg + " deleted from the queue");
                    } else {
                        reply("430 no such queue entry");
                    }
                } else {
                    reply("500 command not recognized");
                }
                out.flush();
            }
            out.flush();
            sk.close();
        } catch (IOException ex) {
            System.out.println("connection ended: " + ex);
        }
    }

    void reply(String line) throws IOException {
        out.write((line + "\r\n").getBytes("ISO-8859-1"));
    }

    /** Sends the article with CRLF line ends and dot-stuffing, then the closing "." line */
    void sendArticle(File a) throws IOException {
        byte[] b = Files.readAllBytes(a.toPath());
        int start = 0;
        while (start < b.length) {
            int end = start;
            while (end < b.length && b[end] != '\n') end++;
            int len = end - start;
            if (len > 0 && b[start + len - 1] == '\r') len--;
            if (len > 0 && b[start] == '.') out.write('.');
            out.write(b, start, len);
            out.write('\r');
            out.write('\n');
            start = end + 1;
        }
        reply(".");
    }

    /** The article's Subject header, or "" */
    static String subject(File a) throws IOException {
        if (!a.isFile()) return "";
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(a), "ISO-8859-1"));
        String l;
        String s = "";
        while ((l = r.readLine()) != null && l.length() > 0) {
            if (l.regionMatches(true, 0, "Subject: ", 0, 9)) s = l.substring(9);
        }
        r.close();
        return s;
    }

    /** One line per queued part: id, group, subject, item, size and part, tab-separated */
    void xqlist() throws IOException {
        String id = null;
        int part = 0;
        synchronized (queue) {
            for (Enumeration e = queue.elements(); e.hasMoreElements();) {
                String[] q = (String[])e.nextElement();
                part = q[0].equals(id) ? part + 1 : 1;
                id = q[0];
                File a = new File(new File(spool, q[1]), q[2]);
                reply("id=" + q[0] + "\tgroup=" + q[1] + "\tsubject=" + subject(a) + "\titem=" + q[2]
                    + "\tsize=" + a.length() + "\tpart=" + part);
            }
        }
        reply(".");
    }

    /** Removes the id's parts from the queue; false when it had none */
    boolean xqdelete(String id) {
        boolean found = false;
        synchronized (queue) {
            for (int i = queue.size() - 1; i >= 0; i--) {
                if (((String[])queue.elementAt(i))[0].equals(id)) {
                    queue.removeElementAt(i);
                    found = true;
                }
            }
        }
        return found;
    }
}

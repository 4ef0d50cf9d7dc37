package aldator;

import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

/**
 * Runs each test in a new user.home (without "Application Data"), with the news-server stand-in
 * from stubs/ and the program started as AldaTor.main starts it, and resets the static hub after.
 */
public abstract class AldaTorCase {
    static final String HOME = System.getProperty("user.home");
    static final String[] FILES = { "two-parts.bin", "one-part.bin", "uuencoded.bin" };
    static int homes = 0;

    Process server = null;
    final Vector serverLog = new Vector();

    @Before
    public void newHome() {
        File home = new File(HOME, "run" + (++homes) + "-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
    }

    @After
    public void reset() throws Exception {
        if (AldaTor.frame != null) {
            DownloadTableModel tm = model();
            for (int i = 0; tm != null && i < tm.size(); i++) tm.get(i).stop();
            for (Window w : Window.getWindows()) w.dispose();
        }
        if (AldaTor.log != null) AldaTor.log.close();
        AldaTor.connections = new Vector();
        AldaTor.queue = new Vector();
        AldaTor.settings = null;
        AldaTor.log = null;
        AldaTor.frame = null;
        if (server != null) server.destroy();
    }

    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** Starts stubs/NewsServer.java on port with the spool and, when given, a login */
    void startServer(int port, String spool, String... login) throws Exception {
        Vector cmd = new Vector();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("stubs/NewsServer.java");
        cmd.add("" + port);
        cmd.add(spool);
        for (String s : login) cmd.add(s);
        server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null;) serverLog.add(l);
            } catch (Exception ex) {
            }
        }).start();
        waitFor("the stand-in to listen", () -> serverLog.toString().contains("listening"));
    }

    /** How many commands the stand-in received that start with prefix */
    int received(String prefix) {
        int n = 0;
        for (Object l : serverLog.toArray()) if (((String)l).startsWith(prefix)) n++;
        return n;
    }

    /** Starts the program as main does and waits until its frame is shown */
    static void start(String... args) throws Exception {
        AldaTor.main(args);
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Starts the stand-in on the sample spool and the program against it */
    int startBoth(String... args) throws Exception {
        int port = freePort();
        startServer(port, "stubs/spool");
        String[] all = new String[args.length + 2];
        all[0] = "host=localhost";
        all[1] = "port=" + port;
        System.arraycopy(args, 0, all, 2, args.length);
        start(all);
        return port;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static DownloadTableModel model() {
        return (DownloadTableModel)AldaTor.frame.itemTable.getModel();
    }

    static String status() {
        return AldaTor.frame.statusBar.getText();
    }

    static boolean allDone() {
        DownloadTableModel tm = model();
        for (int i = 0; i < tm.size(); i++) {
            if (!tm.get(i).progressBar.getString().startsWith("done")) return false;
        }
        return tm.size() > 0;
    }

    /** The shown window of the type, or null */
    static <T extends Window> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) return type.cast(w);
        }
        return null;
    }

    static File appFile(String pathname, String name) {
        return new File(AldaTor.appFile(pathname, name));
    }

    static boolean sameAsOriginal(String name) throws Exception {
        File f = appFile("path.download", name);
        return f.exists() && java.util.Arrays.equals(Files.readAllBytes(f.toPath()),
            Files.readAllBytes(new File("stubs/originals", name).toPath()));
    }

    /** Every file of the sample spool is decoded and equals its original */
    static boolean allDecoded() throws Exception {
        for (String name : FILES) if (!sameAsOriginal(name)) return false;
        return true;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}

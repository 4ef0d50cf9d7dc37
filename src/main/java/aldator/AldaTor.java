/*
 * Starts the Swing client and keeps its shared static state: the settings, the log, the main
 * window, a pool of NNTP server objects and the download queue. Startup runs on the event thread.
 * It builds the window, loads settings from the application directory, sets up the log, download
 * and temp directories, applies command-line overrides and then refreshes the queue. The queue is
 * read from a serialized file, merged with the server's list when that file is over an hour old,
 * saved back and shown in the item table. connect hands out reserved servers from a pool capped by
 * nntp.max, and callers release them when done.
 */
package aldator;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class AldaTor {
    /**
     * Default pool size, used when nntp.max is missing or not a number; connect also writes it
     * back into the settings in that case.
     */
    public static final int MAX_CONNECTIONS =       5;
    public static final String APPLICATION =        "AldaTor";
    public static final String VERSION =            "1.0";
    /**
     * One hour in milliseconds; a Files.dat older than this makes refreshQueue fetch the list from
     * the server.
     */
    public static final long QUEUE_OLD_MILLIS =     3600000;
    
    /**
     * Pool of NNTPServer objects; connect reads and grows it only while synchronized on this
     * Vector.
     */
    static Vector connections =                     new Vector();
    /**
     * Holds QlistItem entries; loadQueue replaces it, downloadQueue appends to it, and saveQueue
     * writes all of it to Files.dat.
     */
    static Vector queue =                           new Vector();
    static ConfigFile settings =                    null;
    static LogFile log =                            null;
    static mainFrame frame =                        null;
    /**
     * False means the constructor validates the frame at its preset size instead of packing it.
     */
    static boolean packFrame =                      false;
    
    /**
     * Non-fatal errors reach the log only at DEBUG level, because LogFile.exception filters them.
     * fatal also opens a modal dialog, but the program keeps running.
     */
    public static void error(Exception ex, String text, boolean show, boolean fatal) {
        if (log != null) log.exception(text, ex, fatal);
        if (show) status(text+":"+ex.toString());
        if (fatal) JOptionPane.showMessageDialog(frame, text+":"+ex.toString());
    }
    
    public static void status(String text) {
        // frame must already exist, which init ensures by creating it first.
        frame.statusBar.setText(text);
    }
    
    /**
     * Returns a file inside the directory stored under setting pathname. When that setting is
     * unset, the default <user.home>/Application Data/AldaTor is stored and used. An empty name
     * yields the directory path with a trailing separator.
     */
    public static String appFile(String pathname, String name) {
        String path = null;
        
        if (settings != null) path = settings.getProperty(pathname);
        // Example: with no path setting and user.home /home/u on a "/" system, appFile("path",
        // "Files.dat") gives /home/u/Application Data/AldaTor/Files.dat.
        if (path == null) {
            path = System.getProperty("user.home")+System.getProperty("file.separator")+"Application Data"+System.getProperty("file.separator")+APPLICATION;
            if (settings != null) settings.setProperty(pathname, path);
        }
        
        return path+System.getProperty("file.separator")+name;
    }
    
    /**
     * Returns a reserved server, or null. With block false it returns null when every pooled
     * server is busy and the pool is full; with block true it polls every 100 ms until one is
     * released. The caller owns the reservation and must call release.
     */
    public static NNTPServer connect(boolean block) {
        NNTPServer server = null;
        int max;
        Enumeration e;
        
        synchronized (connections) {
            e = connections.elements();
            while (e.hasMoreElements()) {
                server = (NNTPServer)e.nextElement();
                // aquire fails on a server already in use, so the first idle server wins.
                if (server.aquire(0)) {                         // reserve server for later use
                    break;
                } else {
                    server = null;
                }
            }
            if (server == null) {
                try {
                    // A missing setting makes parseInt(null) throw NumberFormatException too, so
                    // both a missing and a bad value fall back to 5.
                    max = Integer.parseInt(settings.getProperty("nntp.max"));
                } catch (NumberFormatException ex) {
                    settings.setProperty("nntp.max", new Integer(MAX_CONNECTIONS).toString());
                    max = MAX_CONNECTIONS;
                }
                if (connections.size() < max) {
                    server = new NNTPServer();
                    connections.add(server);
                    // The new server is reserved while the lock is still held, so no other caller
                    // can take it first.
                    server.aquire(0);                           // reserve server for later use
                }
            }
        }
        // Reaching here means the pool is full, so the loop only waits for existing servers and
        // never adds one.
        while (server == null && block) {
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException ex) {
            }
            // The lock is taken per pass and not across the sleep, so other threads can release
            // and acquire meanwhile.
            synchronized (connections) {
                e = connections.elements();
                while (e.hasMoreElements()) {
                    server = (NNTPServer)e.nextElement();
                    if (server.aquire(0)) {                     // reserve server for later use
                        break;
                    } else {
                        server = null;
                    }
                }
            }
        }
        // Connecting happens outside the lock so a slow server does not block other callers. On
        // failure the error shows in the status bar and the reserved, unconnected server is still
        // returned.
        if (server != null && !server.connected() && settings.getProperty("nntp.host") != null && settings.getProperty("nntp.port") != null) {
            try {
                server.connect(settings.getProperty("nntp.host"), Integer.parseInt(settings.getProperty("nntp.port")));
            } catch (Exception ex) {
                error(ex, "Connecting", true, false);
            }
        }
        // Login runs on every hand-out while both name and password are set, including servers
        // that logged in before. A failed login is reported but still returns the server.
        if (server != null && settings.getProperty("nntp.user.name") != null && settings.getProperty("nntp.user.pass") != null) {
            try {
                server.login(settings.getProperty("nntp.user.name"), settings.getProperty("nntp.user.pass"));
            } catch (Exception ex) {
                error(ex, "Loging in", true, false);
            }
        }
        return server;
    }
    
    /**
     * File.lastModified is 0 for a missing file, so a first run always counts as stale and
     * downloads. Example: a file saved 90 minutes ago gives 5400000 > 3600000, so the list is
     * fetched.
     */
    public static void refreshQueue() {
        File f = new File(appFile("path", "Files.dat"));
        
        loadQueue();
        if (System.currentTimeMillis()-f.lastModified() > QUEUE_OLD_MILLIS) {
            downloadQueue();
        }
        renderFiles();
    }
    
    public static synchronized void loadQueue() {
        try {
            // A missing or unreadable file leaves the current queue as it was and is logged only
            // at DEBUG level.
            ObjectInputStream o = new ObjectInputStream(new FileInputStream(new File(appFile("path", "Files.dat"))));
            try {
                queue = (Vector)o.readObject();
            } finally {
                o.close();
            }
        } catch (Exception ex) {
            log.exception("Reading queue file", ex, false);
        }
        status(queue.size()+" Entries loaded");
    }
    
    /**
     * Adds only server items whose id is not already queued, then saves. connect(false) never
     * waits, so nothing is fetched when all servers are busy. A server that did not connect is
     * released, and the error it reported stays in the status bar.
     */
    public static synchronized void downloadQueue() {
        NNTPServer server = connect(false);
        Vector sfiles = null;
        boolean add;
        
        if (server != null && server.connected()) {
            try {
                sfiles = server.xqlist();
            } catch (Exception ex) {
                error(ex, "Retrieving queue", true, false);
            } finally {
                // Released in finally so a failed listing still frees the pool slot.
                server.release();
            }
            if (sfiles != null) {
                Enumeration e = sfiles.elements();
                while (e.hasMoreElements()) {
                    QlistItem item = (QlistItem)e.nextElement();
                    add = true;
                    Enumeration f = queue.elements();
                    while (f.hasMoreElements()) {
                        // Linear scan by id. Because new items join queue inside the outer loop,
                        // repeated ids within the server's own list are also added only once.
                        if (item.id.compareTo(((QlistItem)f.nextElement()).id) == 0) {
                            add = false;
                            break;
                        }
                    }
                    if (add) queue.add(item);
                }
                saveQueue();
                status(queue.size()+" Entries loaded");
            }
        } else if (server != null) {
            server.release();
        }
    }
    
    public static synchronized void saveQueue() {
        try {
            // Overwrites Files.dat with the whole queue. Failures are logged at DEBUG level only
            // and are not shown.
            ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(new File(appFile("path", "Files.dat"))));
            try {
                o.writeObject(queue);
            } finally {
                o.close();
            }
        } catch (IOException ex) {
            error(ex, "Saving queue", false, false);
        }
    }
    
    /**
     * Rebuilds the table from queue with one Download per item, fits the columns to the viewport
     * width and installs a progress-bar renderer.
     */
    public static synchronized void renderFiles() {
        DownloadTableModel tm = null;
        
        try {
            // The cast throws when the table has a model of another class, and the catch turns
            // that into building a new DownloadTableModel.
            tm = (DownloadTableModel)frame.itemTable.getModel();
        } catch (Exception ex) {
            tm = null;
        }
        if (tm == null) {
            tm = new DownloadTableModel(frame.itemTable);
        }
        tm.clear();
        Enumeration e = queue.elements();
        while (e.hasMoreElements()) {
            tm.add(new Download((QlistItem)e.nextElement()));
        }
        tm.sizeToFit(frame.scrollPane.getViewport().getViewSize().width);
        
        // Bars run from 0 to 100. The row height follows the bar's preferred height so the bars
        // are not clipped.
        ProgressBarRenderer pbr = new ProgressBarRenderer(0, 100);
        pbr.setStringPainted(true);
        pbr.setBorderPainted(true);
        frame.itemTable.setDefaultRenderer(JProgressBar.class, pbr);
        frame.itemTable.setRowHeight((int)pbr.getPreferredSize().getHeight());
    }
    
    /**
     * Order matters: frame comes before anything that calls status, and initPaths comes before the
     * arguments, so the log exists when debug=true sets its level.
     */
    public static void init(String[] args) {
        int i;
        String[] arg;
        
        frame =  new mainFrame();
        
        // load up ini file
        new File(appFile("path","")).mkdirs();
        // settings is still null when this path is built, so the config is always read from the
        // default directory, whatever path value the file holds.
        settings = new ConfigFile(appFile("path", "AldaTor.ini"));
        // A failed load leaves the settings empty; initPaths and connect then fill in defaults.
        if (!settings.load()) {
            error(settings.error, "Loading config", false, false);
        }
        initPaths();
        
        // process arguments
        for( i = 0; i < args.length; i++ ){
            // Only exact key=value pairs count. For example, "pass=a=b" splits into three parts
            // and is ignored, as are unknown keys.
            arg = args[i].split("=");
            if( arg.length == 2 ){
                if( arg[0].equals("host") ) {
                    settings.setProperty("nntp.host", arg[1]);
                } else if( arg[0].equals("port") ) {
                    settings.setProperty("nntp.port", arg[1]);
                } else if( arg[0].equals("user") ) {
                    settings.setProperty("nntp.user.name", arg[1]);
                } else if( arg[0].equals("pass") ){
                    settings.setProperty("nntp.user.pass", arg[1]);
                } else if( arg[0].equals("debug") && arg[1].equals("true")) {
                    // DEBUG is the level at which non-fatal errors reach the log.
                    log.setLevel(log.DEBUG);
                }
            }
        }
        
        // The overrides are already in settings, so the first download uses them, and close saves
        // them to the config.
        refreshQueue();
    }
    
    /**
     * Fills any missing path.temp, path.log and path.download with subfolders of the app
     * directory, then hands each to a setter that normalizes it, creates the folder and, for the
     * log, opens the file.
     */
    public static void initPaths() {
        if (settings != null) {
            if (settings.getProperty("path.temp") == null)          settings.setProperty("path.temp", appFile("path", "temp"));
            if (settings.getProperty("path.log") == null)           settings.setProperty("path.log", appFile("path", "log"));
            if (settings.getProperty("path.download") == null)      settings.setProperty("path.download", appFile("path", "download"));
        }
        // appFile with an empty name ends in a separator, and the setter's File.getPath drops it.
        // For example, ".../AldaTor/log/" is stored as ".../AldaTor/log".
        setPathLog(appFile("path.log", ""));
        setPathMisc("path.download", appFile("path.download", ""));
        setPathMisc("path.temp", appFile("path.temp", ""));
    }
    
    /**
     * Saves only the config before exiting the JVM; the queue is written by its own saveQueue
     * calls.
     */
    public static void close() {
        saveSettings();
        System.exit(0);
    }
    
    /**
     * Normalizes and stores the log directory, creates it, and points the log at AldaTor.log
     * inside it. mkdir creates only the last directory level. An unchanged directory keeps the
     * open log.
     */
    public static synchronized void setPathLog(String _path) {
        File file;
        
        if (settings == null) return;
        
        file = new File(_path);
        _path = file.getPath();
        // The first call, with log still null, always goes on so a log gets created.
        if (log != null && _path.equals(settings.getProperty("path.log"))) return;
        
        settings.setProperty("path.log", _path);
        // The folder is created before the log opens so the log file can be created inside it.
        file.mkdir();
        
        if (log == null) {
            // appFile reads the path.log value just stored, so the log file lands in the new
            // folder.
            log = new LogFile(appFile("path.log", "AldaTor.log"));
        } else {
            log.close();
            log.assign(appFile("path.log", "AldaTor.log"));
        }
        // If opening fails, error's log.exception returns at once because there is no writer, so
        // the message reaches only the status bar.
        if (!log.open()) error(log.error, "Writing log file", true, false);
    }
    
    /**
     * Stores the normalized folder under the given setting and creates its last level.
     */
    public static synchronized void setPathMisc(String pathname, String _path) {
        File file;
        
        if (settings == null) return;
        
        file = new File(_path);
        _path = file.getPath();
        if (settings.getProperty(pathname) == _path) return;
        
        settings.setProperty(pathname, _path);
        file.mkdir();
    }
    
    /**
     * Only updates settings. Host and port take effect when connect next opens an unconnected
     * server, login details on the next hand-out, and nothing reaches disk until saveSettings.
     */
    public static synchronized void setNntpDetails(String _host, String _port, String _user, String _pass, String _max) {
        settings.setProperty("nntp.host", _host);
        settings.setProperty("nntp.port", _port);
        settings.setProperty("nntp.user.name", _user);
        settings.setProperty("nntp.user.pass", _pass);
        settings.setProperty("nntp.max", _max);
    }
    
    public static void saveSettings() {
        if (settings != null) {
            settings.store(APPLICATION+" "+VERSION);
            status("Config saved");
        }
    }
    
    /**
     * Runs init, sizes the window, centres it on the screen and shows it.
     */
    private AldaTor(String[] args) {
        init(args);
        
        //Validate frames that have preset sizes
        //Pack frames that have useful preferred size info, e.g. from their layout
        if (packFrame) {
            frame.pack();
        } else {
            frame.validate();
        }
        //Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();
        // Clamping keeps the centring offsets from going negative. Example: on a 1280x800 screen,
        // a 1000x900 frame is clamped to 1000x800 and placed at (140, 0).
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        frame.setVisible(true);
        
        try {
            jbInit();
        } catch(Exception ex) {
            error(ex, "jbInit failed", true, true);
        }
    }
    
    public static void main(final String[] args) {
        // All startup work, including any first queue download, runs on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // If the system look and feel fails, the trace is printed and the default look
                    // is kept.
                    UIManager.setLookAndFeel(
                        UIManager.getSystemLookAndFeelClassName());
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                
                new AldaTor(args);
            }
        });
    }
    
    private void jbInit() throws Exception {
    }
}

/*
 * Tests of the main frame's menus and dialogs against the running program: setup Ok and Cancel,
 * Delete, Disconnect and closing the window. Each test checks both what the program keeps
 * (settings, rows, files) and what the news server logged. openSetup clicks the Setup item through
 * invokeLater and then polls until the dialog is shown, so the test thread is never held by the
 * click.
 */
package aldator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.Permission;
import java.util.Enumeration;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class MainFrameTest extends AldaTorCase {
    @Test
    public void setupShowsTheStoredLoginOkKeepsItAndCancelDiscards() throws Exception {
        // The login arguments are what the setup fields must show; debug=true gives the log
        // content at start, so a later test can see whether Ok emptied it.
        startBoth("user=alice", "pass=secret", "debug=true");
        File log = appFile("path.log", "AldaTor.log");
        assertTrue(log.length() > 0);
        setupDialog d = openSetup();
        assertEquals("alice", d.nntpUser.getText());
        assertEquals("secret", d.nntpPass.getText());
        onEdt(() -> d.okButton.doClick());
        assertEquals("alice", AldaTor.settings.getProperty("nntp.user.name"));
        assertEquals("secret", AldaTor.settings.getProperty("nntp.user.pass"));
        assertTrue("an unchanged log folder emptied the log", log.length() > 0);

        setupDialog e = openSetup();
        onEdt(() -> {
            e.nntpHost.setText("elsewhere");
            e.nntpUser.setText("bob");
            e.cancelButton.doClick();
        });
        // Cancel keeps the stored host and user although both fields were edited.
        assertEquals("localhost", AldaTor.settings.getProperty("nntp.host"));
        assertEquals("alice", AldaTor.settings.getProperty("nntp.user.name"));

        // A log folder that cannot be made is reported, and Ok still stores the settings.
        setupDialog f = openSetup();
        String missing = new File(System.getProperty("user.home"), "no/such/log").getPath();
        onEdt(() -> {
            f.pathLog.setText(missing);
            f.okButton.doClick();
        });
        // The status begins with Config saved and the dialog is gone, so the path that could not
        // be made is stored all the same.
        assertTrue(status(), status().startsWith("Config saved"));
        assertEquals(null, showing(setupDialog.class));
        assertEquals(missing, AldaTor.settings.getProperty("path.log"));
    }

    @Test
    public void partsFailedForATempFolderThatCannotBeMadeAreFetchedOnceSetupFixesIt() throws Exception {
        startBoth();
        // The working temp folder is kept so the second setup can restore it.
        String temp = AldaTor.settings.getProperty("path.temp");
        setupDialog d = openSetup();
        onEdt(() -> {
            d.pathTemp.setText(new File(System.getProperty("user.home"), "no/such/temp").getPath());
            d.okButton.doClick();
            AldaTor.frame.goButton.doClick();
        });
        // All five parts are requested, yet none can be written, and the status reports the
        // failure.
        waitFor("the failures", () -> received("ARTICLE ") == 5 && status().startsWith("Download failed"));

        setupDialog e = openSetup();
        onEdt(() -> {
            e.pathTemp.setText(temp);
            e.okButton.doClick();
            AldaTor.frame.goButton.doClick();
        });
        // The parts that failed before are fetched again and decoded once the folder exists.
        waitFor("every row done and decoded", () -> allDone() && allDecoded());
    }

    @Test
    public void deleteRemovesTheEntryForGood() throws Exception {
        int port = startBoth();
        File temp = appFile("path.temp", "1_1");
        temp.createNewFile();
        onEdt(() -> {
            AldaTor.frame.itemTable.setRowSelectionInterval(0, 0);
            // Delete removes row 0 and clears the selection at once; the XQDELETE for id 1
            // follows, and the id's part file 1_1 is removed.
            AldaTor.frame.popupDelete.doClick();
            assertEquals(2, AldaTor.frame.itemTable.getRowCount());
            assertFalse(AldaTor.frame.itemTable.isRowSelected(0));
        });
        waitFor("XQDELETE", () -> received("XQDELETE 1") == 1);
        assertFalse(temp.exists());

        onEdt(() -> {
            AldaTor.frame.itemTable.setRowSelectionInterval(1, 1);
            AldaTor.frame.refreshButton.doClick();
            // The rows are new, so no selection points past them.
            assertEquals(-1, AldaTor.frame.itemTable.getSelectionModel().getMaxSelectionIndex());
        });
        assertEquals(2, model().size());
        // The old second row comes first, and a fresh client's XQLIST also gives two ids, so the
        // delete reached the server's queue and not only the table.
        assertEquals("one-part.bin", model().get(0).getFilename());
        NNTPServer nntp = new NNTPServer();
        nntp.connect("localhost", port);
        assertEquals(2, nntp.xqlist().size());
    }

    @Test
    public void disconnectClosesIdleConnectionsAndTheNextRefreshConnects() throws Exception {
        int port = startBoth();
        // Disconnect sends QUIT on the idle connection and leaves every pooled connection closed.
        onEdt(() -> AldaTor.frame.fileDisconnect.doClick());
        waitFor("QUIT", () -> received("QUIT") == 1);
        for (Enumeration e = AldaTor.connections.elements(); e.hasMoreElements();) {
            assertFalse(((NNTPServer)e.nextElement()).connected());
        }

        // Files.dat is removed before each refresh so that the refresh goes to the server; the
        // second XQLIST shows that a closed connection is opened again.
        appFile("path", "Files.dat").delete();
        onEdt(() -> AldaTor.frame.refreshButton.doClick());
        waitFor("a second XQLIST", () -> received("XQLIST") == 2);
        assertEquals(3, model().size());

        // After the server went away, Disconnect still closes the dead connection.
        server.destroy();
        // Restarting the server on the same port leaves the pooled connection dead; Disconnect
        // reports the IOException and still drops it, as the later refresh reaches the new server.
        server.waitFor();
        serverLog.clear();
        startServer(port, "stubs/spool");
        onEdt(() -> AldaTor.frame.fileDisconnect.doClick());
        assertTrue(status(), status().startsWith("Disconnecting:java.io.IOException"));
        appFile("path", "Files.dat").delete();
        onEdt(() -> AldaTor.frame.refreshButton.doClick());
        waitFor("XQLIST on a new connection", () -> received("XQLIST") == 1);
    }

    @Test
    public void closingTheWindowSavesTheSettingsForTheNextStart() throws Exception {
        startBoth("user=alice", "pass=secret");
        String port = AldaTor.settings.getProperty("nntp.port");
        // this_windowClosing ends the JVM; throwing on exitVM turns that exit into an exception,
        // so the test can go on after the settings are written.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
                if (perm.getName().startsWith("exitVM")) throw new SecurityException("exit");
            }
        });
        try {
            AldaTor.frame.this_windowClosing(null);
            fail("did not exit");
        } catch (SecurityException ex) {
        } finally {
            System.setSecurityManager(null);
        }

        // Clearing the static settings makes start read them back, so the port, user and three
        // rows must come from what closing saved.
        AldaTor.settings = null;
        AldaTor.frame.dispose();
        start();
        assertEquals(port, AldaTor.settings.getProperty("nntp.port"));
        assertEquals("alice", AldaTor.settings.getProperty("nntp.user.name"));
        assertEquals(3, model().size());
    }

    static setupDialog openSetup() throws Exception {
        // invokeLater returns at once, so the test thread can poll for the dialog while the click
        // runs on the event thread.
        SwingUtilities.invokeLater(() -> AldaTor.frame.fileSetup.doClick());
        waitFor("the setup dialog", () -> showing(setupDialog.class) != null);
        return showing(setupDialog.class);
    }
}

/*
 * Checks start-up as main runs it. With nothing listening on the port, the frame still shows, the
 * host and port arguments are stored, and the connect failure goes to both the status bar and the
 * log. The About item opens a box with the name and version, which OK disposes.
 */
package aldator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class StartTest extends AldaTorCase {
    @Test
    public void startWithTheServerDownReportsItAndGoesOn() throws Exception {
        int port = freePort();
        start("host=localhost", "port=" + port, "debug=true");

        assertTrue(AldaTor.frame.isVisible());
        assertEquals("localhost", AldaTor.settings.getProperty("nntp.host"));
        assertEquals("" + port, AldaTor.settings.getProperty("nntp.port"));
        // The failure is shown as text and start returns normally, with no rows loaded.
        assertTrue(status(), status().startsWith("Connecting:java.net.ConnectException"));
        String log = new String(Files.readAllBytes(appFile("path.log", "AldaTor.log").toPath()));
        assertTrue(log, log.contains("(Connecting) java.net.ConnectException"));
        assertEquals(0, AldaTor.frame.itemTable.getRowCount());
    }

    @Test
    public void aboutShowsNameAndVersionAndOkClosesIt() throws Exception {
        start();
        SwingUtilities.invokeLater(() -> AldaTor.frame.helpAbout.doClick());
        waitFor("the about box", () -> showing(mainFrame_AboutBox.class) != null);
        mainFrame_AboutBox box = showing(mainFrame_AboutBox.class);
        assertEquals("AldaTor 1.0", box.label1.getText());

        onEdt(() -> box.button1.doClick());
        waitFor("the about box to close", () -> showing(mainFrame_AboutBox.class) == null);
        // isDisplayable turns false only once the dialog is disposed, not merely hidden.
        assertFalse(box.isDisplayable());
    }
}

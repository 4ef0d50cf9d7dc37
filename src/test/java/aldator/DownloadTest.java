package aldator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class DownloadTest extends AldaTorCase {
    static final String[] FILES = { "two-parts.bin", "one-part.bin", "uuencoded.bin" };

    @Test
    public void goDownloadsEveryPartOnceAndDecodesEveryFile() throws Exception {
        startBoth();
        waitFor("three rows", () -> model().size() == 3);

        onEdt(() -> AldaTor.frame.goButton.doClick());
        waitFor("every row done and decoded", () -> allDone() && allDecoded());
        assertEquals(5, received("ARTICLE "));
    }

    @Test
    public void toolbarStopPausesEveryRowAndGoResumes() throws Exception {
        startBoth();
        onEdt(() -> {
            AldaTor.frame.goButton.doClick();
            AldaTor.frame.stopButton.doClick();
        });
        Thread.sleep(1000);
        assertEquals(0, received("ARTICLE "));
        assertEquals("none (0%)", model().get(0).progressBar.getString());

        onEdt(() -> AldaTor.frame.goButton.doClick());
        waitFor("every row done and decoded", () -> allDone() && allDecoded());
    }

    @Test
    public void popupStopThenStartResumesTheRow() throws Exception {
        startBoth();
        onEdt(() -> {
            AldaTor.frame.itemTable.setRowSelectionInterval(2, 2);
            AldaTor.frame.popupStart.doClick();
            AldaTor.frame.popupStop.doClick();
            AldaTor.frame.popupStart.doClick();
        });
        waitFor("the row done and decoded", () -> model().get(2).progressBar.getString().startsWith("done")
            && sameAsOriginal("uuencoded.bin"));

        // Start on a selection with the finished row leaves that row and starts the others.
        onEdt(() -> {
            AldaTor.frame.itemTable.setRowSelectionInterval(0, 2);
            AldaTor.frame.popupStart.doClick();
        });
        waitFor("every row done and decoded", () -> allDone() && allDecoded());
    }

    @Test
    public void uuPartsAreDecodedInOrderWhenALaterPartIsOnDiskFirst() throws Exception {
        startBoth();
        // The second part as it was received in an earlier run: CRLF line ends and the closing "."
        String article = new String(Files.readAllBytes(new File("stubs/spool/alt.binaries.aldator/5").toPath()),
            "ISO-8859-1");
        write(appFile("path.temp", "3_2"), article.replace("\n", "\r\n") + ".\r\n");

        onEdt(() -> AldaTor.frame.goButton.doClick());
        waitFor("every row done and decoded", () -> allDone() && allDecoded());
        assertEquals(4, received("ARTICLE "));
    }

    @Test
    public void articleWithoutBinaryPartIsReportedAndTheOthersGoOn() throws Exception {
        File spool = new File(System.getProperty("user.home"), "spool");
        File group = new File(spool, "alt.test");
        group.mkdirs();
        write(new File(group, "1"), "Subject: \"notes.txt\"\n\nJust text.\n");
        Files.copy(new File("stubs/spool/alt.binaries.aldator/3").toPath(), new File(group, "2").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        write(new File(spool, "queue"), "7 alt.test 1\n2 alt.test 2\n");
        int port = freePort();
        startServer(port, spool.getPath());
        start("host=localhost", "port=" + port);

        onEdt(() -> AldaTor.frame.goButton.doClick());
        waitFor("the error", () -> status().endsWith("No binary part found in message."));
        waitFor("the other file", () -> model().get(1).progressBar.getString().startsWith("done")
            && sameAsOriginal("one-part.bin"));
    }

    @Test
    public void refreshWithTheServerDownLeavesThePoolUsable() throws Exception {
        int port = freePort();
        start("host=localhost", "port=" + port);
        onEdt(() -> {
            for (int i = 0; i < 6; i++) AldaTor.frame.refreshButton.doClick();
        });
        assertEquals(0, model().size());

        startServer(port, "stubs/spool");
        onEdt(() -> AldaTor.frame.fileConnect.doClick());
        assertEquals(3, model().size());
        assertEquals("3 Entries loaded", status());
    }

    @Test
    public void yEncNameOutsideTheDownloadFolderIsRefused() throws Exception {
        File dir = new File(System.getProperty("user.home"), "download");
        dir.mkdirs();
        File article = new File(System.getProperty("user.home"), "article");
        write(article, "=ybegin line=128 size=1 name=../escaped.bin\r\n+\r\n=yend size=1\r\n");
        try {
            new yEncDecoder().decode(new RandomAccessFile(article, "r"), dir.getPath());
            fail("name outside the folder accepted");
        } catch (DecodeException ex) {
            assertEquals("Invalid destination filename.", ex.getMessage());
        }
        assertFalse(new File(dir.getParentFile(), "escaped.bin").exists());
    }

    static boolean allDecoded() throws Exception {
        for (String name : FILES) if (!sameAsOriginal(name)) return false;
        return true;
    }

    static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }
}

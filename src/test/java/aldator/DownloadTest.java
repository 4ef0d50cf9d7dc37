/*
 * End-to-end download tests. Most start the news server from stubs and the program, drive the
 * frame's buttons and popup items on the event thread, and poll the rows, status bar and download
 * folder until each file matches its original. Some first seed the temp folder or write their own
 * spool to reach resume, ordering and error paths; one calls yEncDecoder directly.
 */
package aldator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

public class DownloadTest extends AldaTorCase {
    @Test
    public void goDownloadsEveryPartOnceAndDecodesEveryFile() throws Exception {
        startBoth();
        // The sample queue holds three files, so three rows show that the list is in before the
        // temp folder is seeded.
        waitFor("three rows", () -> model().size() == 3);
        // An empty part, as an interrupted run leaves it, is fetched again.
        appFile("path.temp", "1_1").createNewFile();

        onEdt(() -> AldaTor.frame.goButton.doClick());
        waitFor("every row done and decoded", () -> allDone() && allDecoded());
        // Five is the spool's total part count (2 + 1 + 2); the count shows that the empty 1_1 is
        // fetched again and that no part is fetched twice.
        assertEquals(5, received("ARTICLE "));
    }

    @Test
    public void toolbarStopPausesEveryRowAndGoResumes() throws Exception {
        startBoth();
        // Go and Stop run in one event-thread task, so nothing else runs on that thread between
        // them; a second later no ARTICLE has been sent and row 0 still reads none (0%).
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
        // Row 2 is the uuencoded file; Start, Stop and Start in one task check that a stopped row
        // can be restarted at once.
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
        write(appFile("path.temp", "3_2"), article(5).replace("\n", "\r\n") + ".\r\n");

        onEdt(() -> AldaTor.frame.goButton.doClick());
        waitFor("every row done and decoded", () -> allDone() && allDecoded());
        // Four, not five, because 3_2 is already on disk; the file still equals its original, so
        // part 1 is put before it.
        assertEquals(4, received("ARTICLE "));
    }

    @Test
    public void articleWithoutBinaryPartIsReportedAndTheOthersGoOn() throws Exception {
        // The queue makes article 1, plain text, item 7 and article 2, a copy of sample article 3
        // (one-part.bin), item 2.
        startOnSpool("7 alt.test 1\n2 alt.test 2\n", "Subject: \"notes.txt\"\n\nJust text.\n", article(3));

        onEdt(() -> AldaTor.frame.goButton.doClick());
        waitFor("the error", () -> status().endsWith("No binary part found in message."));
        waitFor("the other file", () -> model().get(1).progressBar.getString().startsWith("done")
            && sameAsOriginal("one-part.bin"));
    }

    @Test
    public void yEncPartWithoutItsEndLineIsReported() throws Exception {
        // Removing the =yend line leaves a yEnc body that never closes.
        startOnSpool("2 alt.test 1\n", article(3).replaceAll("\n=yend[^\n]*", ""));

        onEdt(() -> AldaTor.frame.goButton.doClick());
        waitFor("the error", () -> status().endsWith("Binary part not completely decoded."));
    }

    @Test
    public void yEncNameWithSpacesAndEqualsSignsIsKeptWhole() throws Exception {
        // The name after name= holds spaces and an = sign and must be kept whole; the data byte
        // '+' (43) decodes to 1 because yEnc subtracts 42.
        startOnSpool("5 alt.test 1\n", "Subject: a=b \"my file=1.bin\" yEnc (1/1)\n\n"
            + "=ybegin line=128 size=1 name=my file=1.bin\n+\n=yend size=1\n");

        onEdt(() -> AldaTor.frame.goButton.doClick());
        waitFor("the row done", () -> model().get(0).progressBar.getString().startsWith("done"));
        File f = appFile("path.download", "my file=1.bin");
        waitFor("the decoded file", () -> f.length() == 1);
        assertEquals(1, Files.readAllBytes(f.toPath())[0]);
    }

    @Test
    public void refreshWithTheServerDownLeavesThePoolUsable() throws Exception {
        int port = freePort();
        // Nothing listens on the free port yet, so every refresh fails; after the server starts on
        // that port, Connect must still load the three items.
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
            // A ../ name must raise DecodeException and leave no file outside dir.
            new yEncDecoder().decode(new RandomAccessFile(article, "r"), dir.getPath());
            fail("name outside the folder accepted");
        } catch (DecodeException ex) {
            assertEquals("Invalid destination filename.", ex.getMessage());
        }
        assertFalse(new File(dir.getParentFile(), "escaped.bin").exists());
    }

    /** Starts the stand-in on the articles, numbered from 1 in alt.test, and the program against it */
    void startOnSpool(String queue, String... articles) throws Exception {
        File spool = new File(System.getProperty("user.home"), "spool");
        File group = new File(spool, "alt.test");
        group.mkdirs();
        for (int i = 0; i < articles.length; i++) write(new File(group, "" + (i + 1)), articles[i]);
        write(new File(spool, "queue"), queue);
        int port = freePort();
        startServer(port, spool.getPath());
        start("host=localhost", "port=" + port);
    }

    /** An article of the sample spool */
    static String article(int number) throws Exception {
        // ISO-8859-1 maps each byte to one char, so articles pass through String and write
        // unchanged.
        return new String(Files.readAllBytes(new File("stubs/spool/alt.binaries.aldator/" + number).toPath()),
            "ISO-8859-1");
    }

    static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }
}

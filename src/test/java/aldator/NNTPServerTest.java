/*
 * Drives NNTPServer directly against the news server from stubs, started with a login, over a new
 * connection for each test. The tests cover how XQLIST lines become items and parts, how refused
 * replies become NNTPException, and how XQDELETE removes an id.
 */
package aldator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The client's protocol against the stand-in on the sample spool, with a login */
public class NNTPServerTest extends AldaTorCase {
    NNTPServer nntp = new NNTPServer();

    @Before
    public void connect() throws Exception {
        int port = freePort();
        // With the user and password given, the server answers 480 to commands before login, so
        // each test logs in first.
        startServer(port, "stubs/spool", "alice", "secret");
        nntp.connect("localhost", port);
    }

    @Test
    public void xqlistGivesOneItemPerFileWithItsParts() throws Exception {
        nntp.login("alice", "secret");
        Vector items = nntp.xqlist();

        assertEquals(3, items.size());
        String[] names = { "two-parts.bin", "one-part.bin", "uuencoded.bin" };
        int[] parts = { 2, 1, 2 };
        // article runs across items because the sample queue numbers articles 1 to 5 in item
        // order: 1 and 2, then 3, then 4 and 5.
        int article = 1;
        for (int i = 0; i < 3; i++) {
            QlistItem item = (QlistItem)items.elementAt(i);
            assertEquals("" + (i + 1), item.id);
            assertEquals(parts[i], item.parts.size());
            for (int p = 0; p < parts[i]; p++, article++) {
                QlistItemPart part = (QlistItemPart)item.parts.elementAt(p);
                assertTrue(part.subject, part.subject.contains("\"" + names[i] + "\""));
                assertEquals("alt.binaries.aldator", part.group);
                assertEquals(article, part.item);
                assertEquals(p + 1, part.number);
                // The server reports the spool file's length, not the sent size with CRLF and
                // dot-stuffing, so bytes must equal it.
                assertEquals(new File("stubs/spool/alt.binaries.aldator/" + article).length(), part.bytes);
            }
        }
    }

    @Test
    public void refusedLoginUnknownGroupAndUnknownArticleThrow() throws Exception {
        try {
            nntp.login("alice", "wrong");
            fail("wrong password accepted");
        } catch (NNTPException ex) {
        }
        nntp.login("alice", "secret");
        try {
            nntp.group("alt.binaries.missing");
            fail("unknown group accepted");
        } catch (NNTPException ex) {
        }
        nntp.group("alt.binaries.aldator");
        try {
            nntp.article(99, new DownloadFile(new QlistItemPart(), "unused"));
            fail("unknown article accepted");
        } catch (NNTPException ex) {
        }
    }

    @Test
    public void xqdeleteRemovesTheIdFromTheNextXqlist() throws Exception {
        nntp.login("alice", "secret");
        nntp.xqdelete("2");

        Vector items = nntp.xqlist();
        assertEquals(2, items.size());
        assertEquals("1", ((QlistItem)items.elementAt(0)).id);
        assertEquals("3", ((QlistItem)items.elementAt(1)).id);
        try {
            // A second delete throws because the id has no parts left, so the server answers 430.
            nntp.xqdelete("2");
            fail("deleted twice");
        } catch (NNTPException ex) {
        }
    }
}

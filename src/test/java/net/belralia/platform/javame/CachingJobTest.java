package net.belralia.platform.javame;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import net.belralia.client.ClientUtils;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A second start draws its payloads from the RMS caches; after a few pages and a client error
 * (which flushes the caches) a third start still shows its page; the ping timer fires as the JAD sets.
 */
public class CachingJobTest {

    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    /** binu started in this JVM with its RMS in files; waits until it shows page 1; returns the log size before. */
    static int start(ClientRun run) throws Exception {
        int at = run.logSize();
        run.startClient("--rms", "file");
        run.waitAfter(at, "recv shown page=1");
        Thread.sleep(2000); // the storage thread writes the payloads to RMS
        return at;
    }

    /** The MIDlet closed, as the phone window's close does. */
    static void close(ClientRun run, int connection) throws Exception {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        run.waitFor("disconnect #" + connection);
    }

    /** Page 1 as pages.txt draws it: the header's colour and text glyphs. */
    static void assertHomePage(ClientRun run) throws Exception {
        assertEquals(ClientUtils.packTriple(0, 1, 6), run.pixel(100, 2));
        assertTrue("text drawn", run.glyphIn(6, 30, 60, 44));
    }

    @Test
    public void secondStartDrawsPayloadsFromTheRmsCaches() throws Exception {
        File home = new File("target/home-caching").getAbsoluteFile();
        delete(home);
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        ClientRun run = new ClientRun(null);
        try {
            start(run);
            assertTrue(run.waitFor("sent page=1 .*").contains(" 0 payloads left to the client's cache"));
            close(run, 1);

            int second = start(run);
            run.waitAfter(second, "sent login-reply status=1 cache-reason=0 .*");
            run.waitAfter(second, "sent page=1 .* 5 payloads left to the client's cache.*");
            assertHomePage(run);
            for (String line : run.serverLog) {
                assertFalse(line, line.startsWith("recv fetch payloads"));
            }
            // Ping-Init-Delay-Secs 5, Ping-Period-Secs 10: the timings reports of the Heartbeat
            run.waitFor("recv timings id=1 entries=.*");

            // pages 2, 1, 10 and 14, whose export fails ("Contacts are not available.": the client's
            // recovery flushes its caches), OK on the alert, then the MIDlet is closed
            int[] keys = { Canvas.KEY_NUM1, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM4 };
            String[] then = { "recv shown page=2", "recv shown page=1", "recv shown page=10", "recv request type=2 action=10" };
            for (int i = 0; i < keys.length; i++) {
                int at = run.logSize();
                run.key(keys[i]);
                run.waitAfter(at, then[i]);
                Thread.sleep(2000);
            }
            run.command(Command.OK);
            close(run, 2);

            // the third start fetches the flushed payloads while it lays the page out (issue 10: the
            // worker thread ran its poll inside its own lock and the two deadlocked)
            int third = start(run);
            run.waitAfter(third, "recv fetch payloads=.*");
            assertHomePage(run);
        } finally {
            run.stop();
        }
    }
}

package net.belralia.platform.javame;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import net.belralia.client.ClientUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The server's commands, from the home page's key 6 (pages 40-45 and 7 of pages.txt): an advert
 * on a link, a page push, a reset of the client's stores, and the recovery from a client error.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerCommandsTest {

    static ClientRun run;

    @BeforeClass
    public static void start() throws Exception {
        run = new ClientRun();
        run.waitFor("recv shown page=1");
        key(Canvas.KEY_NUM6, "recv shown page=40");
    }

    @AfterClass
    public static void stop() {
        run.stop();
    }

    /** Presses a key, waits for the server's log line that follows and the drawing; the log's size before. */
    static int key(int code, String regex) throws Exception {
        int n = run.logSize();
        run.key(code);
        run.waitAfter(n, regex);
        Thread.sleep(1000);
        return n;
    }

    @Test
    public void a_linkWithAnAdvertShowsTheAdvertWhenDueAndItsPageWhenNot() throws Exception {
        key(Canvas.KEY_NUM1, "recv shown page=7");
        assertEquals(ClientUtils.packTriple(6, 6, 0), run.pixel(100, 2));
        key(Canvas.KEY_NUM2, "recv shown page=40");
        // the playlist's 60 s gap has not passed: the link's own page
        key(Canvas.KEY_NUM1, "recv shown page=41");
        assertEquals(ClientUtils.packTriple(0, 5, 0), run.pixel(100, 2));
        key(Canvas.KEY_NUM1, "recv shown page=40");
    }

    @Test
    public void b_pushedPageIsDrawnWithoutAKeyPress() throws Exception {
        run.waitAfter(key(Canvas.KEY_NUM2, "recv shown page=42"), "recv shown page=45");
        Thread.sleep(1000);
        assertEquals(ClientUtils.packTriple(7, 0, 7), run.pixel(100, 2));
        key(Canvas.KEY_NUM1, "recv shown page=40");
    }

    @Test
    public void c_resetEmptiesTheStoresAndTheSessionGoesOn() throws Exception {
        run.waitAfter(key(Canvas.KEY_NUM3, "recv request type=1 action=0"), "sent resume");
        Thread.sleep(2000);
        // page 40, shown from the cache before, is asked for again
        run.waitAfter(key(Canvas.KEY_NUM2, "recv navigate page=40"), "recv shown page=40");
    }

    @Test
    public void d_sessionResumesAfterAClientError() throws Exception {
        // page 44 ends as a form it doesn't hold: SessionController stops with -49
        run.waitAfter(key(Canvas.KEY_NUM4, "recv request type=2 action=10"), "recv shown page=40");
        Thread.sleep(1000);
        assertEquals(ClientUtils.packTriple(5, 0, 2), run.pixel(100, 2));
        key(Canvas.KEY_NUM2, "recv shown page=42");
    }
}

package net.belralia.platform.javame;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import net.belralia.client.ClientUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The session jobs from binu's start, against the stand-in server on loopback. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionJobsTest {

    static ClientRun run;

    @BeforeClass
    public static void start() throws Exception {
        run = new ClientRun();
    }

    @AfterClass
    public static void stop() {
        run.stop();
    }

    static void settle() throws InterruptedException {
        Thread.sleep(1500);
    }

    @Test
    public void a_connectsAndDrawsTheHomePage() throws Exception {
        assertTrue(run.waitFor("recv login .*").contains("start=\"home\""));
        run.waitFor("recv shown page=1");
        settle();
        // the page's header rectangle (rgb levels 0 1 6) and a dark pixel of its first glyph run
        assertEquals(ClientUtils.packTriple(0, 1, 6), run.pixel(100, 2));
        assertTrue("text drawn", run.glyphIn(6, 30, 60, 44));
        // its sixth text run (the last help line) drawn too, though the renderer keeps five laid out
        assertTrue("sixth text run drawn", run.count(ClientUtils.packTriple(3, 0, 0), 6, 196, 170, 208) > 0);
    }

    @Test
    public void b_linkKeyOpensTheNextPageAndBackReturns() throws Exception {
        run.key(Canvas.KEY_NUM1);
        run.waitFor("recv navigate page=2");
        run.waitFor("recv shown page=2");
        settle();
        assertEquals(ClientUtils.packTriple(6, 1, 0), run.pixel(100, 2));
        run.key(-7);
        run.waitFor("recv back from page=2");
        run.waitFor("recv shown page=1 \\(from history\\)");
        settle();
        assertEquals(ClientUtils.packTriple(0, 1, 6), run.pixel(100, 2));
    }

    @Test
    public void c_textFieldGoesToTheServerAndComesBack() throws Exception {
        run.key(Canvas.KEY_NUM2);
        run.waitFor("recv navigate page=3");
        settle();
        TextBox box = (TextBox) run.current();
        assertEquals("hello", box.getString());
        box.setString("typed here");
        run.command(Command.OK);
        run.waitFor("recv text \"typed here\" page=3");
        assertTrue(run.waitFor("sent page=3 with .*").contains("The server received:\\nhello"
                .replace("hello", "typed here")));
        settle();

        run.key(Canvas.KEY_NUM2);
        settle();
        ((TextBox) run.current()).setString("");
        run.command(Command.OK);
        run.waitFor("recv text \"\" page=3");
    }
}

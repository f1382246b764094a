package net.belralia.platform.javame;

import static org.junit.Assert.*;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.belralia.client.ClientUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The page layout the stand-in server's pages 30-33 send: a scroll bar, a replaceable slot, a form of fields. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageLayoutTest {

    static ClientRun run;

    @BeforeClass
    public static void start() throws Exception {
        run = new ClientRun();
        run.waitFor("recv shown page=1");
        Thread.sleep(1500);
        run.key(Canvas.KEY_NUM5);
        run.waitFor("recv shown page=30");
        Thread.sleep(1500);
    }

    @AfterClass
    public static void stop() {
        run.stop();
    }

    /** Opens a page of the layout index by its key and waits till it is shown. */
    static void open(int key, int page) throws Exception {
        int skip = run.logSize();
        run.key(key);
        run.waitAfter(skip, "recv shown page=" + page + ".*");
        Thread.sleep(1500);
    }

    @Test
    public void a_scrollBarTrackAndThumbDrawn() throws Exception {
        open(Canvas.KEY_NUM1, 31);
        // the bar at 164,28 (8 x 180): its track's colour above the thumb, the thumb (the grey
        // bar images) from 40 below the track's top
        assertEquals(ClientUtils.packTriple(2, 2, 6), run.pixel(167, 50));
        assertEquals(0x808080, run.pixel(167, 150));
        open(Canvas.KEY_NUM1, 30);
    }

    @Test
    public void b_slotShowsTheObjectTheServerNames() throws Exception {
        int skip = run.logSize();
        open(Canvas.KEY_NUM2, 32);
        String sent = run.waitAfter(skip, "sent slot=\\d+ object=\\d+ \\(turn 1\\)");
        run.waitAfter(skip, "recv fetch objects=" + sent.replaceAll("sent slot=(\\d+).*", "$1"));
        Thread.sleep(1500);
        assertEquals(ClientUtils.packTriple(7, 0, 0), run.pixel(80, 60));
        open(Canvas.KEY_NUM1, 30);
        skip = run.logSize();
        open(Canvas.KEY_NUM2, 32);
        run.waitAfter(skip, "sent slot=\\d+ object=\\d+ \\(turn 2\\)");
        Thread.sleep(1500);
        assertEquals(ClientUtils.packTriple(0, 7, 0), run.pixel(80, 60));
        open(Canvas.KEY_NUM1, 30);
    }

    @Test
    public void c_formFieldsReachTheServer() throws Exception {
        run.key(Canvas.KEY_NUM3);
        run.waitFor("recv navigate page=33");
        Thread.sleep(1500);
        Form form = (Form) run.current();
        assertEquals("Ann", ((TextField) form.get(0)).getString());
        ((TextField) form.get(0)).setString("Bob");
        Calendar day = Calendar.getInstance();
        day.set(2027, Calendar.JANUARY, 5);
        ((DateField) form.get(1)).setDate(day.getTime());
        run.command(Command.OK);
        run.waitFor("recv fields page=33 text=\"Bob\" date=\"2027-01-05\"");
        assertTrue(run.waitFor("sent page=33 with .*").contains("Bob\\n2027-01-05"));
    }
}

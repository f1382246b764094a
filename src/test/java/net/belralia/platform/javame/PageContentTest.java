package net.belralia.platform.javame;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import net.belralia.client.ClientUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The page content the server draws itself: pictures (pages.txt page 20) and a glyph-text menu (page 21). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageContentTest {

    static ClientRun run;

    @BeforeClass
    public static void start() throws Exception {
        run = new ClientRun();
        run.waitFor("recv shown page=1");
    }

    @AfterClass
    public static void stop() {
        run.stop();
    }

    @Test
    public void a_picturesDrawnAndTheMissingOneFetched() throws Exception {
        run.key(Canvas.KEY_NUM4);
        run.waitFor("recv shown page=20");
        // the picture never sent (its id is page 20's 8th payload, 20 * 64 + 7)
        run.waitFor("recv fetch payloads=(.*,)?1287(,.*)?");
        Thread.sleep(3000);
        // PNG red, packed-pixel blue, each 36 x 36 at its place; JPEG green near enough
        assertEquals(36 * 36, run.count(ClientUtils.packTriple(7, 0, 0), 6, 64, 42, 100));
        assertEquals(36 * 36, run.count(ClientUtils.packTriple(0, 0, 7), 90, 64, 126, 100));
        int jpeg = run.pixel(66, 82);
        assertTrue(Integer.toHexString(jpeg), (jpeg >> 8 & 0xFF) > 0xE0 && (jpeg >> 16) < 0x20 && (jpeg & 0xFF) < 0x20);
        // the missing one: ms.png, 16 x 16 light grey
        assertEquals(16 * 16, run.count(0xC0C0C0, 132, 64, 168, 100));
    }

    @Test
    public void b_menuOpenedByItsKeyAndItsChoiceSent() throws Exception {
        run.key(Canvas.KEY_NUM1);
        run.waitFor("recv shown page=21");
        Thread.sleep(1500);
        // the menu's glyph text (menu 5 6 76 164 005)
        assertTrue(run.count(ClientUtils.packTriple(0, 0, 5), 6, 76, 170, 110) > 50);
        int skip = run.logSize();
        keyOnEventThread(Canvas.KEY_NUM5);
        run.waitAfter(skip, "recv object-action mode=2 object=\\d+ .*");
        // its own key 1 (item 1 20)
        keyOnEventThread(Canvas.KEY_NUM1);
        run.waitAfter(skip, "recv shown page=20");
    }

    /**
     * A key pressed from MicroEmulator's event thread (Display.callSerially): pressed from the
     * test's own thread, opening a menu waits for a paint (GameScreen.hide) while it holds the
     * SegmentRouter lock that the paint on the event thread needs.
     */
    static void keyOnEventThread(final int code) throws Exception {
        Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    run.key(code);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}

package net.belralia.platform.javame;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * The native screens, each opened by a page of the stand-in server (pages 10-15 of pages.txt):
 * file browse and upload, microphone and camera, playback, export, SMS and URL, alerts, device
 * feedback and exit. binu runs headless with FileConnection on target/home-native, as a device
 * that says it has a microphone, a camera and PIM (MicroEmulator's properties lack them); the
 * stand-ins of stubs/ hear a sound file, see an image file and hold a contacts file.
 * Each test opens its page and checks what reaches the stand-in server or the screen shown.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NativeScreensTest {

    static ClientRun run;
    static File sms;
    static File sound;
    static File picture;
    static final java.util.List<String> requests = new ArrayList<String>();

    static final String CONTACTS = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Ann\r\nEND:VCARD\r\n"
            + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Bob\r\nEND:VCARD\r\n";

    @BeforeClass
    public static void start() throws Exception {
        File home = new File("target/home-native").getAbsoluteFile();
        CachingJobTest.delete(home);
        File root = new File(home, ".microemulator/filesystem/c");
        new File(root, "folder").mkdirs();
        write(new File(root, "a.txt"), "first file\n");
        write(new File(root, "b.txt"), "second file, a bit longer\n");
        System.setProperty("user.home", home.getPath());
        sms = new File("target/sms-native.txt").getAbsoluteFile();
        sms.delete();
        System.setProperty("microemu.sms.file", sms.getPath());
        MIDletSystemProperties.setProperty("supports.audio.capture", "true");
        MIDletSystemProperties.setProperty("supports.video.capture", "true");
        MIDletSystemProperties.setProperty("microedition.pim.version", "1.0");
        sound = new File(home, "sound.wav");
        byte[] pcm = new byte[4000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (128 + 60 * Math.sin(i / 3.0));
        }
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, false, false),
                pcm.length), AudioFileFormat.Type.WAVE, sound);
        System.setProperty("capture.audio.file", sound.getPath());
        picture = new File(home, "picture.jpg");
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        System.setProperty("capture.image.file", picture.getPath());
        File contacts = new File(home, "contacts.vcf");
        write(contacts, CONTACTS);
        System.setProperty("pim.contacts.file", contacts.getPath());
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                synchronized (requests) {
                    requests.add(text);
                }
            }
        });
        run = new ClientRun(null);
        run.startClient("--impl", "org.microemu.cldc.file.FileSystem");
        run.waitFor("recv shown page=1");
        Thread.sleep(1500);
        run.key(Canvas.KEY_NUM3);
        run.waitFor("recv shown page=10");
        Thread.sleep(1500);
    }

    @AfterClass
    public static void stop() {
        run.stop();
    }

    static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Waits until the current screen's class is named {@code name}, and returns it. */
    static Displayable until(String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            Displayable d = run.current();
            if (d != null && d.getClass().getName().equals(name)) {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("never shown: " + name + ", shown: " + run.current());
    }

    static boolean has(List list, String item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                return true;
            }
        }
        return false;
    }

    /** Opens a native screen page from the menu page with {@code key}; returns the log size before. */
    static int open(int key, String sent) throws Exception {
        int at = run.logSize();
        run.key(key);
        run.waitAfter(at, sent);
        return at;
    }

    /** From a page showing a screen's result: key 1 goes back to the menu page. */
    static void backToMenu() throws Exception {
        until("app.ui.GameScreen");
        Thread.sleep(1000);
        int at = run.logSize();
        run.key(Canvas.KEY_NUM1);
        run.waitAfter(at, "recv shown page=10.*");
        Thread.sleep(1000);
    }

    @Test
    public void a_fileBrowserListsTheRootAndUploadsAFile() throws Exception {
        // once left with Back: the result is "cancelled"
        int at = open(Canvas.KEY_NUM1, "sent browse screen page=11 .*");
        List browser = (List) until("app.ui.FileBrowser");
        Thread.sleep(500);
        assertTrue(has(browser, "c/"));
        run.command(Command.BACK);
        run.waitAfter(at, "recv screen-result id=11 status=6 .*");
        assertTrue(run.waitAfter(at, "sent page=11 with .*").contains("The server received:\\n(cancelled)"));
        backToMenu();

        at = open(Canvas.KEY_NUM1, "sent browse screen page=11 .*");
        browser = (List) until("app.ui.FileBrowser");
        Thread.sleep(500);
        assertTrue(has(browser, "c/"));
        run.command(Command.ITEM);
        Thread.sleep(1000);
        assertTrue(has(browser, "folder/"));
        assertTrue(has(browser, "a.txt"));
        assertTrue(has(browser, "b.txt"));
        run.command(Command.ITEM);
        Thread.sleep(500);
        assertEquals("Upload b.txt?", ((Alert) run.current()).getString());
        run.command(Command.OK);
        String line = run.waitAfter(at, "recv (upload name=.*|screen-result id=11 .*)");
        assertTrue(line, line.startsWith("recv upload name=b.txt bytes=26 "));
        run.waitAfter(at, "recv screen-result id=11 status=0 \"received 26 bytes:b.txt\" \"b.txt\"");
        assertTrue(run.waitAfter(at, "sent page=11 with .*").contains("received 26 bytes:b.txt"));
        backToMenu();
    }

    @Test
    public void b_microphoneAndCameraUploadWhatTheDevicesHeardAndSaw() throws Exception {
        // microphone: record, stop, send and confirm; the upload is the sound file it heard
        int at = open(Canvas.KEY_NUM2, "sent record screen page=12 .*");
        until("app.ui.RecordScreen");
        Thread.sleep(500);
        run.tap(2);
        untilState(3);
        run.tap(3);
        untilState(4);
        run.tap(4);
        Thread.sleep(500);
        run.command(Command.OK);
        assertUpload(at, 12, "audio.wav", sound);
        backToMenu();

        // camera: the capture screen starts it; the picture taken is the image file it saw
        at = open(Canvas.KEY_NUM3, "sent capture screen page=13 .*");
        until("app.ui.VideoCaptureScreen");
        Thread.sleep(500);
        run.tap(9);
        Thread.sleep(500);
        run.command(Command.OK);
        assertUpload(at, 13, "capture.jpg", picture);
        backToMenu();
    }

    static void assertUpload(int at, int page, String name, File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        CRC32 crc = new CRC32();
        crc.update(bytes);
        String line = run.waitAfter(at, "recv (upload name=.*|screen-result id=" + page + " .*)");
        assertTrue(line, line.startsWith("recv upload name=" + name + " bytes=" + bytes.length + " crc="
                + Long.toHexString(crc.getValue()) + " "));
        run.waitAfter(at, "recv screen-result id=" + page + " status=0 .*");
    }

    /** Waits until the current media screen is in {@code state} (app.ui.MenuCanvas.state). */
    static void untilState(int state) throws Exception {
        Class<?> c = run.current().getClass();
        while (!c.getName().equals("app.ui.MenuCanvas")) {
            c = c.getSuperclass();
        }
        Field f = c.getDeclaredField("state");
        f.setAccessible(true);
        for (int i = 0; i < 100 && f.getInt(run.current()) != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, f.getInt(run.current()));
    }

    @Test
    public void c_playbackPlaysTheServedToneToItsEndAndReturnsToThePage() throws Exception {
        int at = run.logSize();
        run.key(Canvas.KEY_NUM5);
        Thread.sleep(1500);
        until("app.ui.PlaybackScreen");
        run.tap(1);
        assertTrue(run.waitAfter(at, "recv http .*").contains("GET /media/tone.wav"));
        run.waitAfter(at, "sent media \"/media/tone.wav\" audio/x-wav bytes=8044");
        // playing (7), then its end of media after the tone's second (4)
        untilState(7);
        untilState(4);
        run.tap(0);
        until("app.ui.GameScreen");
        Thread.sleep(500);
    }

    @Test
    public void d_exportSendsTheContactsAsAnUpload() throws Exception {
        int at = open(Canvas.KEY_NUM4, "sent export screen page=14 .*");
        until("app.ui.ExportScreen");
        Thread.sleep(500);
        run.tap(8);
        Thread.sleep(500);
        assertEquals("Send your contacts?", ((Alert) run.current()).getString());
        run.command(Command.OK);
        String line = run.waitAfter(at, "recv (upload name=.*|screen-result id=14 .*)");
        // the two vCards of the PIM stand-in's contact file
        int bytes = CONTACTS.length();
        assertTrue(line, line.startsWith("recv upload name=contacts.vcf bytes=" + bytes + " "));
        run.waitAfter(at, "recv screen-result id=14 status=0 \"received " + bytes + " bytes:contacts.vcf\" \"contacts.vcf\"");
        backToMenu();
    }

    @Test
    public void e_smsIsRecordedByTheDeviceStandInAndUrlsGoToPlatformRequest() throws Exception {
        int at = run.logSize();
        run.key(Canvas.KEY_NUM6);
        run.waitAfter(at, "recv object-action mode=1 .*");
        Thread.sleep(1000);
        assertEquals("sms://5550100 Hello from binu\n", new String(Files.readAllBytes(sms.toPath()), "UTF-8"));
        assertEquals("Message sent.", ((Alert) run.current()).getString());
        run.command(Command.OK);
        until("app.ui.GameScreen");

        run.key(Canvas.KEY_NUM7);
        run.key(Canvas.KEY_NUM0);
        Thread.sleep(1500);
        String port = run.jadPath().replaceAll("\\D", "");
        synchronized (requests) {
            assertTrue(requests.toString(), requests.contains(
                    "MIDlet requests that the device handle the following URL: http://127.0.0.1:" + port + "/help"));
            assertTrue(requests.toString(), requests.contains(
                    "MIDlet requests that the device handle the following URL: tel:5550100"));
        }
    }

    @Test
    public void f_alertFeedbackAndExit() throws Exception {
        run.key(Canvas.KEY_NUM8);
        Thread.sleep(1000);
        Alert alert = (Alert) run.current();
        assertEquals("Stand-in server", alert.getTitle());
        assertEquals("An alert from the server", alert.getString());
        run.command(Command.OK);
        until("app.ui.GameScreen");

        // device feedback sent with page 15: FeedbackPlayer plays it on a thread of its own
        int at = run.logSize();
        run.key(Canvas.KEY_POUND);
        run.waitAfter(at, "recv shown page=15");
        Thread.sleep(500);
        boolean playing = false;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                playing |= e.getClassName().equals("net.belralia.platform.javame.FeedbackPlayer");
            }
        }
        assertTrue("FeedbackPlayer runs", playing);
        backToMenu();

        // exit: MidletPlatform.close3, binu.exit, the MIDlet destroyed and the connection closed
        run.key(Canvas.KEY_NUM9);
        run.waitFor("disconnect #1");
        Thread.sleep(500);
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("net.belralia.platform.javame.binu"));
    }
}

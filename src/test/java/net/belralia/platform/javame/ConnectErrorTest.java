package net.belralia.platform.javame;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** binu started with nothing at the JAD's ports shows the connection error on its GameScreen. */
public class ConnectErrorTest {

    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    /** Whether the GameScreen, painted onto an Image, has white (the message's text) below the logo. */
    static boolean messageDrawn() throws Exception {
        Displayable screen = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        if (!screen.getClass().getName().equals("app.ui.GameScreen")) {
            return false;
        }
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(screen, image.getGraphics());
        // the logo's top is (height - 40) / 8, the text starts a line below the logo's bottom
        int top = (screen.getHeight() - 40) / 8 + 40;
        int[] rgb = new int[screen.getWidth() * (screen.getHeight() - top)];
        image.getRGB(rgb, 0, screen.getWidth(), 0, top, screen.getWidth(), screen.getHeight() - top);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void drawsTheConnectionErrorUnderTheLogo() throws Exception {
        File jad = new File("target/binu-noserver.jad");
        String text = new String(Files.readAllBytes(new File("binu.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replace("ServerPort: 2468", "ServerPort: " + freePort())
                .replace("FallbackPort: 2469", "FallbackPort: " + freePort()).getBytes("UTF-8"));
        Headless.main(new String[] { "--rms", "memory", "net.belralia.platform.javame.binu", "--propertiesjad", jad.getPath() });
        // "Could not connect to the server. ...", shown until the MIDlet ends
        for (int i = 0; i < 100 && !messageDrawn(); i++) {
            Thread.sleep(100);
        }
        assertTrue("connection error drawn", messageDrawn());
    }
}

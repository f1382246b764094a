package net.belralia.platform.javame;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** binu started headless in MicroEmulator with the README's JAD. */
public class StartTest {

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void reachesItsFirstScreenAndTriesTheJadsServer() throws Exception {
        ServerSocket server = new ServerSocket(2468, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(20000);
        try {
            Headless.main(new String[] { "--rms", "memory", "net.belralia.platform.javame.binu",
                    "--propertiesjad", "binu.jad" });
            Socket client = server.accept();
            assertEquals("127.0.0.1", client.getInetAddress().getHostAddress());

            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            assertEquals("net.belralia.platform.javame.binu", midlet.getClass().getName());
            assertEquals(1, ((Integer) field(midlet, "state")).intValue());
            Object display = field(midlet, "display");
            Object canvas = display.getClass().getMethod("getCurrent").invoke(display);
            assertEquals("app.ui.GameScreen", canvas.getClass().getName());
            client.close();
        } finally {
            server.close();
        }
    }
}

package net.belralia.platform.javame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the stand-in server (stubs/server) in its own process and binu started headless
 * in MicroEmulator with binu.jad pointed at it, as the README starts them.
 */
final class ClientRun {

    final List<String> serverLog = new ArrayList<String>();
    private Process server;
    private final File jad;

    /** The server and, in this JVM, binu with its RMS in memory. */
    ClientRun() throws Exception {
        this("memory");
    }

    /** The server and, in this JVM, binu with its RMS kept as MicroEmulator's "file" or "memory". */
    ClientRun(String rms) throws Exception {
        this(rms, "stubs/server/pages.txt");
    }

    /** The same, the server serving the page file {@code pages}. */
    ClientRun(String rms, String pages) throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                "target/classes", "server.PupServer", "" + port, pages).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;) {
                        synchronized (serverLog) { serverLog.add(line); }
                    }
                } catch (Exception ignored) {
                }
            }
        }.start();
        waitFor("listening on .*");
        jad = new File("target/binu-" + port + ".jad");
        FileWriter w = new FileWriter(jad);
        w.write(new String(Files.readAllBytes(new File("binu.jad").toPath()), "UTF-8").replace("ServerPort: 2468", "ServerPort: " + port));
        w.close();
        if (rms != null) {
            Headless.main(new String[] { "--rms", rms, "net.belralia.platform.javame.binu", "--propertiesjad", jad.getPath() });
        }
    }

    /** binu in its own MicroEmulator process, with its RMS in files under user.home. */
    Process clientProcess() throws Exception {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                "org.microemu.app.Headless", "--rms", "file", "net.belralia.platform.javame.binu", "--propertiesjad", jad.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/client-process.log")).start();
    }

    /** Waits for a line the server logged (a regular expression) and returns it. */
    String waitFor(String regex) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            synchronized (serverLog) {
                for (String line : serverLog) {
                    if (line.matches(regex)) {
                        return line;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("server never logged " + regex + " in " + serverLog);
    }

    /** binu headless in this JVM, with its RMS in memory and MicroEmulator's options {@code args} (--impl ...). */
    void startClient(String... args) throws Exception {
        List<String> all = new ArrayList<String>(java.util.Arrays.asList("--rms", "memory"));
        all.addAll(java.util.Arrays.asList(args));
        all.addAll(java.util.Arrays.asList("net.belralia.platform.javame.binu", "--propertiesjad", jad.getPath()));
        Headless.main(all.toArray(new String[0]));
    }

    /** Waits for a line the server logs after the {@code skip} lines already logged. */
    String waitAfter(int skip, String regex) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            synchronized (serverLog) {
                for (String line : serverLog.subList(Math.min(skip, serverLog.size()), serverLog.size())) {
                    if (line.matches(regex)) {
                        return line;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("server never logged " + regex + " after line " + skip + " in " + serverLog);
    }

    int logSize() {
        synchronized (serverLog) {
            return serverLog.size();
        }
    }

    /**
     * Taps the button of the current menu screen (app.ui.MenuCanvas: its items) that runs the
     * given command, after painting the screen once (which lays the buttons out).
     */
    void tap(int command) throws Exception {
        Displayable screen = current();
        pixel(0, 0);
        Field items = null;
        for (Class<?> c = screen.getClass(); items == null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals("items")) {
                    items = f;
                }
            }
        }
        items.setAccessible(true);
        for (Object item : (Object[]) items.get(screen)) {
            if (item.getClass().getField("command").getInt(item) == command) {
                Object r = item.getClass().getField("bounds").get(item);
                int x = r.getClass().getField("x").getInt(r) + r.getClass().getField("width").getInt(r) / 2;
                int y = r.getClass().getField("y").getInt(r) + r.getClass().getField("height").getInt(r) / 2;
                for (String name : new String[] {"pointerPressed", "pointerReleased"}) {
                    Method m = Canvas.class.getDeclaredMethod(name, int.class, int.class);
                    m.setAccessible(true);
                    m.invoke(screen, x, y);
                }
                return;
            }
        }
        throw new AssertionError("no button of command " + command);
    }

    /** Sets a property of the JAD binu is started with (before startClient). */
    void jadProperty(String name, String value) throws Exception {
        String text = new String(Files.readAllBytes(jad.toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replaceAll("(?m)^" + name + ": .*$", name + ": " + value).getBytes("UTF-8"));
    }

    String jadPath() {
        return jad.getPath();
    }

    void stop() {
        server.destroy();
    }

    Displayable current() throws Exception {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    void key(int code) throws Exception {
        Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        pressed.setAccessible(true);
        pressed.invoke(current(), code);
    }

    /** Whether the current screen has a black pixel (a glyph) in the given box. */
    boolean glyphIn(int x0, int y0, int x1, int y1) throws Exception {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                if (pixel(x, y) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The current screen painted by the program onto an Image: its pixel at x, y. */
    int pixel(int x, int y) throws Exception {
        Displayable canvas = current();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Method paint = Canvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The current screen painted once: how many pixels in the box x0,y0 - x1,y1 have the colour rgb. */
    int count(int rgb, int x0, int y0, int x1, int y1) throws Exception {
        Displayable canvas = current();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Method paint = Canvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        int[] box = new int[(x1 - x0) * (y1 - y0)];
        image.getRGB(box, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        int n = 0;
        for (int p : box) {
            n += (p & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return n;
    }

    /** Fires the command of the given type (Command.OK, BACK...) on the current screen. */
    void command(int type) throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        for (Object c : (java.util.Vector) commands.invoke(screen)) {
            if (((Command) c).getCommandType() == type) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }
}

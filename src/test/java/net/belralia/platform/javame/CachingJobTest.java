package net.belralia.platform.javame;

import static org.junit.Assert.*;

import java.io.File;

import net.belralia.client.ClientUtils;

import org.junit.Test;

/**
 * A start that lacks the payloads the server leaves to its cache fetches them and shows its page;
 * a later start draws them from the RMS caches; the ping timer fires as the JAD sets.
 */
public class CachingJobTest {

    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    /** binu in its own process until it has shown page 1 and its storage thread has written RMS. */
    static void startAndStop(ClientRun run, int connection) throws Exception {
        int at = run.logSize();
        Process client = run.clientProcess();
        run.waitAfter(at, "recv shown page=1");
        Thread.sleep(2000); // the storage thread writes the payloads to RMS
        client.destroy();
        run.waitFor("disconnect #" + connection);
    }

    @Test
    public void secondStartDrawsPayloadsFromTheRmsCaches() throws Exception {
        File home = new File("target/home-caching").getAbsoluteFile();
        delete(home);
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        ClientRun run = new ClientRun(null);
        try {
            startAndStop(run, 1);
            assertTrue(run.waitFor("sent page=1 .*").contains(" 0 payloads left to the client's cache"));

            // the payload stores lost: the server still leaves the payloads to the client's cache, and
            // the client fetches them while it lays the page out (the worker thread once ran the
            // fetch inside its own lock, which the layout waited for, and the page never showed)
            File rms = new File(home, ".microemulator/suite-null");
            assertTrue(new File(rms, "BiNuPS.rs").delete() & new File(rms, "BiNuPSLTS.rs").delete());
            int at = run.logSize();
            startAndStop(run, 2);
            run.waitAfter(at, "sent page=1 .* 6 payloads left to the client's cache.*");
            run.waitAfter(at, "recv fetch payloads=.*");

            at = run.logSize();
            org.microemu.app.Headless.main(new String[] { "--rms", "file", "net.belralia.platform.javame.binu",
                    "--propertiesjad", run.jadPath() });
            run.waitAfter(at, "sent login-reply status=1 cache-reason=0 .*");
            run.waitAfter(at, "sent page=1 .* 6 payloads left to the client's cache.*");
            run.waitAfter(at, "recv shown page=1");
            Thread.sleep(1500);
            assertEquals(ClientUtils.packTriple(0, 1, 6), run.pixel(100, 2));
            assertTrue("text drawn from the cached payloads", run.glyphIn(6, 30, 60, 44));
            for (String line : run.serverLog.subList(at, run.logSize())) {
                assertFalse(line, line.startsWith("recv fetch payloads"));
            }
            // Ping-Init-Delay-Secs 5, Ping-Period-Secs 10: the timings reports of the Heartbeat
            run.waitAfter(at, "recv timings id=1 entries=.*");
        } finally {
            run.stop();
        }
    }
}

package net.belralia.platform.javame;

import static org.junit.Assert.*;

import java.io.File;

import net.belralia.client.ClientUtils;

import org.junit.Test;

/** A second start draws its payloads from the RMS caches; the ping timer fires as the JAD sets. */
public class CachingJobTest {

    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    @Test
    public void secondStartDrawsPayloadsFromTheRmsCaches() throws Exception {
        File home = new File("target/home-caching").getAbsoluteFile();
        delete(home);
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        ClientRun run = new ClientRun(null);
        try {
            Process first = run.clientProcess();
            assertTrue(run.waitFor("sent page=1 .*").contains(" 0 payloads left to the client's cache"));
            run.waitFor("recv shown page=1");
            Thread.sleep(2000); // the storage thread writes the payloads to RMS
            first.destroy();
            run.waitFor("disconnect #1");

            org.microemu.app.Headless.main(new String[] { "--rms", "file", "net.belralia.platform.javame.binu",
                    "--propertiesjad", run.jadPath() });
            run.waitFor("connect #2.*");
            run.waitFor("sent login-reply status=1 cache-reason=0 .*");
            assertTrue(run.waitFor("sent page=1 .* 5 payloads left to the client's cache.*") != null);
            run.waitFor("recv shown page=1");
            Thread.sleep(1500);
            assertEquals(ClientUtils.packTriple(0, 1, 6), run.pixel(100, 2));
            assertTrue("text drawn from the cached payloads", run.glyphIn(6, 30, 60, 44));
            for (String line : run.serverLog) {
                assertFalse(line, line.startsWith("recv fetch payloads"));
            }
            // Ping-Init-Delay-Secs 5, Ping-Period-Secs 10: the timings reports of the Heartbeat
            run.waitFor("recv timings id=1 entries=.*");
        } finally {
            run.stop();
        }
    }
}

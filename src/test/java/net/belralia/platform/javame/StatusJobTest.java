package net.belralia.platform.javame;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The status timer: the Heartbeat shows the active page again on the JAD's Status-* periods. */
public class StatusJobTest {

    static int pagesHandled() throws Exception {
        Class<?> stats = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                .loadClass("net.belralia.client.MemoryStats");
        return stats.getField("responseCount").getInt(null);
    }

    @Test
    public void showsTheActivePageAgainOnTheJadsStatusPeriod() throws Exception {
        ClientRun run = new ClientRun(null);
        try {
            run.jadProperty("Status-Init-Delay-Secs", "3");
            run.jadProperty("Status-Period-Secs", "2");
            run.startClient();
            run.waitFor("recv shown page=1");
            int before = pagesHandled();
            Thread.sleep(5000);
            assertTrue(before + " -> " + pagesHandled(), pagesHandled() >= before + 2);
        } finally {
            run.stop();
        }
    }
}

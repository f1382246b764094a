package net.belralia.platform.javame;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The stats job: the Heartbeat sends MemoryStats' table on the JAD's Stats-Init-Delay-Secs and Stats-Period-Secs. */
public class StatsJobTest {

    private static final Pattern STATS = Pattern.compile("recv stats n=49 received-packets=(\\d+) received-bytes=(\\d+)"
            + " sent-packets=(\\d+) sent-bytes=(\\d+) uptime-ms=(\\d+) renders=(\\d+)");

    @Test
    public void sendsTheStatsAfterTheJadsDelay() throws Exception {
        ClientRun run = new ClientRun(null);
        try {
            run.jadProperty("Stats-Init-Delay-Secs", "3");
            run.jadProperty("Stats-Period-Secs", "4");
            long start = System.currentTimeMillis();
            run.startClient();
            Matcher first = STATS.matcher(run.waitFor("recv stats .*"));
            assertTrue("not before the init delay", System.currentTimeMillis() - start >= 3000);
            assertTrue(first.matches());
            for (int i = 1; i <= 4; i++) {
                assertTrue("counter " + i + " of " + first.group(), Long.parseLong(first.group(i)) > 0);
            }
            Matcher second = STATS.matcher(run.waitAfter(run.logSize(), "recv stats .*"));
            assertTrue(second.matches());
            long period = Long.parseLong(second.group(5)) - Long.parseLong(first.group(5));
            assertTrue("period " + period, period >= 3500 && period < 6000);
            assertTrue(Long.parseLong(second.group(2)) >= Long.parseLong(first.group(2)));
        } finally {
            run.stop();
        }
    }
}

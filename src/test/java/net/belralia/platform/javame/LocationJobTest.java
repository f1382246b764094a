package net.belralia.platform.javame;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The location job: binu on a device with a GPS (the JSR 179 stand-in) sends its position when the server asks. */
public class LocationJobTest {

    @Test
    public void sendsThePositionTheServerAsksFor() throws Exception {
        System.setProperty("microedition.location.version", "1.0");
        System.setProperty("location.latitude", "51.5");
        System.setProperty("location.longitude", "-0.12");
        ClientRun run = new ClientRun();
        try {
            run.waitFor("sent location-request");
            assertEquals("recv position lat=51.5 lon=-0.12", run.waitFor("recv position .*"));
        } finally {
            run.stop();
        }
    }
}

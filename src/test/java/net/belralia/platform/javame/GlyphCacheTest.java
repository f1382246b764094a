package net.belralia.platform.javame;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import net.belralia.client.ClientUtils;

import org.junit.Test;

/** Text drawn from the server's glyphs: kept in RMS "BiNuGS", a second start draws it without fetching glyphs. */
public class GlyphCacheTest {

    @Test
    public void secondStartDrawsGlyphsFromRms() throws Exception {
        File home = new File("target/home-glyphs").getAbsoluteFile();
        CachingJobTest.delete(home);
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        // the glyph page (21) as the home page
        File pages = new File(home, "pages.txt");
        String text = new String(Files.readAllBytes(new File("stubs/server/pages.txt").toPath()), "UTF-8");
        Files.write(pages.toPath(), text.replace("home 1\n", "home 21\n").getBytes("UTF-8"));
        ClientRun run = new ClientRun(null, pages.getPath());
        try {
            Process first = run.clientProcess();
            assertTrue(run.waitFor("sent page=21 .*").contains(" 0 payloads left to the client's cache"));
            run.waitFor("recv shown page=21");
            Thread.sleep(3000); // the storage thread writes the glyphs to RMS
            first.destroy();
            run.waitFor("disconnect #1");
            assertTrue("glyphs written to RMS", new File(home, ".microemulator/suite-null/BiNuGS.rs").length() > 1000);
            int skip = run.logSize();

            org.microemu.app.Headless.main(new String[] { "--rms", "file", "net.belralia.platform.javame.binu",
                    "--propertiesjad", run.jadPath() });
            run.waitFor("sent login-reply status=1 cache-reason=0 .*");
            // the server leaves out the 95 glyphs of its font and the 2 text payloads: the client holds them
            assertTrue(run.waitAfter(skip, "sent page=21 .*").contains(" 97 payloads left to the client's cache"));
            run.waitAfter(skip, "recv shown page=21");
            Thread.sleep(2000);
            // the text's glyphs (glyphs 6 30 164 600 on page 21) in the glyph attributes' colour
            assertTrue("glyphs drawn", run.count(ClientUtils.packTriple(6, 0, 0), 6, 30, 170, 60) > 100);
            for (String line : run.serverLog) {
                assertFalse(line, line.startsWith("recv fetch glyphs"));
            }
        } finally {
            run.stop();
        }
    }
}

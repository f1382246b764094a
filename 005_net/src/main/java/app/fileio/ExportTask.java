package app.fileio;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import app.util.SessionController;
import net.belralia.client.AlertManager;
import net.belralia.platform.javame.MidletPlatform;
public final class ExportTask extends StreamTask {
  private MidletPlatform platform;
  public ExportTask(String fileName, String address, String token, SessionController cb, AlertManager am, MidletPlatform platform) {
    super(9, -1L, address, token, cb, am); this.fileName = fileName; this.platform = platform; }
  protected final void openStream() throws IOException { byte[] vcards = new byte[0]; totalSize = vcards.length; computeChunkCount(); source = new ByteArrayInputStream(vcards); }
}

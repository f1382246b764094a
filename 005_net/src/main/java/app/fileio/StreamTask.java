package app.fileio;

import java.io.ByteArrayOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import app.util.SessionController;
import net.belralia.client.AlertManager;
import net.belralia.client.FileSender;

/**
 * An upload whose data comes from a stream its subclass opens: it opens the stream, then the
 * socket to the server, then sends the chunks (FileSender).
 */
public abstract class StreamTask extends FileSender {

  protected ByteArrayOutputStream buffer;
  private SocketConnection socket;

  public StreamTask(int assetType, long requestId, String address, String token,
      SessionController cb, AlertManager am) {
    super(assetType, address, token, cb, am);
  }

  protected abstract void openStream() throws Exception;

  public final void execute() {
    try {
      switch (state) {
        case 0:
          openStream();
          setState(1);
          callback.queueRenderTask(this);
          break;
        case 1:
          reporter.showProgress();
          socket = (SocketConnection) Connector.open("socket://" + address, Connector.READ_WRITE, true);
          sink = socket.openOutputStream();
          sourceIn = socket.openInputStream();
          setState(2);
          callback.queueRenderTask(this);
          break;
        default:
          runStep();
      }
    } catch (OutOfMemoryError e) {
      cleanupStreams();
      reporter.reportOutOfMemory(e);
    } catch (Exception e) {
      cleanupStreams();
      reporter.reportError(1, e);
    }
  }

  protected void cleanupStreams() {
    super.cleanupStreams();
    if (socket != null) {
      try {
        socket.close();
      } catch (Exception ignored) {
      }
      socket = null;
    }
  }
}

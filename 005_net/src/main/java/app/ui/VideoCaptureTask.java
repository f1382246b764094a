/*
 * Sets up the camera viewfinder for the capture screen. On the first run it creates and realizes a
 * capture player, takes its VideoControl, shows it directly on the callback's canvas and starts
 * playback, storing player and control on the screen; later runs only resize the view. Failures go
 * to the callback, with MediaException routed to showFailure.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import app.fileio.CaptureCallback;
import app.util.Task;

final class VideoCaptureTask implements Task {
  final private VideoCaptureScreen vcaputreForm;
  private CaptureCallback cb;

  public VideoCaptureTask(final VideoCaptureScreen vcaputreForm,
      final int option, final CaptureCallback cb) {
    this.vcaputreForm = vcaputreForm;
    this.cb = cb;
  }

  public final void execute() {
    try {
      if (vcaputreForm.getVideoControl() != null) {
        sizeDisplay();
        return;
      }

      vcaputreForm.setPlayer(createCapturePlayer());

      // Getting no player from either locator is raised as MediaException so it reaches
      // showFailure.
      if (vcaputreForm.getPlayer() == null) {
        throw new MediaException();
      }

      vcaputreForm.getPlayer().realize();

      vcaputreForm.setVideoControl((VideoControl) ((Controllable) vcaputreForm
          .getPlayer()).getControl("VideoControl"));

      // USE_DIRECT_VIDEO takes a Canvas, so cb must also be a Canvas; otherwise the cast fails and
      // handleException receives it.
      vcaputreForm.getVideoControl().initDisplayMode(
          VideoControl.USE_DIRECT_VIDEO, (Canvas) cb);
      sizeDisplay();
      vcaputreForm.getVideoControl().setVisible(true);

      vcaputreForm.getPlayer().start();
    } catch (final OutOfMemoryError e) {
      cb.onOutOfMemory(e);
    } catch (final SecurityException e) {
      cb.handleSecurityException(e);
    } catch (final MediaException e) {
      cb.showFailure(e);
    } catch (final Exception e) {
      cb.handleException(e);
    }
  }

  private void sizeDisplay() {
    vcaputreForm.getVideoControl().setDisplayLocation(0, 0);
    final int iWidth = vcaputreForm.getWidth();
    // The view fills the width and leaves the bottom itemHeight pixels uncovered.
    final int iHeight = vcaputreForm.getHeight()
                        - vcaputreForm.itemHeight;
    vcaputreForm.getVideoControl().setDisplaySize(iWidth, iHeight);
  }

  private static Player createCapturePlayer() {
    Player player = null;
    try {
      player = Manager.createPlayer("capture://image");
    } catch (final Exception re) {
      player = null;
    }

    if (player == null) {
      try {
        player = Manager.createPlayer("capture://video");
      } catch (final Exception ee) {
        player = null;
      }
    }
    return player;
  }
}

/*
 * Task that opens a camera player, stores it and its VideoControl on the host, shows direct video
 * on the callback canvas and starts playback. The video fills the host's width and its height
 * minus the bottom bar. A MediaException, including the case where no capture player could be
 * made, goes to onFailure; every other failure goes to handleError.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import app.io.TransferListener;
import app.task.Task;

final class VideoPreviewTask implements Task {
    private TransferListener callback;
    private final PlayerCanvas host;

    public VideoPreviewTask(PlayerCanvas host, int index,
                            TransferListener callback) {
        this.host = host;
        this.callback = callback;
    }

    public final void run() {
        try {
            PlayerCanvas.setPlayer(this.host, createCapturePlayer());

            // createCapturePlayer returns null when both capture locators fail, and this check
            // turns that into a MediaException so onFailure handles it.
            if (PlayerCanvas.getPlayer(this.host) == null) {
                throw new MediaException();
            }
            // The player must be realized before getControl can return its VideoControl.
            PlayerCanvas.getPlayer(this.host).realize();
            PlayerCanvas.setVideoControl(this.host, (VideoControl)
                    ((Controllable) PlayerCanvas.getPlayer(
                    this.host)).getControl("VideoControl"));
            // The callback is cast to Canvas; a callback that is not a Canvas throws
            // ClassCastException, which reaches handleError.
            PlayerCanvas.getVideoControl(this.host).initDisplayMode(
                    VideoControl.USE_DIRECT_VIDEO, (Canvas) this.callback);
            PlayerCanvas.getVideoControl(this.host).setDisplayLocation(0, 0);
            int width = this.host.getWidth();
            // The bottom bar's height is taken off so the video does not cover it: a host 320 high
            // with a 40-pixel bar gives a 280-pixel video.
            int height = this.host.getHeight() - PlayerCanvas.getBottomBarHeight(this.host);
            PlayerCanvas.getVideoControl(this.host).setDisplaySize(width, height);
            PlayerCanvas.getVideoControl(this.host).setVisible(true);
            PlayerCanvas.getPlayer(this.host).start();
        } catch (OutOfMemoryError failure) {
            this.callback.handleError(failure);
        } catch (SecurityException failure) {
            this.callback.handleError(failure);
        } catch (MediaException failure) {
            this.callback.onFailure(failure);
        } catch (Exception failure) {
            this.callback.handleError(failure);
        }
    }

    // Falls back to the video capture locator when image capture is unavailable.
    private static Player createCapturePlayer() {
        Player player = null;

        Player cameraPlayer = null;
        try {
            cameraPlayer = Manager.createPlayer("capture://image");
        } catch (Exception e) {
            cameraPlayer = null;
        }
        if (cameraPlayer == null) {
            try {
                // If this locator also fails, null is returned, and run turns that into a
                // MediaException.
                cameraPlayer = Manager.createPlayer("capture://video");
            } catch (Exception e) {
            }
        }
        player = cameraPlayer;
        return player;
    }
}

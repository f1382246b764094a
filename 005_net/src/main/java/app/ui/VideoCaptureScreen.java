/*
 * Runs a camera capture screen. The constructor sets state 0, prepares a snapshot task and
 * schedules a VideoCaptureTask, both of which are handed this screen. Action 9 queues the
 * snapshot; onCaptured receives the bytes and has AlertManager show a confirmation with their
 * size, whose commands return through commandAction as actions 5, 6 or 7. Accepting closes the
 * camera and queues a FileStreamTask with the bytes, while discarding drops them and returns to
 * state 1. The error handlers move to state 4, close the player and report through AlertManager,
 * and finish drops the screen's references before passing a result code to the platform.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import app.fileio.CaptureCallback;
import app.fileio.FileStreamTask;
import app.util.SessionController;
import net.belralia.client.AlertManager;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.NavigationManager;
import net.belralia.client.RequestController;
import net.belralia.platform.javame.ImageLoader;
import net.belralia.platform.javame.MidletPlatform;
import net.belralia.platform.javame.binu;

/**
 * Shows a camera capture screen and lets the user
 * confirm or discard the captured image.
 */
public final class VideoCaptureScreen extends MenuCanvas implements CaptureCallback, CommandListener {
    /**
     * Construct a new VideoCaptureScreen.
     */
    public VideoCaptureScreen(int captureId, boolean compactMode, binu midlet, MidletPlatform platform, SessionController controller, NativeScreenSegment segment) {
        super(midlet, controller, platform, false, compactMode);
        try {
            this.captureId = captureId;
            this.segment = segment;
            // The error handlers below report through this object.
            this.commandSet = new AlertManager(captureId, this.segment, midlet, platform, this, this);
            super.setCommandListener(this);
            // State 0 skips computeMetrics inside setState.
            this.setState(0);
            this.snapshotTask = new SnapshotTask(this, 6, this);
            this.startCapture();
        } catch (OutOfMemoryError e) {
            this.onOutOfMemory(e);
        } catch (SecurityException e) {
            // Errors during setup go to the same handlers as later errors, leaving the screen in
            // state 4.
            this.handleSecurityException(e);
        } catch (Exception e) {
            this.handleException(e);
        }
    }

    /**
     * Switch to the given state and repaint.
     */
    private void setState(int state) {
        super.state = state;
        // Button flags are updated before the repaint, and serviceRepaints makes the paint finish
        // before this returns.
        this.onShow();
        if (super.state != 0) this.computeMetrics();
        super.repaint();
        super.serviceRepaints();
    }

    /**
     * Queue the task that starts the capture.
     */
    protected final void startCapture() {
        super.game.scheduleTask(new VideoCaptureTask(this, 5, this));
    }

    protected final void layoutItems() {
    }

    /**
     * Update which buttons are shown for the current state.
     */
    protected final void onShow() {
        super.clearSelection();
        // items[1] is always selected; states 0 and 1 also highlight and select items[0], states 2
        // to 4 highlight only items[1], and other states highlight nothing.
        ButtonSprite button = super.items[1];
        button.selected = true;
        switch (super.state) {
            case 0:
            case 1:
                super.items[0].highlighted = true;
                super.items[0].selected = true;
                break;
            case 2:
            case 3:
            case 4:
                button.highlighted = true;
                break;
        }
    }

    /**
     * Create the buttons.
     */
    protected final void initItems() {
        Image captureAsset = ImageLoader.loadInfoIcon(super.compactMode);
        Image revertFrame = ImageLoader.firstFrame(captureAsset);
        Image recordFrame = ImageLoader.sixthFrame(captureAsset);
        super.items = new ButtonSprite[2];
        // Both buttons come from frames of one icon image; items[0] is built with 9 and items[1]
        // with 0, the same numbers onItemAction handles as snapshot and finish.
        super.items[0] = new ButtonSprite(255, true, false, 9, recordFrame);
        super.items[1] = new ButtonSprite(255, true, true, 0, revertFrame);
    }

    /**
     * Position the buttons in the bottom bar.
     */
    protected final void computeMetrics() {
        int y = super.height - super.itemHeight;
        ButtonSprite button = super.items[0];
        // Subtraction binds before the shift, so this centres the button: a 240-pixel screen and
        // 40-pixel button give x = 100.
        int x = super.width - button.bounds.width >> 1;
        // This centres the button vertically in the bottom bar: item height 48 and button height
        // 32 add 8 to y.
        y += super.itemHeight - button.bounds.height >> 1;
        button.setPosition(x, y);
        button = super.items[1];
        // items[1] sits flush against the right edge of the same bar.
        x = super.width - button.bounds.width;
        y = super.height - super.itemHeight;
        y += super.itemHeight - button.bounds.height >> 1;
        button.setPosition(x, y);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        try {
            // Negative, positive and dismiss commands map to actions 6, 5 and 7.
            if (cmd == this.commandSet.getNegativeCommand()) {
                this.onItemAction(6);
            } else if (cmd == this.commandSet.getPositiveCommand()) {
                this.onItemAction(5);
            } else if (cmd == this.commandSet.getDismissCommand()) {
                this.onItemAction(7);
            }
        } catch (OutOfMemoryError e) {
            this.onOutOfMemory(e);
        } catch (SecurityException e) {
            this.handleSecurityException(e);
        } catch (Exception e) {
            this.handleException(e);
        }
    }

    protected final void onItemAction(int action) {
        switch (action) {
            case 0:
                this.finish(6, null, null);
                break;
            case 5:
                // This screen is made current again and the camera is closed before the upload is
                // queued.
                super.midlet.getDisplay().setCurrent(this);
                this.releasePlayer();
                this.setState(2);
                String captureName = "capture.jpg";
                this.commandSet.setPendingText(captureName);
                NavigationManager nav = super.platform.getClient();
                SessionController ctx = nav.getChannel();
                // Memory is released before the FileStreamTask is built around the captured bytes.
                nav.releaseMemory();
                FileStreamTask captureTask = new FileStreamTask(this.capturedData, -1L, captureName, this.commandSet.getSubtitle(), this.commandSet.getDetail(), ctx, this.commandSet);
                // AlertManager keeps the task so that action 7 can cancel it.
                this.commandSet.setPendingTask(captureTask);
                ctx.queueRenderTask(captureTask);
                break;
            case 6:
                this.setState(1);
                // Discarding drops the bytes and requests a collection after returning to state 1.
                this.capturedData = null;
                System.gc();
                super.midlet.getDisplay().setCurrent(this);
                break;
            case 7:
                this.setState(1);
                this.commandSet.cancelPendingTask();
                break;
            case 9:
                // The snapshot runs through the UI task queue rather than on this thread.
                super.game.queueUiTask(this.snapshotTask);
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //--------------------- CaptureCallback interface ------------------------//
    ////////////////////////////////////////////////////////////////////////////

    public final void onCaptured(byte[] imageData) {
        try {
            this.capturedData = imageData;
            String msg;
            long byteCount = this.capturedData.length;
            // Small sizes are reported in bytes with label 301; larger ones in kilobytes with
            // label 302. The cast applies before the shift, so 20480 bytes becomes 20.
            if (RequestController.isSmall(byteCount)) {
                msg = MidletPlatform.formatMessage(super.platform.getLabel(301), new Long[]{new Long(byteCount)});
            } else {
                msg = MidletPlatform.formatMessage(super.platform.getLabel(302), new Integer[]{new Integer((int) byteCount >> 10)});
            }
            this.commandSet.showConfirmation(this.segment.title, msg);
        } catch (OutOfMemoryError e) {
            this.onOutOfMemory(e);
        } catch (SecurityException e) {
            this.handleSecurityException(e);
        } catch (Exception e) {
            this.handleException(e);
        }
    }

    public final void onOutOfMemory(OutOfMemoryError e) {
        // Each of the four error handlers sets state 4, closes the player, then reports through
        // the AlertManager method that matches the error kind.
        this.setState(4);
        this.releasePlayer();
        this.commandSet.reportOutOfMemory(e);
    }

    public final void handleException(Exception e) {
        this.setState(4);
        this.releasePlayer();
        this.commandSet.reportMessageError(e);
    }

    public final void showFailure(Exception e) {
        this.setState(4);
        this.releasePlayer();
        this.commandSet.reportException(e);
    }

    public final void handleSecurityException(SecurityException securityException) {
        this.setState(4);
        this.releasePlayer();
        this.commandSet.reportSecurityError(securityException);
    }

    public final void finish(int code, String mime, String url) {
        // References are dropped so the player and captured bytes can be collected before the
        // platform receives captureId with the result code; action 0 passes code 6 with null mime
        // and url.
        this.releasePlayer();
        super.game = null;
        this.segment = null;
        this.commandSet = null;
        this.capturedData = null;
        this.snapshotTask = null;
        System.gc();
        System.gc();
        super.platform.handleCommand(this.captureId, code, mime, url);
    }

    public final byte[] getCapturedData() {
        return capturedData;
    }

    public final void clearCapturedData(byte[] d) {
        capturedData = d;
    }

    public final VideoControl getVideoControl() {
        return videoControl;
    }

    public final void setVideoControl(VideoControl c) {
        videoControl = c;
    }

    /**
     * The player and control set through these accessors are what releasePlayer closes and clears.
     */
    public final Player getPlayer() {
        return player;
    }

    public final void setPlayer(Player p) {
        player = p;
    }

    /**
     * Close the player and drop its video control.
     */
    private void releasePlayer() {
        // The null check lets this run from several paths, including after the player has already
        // been closed.
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        this.videoControl = null;
        System.gc();
    }

    /**
     * The current captured data.
     */
    private byte[] capturedData;

    /**
     * The task run by the capture action.
     */
    private SnapshotTask snapshotTask;

    /**
     * The video player instance.
     */
    private Player player;

    /**
     * The control embedded in the player.
     */
    private VideoControl videoControl;

    /**
     * The form alert displayed when a confirmation is required.
     */
    private AlertManager commandSet;

    /**
     * The segment describing this screen.
     */
    private NativeScreenSegment segment;

    /**
     * The identifier of this screen.
     */
    private int captureId;
}

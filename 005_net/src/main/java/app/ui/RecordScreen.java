/*
 * Records microphone audio into memory, plays it back on request and hands it off to be stored as
 * a file. getSelectedIndex creates and starts a capture player, asking for AMR encoding when
 * capture supports it, and takes its RecordControl. hideOverlay points recording at a new or reset
 * ByteArrayOutputStream and starts it, release commits the take and stores its content type, and
 * refresh plays the buffered bytes through the base player. Events from the capture player set the
 * state and start or stop a one-second RepaintTask timer. Commands from the AlertManager map to
 * actions 5, 6 and 7, and action 5 queues a FileStreamTask that carries the buffer.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

import app.fileio.FileStreamTask;
import app.util.SessionController;
import net.belralia.client.AlertManager;
import net.belralia.client.DeviceProfile;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.NavigationManager;
import net.belralia.client.RequestController;
import net.belralia.platform.javame.ImageLoader;
import net.belralia.platform.javame.MidletPlatform;
import net.belralia.platform.javame.binu;

public final class RecordScreen extends MediaScreen
        implements CommandListener {

    /**
     * Passed to AlertManager and sent back through handleCommand by returnResult.
     */
    private int slotId;
    private NativeScreenSegment segment;
    /**
     * The capture player, kept separate from the base class player used for playback; playerUpdate
     * tells their events apart.
     */
    private Player recordPlayer;
    private RecordControl recordControl;
    /**
     * Receives the recorded bytes. It is reused across takes through reset and set to null by
     * returnResult.
     */
    private ByteArrayOutputStream audioBuffer;
    /**
     * Set by release from the RecordControl; it picks the file extension and serves as the title
     * in states 4 and 7.
     */
    private String contentType;
    /**
     * setState shows activeIcon only in state 7 and normalIcon in every other state.
     */
    private Image normalIcon;
    private Image activeIcon;
    private AlertManager menu;
    /**
     * The recording limit in milliseconds, passed to the RepaintTask.
     */
    private long maxDurationMs;
    /**
     * Created on each recordStarted event and cancelled in onFinished.
     */
    private java.util.Timer tickTimer;
    private RepaintTask tickTask;

    public RecordScreen(String title, int slot, binu app,
            MidletPlatform midletPlatform, SessionController controller,
            DeviceProfile profile, NativeScreenSegment segment) {
        super(title, app, controller, midletPlatform, profile.isCompactMode());
        try {
            this.slotId = slot;
            this.segment = segment;
            // segment.paramB is in seconds, so 30 becomes 30000. The product is computed in int
            // before it is widened to long.
            maxDurationMs = segment.paramB * 1000;
            Image image = ImageLoader.loadMediaIcon(this.compactMode);
            this.activeIcon = ImageLoader.firstIcon(image);
            this.normalIcon = ImageLoader.secondIcon(image);
            // This background stays until the first setState call replaces it.
            this.background = this.activeIcon;
            this.menu = new AlertManager(slot, segment, app,
                    midletPlatform, this, this);
            this.setCommandListener(this);
        } catch (OutOfMemoryError e) {
            this.onOutOfMemory(e);
        } catch (SecurityException e) {
            this.handleSecurityException(e);
        } catch (Exception e) {
            this.handleException(e);
        }
    }

    public final void commandAction(Command command,
            Displayable displayable) {
        try {
            // Commands are compared by identity with the ones the AlertManager created.
            if (command == this.menu.getNegativeCommand()) {
                this.onItemAction(6);
            } else if (command == this.menu.getPositiveCommand()) {
                this.onItemAction(5);
            } else if (command == this.menu.getDismissCommand()) {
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

    @Override
    public final void playerUpdate(Player player, String event, Object data) {
        // Events of the playback player are handled by the base screen
        if (player.equals(super.player)) {
            super.playerUpdate(player, event, data);
        } else if (event.equals("deviceUnavailable")) {
            this.setState(2);
        } else if (event.equals("error")) {
            this.setState(2);
        } else if (event.equals("started")) {
            // Once the capture player has started, pollTask is set to state 14 and queued on the
            // game.
            super.pollTask.setState(14);
            this.game.enqueue(super.pollTask);
        } else if (event.equals("recordStarted")) {
            // durationText shows the limit in seconds, while the RepaintTask receives it in
            // milliseconds with a 1000 ms period; the task also serves as progress and is run at
            // once and then every second.
            super.durationText = String.valueOf(this.segment.paramB);
            this.tickTimer = new java.util.Timer();
            this.tickTask = new RepaintTask(this, this.maxDurationMs, 1000L);
            this.progress = this.tickTask;
            this.tickTimer.schedule(this.tickTask, 0L, 1000L);
            this.setState(3);
        } else if (event.equals("recordStopped")) {
            // onFinished cancels the timer and closes the capture player before state 4, so later
            // playback relies on the buffer alone.
            this.onFinished();
            this.setState(4);
        } else if (event.equals("recordError")) {
            this.setState(2);
        }
    }

    @Override
    protected final void onItemAction(int action) {
        switch (action) {
            case 3: {
                // Action 3 commits the recording in state 3 and stops playback in state 7; in any
                // other state it does nothing.
                if (this.state == 3) {
                    this.release();
                } else if (this.state == 7) {
                    this.stopPlayer();
                }
            }
            break;
            case 6: {
                // The negative command from the AlertManager frees memory and shows this screen
                // again.
                System.gc();
                this.midlet.getDisplay().setCurrent(this);
            }
            break;
            case 2: {
                super.pollTask.setState(13);
                this.game.enqueue(super.pollTask);
            }
            break;
            case 4: {
                try {
                    long size;
                    String text;
                    // The size text comes from label 405 with the byte count when
                    // RequestController.isSmall accepts it; otherwise it comes from label 406 with
                    // kilobytes, so 5120 bytes gives 5.
                    if (RequestController.isSmall(size = this.audioBuffer.size())) {
                        text = MidletPlatform.formatMessage(this.platform.getLabel(405), new Long[]{new Long(size)});
                    } else {
                        text = MidletPlatform.formatMessage(this.platform.getLabel(406), new Integer[]{new Integer((int) size >> 10)});
                    }
                    this.menu.showConfirmation(this.segment.title, text);
                } catch (OutOfMemoryError e) {
                    this.onOutOfMemory(e);
                } catch (SecurityException e) {
                    this.handleSecurityException(e);
                } catch (Exception e) {
                    this.handleException(e);
                }
            }
            break;
            case 5: {
                // Before the buffer is handed off, this screen is shown again and cleanup closes
                // the capture player and the timer, and the state becomes 8.
                this.midlet.getDisplay().setCurrent(this);
                this.cleanup();
                this.setState(8);
                String extension = AudioSupport.extensionFor(this.contentType);
                // Gives "audio.amr" for an AMR take; content types that are not recognised give
                // "audio.dat".
                String sourceName = new StringBuffer().append("audio.").append(extension).toString();
                this.menu.setPendingText(sourceName);
                NavigationManager nav = this.platform.getClient();
                SessionController controller = nav.getChannel();
                // Memory is released before the FileStreamTask is built around the buffer.
                nav.releaseMemory();
                FileStreamTask task = new FileStreamTask(this.audioBuffer, -1L, sourceName, this.menu.getSubtitle(), this.menu.getDetail(), controller, this.menu);
                // The task is stored on the AlertManager so that action 7 can cancel it.
                this.menu.setPendingTask(task);
                controller.queueRenderTask(task);
            }
            break;
            case 7: {
                this.menu.cancelPendingTask();
            }
            break;
            default: {
                super.onItemAction(action);
            }
            break;
        }
    }

    @Override
    public final synchronized void getSelectedIndex() {
        try {
            // The "?encoding=amr" parameter is added only when the cached capture types contain
            // "amr"; otherwise the platform picks the encoding.
            String locator = "capture://audio";
            if (AudioSupport.supportsAmr()) {
                locator = new StringBuffer().append(locator).append("?encoding=amr").toString();
            }
            this.recordPlayer = Manager.createPlayer(locator);
            this.recordPlayer.addPlayerListener(this);
            // realize must come before getControl. start begins capture, but bytes go to a stream
            // only once hideOverlay calls startRecord.
            this.recordPlayer.realize();
            this.recordControl = (RecordControl) recordPlayer.getControl("RecordControl");
            this.recordPlayer.start();
        } catch (OutOfMemoryError e) {
            this.onOutOfMemory(e);
        } catch (SecurityException e) {
            this.handleSecurityException(e);
        } catch (Exception e) {
            this.handleException(e);
        }
    }

    @Override
    public final synchronized void hideOverlay() {
        try {
            // For a later take, reset discards the previous bytes and keeps the same buffer
            // object.
            if (this.audioBuffer != null) {
                this.audioBuffer.reset();
                System.gc();
            } else {
                this.audioBuffer = new ByteArrayOutputStream();
            }
            // A record stream has to be set before startRecord; startRecord then fires the
            // recordStarted event.
            this.recordControl.setRecordStream(this.audioBuffer);
            this.recordControl.startRecord();
        } catch (OutOfMemoryError e) {
            this.onOutOfMemory(e);
        } catch (SecurityException e) {
            this.handleSecurityException(e);
        } catch (Exception e) {
            this.handleException(e);
        }
    }

    @Override
    public final synchronized void release() {
        try {
            // commit ends the recording and finishes writing the stream, which fires
            // recordStopped, and the content type is read only after that.
            this.recordControl.commit();
            this.contentType = this.recordControl.getContentType();
        } catch (OutOfMemoryError e) {
            this.onOutOfMemory(e);
        } catch (SecurityException e) {
            this.handleSecurityException(e);
        } catch (Exception e) {
            this.handleException(e);
        }
    }

    @Override
    public final synchronized void refresh() {
        try {
            // toByteArray copies the bytes, so this playback is unaffected by a later reset;
            // contentType comes from release.
            super.player = Manager.createPlayer(new ByteArrayInputStream(this.audioBuffer.toByteArray()), this.contentType);
            super.player.addPlayerListener(this);
            super.player.start();
        } catch (Exception e) {
            this.showError(e);
        }
    }

    @Override
    public final void setState(int state) {
        // Only state 7 uses the active icon; the background is set before the base class applies
        // the state.
        if (state == 7) {
            this.background = this.activeIcon;
        } else {
            this.background = this.normalIcon;
        }
        super.setState(state);
    }

    @Override
    public final void onCancel() {
        // Runs the action of the item found for command 4.
        this.onItemAction(this.findItemByCommand(4).command);
    }

    @Override
    protected final void computeMetrics() {
        // items[4] sits flush right in every state. State 4 places items[1] so it ends at the
        // centre and items[3] so it starts there, which with width 240 and 40-wide buttons gives x
        // = 80 and x = 120, while items[0] sits at the left edge.
        int rowY = this.height - this.itemHeight;
        ButtonSprite bottom = this.items[4];
        bottom.setPosition(this.width - bottom.bounds.width, rowY + (this.itemHeight - bottom.bounds.height >> 1));
        switch (this.state) {
            case 0: {
                ButtonSprite button = this.items[3];
                button.setPosition(this.width - button.bounds.width >> 1, rowY + (this.itemHeight - button.bounds.height >> 1));
            }
            break;
            case 3:
            case 7: {
                ButtonSprite button = this.items[2];
                button.setPosition(this.width - button.bounds.width >> 1, rowY + (this.itemHeight - button.bounds.height >> 1));
            }
            break;
            case 4: {
                ButtonSprite button = this.items[1];
                button.setPosition((this.width >> 1) - button.bounds.width, rowY + (this.itemHeight - button.bounds.height >> 1));
                ButtonSprite button3 = this.items[3];
                button3.setPosition(this.width >> 1, rowY + (this.itemHeight - button3.bounds.height >> 1));
                ButtonSprite button0 = this.items[0];
                button0.setPosition(0, rowY + (this.itemHeight - button0.bounds.height >> 1));
            }
            break;
        }
    }

    @Override
    protected final void resetControls() {
        // In states 4 and 7 the title is the recorded content type; states not listed clear the
        // title.
        switch (this.state) {
            case 1: {
                this.title = this.platform.getLabel(401);
            }
            break;
            case 3: {
                this.title = this.platform.getLabel(402);
            }
            break;
            case 4:
            case 7: {
                this.title = this.contentType;
            }
            break;
            case 8: {
                this.title = this.platform.getLabel(407);
            }
            break;
            default: {
                this.title = null;
            }
            break;
        }
    }

    @Override
    protected final void initItems() {
        Image image;
        Image frameFirst = ImageLoader.firstFrame(image = ImageLoader.loadInfoIcon(this.compactMode));
        Image frameSecond = ImageLoader.secondFrame(image);
        Image frameThird = ImageLoader.thirdFrame(image);
        Image frameFourth = ImageLoader.fourthFrame(image);
        Image frameFifth = ImageLoader.fifthFrame(image);
        // Slot order matters because computeMetrics and onShow index by it; each slot takes a
        // different frame of the info icon.
        this.items = new ButtonSprite[5];
        this.items[0] = new ButtonSprite(255, true, false, 4, frameFifth);
        this.items[1] = new ButtonSprite(255, true, false, 1, frameSecond);
        this.items[2] = new ButtonSprite(255, true, false, 3, frameThird);
        this.items[3] = new ButtonSprite(255, true, false, 2, frameFourth);
        this.items[4] = new ButtonSprite(255, true, true, 0, frameFirst);
    }

    @Override
    protected final void onShow() {
        // items[4] is selected in every state. State 4 selects items[1], items[3] and items[0],
        // but highlights only items[1].
        this.clearSelection();
        ButtonSprite bottom = this.items[4];
        bottom.selected = true;
        switch (this.state) {
            case 0: {
                ButtonSprite button = this.items[3];
                button.highlighted = true;
                button.selected = true;
            }
            break;
            case 1:
            case 2:
            case 8: {
                bottom.highlighted = true;
            }
            break;
            case 3:
            case 7: {
                ButtonSprite button = this.items[2];
                button.highlighted = true;
                button.selected = true;
            }
            break;
            case 4: {
                ButtonSprite button = this.items[1];
                button.selected = true;
                button.highlighted = true;
                ButtonSprite button3 = this.items[3];
                button3.selected = true;
                ButtonSprite button0 = this.items[0];
                button0.selected = true;
            }
            break;
        }
    }

    @Override
    protected final void close() {
        // Closing reports code 6 to the platform with no detail or extra text.
        this.returnResult(6, null, null);
    }

    public final void returnResult(int code, String detail, String extra) {
        // The buffer is dropped before cleanup and before the result is handed to the platform, so
        // a later collection can reclaim it.
        if (this.audioBuffer != null) {
            this.audioBuffer = null;
        }
        this.cleanup();
        this.platform.handleCommand(this.slotId, code, detail, extra);
    }

    /**
     * Base cleanup runs first, then the timer and capture player are stopped, then garbage
     * collection is requested.
     */
    protected final void cleanup() {
        super.cleanup();
        this.onFinished();
        System.gc();
    }

    private synchronized void onFinished() {
        try {
            // The timer and its task are cleared together, and progress is cleared even when no
            // timer was running.
            if (this.tickTimer != null) {
                this.tickTimer.cancel();
                this.tickTimer = null;
                this.tickTask = null;
            }
            this.progress = null;
            if (this.recordPlayer != null) {
                // The listener is removed before close, so events fired while closing do not reach
                // playerUpdate.
                this.recordPlayer.removePlayerListener(this);
                this.recordPlayer.close();
                this.recordPlayer = null;
            }
            this.recordControl = null;
            System.gc();
        } catch (OutOfMemoryError e) {
            this.onOutOfMemory(e);
        } catch (SecurityException e) {
            this.handleSecurityException(e);
        } catch (Exception e) {
            this.handleException(e);
        }
    }
}

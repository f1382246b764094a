/*
 * Streams remote audio from a URL and plays it within the MediaScreen framework. The constructor
 * creates a MediaConnection for the URL and picks the background icon. On its first call, refresh
 * opens the connection, builds a Player over its stream, realizes and prefetches it at volume 50,
 * and then starts it whenever it is prefetched. showError, release and close all close the
 * connection and set it to null. The remaining overrides place three buttons and choose the title
 * and the highlighted button from the base class's state value.
 */
package app.ui;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.util.SessionController;
import net.belralia.client.DeviceProfile;
import net.belralia.client.comms.MediaConnection;
import net.belralia.platform.javame.ImageLoader;
import net.belralia.platform.javame.MidletPlatform;
import net.belralia.platform.javame.binu;

public final class PlaybackScreen extends MediaScreen {

    /**
     * Owned by this screen; showError and release close it with close2 and set it to null.
     */
    private MediaConnection connection;

    public PlaybackScreen(String title, binu app,
            SessionController controller, DeviceProfile profile,
            MidletPlatform midletPlatform, String url) {
        super(title, app, controller, midletPlatform, profile.isCompactMode());
        try {
            this.connection = new MediaConnection(url);
            // Each kind of failure goes to its own base class handler; OutOfMemoryError needs a
            // separate catch because it is an Error, not an Exception.
            this.background = ImageLoader.firstIcon(ImageLoader.loadMediaIcon(this.compactMode));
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
            // The player is built only when none exists; later calls just start a player that is
            // already prefetched.
            if (super.player == null) {
                // The scheme:subtype list from AudioSupport is passed to open, and the player is
                // then created with the content type that the connection reports.
                String locator = AudioSupport.collectPlayerTypes();
                this.connection.open(locator);
                String type = this.connection.getContentType();
                super.durationMs = this.connection.getDuration();
                super.player = Manager.createPlayer(this.connection.getStream(), type);
                super.player.addPlayerListener(this);
                // realize must come before getControl. prefetch leaves the player PREFETCHED, so
                // the start check below succeeds on the first call.
                super.player.realize();
                VolumeControl volume;
                (volume = (VolumeControl) super.player.getControl("VolumeControl")).setLevel(50);
                super.player.prefetch();
            }
            // Starts only from PREFETCHED; a player that is already started or closed is left
            // alone.
            if (super.player.getState() == Player.PREFETCHED) {
                super.player.start();
            }
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
            this.showError(error);
        }
    }

    @Override
    protected final void showError(Throwable e) {
        // The connection is closed and dropped before the base class reports the error.
        if (this.connection != null) {
            this.connection.close2();
            this.connection = null;
        }
        super.showError(e);
    }

    /**
     * Playback uses neither getSelectedIndex nor hideOverlay, so both are empty here.
     */
    @Override
    public final void getSelectedIndex() {
    }

    @Override
    public final void hideOverlay() {
    }

    @Override
    public final void release() {
        if (this.connection != null) {
            this.connection.close2();
            this.connection = null;
        }
    }

    @Override
    protected final void initItems() {
        Image image;
        Image frameFirst = ImageLoader.firstFrame(image = ImageLoader.loadInfoIcon(this.compactMode));
        Image frameSecond = ImageLoader.secondFrame(image);
        Image frameThird = ImageLoader.thirdFrame(image);
        this.items = new ButtonSprite[3];
        // Slot order matters because computeMetrics and onShow index by it: items[0] uses the
        // second frame, items[1] the third and items[2] the first.
        ButtonSprite firstButton = new ButtonSprite(255, true, false, 1, frameSecond);
        this.items[0] = firstButton;
        ButtonSprite secondButton = new ButtonSprite(255, true, false, 3, frameThird);
        this.items[1] = secondButton;
        ButtonSprite thirdButton = new ButtonSprite(255, true, true, 0, frameFirst);
        this.items[2] = thirdButton;
    }

    @Override
    protected final void computeMetrics() {
        // Every button sits in the bottom row of height itemHeight. The shift applies to the
        // difference, so with width 240 and a 40-wide button x = (240-40)>>1 = 100, and with
        // itemHeight 30 and a 20-high button y = rowY+5. items[0] and items[1] share the centre
        // position, while items[2] sits flush right.
        int rowY = this.height - this.itemHeight;
        ButtonSprite first = this.items[0];
        first.setPosition(this.width - first.bounds.width >> 1, rowY + (this.itemHeight - first.bounds.height >> 1));
        ButtonSprite second = this.items[1];
        second.setPosition(this.width - second.bounds.width >> 1, rowY + (this.itemHeight - second.bounds.height >> 1));
        ButtonSprite third = this.items[2];
        third.setPosition(this.width - third.bounds.width, rowY + (this.itemHeight - third.bounds.height >> 1));
    }

    @Override
    protected final void resetControls() {
        // Any state other than 1, 5 or 6 clears the title.
        switch (this.state) {
            case 1: {
                this.title = this.platform.getLabel(401);
            }
            break;
            case 5: {
                this.title = this.platform.getLabel(403);
            }
            break;
            case 6: {
                this.title = this.platform.getLabel(404);
            }
            break;
            default: {
                this.title = null;
            }
            break;
        }
    }

    @Override
    protected final void onShow() {
        // items[2] is selected in every state. States 0 and 4 also highlight items[0], states 1
        // and 2 highlight items[2], states 5 to 7 highlight items[1], and other states add
        // nothing.
        this.clearSelection();
        ButtonSprite third = this.items[2];
        third.selected = true;
        switch (this.state) {
            case 0:
            case 4: {
                ButtonSprite first = this.items[0];
                first.highlighted = true;
                first.selected = true;
            }
            break;
            case 1:
            case 2: {
                third.highlighted = true;
            }
            break;
            case 5:
            case 6:
            case 7: {
                ButtonSprite second = this.items[1];
                second.highlighted = true;
                second.selected = true;
            }
            break;
        }
    }

    @Override
    protected final void close() {
        // The connection is closed before the base cleanup runs, and control then returns to the
        // canvas.
        this.release();
        this.cleanup();
        this.platform.resumeCanvas();
    }
}

/*
 * Abstract full-screen canvas that drives a media Player and draws a title, a logo, a hint line, a
 * footer of selectable sprites and a progress bar with a marker. Subclasses build content and
 * layout through the abstract hooks, and setState stores a state code, reruns measure and
 * resetCursor, and calls updateLayout for every state but 0. Key and pointer events move the
 * highlight, kept in each sprite's bordered flag, among visible sprites, and pass the chosen
 * sprite's layer to handleState. That can post the StepRunner to start playback or stop the
 * player. Player events become state codes and start or cancel a one-second repaint timer that
 * moves the marker, and every failure goes to showError.
 */
package app.ui;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import app.task.Listener;
import net.belralia.platform.javame.MidletPlatform;
import net.belralia.platform.javame.binu;

public abstract class PlayerCanvas2 extends Canvas implements Controller,
        PlayerListener {

    protected binu platform;
    protected Listener theme;
    protected MidletPlatform device;
    protected Image logo;
    protected int footerHeight;
    protected ImageSprite[] items;
    protected Player player;
    protected StepRunner commands;
    /**
     * Codes set in this class: 0 at construction, 2 on errors, 4 after playback ends, 5 when play
     * is chosen with no player, 6 and 7 when buffering starts and stops, and 7 again after
     * STARTED.
     */
    protected int stateCode;
    protected String hintText;
    protected boolean looping;
    /**
     * Duration in the units shown as durationText; -1 means unknown, and it is used only when the
     * player reports no duration.
     */
    protected long knownDuration;
    protected String durationText;
    protected RepaintTimerTask tickTask;
    private int lineHeight;
    private int logoX;
    private int logoY;
    private int titleX;
    private int titleY;
    private int hintX;
    private int hintY;
    private int barX;
    private int barY;
    private int barMaxX;
    private int markerY;
    private int timeLabelY;
    /**
     * Set whenever the canvas size changes; paint then recomputes every position and calls
     * updateLayout.
     */
    private boolean layoutDirty;
    protected int canvasWidth;
    protected int canvasHeight;
    private int barWidth;
    private Timer timer;
    private RepaintTimerTask progressTicker;

    public PlayerCanvas2(String title, binu
            platform, Listener theme, MidletPlatform
            device, boolean looping) {
        try {
            this.setFullScreenMode(true);
            this.setTitle(title);
            this.platform = platform;
            this.theme = theme;
            this.device = device;
            this.looping = looping;
            // -1 marks the size as unknown, so the first paint always computes the layout.
            this.canvasWidth = -1;
            this.canvasHeight = -1;
            this.knownDuration = -1L;
            // The runner starts at step 12, which calls startPlayback on this canvas.
            this.commands = new StepRunner(12, this);
            this.buildLayout();
            // State 0 runs measure and resetCursor but skips updateLayout; updateLayout first runs
            // from paint, once positions exist.
            this.setState(0);
        } catch (OutOfMemoryError failure) {
            this.showError(failure);
        } catch (Exception failure) {
            this.showError(failure);
        }
    }

    public void setState(int state) {
        this.stateCode = state;
        this.measure();
        this.resetCursor();
        if (this.stateCode != 0) {
            this.updateLayout();
        }
        this.repaint();
        // serviceRepaints makes the paint finish before setState returns.
        this.serviceRepaints();
    }

    protected abstract void initContent();

    protected abstract void buildLayout();

    protected abstract void updateLayout();

    protected abstract void measure();

    protected abstract void onLeftKey();

    protected abstract void onRightKey();

    public void sizeChanged(int width, int height) {
        // Only the size is recorded here; positions are worked out in paint, where the current
        // font is available.
        if (this.canvasWidth == -1 || this.canvasWidth != width) {
            this.canvasWidth = width;
            this.layoutDirty = true;
        }

        if (this.canvasHeight == -1 || this.canvasHeight != height) {
            this.canvasHeight = height;
            this.layoutDirty = true;
        }
        this.repaint();
    }

    public void paint(Graphics graphics) {
        int width = this.getWidth();
        int height = this.getHeight();

        // The size check is repeated because paint can run before any sizeChanged call.
        if (this.canvasWidth == -1 || this.canvasWidth != width) {
            this.canvasWidth = width;
            this.layoutDirty = true;
        }

        if (this.canvasHeight == -1 || this.canvasHeight != height) {
            this.canvasHeight = height;
            this.layoutDirty = true;
        }

        if (this.layoutDirty) {
            this.lineHeight = graphics.getFont().getHeight() + 4;
            this.titleX = this.canvasWidth >> 1;
            this.titleY = 2;
            this.hintX = this.canvasWidth >> 1;
            this.hintY = this.titleY + this.lineHeight + 5;
            // The footer height comes from the first sprite, so items must hold at least one
            // sprite with bounds before the first paint.
            this.footerHeight = this.items[0].bounds.height + 4;
            int space = this.canvasHeight - this.lineHeight - this.footerHeight;
            int logoHeight = this.logo.getHeight();
            this.logoX = this.canvasWidth >> 1;
            // The logo is centred in the space between the title line and the footer: for a height
            // of 320, lineHeight 20, footer 40 and a logo 100 high, space is 260 and logoY is 20 +
            // 80 = 100.
            this.logoY = this.lineHeight + (space - logoHeight >> 1);
            this.barWidth = (int) Math.ceil(this.canvasWidth * 0.75F);
            // The bar takes 75% of the width, rounded up, and is centred: a width of 240 gives
            // barWidth 180, barX 30 and barMaxX 205, which keeps the 5-pixel marker inside the
            // bar.
            this.barX = this.canvasWidth - this.barWidth >> 1;
            this.barY = this.logoY + logoHeight;
            this.barMaxX = this.barX + this.barWidth - 5;
            // The 13-pixel marker starts 3 pixels above the 7-pixel bar, and the time labels sit 2
            // pixels below the marker, at barY + 12.
            this.markerY = this.barY - 3;
            this.timeLabelY = this.markerY + 13 + 2;
            this.updateLayout();
            this.layoutDirty = false;
        }
        // Drawing order matters: grey background, title, black body, logo, hint, grey footer,
        // visible sprites, bar, time labels and marker, with each layer painted over the one
        // before.
        graphics.setColor(0x808080);
        graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(this.getTitle(), this.titleX, this.titleY,
                Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0x000000);
        graphics.fillRect(0, this.lineHeight, this.canvasWidth,
                this.canvasHeight - this.lineHeight);
        graphics.drawImage(this.logo, this.logoX, this.logoY,
                Graphics.TOP | Graphics.HCENTER);
        if (this.hintText != null) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString(this.hintText, this.hintX, this.hintY,
                    Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(0x808080);
        graphics.fillRect(0, this.canvasHeight - this.footerHeight,
                this.canvasWidth, this.canvasHeight - this.footerHeight);

        for (int i = 0; i < this.items.length; ++i) {
            ImageSprite item = this.items[i];
            if (item.visible) {
                item.draw(graphics);
            }
        }
        graphics.setColor(0x808080);
        graphics.fillRect(this.barX, this.barY, this.barWidth, 7);

        if (this.durationText != null) {
            // With HCENTER, the two labels are centred on the bar's left and right ends.
            graphics.drawString("0s", this.barX, this.timeLabelY,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(this.durationText + "s",
                    this.barX + this.barWidth, this.timeLabelY,
                    Graphics.TOP | Graphics.HCENTER);
        }
        // Without a running ticker, progress is 0 and the marker sits at the start of the bar.
        double progress = this.tickTask != null ?
                this.tickTask.getProgress() : 0.0;
        graphics.setColor(0x33B5E5);
        int markerX;
        // With progress 0.5 and a bar of 180 starting at 30 the marker is at 120; progress 1.0
        // gives 210, which is clamped to barMaxX of 205.
        if ((markerX = this.barX + (int) Math.floor(
                progress * this.barWidth)) > this.barMaxX) {
            markerX = this.barMaxX;
        }
        graphics.fillRect(markerX, this.markerY, 5, 13);
    }

    protected abstract void resetCursor();

    public void keyPressed(int keyCode) {
        try {
            int softKey;
            // Mapped codes 12 and 13 go to the subclass hooks, 14 and 15 move the highlight to the
            // previous or next visible sprite, and 18 activates the highlighted sprite; any other
            // code only repaints.
            switch (softKey = this.device.mapKeyCode(keyCode)) {
            case 12:
                this.onLeftKey();
                break;
            case 13:
                this.onRightKey();
                break;
            case 14: {
                int index;
                if ((index = this.findSelectedIndex()) != -1) {
                    // Hidden sprites are skipped; when no visible sprite comes before the
                    // highlighted one, the highlight stays where it is.
                    for (int i = index - 1; i >= 0; --i) {
                        ImageSprite item;
                        if ((item = this.items[i]).visible) {
                            item.bordered = true;
                            this.items[index].bordered = false;
                            break;
                        }
                    }
                }
                break;
            }
            case 15: {
                int index;
                if ((index = this.findSelectedIndex()) != -1) {
                    for (int i = index + 1; i < this.items.length; ++i) {
                        ImageSprite item;
                        if ((item = this.items[i]).visible) {
                            item.bordered = true;
                            this.items[index].bordered = false;
                            break;
                        }
                    }
                }
                break;
            }
            case 18: {
                int index;
                if ((index = this.findSelectedIndex()) != -1) {
                    // A sprite's layer value is the state code that handleState acts on.
                    this.handleState(this.items[index].layer);
                }
                break;
            }
            }
            this.repaint();
        } catch (OutOfMemoryError failure) {
            this.showError(failure);
        } catch (SecurityException failure) {
            this.showError(failure);
        } catch (Exception failure) {
            this.showError(failure);
        }
    }

    /**
     * Hides and unhighlights every sprite; the caller must mark visible again the sprites it wants
     * to show.
     */
    protected final void clearSelection() {
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i].visible = false;
            this.items[i].bordered = false;
        }
    }

    protected void handleState(int state) {
        switch (state) {
        case 0:
            this.initContent();
            break;
        case 1:
            // With no player yet, state 5 is shown at once, and the runner is reset to step 12
            // before being posted to theme, which leads to startPlayback.
            if (this.player == null) {
                this.setState(5);
            }
            this.commands.setStep(12);
            this.theme.post(this.commands);
            break;
        case 3:
            // Stopping a player makes it send STOPPED, which playerUpdate handles through
            // finishPlayback.
            this.stopPlayer();
            break;
        }
    }

    /**
     * Every visible sprite whose bounds contain the point is highlighted and all others are
     * cleared; the last one hit is returned, and sprites with no bounds are never hit.
     */
    private ImageSprite hitTest(int x, int y) {
        ImageSprite selection = null;

        for (int i = 0; i < this.items.length; ++i) {
            ImageSprite item;
            if (!(item = this.items[i]).visible) {
                item.bordered = false;
                continue;
            }
            if (item.bounds == null ? false : item.bounds.contains(x, y)) {
                item.bordered = true;
                selection = item;
            } else {
                item.bordered = false;
            }
        }
        return selection;
    }

    /**
     * Visibility is ignored: every sprite whose layer equals the command is highlighted, and the
     * last such sprite is returned, or null when none matches.
     */
    protected final ImageSprite selectByCommand(int command) {
        ImageSprite selection = null;

        for (int i = 0; i < this.items.length; ++i) {
            ImageSprite item;
            if ((item = this.items[i]).layer == command) {
                item.bordered = true;
                selection = item;
            } else {
                item.bordered = false;
            }
        }
        return selection;
    }

    // Index of the first visible item that is currently highlighted, or -1.
    private int findSelectedIndex() {
        for (int i = 0; i < this.items.length; ++i) {
            ImageSprite item = this.items[i];
            if (item.visible && item.bordered) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Press and drag only move the highlight; only pointerReleased activates the sprite under the
     * pointer.
     */
    public void pointerPressed(int x, int y) {
        try {
            ImageSprite hit;
            if ((hit = this.hitTest(x, y)) != null) {
                this.repaint();
            }
        } catch (OutOfMemoryError failure) {
            this.showError(failure);
        } catch (Exception failure) {
            this.showError(failure);
        }
    }

    public void pointerDragged(int x, int y) {
        try {
            ImageSprite hit;
            if ((hit = this.hitTest(x, y)) != null) {
                this.repaint();
            }
        } catch (OutOfMemoryError failure) {
            this.showError(failure);
        } catch (Exception failure) {
            this.showError(failure);
        }
    }

    public void pointerReleased(int x, int y) {
        try {
            ImageSprite hit;
            if ((hit = this.hitTest(x, y)) != null) {
                this.repaint();
                this.handleState(hit.layer);
            }
        } catch (OutOfMemoryError failure) {
            this.showError(failure);
        } catch (Exception failure) {
            failure.printStackTrace();
            this.showError(failure);
        }
    }

    public void playerUpdate(Player player, String event, Object data) {
        // Events from any other player are ignored.
        if (player.equals(this.player)) {
            if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
                this.setState(2);
            } else if (event.equals(PlayerListener.ERROR)) {
                this.setState(2);
            } else if (event.equals(PlayerListener.BUFFERING_STARTED)) {
                this.setState(6);
            } else if (event.equals(PlayerListener.BUFFERING_STOPPED)) {
                this.setState(7);
            } else if (event.equals(PlayerListener.STARTED)) {
                long playerDuration = -1L;
                long duration;
                // A duration from the player, divided by 1000, takes precedence over
                // knownDuration; if both are -1, no ticker starts and the marker stays at 0.
                if ((duration =
                        this.player.getDuration()) !=
                        -1L) {
                    playerDuration = duration / 1000L;
                }
                long seconds = playerDuration != -1L ?
                        playerDuration :
                        this.knownDuration;
                this.durationText = AudioFormats.formatDuration(seconds);

                if (seconds != -1L) {
                    long totalLength = seconds;
                    this.timer = new Timer();
                    // The ticker gets the total length and a 1000 ms period, and is scheduled at
                    // once and then every 1000 ms.
                    this.progressTicker = new RepaintTimerTask(this, totalLength,
                            1000L);
                    // paint reads progress through tickTask, so this assignment is what makes the
                    // marker move.
                    this.tickTask = this.progressTicker;
                    this.timer.schedule(this.progressTicker, 0L, 1000L);
                }
                this.setState(7);
            } else if (event.equals(PlayerListener.END_OF_MEDIA)) {
                // End of media and a stop both release the player and show state 4.
                this.finishPlayback();
            } else if (event.equals(PlayerListener.STOPPED)) {
                this.finishPlayback();
            }
        }
    }

    /**
     * Synchronized with stopPlayer, so releasing and stopping the player cannot run at the same
     * time.
     */
    private synchronized void finishPlayback() {
        this.releasePlayer();
        this.setState(4);
    }

    public final synchronized void stopPlayer() {
        try {
            // Does nothing when there is no player or it is already closed.
            if (this.player != null && this.player.getState() != Player.CLOSED) {
                this.player.stop();
            }
        } catch (MediaException failure) {
            this.showError(failure);
        }
    }

    public abstract void release();

    public final void reportError(OutOfMemoryError failure) {
        this.showError(failure);
    }

    public final void reportError(Exception failure) {
        this.showError(failure);
    }

    public final void reportError(SecurityException failure) {
        this.showError(failure);
    }

    /**
     * Sets state 2 before showing "message : ClassName", or the class name alone when there is no
     * message, and then releases the player through cleanup.
     */
    protected void showError(Throwable failure) {
        this.setState(2);
        String message;
        this.device.showInfo(this.getTitle(),
                (message = failure.getMessage()) != null ? message + " : " +
                        failure.getClass().getName() :
                        failure.getClass().getName());
        this.cleanup();
    }

    protected void cleanup() {
        this.releasePlayer();
        System.gc();
    }

    private void releasePlayer() {
        try {
            // Cancelling the timer stops further repaint ticks, and clearing tickTask makes paint
            // draw the marker at 0.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
                this.progressTicker = null;
            }
            this.tickTask = null;

            if (this.player != null) {
                // The listener is removed before close, so events raised while the player closes
                // do not reach playerUpdate.
                this.player.removePlayerListener(this);
                this.player.close();
                this.player = null;
            }
            System.gc();
        } catch (OutOfMemoryError failure) {
            this.showError(failure);
        } catch (SecurityException failure) {
            this.showError(failure);
        } catch (Exception failure) {
            this.showError(failure);
        }
    }

}

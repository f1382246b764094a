/*
 * Provides the shared playback canvas for media screens: a title, a grey progress bar with a blue
 * cursor, and time labels drawn over the MenuCanvas background. Events from the current player
 * drive state changes, and the started event launches a Timer whose RepaintTask supplies the
 * progress fraction every second. Subclasses supply the player and the abstract hooks; each
 * setState reruns resetControls, onShow and, outside state 0, computeMetrics. Errors, end of media
 * and stop all pass through releasePlayer, which cancels the timer and closes the player.
 */
package app.ui;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import app.util.SessionController;
import net.belralia.client.ClientUtils;
import net.belralia.platform.javame.MidletPlatform;
import net.belralia.platform.javame.binu;

public abstract class MediaScreen extends MenuCanvas implements OverlayHost, PlayerListener {
  protected Player player;
  protected StateTask pollTask;

  protected RepaintTask progress;
  protected String title;
  protected String durationText;
  protected long durationMs;
  private int barX;
  private int titleY2;
  private int barY;
  private int timeY;
  private int cursorY;
  private int barWidth;
  private int barEndX;
  private int titleX2;
  private Timer timer;
  private RepaintTask progressTimer;

  public MediaScreen(final String title, final binu midlet,
      final SessionController cb, final MidletPlatform app,
      final boolean compactMode) {
    super(midlet, cb, app, true, compactMode);

    try {
      this.setTitle(title);

      // -1 means no preset duration; a value set here is the fallback when the player cannot
      // report one.
      durationMs = -1;
      // The poll task always starts on operation 12, refresh.
      pollTask = new StateTask(12, this);
      setState(0);
    } catch (final OutOfMemoryError e) {
      showError(e);
    } catch (final Exception e) {
      showError(e);
    }
  }

  protected void setState(final int nextState) {
    state = nextState;

    resetControls();
    onShow();
    if (state != 0) {
      computeMetrics();
    }

    repaint();
    serviceRepaints();
  }

  protected final void layoutItems() {
    titleX2 = width >> 1;
    titleY2 = titleY + titleHeight + 5;

    // The bar spans 75% of the width rounded up and is centred; at width 176 it is 132 wide from x
    // = 22, and barEndX = 22 + 132 - 5 = 149 keeps the 5-pixel cursor inside.
    barWidth = (int) Math.ceil(width * .75f);
    barX = width - barWidth >> 1;

    barY = backgroundY + background.getHeight();

    barEndX = barX + barWidth - 5;
    // The 13-pixel cursor starts 3 pixels above the 7-pixel bar, centring it vertically; the time
    // labels sit 2 pixels below the cursor.
    cursorY = barY - 3;
    timeY = cursorY + 13 + 2;
  }

  public void paint(final Graphics graphics) {
    super.paint(graphics);

    if (title != null) {
      graphics.setColor(0xffffff);
      graphics.drawString(title, titleX2, titleY2, Graphics.TOP | Graphics.HCENTER);
    }

    graphics.setColor(0x808080);
    graphics.fillRect(barX, barY, barWidth, 7);

    if (durationText != null) {
      // The start label is centred on the bar's left end and the duration label on its right end.
      graphics.drawString("0s", barX, timeY, Graphics.TOP | Graphics.HCENTER);

      graphics.drawString(
          new StringBuffer(durationText).append("s").toString(),
          barX + barWidth, timeY, Graphics.TOP | Graphics.HCENTER);
    }

    double fraction = 0;
    if (progress != null) {
      fraction = progress.progress();
    }

    graphics.setColor(0x33b5e5);

    int cursorX;

    // Fraction 0.5 on the 132-pixel bar gives 22 + 66 = 88; fraction 1.0 gives 154, which is
    // clamped to 149.
    if ((cursorX = barX + (int) Math.floor(fraction * barWidth)) > barEndX)
      cursorX = barEndX;

    graphics.fillRect(cursorX, cursorY, 5, 13);
  }

  protected abstract void close();

  protected abstract void computeMetrics();

  protected abstract void resetControls();

  public void playerUpdate(final Player iPlayer, final String event,
      final Object eventData) {
    // Events from any other player are ignored, as are event names not listed here.
    if (iPlayer.equals(player)) {
      if (event.equals("deviceUnavailable")) {
        setState(2);
        return;
      }

      if (event.equals("error")) {
        // An error occurred, e.g. during playback
        setState(2);
        return;
      }

      if (event.equals("bufferingStarted")) {
        setState(6);
        return;
      }

      if (event.equals("bufferingStopped")) {
        setState(7);
        return;
      }

      if (event.equals("started")) {
        long iDuration = -1;
        // getDuration reports microseconds, or -1 when unknown; dividing by 1000 gives
        // milliseconds, so 95000000 becomes 95000.
        final long duration = player.getDuration();
        if (duration != -1) {
          iDuration = duration / 1000;
        }

        // fall back to the preset duration when the player does not know it
        final long length = iDuration != -1 ? iDuration : durationMs;

        durationText = ClientUtils.formatTime(length);

        // With no known length no timer starts and progress stays null, so the cursor stays at the
        // start.
        if (length != -1) {
          timer = new Timer();
          progressTimer = new RepaintTask(this, length, 1000L);
          progress = progressTimer;

          timer.schedule(progressTimer, 0, 1000);
        }

        setState(7);
        return;
      }

      if (event.equals("endOfMedia")) {
        onFinished();
        return;
      }

      if (event.equals("stopped")) {
        onFinished();
        return;
      }
    }
  }

  /**
   * Synchronized with stopPlayer so a stop cannot run while the player is being closed.
   */
  private synchronized void onFinished() {
    releasePlayer();
    setState(4);
  }

  public final synchronized void stopPlayer() {
    try {
      // A closed player is not stopped again.
      if (player != null && player.getState() != Player.CLOSED) {
        player.stop();
      }
    } catch (final MediaException e) {
      showError(e);
    }
  }

  public abstract void release();

  protected void onItemAction(final int action) {
    switch (action) {
      case 0x0: // close
        close();
        break;

      case 0x01:
        // Without a player, state 5 is entered before the poll task is scheduled on game with
        // operation 12.
        if (player == null)
          setState(5);

        pollTask.setState(12);
        game.schedule(pollTask);
        break;

      case 0x03: // stop
        stopPlayer();
        break;
    }
  }

  public final void onOutOfMemory(final OutOfMemoryError e) {
    showError(e);
  }

  public final void handleException(final Exception e) {
    showError(e);
  }

  public final void handleSecurityException(final SecurityException e) {
    showError(e);
  }

  protected void showError(final Throwable e) {
    setState(2);

    final String message = e.getMessage();

    // A message "x" from an IOException yields "x : java.io.IOException"; with no message, only
    // the class name is shown.
    final String s = message != null ? new StringBuffer().append(message)
        .append(" : ").append(e.getClass().getName()).toString() : e.getClass()
        .getName();

    platform.showInfoAlert(this.getTitle(), s);
    cleanup();
  }

  protected void cleanup() {
    releasePlayer();
    System.gc();
  }

  private void releasePlayer() {
    try {
      if (timer != null) {
        timer.cancel();
        timer = null;
        progressTimer = null;
      }

      progress = null;

      if (player != null) {
        // The listener is removed before close so events raised while closing no longer reach
        // playerUpdate.
        player.removePlayerListener(this);
        player.close();
        player = null;
      }

      System.gc();
    } catch (final OutOfMemoryError e) {
      showError(e);
    } catch (final SecurityException e) {
      showError(e);
    } catch (final Exception e) {
      showError(e);
    }
  }
}

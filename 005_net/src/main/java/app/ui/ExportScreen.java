/*
 * Runs a confirm-then-export screen: a canvas with two buttons whose alert commands are turned
 * into numeric actions for onItemAction. The positive action queues an ExportTask for contacts.vcf
 * on the session controller and registers it with the AlertManager, so the dismiss command can
 * cancel it. Every state change goes through setState, which reapplies button selection and
 * repaints synchronously. finish drops the screen's references before handing the result code to
 * the platform.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import app.fileio.ExportTask;
import app.util.SessionController;
import net.belralia.client.AlertManager;
import net.belralia.client.NavigationManager;
import net.belralia.client.NativeScreenSegment;
import net.belralia.platform.javame.ImageLoader;
import net.belralia.platform.javame.MidletPlatform;
import net.belralia.platform.javame.binu;

public final class ExportScreen extends MenuCanvas implements CommandListener {
  private NativeScreenSegment segment;

  private int screenId;
  private AlertManager alertScreen;

  public ExportScreen(final int screenId, boolean compactMode,
      final binu midlet, final MidletPlatform app,
      final SessionController cb, final NativeScreenSegment segment) {
    super(midlet, cb, app, true, compactMode);

    // When the segment has no title, platform label 433 is used.
    this.setTitle(segment.title != null ? segment.title : app.getLabel(433));

    try {
      this.screenId = screenId;
      this.segment = segment;

      Image mediaIcon = ImageLoader.loadMediaIcon(compactMode);
      background = ImageLoader.thirdIcon(mediaIcon);

      // This screen is passed for both trailing parameters; the alert's negative, positive and
      // dismiss commands are then matched in commandAction.
      alertScreen = new AlertManager(screenId, segment, midlet, app, this, this);

      this.setCommandListener(this);
      // State 0 skips computeMetrics in setState, so the constructor sets up selection without
      // positioning the buttons.
      setState(0);

    } catch (final OutOfMemoryError e) {
      onOutOfMemory(e);
    } catch (final SecurityException e) {
      handleSecurityException(e);
    } catch (final Exception e) {
      handleException(e);
    }
  }

  /**
   * The state is stored first because onShow and the layout check both read it; serviceRepaints
   * makes the paint finish before returning.
   */
  private void setState(final int nextState) {
    state = nextState;

    onShow();
    if (state != 0) {
      computeMetrics();
    }

    repaint();
    serviceRepaints();
  }

  protected final void layoutItems() {
  }

  protected final void onShow() {
    this.clearSelection();
    items[1].selected = true;
    // Item 1 stays selected in every state; states 0 and 1 also select and highlight item 0, and
    // states 2 to 4 highlight only item 1.
    switch (state) {
      case 0:
      case 1:
        items[0].highlighted = items[0].selected = true;
        break;
      case 2:
      case 3:
      case 4:
        items[1].highlighted = true;
        break;
    }
  }

  protected final void initItems() {
    final Image image = ImageLoader.loadInfoIcon(compactMode);
    final Image firstImage = ImageLoader.firstFrame(image);
    final Image secondImage = ImageLoader.fifthFrame(image);

    items = new ButtonSprite[2];
    items[0] = new ButtonSprite(255, true, false, 8, secondImage);
    items[1] = new ButtonSprite(255, true, true, 0, firstImage);
  }

  protected final void computeMetrics() {
    // Buttons sit in a band itemHeight tall at the bottom, item 0 centred and item 1 flush right.
    // With width 240 and a 40-pixel item 0, x = (240 - 40) >> 1 = 100, since the shift binds after
    // the subtraction.
    final int menuTop = height - itemHeight;

    items[0].setPosition(width - items[0].bounds.width >> 1, menuTop +
        (itemHeight - items[0].bounds.height >> 1));

    items[1].setPosition(width - items[1].bounds.width, menuTop +
        (itemHeight - items[1].bounds.height >> 1));
  }

  public final void commandAction(final Command command,
      final Displayable displayable) {
    try {
      // Negative, positive and dismiss commands become actions 6, 5 and 7; any other command is
      // ignored.
      if (command == alertScreen.getNegativeCommand()) {
        // negative action
        onItemAction(0x06);
      } else if (command == alertScreen.getPositiveCommand()) {
        // positive action
        onItemAction(0x05);
      } else if (command == alertScreen.getDismissCommand()) {
        // Cancel
        onItemAction(0x07);
      }

    } catch (final OutOfMemoryError e) {
      onOutOfMemory(e);
    } catch (final SecurityException e) {
      handleSecurityException(e);
    } catch (final Exception e) {
      handleException(e);
    }
  }

  protected final void onItemAction(final int action) {
    switch (action) {
      case 0x0: {
        cancel();
        break;
      }

      case 0x05: {
        // The screen is made current again so state 2 is painted on this canvas while the task is
        // pending.
        midlet.getDisplay().setCurrent(this);
        setState(2);

        final String fileName = "contacts.vcf";

        alertScreen.setPendingText(fileName);

        final NavigationManager mgr = platform.getClient();
        final SessionController cb = mgr.getChannel();

        mgr.releaseMemory();

        final ExportTask exportTask = new ExportTask(fileName,
            alertScreen.getSubtitle(), alertScreen.getDetail(), cb,
            alertScreen, platform);
        // Registering the task lets action 7 reach it through cancelPendingTask.
        alertScreen.setPendingTask(exportTask);
        cb.queueRenderTask(exportTask);
        break;
      }

      case 0x06: {
        setState(1);

        System.gc();

        cancel();
        break;
      }

      case 0x07: {
        // Cancel
        setState(1);

        alertScreen.cancelPendingTask();
        break;
      }

      // Action 8 only asks for confirmation, using platform label 431; the export starts when the
      // positive command yields action 5.
      case 0x08: {
        final String message = platform.getLabel(431);
        alertScreen.showConfirmation(segment.title, message);
        break;
      }
    }
  }

  /**
   * Each error handler moves to state 4 and collects garbage before the matching AlertManager
   * report.
   */
  public final void onOutOfMemory(final OutOfMemoryError e) {
    setState(4);

    System.gc();
    alertScreen.reportOutOfMemory(e);
  }

  public final void handleException(final Exception e) {
    setState(4);

    System.gc();
    alertScreen.reportMessageError(e);
  }

  public final void handleSecurityException(final SecurityException e) {
    setState(4);

    System.gc();
    alertScreen.reportSecurityError(e);
  }

  /**
   * Cancel reports result code 6 with no extra text or error.
   */
  private void cancel() {
    this.finish(0x06, null, null);
  }

  /**
   * References are cleared before handleCommand so they are collectable when the platform switches
   * screens; afterwards alertScreen is null.
   */
  public final void finish(final int success, final String extra,
      final String error) {
    System.gc();

    game = null;
    segment = null;
    alertScreen = null;

    System.gc();
    System.gc();

    platform.handleCommand(screenId, success, extra, error);
  }
}

package app.ui;

import app.util.Task;

/**
 * {@link Task} that invokes one of the callbacks of an {@link OverlayHost}
 * when it runs. The operation is chosen with {@link #setState(int)}:
 * <ul>
 * <li>12 &mdash; {@link OverlayHost#refresh()}</li>
 * <li>13 &mdash; {@link OverlayHost#getSelectedIndex()}</li>
 * <li>14 &mdash; {@link OverlayHost#hideOverlay()}</li>
 * </ul>
 * Failures are routed back to the overlay as well.
 */
public final class StateTask implements Task {
  private int state;
  private OverlayHost handler;

  /**
   * Creates the task bound to the overlay <code>handler</code>; the first
   * operation is always 12, whatever <code>state</code> is given.
   *
   * @param state ignored
   * @param handler overlay receiving the callbacks
   */
  public StateTask(final int state, final OverlayHost handler) {
    this.state = 12;
    this.handler = handler;
  }

  /**
   * Selects the operation performed on the next execution of the task.
   *
   * @param state operation code
   */
  public final void setState(final int state) {
    this.state = state;
  }

  public final void execute() {
    try {
      // Any code other than 12 to 14 makes execution do nothing. The code stays until setState
      // changes it, so repeated runs repeat the same call.
      switch (state) {
        case 12:
          handler.refresh();
          break;

        case 13:
          // The returned index is discarded.
          handler.getSelectedIndex();
          break;

        case 14:
          handler.hideOverlay();
          break;
      }

    } catch (final OutOfMemoryError e) {
      handler.onOutOfMemory(e);
    } catch (final SecurityException e) {
      handler.handleSecurityException(e);
    } catch (final Exception e) {
      handler.handleException(e);
    }
  }
}

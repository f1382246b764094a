/*
 * Captures one JPEG snapshot from the capture screen's VideoControl and hands the bytes to the
 * capture callback; earlier captured data is cleared first, and each failure type goes to the
 * matching callback handler.
 */
package app.ui;

import app.fileio.CaptureCallback;
import app.util.Task;

final class SnapshotTask implements Task {
  final private VideoCaptureScreen pictureForm;
  private CaptureCallback cb;

  public SnapshotTask(final VideoCaptureScreen pictureForm,
      final int screenId, final CaptureCallback cb) {
    this.pictureForm = pictureForm;
    this.cb = cb;
  }

  public final void execute() {
    try {
      if (pictureForm.getCapturedData() != null) {
        pictureForm.clearCapturedData(null);
        System.gc();
      }

      final byte[] capturedData = pictureForm.getVideoControl().getSnapshot(
          "encoding=jpeg");
      // A null snapshot produces no callback.
      if (capturedData != null) {
        cb.onCaptured(capturedData);
      }

    } catch (final SecurityException e) {
      cb.handleSecurityException(e);
    } catch (final OutOfMemoryError e) {
      cb.onOutOfMemory(e);
    } catch (final Exception e) {
      cb.handleException(e);
    }
  }
}

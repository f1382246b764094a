/*
 * Task that drops the host's held media data, takes a JPEG snapshot from the host's video control
 * and passes the bytes to the callback; any failure, including a missing video control, goes to
 * the callback's handleError instead.
 */
package app.ui;

import app.io.TransferListener;
import app.task.Task;

final class SnapshotTask implements Task {
    private TransferListener callback;
    private final PlayerCanvas host;

    public SnapshotTask(PlayerCanvas host, int index,
                        TransferListener callback) {
        this.host = host;
        this.callback = callback;
    }

    public final void run() {
        try {
            if (PlayerCanvas.getMediaData(this.host) != null) {
                // Releasing the old data and running gc before the snapshot frees memory for the
                // new image.
                PlayerCanvas.setMediaData(this.host, null);
                System.gc();
            }
            byte[] data;
            if ((data =
                    PlayerCanvas.getVideoControl(this.host).getSnapshot(
                            "encoding=jpeg")) != null) {
                // A null snapshot sends nothing to the callback.
                this.callback.onData(data);
            }
        } catch (SecurityException error) {
            this.callback.handleError(error);
        } catch (OutOfMemoryError error) {
            this.callback.handleError(error);
        } catch (Exception error) {
            this.callback.handleError(error);
        }
    }
}

/*
 * Buffers cached images from any thread in a ring buffer guarded by its own monitor. When run as a
 * worker task, it drains the buffer, inflates each image and hands those that inflated to the
 * result listener. enqueue, clear and the drain all lock the same buffer, so producers and the
 * worker never touch it at the same time. Failures during a run go to the listener's report
 * methods.
 */
package app.util;

import net.belralia.client.CachedImage;
import net.belralia.client.RingBuffer;

public final class ResponseQueue implements Task {
    private RingBuffer _queue;
    private ResultListener _listener;
    private int[] _countOut;

    public ResponseQueue(int id, ResultListener listener) {
        this._listener = listener;
        _queue = new RingBuffer(2);
        this._countOut = new int[1];
    }

    public void execute() {
        try {
            CachedImage[] data = drain(_countOut);
            // drain returns null for an empty queue, and a positive count means at least one image
            // inflated.
            if (data != null && _countOut[0] > 0) {
                _listener.showItems(data);
            }
        } catch (OutOfMemoryError error) {
            _listener.reportMemoryError(error);
            return;
        } catch (Exception error) {
            _listener.reportError(error);
            return;
        }
    }

    public void enqueue(int key, CachedImage image) {
        synchronized(_queue) {
            _queue.add(key, -1, image);
        }
    }

    public void clear() {
        synchronized(_queue) {
            _queue.clear();
        }
    }

    private CachedImage[] drain(int[] countOut) {
        CachedImage[] result = null;
        int i = 0;

        synchronized(_queue) {
            int size = _queue.getSize();
            if (size != 0) {
                // The array is sized for every queued entry, but entries that are null or fail to
                // inflate are skipped, so only the first i slots are filled and any trailing slots
                // stay null.
                result = new CachedImage[size];
                while (!_queue.isEmpty()) {
                    CachedImage entry = (CachedImage) _queue.remove();
                    if (entry != null) {
                        if (entry.inflate()) {
                            result[i++] = entry;
                        }
                    }
                }
            }
        }

        countOut[0] = i;
        return result;
    }
}

/*
 * Runs as a worker task that collects four kinds of pending short data from the object registry,
 * using one shared timestamp, and sends each non-empty batch over the connection with its own send
 * method. Each getter writes its element count into the one-element _countOut array, which is read
 * right after the call and then reused by the next getter. Every sent count is added to
 * MemoryStats.dataCount. Failures go to the error listener and do not leave execute.
 */
package app.util;

import net.belralia.client.ConnectionManager;
import net.belralia.client.MemoryStats;
import net.belralia.client.ObjectManager;

public final class ChannelPoller implements Task {
    private ObjectManager _registry;
    private ConnectionManager _network;
    private ErrorListener _listener;
    /**
     * Single-slot out parameter shared by all four getter calls, so each count must be read before
     * the next call overwrites it.
     */
    private int[] _countOut;

    public ChannelPoller(int id, ObjectManager registry, ConnectionManager network, ErrorListener listener) {
        this._registry = registry;
        this._network = network;
        this._listener = listener;
        this._countOut = new int[1];
    }

    public void execute() {
        try {
            long now = System.currentTimeMillis();
            short[] pending = _registry.getObjectData(_countOut, now);
            int count = _countOut[0];
            // A zero count skips both the counter update and the send, so an empty batch is never
            // sent.
            if (count != 0) {
                MemoryStats.dataCount = MemoryStats.dataCount + count;
                _network.sendShortsC(count, pending);
            }

            pending = _registry.getItemData(_countOut, now);
            count = _countOut[0];
            if (count != 0) {
                MemoryStats.dataCount = MemoryStats.dataCount + count;
                _network.sendShortsD(count, pending);
            }

            pending = _registry.getAuxData(_countOut, now);
            count = _countOut[0];
            if (count != 0) {
                MemoryStats.dataCount = MemoryStats.dataCount + count;
                _network.sendShorts(count, pending);
            }

            pending = _registry.getMeshData(_countOut, now);
            count = _countOut[0];
            if (count != 0) {
                MemoryStats.dataCount = MemoryStats.dataCount + count;
                _network.sendShortsB(count, pending);
            }
        } catch (OutOfMemoryError error) {
            _listener.onMemoryError(error);
            return;
        } catch (Exception error) {
            _listener.onError(error);
            return;
        }
    }
}

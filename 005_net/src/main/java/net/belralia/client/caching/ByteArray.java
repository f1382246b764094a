/*
 * Reusable byte buffer whose logical length may be shorter than its array, which suits pooling.
 */
package net.belralia.client.caching;

import net.belralia.client.GameConfig;
import net.belralia.shared.Resettable;

public class ByteArray implements Resettable {
    public byte[] data;
    public int length;

    public ByteArray() {
        this(GameConfig.progressMax);
    }

    public ByteArray(int size) {
        length = 0;
        data = new byte[size];
    }

    /**
     * Reallocates, without copying, only when len exceeds the array; otherwise only length
     * changes.
     */
    public final void ensureLength(int len) {
        if (len > data.length) {
            data = new byte[len];
        }
        length = len;
    }

    public final void reset() {
        length = 0;
    }
}

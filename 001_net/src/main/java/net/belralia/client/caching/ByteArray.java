/*
 * Growable byte buffer whose logical length is tracked apart from the backing array, so one
 * instance can be reused for data of different sizes.
 */
package net.belralia.client.caching;

import net.belralia.client.ClientSettings;
import net.belralia.shared.Parsable;

public class ByteArray implements Parsable {
    public byte[] data;
    public int length = 0;

    public ByteArray() {
        this(ClientSettings.byteArraySize);
    }

    public ByteArray(int initialCapacity) {
        try {
            this.data = new byte[initialCapacity];
        } catch (OutOfMemoryError oome) {
            throw oome;
        }
    }

    /**
     * The array is replaced only when len exceeds it, and the replacement is a fresh zeroed array,
     * so earlier bytes are lost; length 10 on a 16-byte array simply reuses it.
     */
    public final void setLength(int len) {
        try {
            if (len > data.length) {
                data = new byte[len];
            }

        }catch(OutOfMemoryError oe){
            throw oe;
        }
        length = len;
    }

    public final void reset() {
        length = 0;
    }

}

/*
 * Decodes a variable-length update from a bit buffer into one shared instance,
 * PoolRegistry.pupSequencer, instead of a new object. The layout is a 4-bit category, a 4-bit
 * count, a 12-bit generation and one 12-bit value per entry.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.IntBuffer;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.shared.ByteBuf;

public final class CacheUpdatePacket
extends Packet {
    public IntBuffer buffer = new IntBuffer(32);
    public int generation;
    public boolean dirty;

    /**
     * Returns null while n is below the record's byte length. This lets the caller retry once more
     * bytes arrive.
     */
    public static CacheUpdatePacket parseUpdate(ByteBuf byteBuf, int n) {
        if (n > 2) {
            int n2 = byteBuf.peekBits(4, 4);
            int n3 = CacheUpdatePacket.computeSize(n2);
            if (n >= n3) {
                // The shared instance is refilled in place.
                synchronized (PoolRegistry.pupSequencer) {
                    CacheUpdatePacket cacheUpdatePacket = PoolRegistry.pupSequencer;
                    cacheUpdatePacket.category = byteBuf.readBits(4);
                    int count = byteBuf.readBits(4);
                    cacheUpdatePacket.generation = byteBuf.readBits(12);
                    cacheUpdatePacket.buffer.clear();
                    // Entries beyond the buffer's capacity are not read, and size is computed from
                    // this clamped count.
                    int n4 = count > cacheUpdatePacket.buffer.capacity() ? cacheUpdatePacket.buffer.capacity() : count;
                    for (int i = 0; i < n4; ++i) {
                        int value = byteBuf.readBits(12);
                        cacheUpdatePacket.buffer.add(value);
                    }
                    cacheUpdatePacket.size = CacheUpdatePacket.computeSize(n4);
                }
                return PoolRegistry.pupSequencer;
            }
            return null;
        }
        return null;
    }

    private static int computeSize(int n) {
        // The record is 20 header bits plus 12 bits per entry, rounded up to whole bytes. For
        // example, 3 entries give (20 + 36 + 7) >> 3 = 7.
        return 20 + n * 12 + 7 >> 3;
    }
}

/*
 * Decodes a cacheable list of 16-bit values, stored under cache type 2 and keyed by its id. It
 * follows a 4-byte header of category, a 12-bit id, an 8-bit status and an 8-bit count.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.Cacheable;
import net.belralia.shared.ByteBuf;

public final class PageListPacket
extends Packet
implements Cacheable {
    public int status;
    public int[] values;

    public PageListPacket() {
    }

    @Override
    public int getCacheKey() {
        return this.id;
    }

    @Override
    public int getCacheType() {
        return 2;
    }

    public boolean isActive() {
        return this.status != 0;
    }

    @Override
    public byte[] getData() {
        return null;
    }

    /**
     * Returns null until n covers the header and every value. Four bytes are needed before the
     * count at bit 24 can be peeked; a count of 5 then needs 4 + 10 = 14.
     */
    public static PageListPacket parse(ByteBuf byteBuf, int n) {
        if (n < 4) {
            return null;
        }
        int n2 = byteBuf.peekBits(8, 24);
        if (n < 4 + (n2 << 1)) {
            return null;
        }
        return new PageListPacket(byteBuf);
    }

    private PageListPacket(ByteBuf byteBuf) {
        this.category = byteBuf.readBits(4);
        this.id = byteBuf.readBits(12);
        this.status = byteBuf.readBits(8);
        int n = byteBuf.readBits(8);
        this.values = new int[n];
        for (int i = 0; i < n; ++i) {
            this.values[i] = byteBuf.readBits(16);
        }
        this.size = 4 + (n << 1);
    }
}

/*
 * Decodes a bit-packed navigation map record. makeRaw peeks the header in an incoming buffer to
 * learn the record's full length, and copies exactly that many bytes into a raw packet once all
 * have arrived. initialise later parses such a packet into parallel per-entry arrays. Both read
 * the same 58-bit header: a flag at bit 21, a 24-bit bitmask at 22, an 8-bit size at 46 and a
 * 4-bit width field at 54. A mapId of -1 marks a map that is empty or has been reset.
 */
package net.belralia.client;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;
import net.belralia.shared.Resettable;

public final class NavigationMap implements Resettable {
    public boolean enabled;
    public boolean hasHeights;
    public int mapId = -1;
    public int bitmask;
    public int size;
    public int[] offsets;
    public int[] types;
    public int[] extras;
    protected int cellCount;
    private int offsetBits;
    public static PUPRawPacket makeRaw(int id, int type, ByteBuf buf, int available) {
        PUPRawPacket packet = null;
        try {
            // Returns null, with nothing copied, until the full record length is available.
            if (available >= 8) {
                boolean flag = buf.peekBits(1, 21) == 1;
                final int bitmask = buf.peekBits(24, 22);
                int size = buf.peekBits(8, 46);
                int cellBits = countBits(bitmask);
                final int offsetWidth = 4 + buf.peekBits(4, 54);
                int entryBits = offsetWidth + 2;
                if (flag) { entryBits += 3; }
                // Ceiling of total bits over 8, since + binds tighter than >>. Example: a bitmask
                // with 3 bits set, size 2, width field 0 and no flag gives 6-bit entries, 58 + 5*6
                // = 88 bits and (88+7)>>3 = 11 bytes.
                int length = 58 + ((cellBits + size) * entryBits) + 7 >> 3;
                if (available >= length) {
                    final byte[] bytes = new byte[length];
                    buf.readBytes(bytes, length);
                    packet = new PUPRawPacket();
                    packet.setMessage(id, 0, bytes);
                }
            }
        } catch(ProtocolException ex) {
            PUPPacket.throwWithContext(ex, "NavigationMap.makeRaw");
        }
        return packet;
    }
    public final void initialise(int mapId, boolean enabled, PUPRawPacket packet) {
        ByteBuf buf = PoolRegistry.acquireBuffer();
        try {
            this.mapId = mapId;
            this.enabled = enabled;
            buf.setBytes(packet.getBytes());
            buf.readBits(20);
            buf.readBits(1);
            hasHeights = (buf.readBits(1) == 1);
            bitmask = buf.readBits(24);
            this.size = buf.readBits(8);
            cellCount = countBits(bitmask);
            // There is one entry per set bitmask bit, plus size more. Entry i holds, in order, a
            // 2-bit type, an offset of offsetBits bits and, when heights are present, a 3-bit
            // extra.
            final int total = cellCount + this.size;
            offsets = new int[total];
            types = new int[total];
            if (hasHeights) { extras = new int[total]; }
            offsetBits = 4 + buf.readBits(4);
            for (int i = 0; i < total; i++) {
                types[i] = buf.readBits(2);
                offsets[i] = buf.readBits(offsetBits);
                if (hasHeights) { extras[i] = buf.readBits(3); }
            }
        } catch(ProtocolException ex) {
            PUPPacket.throwWithContext(ex, "NavigationMap.initialise");
        } catch(OutOfMemoryError ex) {
            throw ex;
        } finally {
            // The pooled buffer goes back to the pool on every path, including the rethrown
            // OutOfMemoryError.
            PoolRegistry.releaseBuffer(buf);
        }
    }
    public final boolean isEmpty() {
        return (mapId == -1);
    }
    public final void reset() {
        enabled = false;
        mapId = -1;
        bitmask = 0;
        offsets = null;
        types = null;
        hasHeights = false;
        extras = null;
    }
    /**
     * Counts set bits in the low 24 bits only; for example 0b1011 gives 3.
     */
    private static int countBits(final int x) {
        int bit = 1;
        int counter = 0;
        for (int i = 0; i < 24; i++) {
            if ((x & bit) != 0) { counter++; }
            bit <<= 1;
        }
        return counter;
    }
}

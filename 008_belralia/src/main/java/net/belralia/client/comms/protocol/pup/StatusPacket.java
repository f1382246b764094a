/*
 * Decodes a status record with a byte-aligned 96-bit header followed by count packed entries. The
 * header holds category, subtype, id, position, mode, dimensions, a 7-bit count and two 16-bit
 * values.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.AreaMath;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class StatusPacket
extends Packet {
    public final int x;
    public final int y;
    public final int mode;
    public final int width;
    public final int height;
    public final int count;
    public final int[] values;
    public final int timeout;
    public final int limit;

    public static StatusPacket parse3(ByteBuf byteBuf) {
        return new StatusPacket(byteBuf);
    }

    public static int computeSize(int n) {
        // 12 header bytes plus 37 bits per entry, rounded up to bytes. For example, 3 entries give
        // 12 + ((111 + 7) >> 3) = 26.
        return 12 + (n * 37 + 7 >> 3);
    }

    private StatusPacket(ByteBuf byteBuf) {
        try {
            this.category = byteBuf.readBits(4);
            this.subtype = byteBuf.readBits(3);
            this.id = byteBuf.readBits(12);
            this.x = byteBuf.readBits(9);
            this.y = byteBuf.readBits(9);
            this.mode = byteBuf.readBits(2);
            this.width = byteBuf.readBits(9);
            this.height = byteBuf.readBits(9);
            this.count = byteBuf.readBits(7);
            this.timeout = byteBuf.readBits(16);
            this.limit = byteBuf.readBits(16);
            this.values = AreaMath.readPackedArray(this.count, byteBuf);
            this.size = StatusPacket.computeSize(this.count);
            return;
        }
        catch (ProtocolException protocolException) {
            throw protocolException;
        }
    }
}

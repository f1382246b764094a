/*
 * Decodes a fixed-size state record: category, subtype, two 11-bit coordinates, a 6-bit value kept
 * in size2, a visibility bit, and a colour packed from three 3-bit parts.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.AreaMath;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class StatePacket
extends Packet {
    public int x;
    public int y;
    /**
     * This is separate from the inherited size, which holds the record's byte length.
     */
    public int size2;
    public boolean visible;
    public int color;

    public static StatePacket parse6(ByteBuf byteBuf) {
        return new StatePacket(byteBuf);
    }

    private StatePacket(ByteBuf byteBuf) {
        try {
            this.category = byteBuf.readBits(4);
            this.subtype = byteBuf.readBits(3);
            this.x = byteBuf.readBits(-11);
            this.y = byteBuf.readBits(-11);
            this.size2 = byteBuf.readBits(6);
            this.visible = byteBuf.readRawBits(1) != 0;
            int n = byteBuf.readRawBits(3);
            int n2 = byteBuf.readRawBits(3);
            int n3 = byteBuf.readRawBits(3);
            this.color = AreaMath.packColor(n, n2, n3);
            // The 45 bits read round up to 6 bytes.
            this.size = 6;
            return;
        }
        catch (ProtocolException protocolException) {
            throw protocolException;
        }
    }
}

/*
 * Reads a fixed 56-bit record straight into final fields: a 4-bit category, a 3-bit subtype, a
 * 12-bit id, then fields of 12, 9, 9 and 7 bits. Size is always 7 bytes, matching the fixed length
 * PUPRawPacket frames for this subtype.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;

public final class PUPSpritePacket extends Packet {
    public final int originX;
    public final int originY;
    public final int extentX;
    public final int frameIndex;

    public static PUPSpritePacket decode(ByteBuf reader) {
        return new PUPSpritePacket(reader);
    }

    private PUPSpritePacket(ByteBuf reader) {
        this.category = reader.readBits(4);
        this.subtype = reader.readBits(3);
        this.id = reader.readBits(12);
        this.originX = reader.readBits(12);
        this.originY = reader.readBits(9);
        this.extentX = reader.readBits(9);
        this.frameIndex = reader.readBits(7);
        this.size = 7;
    }
}

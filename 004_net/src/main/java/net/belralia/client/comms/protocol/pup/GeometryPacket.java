/*
 * Frames a geometry packet without decoding it. make reads the line and polygon counts from the
 * header, works out the byte length and copies that many bytes into a raw packet, returning null
 * while too few bytes are available.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class GeometryPacket
    extends PUPPacket
{
    public int width;
    public int height;
    public int depth;

    public static PUPRawPacket make(int packetType, int subtype, ByteBuf buf, int length) {
        PUPRawPacket packet = null;
        try {
            // Six bytes cover the 44-bit header that holds both counts.
            if (length >= 6) {
                int lines = buf.peekBits(4, 23);
                int polygons = buf.peekBits(8, 27);

                // Addition binds before the shift, so 1 line and 2 polygons give (44 + 39 + 28 +
                // 7) >> 3 = 14 bytes.
                int needed = 44 + (lines * 39 + polygons * 14) + 7 >> 3;

                if (length >= needed) {
                    byte[] bytes = new byte[needed];
                    buf.readBytes(bytes, needed);

                    packet = new PUPRawPacket();
                    packet.setPayload(packetType, 0, bytes);
                }
            }
        } catch (BufferException e) {
            // A -3 failure is reissued as -48 naming this method, and other codes pass through.
            if (e.getCode() == -3) {
                throw new BufferException(-48, "GeometryPacket.make");
            }

            throw e;
        }

        return packet;
    }

    public final void reset() {
        this.width = 0;
        this.height = 0;
        this.depth = 0;
    }
}

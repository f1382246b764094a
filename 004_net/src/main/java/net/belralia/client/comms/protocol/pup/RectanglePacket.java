/*
 * Handles rectangle packets in two stages. make only measures a packet from its 4-bit count and
 * copies its bytes into a raw packet, and initialise later decodes a buffer positioned at such a
 * packet into Rectangle objects. Both stages use bytesFor, so the length make copies matches the
 * packetLength that initialise records. reset clears the decoded state so that an instance can be
 * reused.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ClientUtils;
import net.belralia.client.Rectangle;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class RectanglePacket
    extends PUPPacket
{
    public Rectangle[] rectangles;

    public static PUPRawPacket make(int packetType, int packetSubtype, ByteBuf buf, int length) {
        PUPRawPacket packet = null;
        try {
            // Two bytes cover the 11-bit header; the count is peeked at bit 7, after the 4-bit
            // type and the 3-bit subtype.
            if (length >= 2) {
                int count = buf.peekBits(4, 7);
                // The 4-bit count allows at most 15 rectangles.
                int needed = bytesFor(count);

                if (length >= needed) {
                    byte[] bytes = new byte[needed];
                    buf.readBytes(bytes, needed);

                    packet = new PUPRawPacket();
                    packet.setPayload(packetType, packetSubtype, bytes);
                }
            }
        } catch (BufferException e) {
            // A -3 failure is reissued as -48 naming this method, and other codes propagate.
            if (e.getCode() == -3) {
                throw new BufferException(-48, "RectanglePacket.makeRaw");
            }

            throw e;
        }

        return packet;
    }

    public final void reset() {
        this.packetLength = 0;
        this.rectangles = null;
    }

    public final void initialise(ByteBuf buf) {
        try { this.packetType = buf.readBits(4);

            this.packetSubtype = buf.readBits(3);

            int count = buf.readBits(4);

            this.rectangles = new Rectangle[count];

            // count runs down to zero while i indexes the array, so the rectangles keep their wire
            // order.
            for (int i = 0; count-- > 0; i++) {
                int x = buf.readBits(-13);
                int y = buf.readBits(-13);
                int width = buf.readBits(12);
                int height = buf.readBits(12);

                byte type = buf.readByte(4);
                boolean bold = (buf.readByte(1) != 0);
                boolean underline = (buf.readByte(1) != 0);
                boolean italic = (buf.readByte(1) != 0);
                boolean shadow = (buf.readByte(1) != 0);

                byte salt1 = buf.readByte(3);
                byte salt2 = buf.readByte(3);
                byte salt3 = buf.readByte(3);
                buf.readByte(2);

                // The three colour fields are folded into one value with the same helper that
                // RawTextPacket uses.
                int packed = ClientUtils.packColor(salt1, salt2, salt3);

                Rectangle rectangle = new Rectangle();
                rectangle.x = x;
                rectangle.y = y;
                rectangle.width = width;
                rectangle.height = height;
                rectangle.bold = bold;
                rectangle.underline = underline;
                rectangle.italic = italic;
                rectangle.shadow = shadow;
                rectangle.type = type;
                rectangle.colour = packed;
                this.rectangles[i] = rectangle;
            }

            // Uses the array length because the loop has already run count down to zero.
            this.packetLength = bytesFor(this.rectangles.length); }
        catch (BufferException e)
        { if (e.getCode() == -3) {
                throw new BufferException(-48, "RectanglePacket.initialise");
            }
            throw e; }
        catch (OutOfMemoryError e) { throw e; }

    }

    // 11 header bits plus 69 bits per rectangle, rounded up to whole bytes
    private static int bytesFor(int rectangles) {
        // For example, 2 rectangles take 11 + 138 = 149 bits, and (149 + 7) >> 3 = 19 bytes.
        int bits = 11 + rectangles * 69;

        int bytes = bits + 7 >> 3;

        return bytes;
    }
}

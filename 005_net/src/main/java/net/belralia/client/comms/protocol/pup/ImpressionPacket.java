/*
 * Handles an impression message whose header carries a sequence number, two flags and a value
 * count, followed by a table of values. makeRaw sizes and captures the whole message from peeked
 * header bits, and the constructor later parses such a captured payload. Both work out the size
 * through rawLength.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ClientUtils;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class ImpressionPacket
extends PUPPacket
{
    public boolean enabled;
    public boolean locked;
    public int[] values;

    public ImpressionPacket(ByteBuf buf)
        throws ProtocolException
    {
        super();
        try {
            this.type = buf.readBits(4);
            this.subtype = buf.readBits(3);
            this.sequence = buf.readBits(12);
            this.enabled = buf.readBits(1) == 1;
            this.locked = buf.readBits(1) == 1;
            int count = buf.readBits(7);
            this.values = ClientUtils.readTable(count, buf);
            this.length = rawLength(count);
        } catch (ProtocolException ex) {
            PUPPacket.throwWithContext(ex, "ImpressionPacket.extract");
        }
    }

    public static PUPRawPacket makeRaw(int type, int subtype, ByteBuf buf, int size)
        throws ProtocolException
    {
        PUPRawPacket packet = null;
        try {
            // Four bytes cover the 28-bit header that holds the count; a shorter buffer yields
            // null.
            if (size >= 4) {
                // Header bit offsets are type 0-3, subtype 4-6, sequence 7-18, enabled 19, locked
                // 20 and count 21-27.
                int sequence = buf.peekBits(12, 7);
                int valueCount = buf.peekBits(7, 21);
                int needed = rawLength(valueCount);
                if (size >= needed) {
                    byte[] payload = new byte[needed];
                    buf.readBytes(payload, needed);
                    packet = new PUPRawPacket();
                    packet.initFields(sequence, type, subtype, payload);
                }
            }
        } catch (ProtocolException e) {
            PUPPacket.throwWithContext(e, "ImpressionPacket.makeRaw");
        }
        return packet;
    }

    private static int rawLength(int valueCount) {
        // Addition binds tighter than the shift, so this is a 28-bit header plus 41 bits per
        // value, rounded up to bytes: 0 values give (7+28)>>3 = 4, and 1 value gives (7+41+28)>>3
        // = 9.
        return 7 + (valueCount * 41) + 28 >> 3;
    }
}

/*
 * Captures a glyph-attributes message as a raw packet without decoding it: makeRaw copies a fixed
 * seven-byte payload from the buffer when enough bytes remain.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class GlyphAttributesPacket
extends PUPPacket
{
    public int glyphIndex;
    public int unitsPerEm;
    public int flags;
    public boolean bold;
    public int italic;

    public GlyphAttributesPacket()
    {
        super();
    }

    public static PUPRawPacket makeRaw(int type, int subtype, ByteBuf buf, int remaining)
        throws ProtocolException
    {
        PUPRawPacket packet = null;
        try {
            // With fewer than seven bytes nothing is read and null is returned, so the caller can
            // try again once more data has arrived.
            if (remaining >= 7) {
                byte[] payload = new byte[7];
                buf.readBytes(payload, 7);
                packet = new PUPRawPacket();
                packet.setMessage(type, subtype, payload);
            }
        } catch (ProtocolException e) {
            PUPPacket.throwWithContext(e, "GlyphAttributesPacket.makeRaw");
        }
        return packet;
    }
}

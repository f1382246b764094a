/*
 * Reusable glyph bitmap packet. read parses a 48-bit header (type, sequence, character code,
 * width, height, ascent, descent) and then the bitmap into a growable byte array. reset puts the
 * fields back to their empty state so the object can be reused. packetLength lets the raw capture
 * stage size the whole message before it is read.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;
import net.belralia.shared.Resettable;

public class PUPGlyphPacket
extends PUPPacket
implements Resettable
{
    public int charCode;
    public int width;
    public int height;
    public int ascent;
    public int descent;
    public ByteArray data;

    public PUPGlyphPacket()
    {
        this.data = new ByteArray(40);
    }

    public static int packetLength(int width, int height)
    {
        // The 6 is the 48-bit header; a 5x3 glyph has 30 bitmap bits, which round up to 4 data
        // bytes, giving 10 in total.
        return 6 + dataBytes(width, height);
    }

    public final void reset()
    {
        this.sequence = -1;
        this.charCode = 0;
        this.ascent = 0;
        this.descent = 0;
        this.width = 0;
        this.height = 0;
        this.data.reset();
    }

    public final void read(ByteBuf buf)
        throws ProtocolException
    {
        try {
            this.type = buf.readBits(4);
            this.sequence = buf.readBits(16);
            this.charCode = buf.readBits(6);
            this.width = buf.readBits(6);
            this.height = buf.readBits(6);
            this.ascent = buf.readBits(5);
            this.descent = buf.readBits(5);
            int byteCount = PUPGlyphPacket.dataBytes(this.width, this.height);
            this.data.ensureLength(byteCount);
            buf.readBytes(this.data.data, byteCount);
            // Matches packetLength, so the recorded length equals the captured size.
            this.length = byteCount + 6;
        } catch(OutOfMemoryError e) {
            throw e;
        } catch(ProtocolException e) {
            PUPPacket.throwWithContext(e, "GlyphPacket.initialise");
        }
    }

    // Two bits per pixel, rounded up to whole bytes.
    private static int dataBytes(int width, int height)
    {
        return (width * height << 1) + 7 >> 3;
    }
}

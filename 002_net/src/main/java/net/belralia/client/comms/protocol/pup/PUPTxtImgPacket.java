/*
 * Reusable image packet. byteSize gives the total size from width and height for length checks.
 * parse fills the fields in place and reads the pixel bytes into a growable array, and reset
 * clears it for reuse.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.Resettable;

public class PUPTxtImgPacket extends PUPPacket implements Resettable
{
        public int format;
        public int width;
        public int height;
        public int paletteSize;
        public int offset;
        public ByteArray pixels;

    public PUPTxtImgPacket()
    {
    	pixels = new ByteArray(40);
    }

    public static int byteSize(int w, int h)
    {
        return 6 + computeBytes(w, h);
    }

    public final void reset()
    {
        this.id = -1;
        this.format = 0;
        this.paletteSize = 0;
        this.offset = 0;
        this.width = 0;
        this.height = 0;
        pixels.clear();
    }

    public final void parse(ByteBuf buf)
    {
            this.type = buf.readBits(4);
            this.id = buf.readBits(16);
            // The header is 4+16+6+6+6+5+5 = 48 bits, which is the 6 fixed bytes in byteSize and
            // length.
            this.format = buf.readBits(6);
            this.width = buf.readBits(6);
            this.height = buf.readBits(6);
            this.paletteSize = buf.readBits(5);
            this.offset = buf.readBits(5);
            final int extra = computeBytes(width, height);
            pixels.ensureCapacity(extra);
            buf.readBytes(pixels.bytes, extra);
            this.length = 6 + extra;
    }

    private static int computeBytes(int w, int h)
    {
        // Two bits per pixel, rounded up to whole bytes: a 3x3 image needs 18 bits, so 3 bytes.
        return (w * h << 1) + 7 >> 3;
    }
}

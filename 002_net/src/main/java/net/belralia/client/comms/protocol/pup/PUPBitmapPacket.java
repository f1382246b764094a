/*
 * Decodes a fixed-layout bitmap packet from a bit stream: the private constructor reads the header
 * fields in wire order and then count values. sizeOf gives the byte length used here and by
 * PUPRawPacket.parse to decide whether enough bytes have arrived.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ArrayUtil;
import net.belralia.shared.ByteBuf;

public final class PUPBitmapPacket extends PUPPacket
{

        public final int left;
        public final int top;
        public final int right;
        public final int bottom;
        public final int scale;
        public final int count;
        public final int[] values;
        public final int minValue;
        public final int maxValue;

    public static PUPBitmapPacket decode2(ByteBuf buf)
    {
        return new PUPBitmapPacket(buf);
    }

    public static int sizeOf(int i)
    {
    	// The header read below is 96 bits, which is the 12 here; each value adds 37 bits, rounded
    	// up to whole bytes, so for 3 values (3*37+7)>>3 = 14 and the packet is 26 bytes.
    	int ret = 12 + (i * 37 + 7 >> 3);
        return ret;
    }

    private PUPBitmapPacket(ByteBuf buf)
    {
            // Fields must be read in wire order, so scale sits between top and right; reordering
            // these reads would shift every later field.
            type = buf.readBits( 4 );
            subtype = buf.readBits( 3 );
            id = buf.readBits( 12 );
            left = buf.readBits( 9 );
            top = buf.readBits( 9 );
            scale = buf.readBits( 2 );
            right = buf.readBits( 9 );
            bottom = buf.readBits( 9 );
            count = buf.readBits( 7 );
            minValue = buf.readBits( 16 );
            maxValue = buf.readBits( 16 );
            values = ArrayUtil.readValues( count, buf );
            length = sizeOf( count );
    }
}

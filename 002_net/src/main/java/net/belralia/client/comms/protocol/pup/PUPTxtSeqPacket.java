/*
 * Decodes a sequence of byte values that may contain escapes, with an optional signed value per
 * item. parse reads the header and copies the bytes into a ByteArray taken from CacheRegistry.
 * When the sign width is non-zero it also reads one flag bit and a magnitude for each item. reset
 * hands the ByteArray back, and getSign returns the decoded values, or 0 when none were sent.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.client.caching.CacheRegistry;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.Resettable;

public class PUPTxtSeqPacket extends PUPPacket implements Resettable 
{
    public ByteArray data;
    public int length2;
    private int signBits;
    private byte[] signs;

    /**
     * Counts 24 header bits, 8 bits per item and 16 per escape, plus one flag bit and the sign
     * width per item when a width is given, then rounds up to bytes. For count 4, 1 escape and
     * width 3: 24+12+4+32+16 = 88 bits, so 11 bytes.
     */
    public static int sizeOf(int count, int escapes, int bits)
    {
    	if(bits > 0)
    	return 24 + count * bits + count + (count << 3) + (escapes << 4) + 7 >> 3;
    	else
            return 24 + (count << 3) + (escapes << 4) + 7 >> 3;

    }

    public final void reset()
    {
        this.length2 = 0;
        this.signBits = 0;
        this.signs = null;
        CacheRegistry.releaseByteArray(data);
    }

    public final void parse(ByteBuf buf)
    {
    
            this.type = buf.readBits(4);
            subtype = buf.readBits(3);
            this.length2 = buf.readBits(6);
            int escapeCount = buf.readBits(6);
            signBits = buf.readByteBits(5);
            
            this.data = CacheRegistry.getByteArray();
            // Room for every item plus two bytes per allowed escape.
            data.ensureCapacity(this.length2 + escapeCount * 2);
            
            byte value = 0;
            byte bytes[] = data.bytes;
            int escapes = 0;
	        // pos runs ahead of i by two for each escape taken, so data holds the expanded bytes
	        // while length2 stays the item count.
	        for (int i = 0,pos = 0; i < this.length2; i++) 
	        {
	            value = (byte) buf.readBits(8);
	            bytes[pos++] = value;
	            // an escape byte is followed by two more bytes
	            if ((value == -1 || value == 255) && escapes < escapeCount) 
	            {
	                escapes++;
	                bytes[pos++] = (byte) buf.readBits(8);
	                bytes[pos++] = (byte) buf.readBits(8);
	            }
	        }

	        if (signBits > 0) 
	        {
	            this.signs = new byte[this.length2];

	            for (int i = 0; i < this.length2; i++) 
	            {
	                // Sign and magnitude: the flag bit negates the signBits-wide magnitude, so
	                // flag 1 with magnitude 5 gives -5.
	                boolean flag = buf.readBits(1) == 1;
	                value = (byte) buf.readBits(signBits);
	                if (flag) {
	                    value = (byte) -value;
	                }

	                this.signs[i] = value;
	            }

	        }
	        
            this.length = sizeOf(this.length2, escapeCount, signBits);
    }

    /**
     * Returns 0 for any index when the packet carried no sign values; otherwise i must be below
     * length2.
     */
    public final int getSign(int i) {
        if (this.signs == null) {
            return 0;
        }

        return this.signs[i];
    }
    
}

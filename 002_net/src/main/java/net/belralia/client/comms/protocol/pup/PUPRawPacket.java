/*
 * Holds one packet's bytes, copied out of the stream after a length check only, and decodes them
 * later. parse peeks the type and subtype and computes from peeked header fields how many bytes
 * that packet needs. It copies exactly that many only when the remaining count covers them;
 * otherwise it returns null and reads nothing. decode then reads the copy through a pooled ByteBuf
 * from CacheRegistry and returns a typed packet, some of them instances held in CacheRegistry
 * fields. The type and subtype cases in parse and decode must stay in step, since decode reads
 * only the bytes parse chose to copy.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ArrayUtil;
import net.belralia.client.Rectangle;
import net.belralia.client.caching.CacheRegistry;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.Resettable;

public class PUPRawPacket extends PUPPacket implements Resettable
{
    /**
     * Bytes copied by parse; null after reset.
     */
    private byte[] data;
    public boolean isValid;

    public final void reset()
    {
        this.id = -1;
        this.type = -1;
        this.subtype = -1;
        this.data = null;
    }

    public final byte[] getBytes()
    {
        return this.data;
    }

    /**
     * remaining is the number of unread bytes. Each case first checks that enough bytes are
     * present to peek the fields it needs, then sets flag only if the whole packet fits.
     */
    public static PUPRawPacket parse(ByteBuf buf, int remaining)
    {
        PUPRawPacket packet;
        packet = null;
        final int type;
        int subtype;
        int id;
        int bytesRequired;
        // Peek offsets count bits from the start of the packet: bits 0 to 3 hold the type and bits
        // 4 to 6 the subtype.
        type = buf.peekBits(4, 0);
        subtype = 0;
        id = -1;
        bytesRequired = 0;
        // flag stays false for an unknown type or subtype, or for too little input, and the method
        // then returns null.
        boolean flag = false;
        switch(type)
        {
        case 1: // '\001'
        	if(remaining >= 6)
        	{
        		// id is 16 bits at bit 4, and the 6-bit width and height sit at bits 26 and 32, in
        		// the field order PUPTxtImgPacket.parse reads; 6 bytes cover up to bit 37.
        		id = buf.peekBits(16, 4);
        		int hwidth = buf.peekBits(6, 26);
        		int vwidth = buf.peekBits(6, 32);
        		// For a 10x4 image, (10*4*2+7)>>3 = 10 pixel bytes, so 16 bytes are required.
        		bytesRequired = PUPTxtImgPacket.byteSize(hwidth, vwidth);
        		flag = remaining >= bytesRequired;
        	}
        	break;
 
        case 3: // '\003'
           	subtype = buf.peekBits( 3, 4 );

           	switch(subtype)
            {
            case 4: // '\004'
                if(remaining >= 5)
                {
                    // Two 8-bit lengths at bits 18 and 26 plus 5 fixed bytes; lengths 10 and 3
                    // need 18 bytes.
                    bytesRequired = buf.peekBits( 8, 18 ) + 5 + buf.peekBits( 8, 26 );
                    flag = remaining >= bytesRequired;
                }
                break;

            case 2: // '\002'
            	if(remaining > 3)
            	{
            		// Count, escape count and sign width are peeked at bits 7, 13 and 19, the
            		// positions where PUPTxtSeqPacket.parse reads them after the 7 bits of type
            		// and subtype.
            		bytesRequired = PUPTxtSeqPacket.sizeOf( buf.peekBits( 6, 7 ), buf.peekBits( 6, 13 ), (byte)buf.peekBits( 5, 19 ) );
            		flag = remaining >= bytesRequired;
            	}
            	break;
            	
            case 0: // '\0'
                if(remaining >= 6)
                {
                    // The 7-bit fields at bits 29 and 36 go to PupRecord.bitSize in the same order
                    // as the count and max that decode's subtype 0 case passes to it.
                    bytesRequired = PupRecord.bitSize( (byte)buf.peekBits( 7, 29 ), (byte)buf.peekBits( 7, 36 ) );
                    flag = remaining >= bytesRequired;
                }
                break;

            case 1: // '\001'
                if(remaining >= 2)
                {
                    // Only the 4-bit rectangle count at bit 7 is needed; decode's subtype 1 case
                    // reads that count right after type and subtype.
                    bytesRequired = RectanglePacket.bitSize( buf.peekBits( 4, 7 ) );
                    flag = remaining >= bytesRequired;
                }
                break;

            case 5: // '\005'
                if(remaining >= 11)
                {
                    // Nine fixed bytes plus two per item, with the 7-bit item count at bit 63; a
                    // count of 5 needs 9+10 = 19 bytes.
                    bytesRequired = 9 + (buf.peekBits( 7, 63 ) << 1);
                    flag = remaining >= bytesRequired;
                }
                break;

            case 3: // '\003'
                if(remaining >= 6)
                {
                    bytesRequired = 6;
                    flag = remaining >= bytesRequired;
                }
                break;
            }
            break;

        case 7: // '\007'
            if(remaining >= 7)
            {
            	// Sized from ArrayUtil.countBits of the 24-bit field at bit 21, together with the
            	// 4-bit field at bit 45 plus 4.
            	int value = ArrayUtil.countBits( buf.peekBits( 24, 21 ) );
            	bytesRequired = IndexedValuesPacket.bitSize(value,buf.peekBits( 4, 45 ) + 4);
                flag = remaining >= bytesRequired;
            }
            break;

        case 6: // '\006'
            if(remaining >= 5)
            {
                // Sized from the 4-bit count at bit 7, the same position type 3 subtype 1 uses.
                bytesRequired = RectArrayPacket.bitSize( buf.peekBits( 4, 7 ) );
                flag = remaining >= bytesRequired;
            }
            break;

        case 8: // '\b'
            // For every type 8 subtype except 3, a 12-bit id sits at bit 7, right after type and
            // subtype.
            switch( subtype = buf.peekBits( 3, 4 ) )
            {
            case 0: // '\0'
                if(remaining >= 6)
                {
                    id = buf.peekBits( 12, 7 );
                    bytesRequired = ValueArrayPacket.bitSize( buf.peekBits( 7, 35 ) );
                    flag = remaining >= bytesRequired;
                }
                break;

            case 6: // '\006'
                if(remaining >= 4)
                {
                    id = buf.peekBits( 12, 7 );
                    // A 10-bit length at bit 22 plus 4 fixed bytes; a length of 20 needs 24 bytes.
                    bytesRequired = buf.peekBits( 10, 22 ) + 4;
                    flag = remaining >= bytesRequired;
                }
                break;

            // Subtypes 5, 2 and 1 have fixed sizes of 8, 9 and 7 bytes.
            case 5: // '\005'
                if(remaining >= 8)
                {
                    id = buf.peekBits( 12, 7 );
                    bytesRequired = 8;
                    flag = remaining >= bytesRequired;
                }
                break;

            case 2: // '\002'
                if(remaining >= 9)
                {
                    id = buf.peekBits( 12, 7 );
                    bytesRequired = 9;
                    flag = remaining >= bytesRequired;
                }
                break;

            case 1: // '\001'
                if(remaining >= 7)
                {
                    id = buf.peekBits( 12, 7 );
                    bytesRequired = 7;
                    flag = remaining >= bytesRequired;
                }
                break;

            case 4: // '\004'
                if(remaining >= 12)
                {
                    id = buf.peekBits( 12, 7 );
                    // The 7-bit value count is at bit 57, where the PUPBitmapPacket constructor
                    // reads count after 57 bits of header.
                    bytesRequired = PUPBitmapPacket.sizeOf( buf.peekBits( 7, 57 ) );
                    flag = remaining >= bytesRequired;
                }
                break;

            case 3: // '\003'
                if(remaining >= 5)
                {
                    // Here the id is peeked at bit 10 rather than 7, and the size is two 8-bit
                    // lengths at bits 22 and 30 plus 5 bytes.
                    id = buf.peekBits( 12, 10 );
                    bytesRequired = buf.peekBits( 8, 22 ) + 5 + buf.peekBits( 8, 30 );
                    flag = remaining >= bytesRequired;
                }
                break;

            default:
                break;
            }
            break;
        }
        // Bytes are consumed only when the whole packet is present, so a short buffer leaves the
        // reader where it was and the call can be retried once more data arrives.
        if(flag)
        {
            final byte bytes[] = new byte[ bytesRequired ];
            if(bytesRequired != 0)
                buf.readBytes( bytes, bytesRequired );
            
            PUPRawPacket newPacket = new PUPRawPacket();
            packet = newPacket;
            newPacket.id = id;
            newPacket.type = type;
            newPacket.subtype = subtype;
            newPacket.data = bytes;
        }
        return packet;
    }

    /**
     * Reads the copied bytes through a pooled ByteBuf, which the finally block returns to
     * CacheRegistry even if a reader throws; a type or subtype with no case here yields null.
     */
    public final PUPPacket decode()
    {
    	
        final ByteBuf buf = CacheRegistry.getByteBuf();
        try
        {
            buf.setData( data );
            PUPPacket packet = null;
            switch(type)
            {

            case 1: // '\001'
                // Obtained from CacheRegistry and filled in place by parse.
                PUPTxtImgPacket pup = CacheRegistry.getTxtImgPacket();
                pup.parse( buf );
                packet = pup;
                break;

            case 7: // '\007'
                packet = IndexedValuesPacket.read( buf );
                break;

            case 8: // '\b'
            	switch(subtype)
            	{
                case 0: // '\0'
                    packet = ValueArrayPacket.read( buf );
                    break;
                case 5: // '\005'
                    packet = PUPLayerPacket.read( buf );
                    break;
                case 2: // '\002'
                    packet = RegionPacket.read( buf );
                    break;
                case 3: // '\003'
                    packet = LabelledTextPacket.read( buf );      
                    break;
                case 6: // '\006'
                   packet = TextValuePacket.read( buf );
                    break;
                case 4: // '\004'
                    packet = PUPBitmapPacket.decode2( buf );
                    break;
                case 1: // '\001'
                	packet = CompactPacket.read( buf );
                    break;
            	}
                break;
                 
            case 3: // '\003'      	 	  
                switch( subtype )
                {
                case 0: // '\0'
                	{
		                // Fills the one PupRecord held in CacheRegistry.pupTextPackets, so each
		                // decode of this subtype overwrites the fields of the record returned
		                // before.
		                final PupRecord rec = CacheRegistry.pupTextPackets;
		                rec.type = buf.readBits( 4 );
		                	rec.subtype = buf.readBits( 3 );
				        rec.size = buf.readBits( -11 );
				        rec.flags = buf.readBits( -11 );
				        rec.count = buf.readBits( 7 );
				        int max = buf.readBits( 7 );
				       	rec.enabled = buf.readBits( 1 ) != 0;
				        // Room for count bytes plus two extra per allowed escape; a count of 4
				        // with max 1 gives 6 bytes.
				        rec.data = new byte[ rec.count + (max * 2) ];
				        byte value;
				        int pos = 0;
				        int escapes = 0;
				        // Only the first max escape bytes pull in two more bytes; later escape
				        // bytes are stored as plain values.
				        for(int i = 0; i < rec.count; i++)
				        {
				            value = buf.readByteBits( 8 );
				            rec.data[pos++] = value;
				            // an escape byte is followed by two more bytes
				            if((value == -1 || value == 255) && escapes < max)
				            {
				                escapes++;
				                rec.data[pos++] = buf.readByteBits(8);
				                rec.data[pos++] = buf.readByteBits(8);
				            }
				        }
				        rec.length = PupRecord.bitSize((int)rec.count,max);
				        packet = CacheRegistry.pupTextPackets;
                		break;
                	}
                case 4: // '\004'
                    packet = PositionPacket.read( buf );   
                    break;
                
                case 1: // '\001'
                	{
                		// Like subtype 0, this fills a single shared instance, the RectanglePacket
                		// in CacheRegistry.pupPackets.
                		final RectanglePacket rec = CacheRegistry.pupPackets;
                		rec.type = buf.readBits( 4 );
                		rec.subtype = buf.readBits( 3 );
                		int count = buf.readBits( 4 );
		                rec.rects = new Rectangle[count];

		                for(int i = 0; count-- > 0; i++)
		                {
		                	// Each rectangle uses a fixed bit layout: position, size, a 4-bit
		                	// style, four 1-bit flags, then colour.
		                	Rectangle rect = new Rectangle();
		                    rect.x = buf.readBits( -11);
		                    rect.y = buf.readBits( -11);
		                    rect.width = buf.readBits( 9 );
		                    rect.height = buf.readBits( 9 );
		                    rect.style = buf.readByteBits( 4 );
		                    rect.filled = buf.readByteBits( 1 ) != 0;
		                    rect.outlined = buf.readByteBits( 1 ) != 0;
		                    rect.rounded = buf.readByteBits( 1 ) != 0;
		                    rect.shadowed = buf.readByteBits( 1 ) != 0;
		                    // Three 3-bit colour parts are combined by ArrayUtil.toColour; the 2
		                    // bits after them are read only to move past them.
		                    byte r = buf.readByteBits( 3 );
		                    byte g = buf.readByteBits( 3 );
		                    byte b = buf.readByteBits( 3 );
		                    buf.readByteBits( 2 );
		                    int colour = ArrayUtil.toColour(r,g,b);
		                    rect.colour = colour;		           
		                    rec.rects[i] = rect;
		                }
		                rec.length = RectanglePacket.bitSize( count );
		                packet = CacheRegistry.pupPackets;
		                break;
                    }
                    
                case 2: // '\002'
                    PUPTxtSeqPacket pup2 = CacheRegistry.getTxtSeqPacket();
                    pup2.parse( buf );
                    packet = pup2;
                    break;

                case 5: // '\005'
                    packet = LayoutPacket.read( buf );
                    break;
                
                case 3: // '\003'
                    packet = TaggedTextPacket.read( buf );                
                    break;

                default:
                	break;
                }
                break;

            case 6: // '\006'
                packet = RectArrayPacket.read( buf );
                break;
            }

            return packet;
        } 
        finally
        {
            CacheRegistry.releaseByteBuf( buf );
        }
    }
}

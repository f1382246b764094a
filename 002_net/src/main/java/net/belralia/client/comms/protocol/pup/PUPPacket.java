/*
 * Base type for decoded packets, plus the dispatcher that turns the bytes at the front of a
 * ByteBuf into one packet. decode peeks the 4-bit type without consuming it. For type 15 it first
 * tries the SegmentCache fixed decoder. Types 1, 3, 6, 7, 8 and 15 are then wrapped as
 * PUPRawPacket byte copies, and other types go to a type-specific reader. A null result means
 * nothing was decoded, and PUPPacketStream then skips nothing in its ring buffer.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.comms.SegmentCache;
import net.belralia.shared.BitReadException;
import net.belralia.shared.ByteBuf;

public abstract class PUPPacket
{
    /**
     * A value of -1 marks a header field that has not been read; length is the byte count the
     * stream skips once this packet is decoded.
     */
    public int id = -1;
    public int type = -1;
    public int subtype = -1;
    public int length = 0;

    public static PUPPacket decode(ByteBuf buf)
    {
        final int length = buf.getRemaining();
        if(length == 0)
        {
            return null;
        } 

        final int t;
        PUPPacket packet = null;
        
        // peekBits reads the first 4 bits without advancing, so whichever decoder is chosen still
        // sees the whole header.
        if((t = buf.peekBits(4, 0 )) == 15)       
            packet = SegmentCache.decodeFixedPacket(buf);
        
        
        // Type 15 reaches the raw path only when the fixed decoder returned null; a raw packet's
        // length becomes the count of bytes it copied.
        if(packet == null && (t == 7 || t == 3 || t == 8 || t == 6 || t == 15 || t == 1))    	
        {	
        	PUPRawPacket raw = PUPRawPacket.parse(buf, length);
        	packet = raw;
     
        	if(raw != null)
        		packet.length = raw.getBytes().length;
        }
          
            
        if(packet == null)
        {
	        switch(t)
	        {
	            	case 11:
	                packet = SegmentCache.decodeStringPacket( buf );
	                break;
	            
	            case 12:
	                packet = SegmentCache.decodeVariablePacket( buf );
	                break;
	
	            case 10:
	                packet = SegmentCache.decodeSegmentHeader( buf );
	                break;
	
	            case 5:
	                packet = SegmentCache.decodeSegmentData( buf );
	                break;
	  
	            case 0:
	                packet = TileImagePacket.read( buf, length );
	                break;
	                
	            case 4:
	                packet = IntListPacket.read( buf, length );
	                break;
	                
	            case 2:
	                packet = IntArrayPacket.read( buf, length );
	                break;
	
	            case 9:
	                packet = SegmentCache.decodeFullSegment( buf );
	                break;
	            
	            case 14:
	                packet = SegmentCache.decodeShortPacket( buf );
	                break;
	         
	        }    
        }
        // The reader is moved to a byte boundary only after a successful decode, so the next
        // packet starts on a whole byte.
        if(packet != null) 
        	buf.alignToByte();

        return packet;
    }
   
    /**
     * Returns null here; PUPRawPacket overrides it with its copied bytes, and decode uses their
     * count as the packet length.
     */
    public byte[] getBytes() throws BitReadException
    {
        return null;
    }
}

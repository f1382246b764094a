/*
 * Captures a geometry packet whole instead of decoding it. makeRaw works out the byte length from
 * two counts peeked in the header and copies that many bytes into a PUPRawPacket. reset clears the
 * origin and extent fields.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class GeometryPacket extends PUPPacket
{
	public int originX;
	public int originY;
	public int extent;

	public static PUPRawPacket makeRaw(int type, int subType, ByteBuf buf, int size)
	{
		PUPRawPacket ret = null;

		try
		{
			if(size < 7)
				return null;
			
			// both entry counts are peeked from the header.
			int isLength = 54 +		// fixed fields.
							(buf.peekBits(9, 23) * 39);
							
			// For example, counts of 2 and 3 give 54 + 78 + 42 = 174 bits, which rounds up to 22
			// bytes.
			isLength += (buf.peekBits(13, 32) * 14);
							
			isLength = (isLength + 7) >> 3;
			
			if(size < isLength)
				return null;
				
			byte[] rawBuffer = new byte[isLength];
			buf.readBytes(rawBuffer, isLength);
			
			ret = new PUPRawPacket();
			ret.setMessage(type, 0, rawBuffer);	
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "GeometryPacket.makeRaw");
		}
		
		return ret;
	}
	
	public void reset()
	{
		originX = 0;
		originY = 0;
		extent = 0;
	}
}

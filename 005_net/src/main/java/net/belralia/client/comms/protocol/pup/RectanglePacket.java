/*
 * Handles rectangle packets. makeRaw copies a complete packet into a PUPRawPacket once the 4-bit
 * rectangle count is known, and initialise decodes such bytes into Rectangle objects with
 * position, size, per-corner rounding, arc size and colour. computeLength gives the byte size from
 * the count, so the arrival check and the stored length use one layout. reset clears the decoded
 * state.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ClientUtils;
import net.belralia.client.Rectangle;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class RectanglePacket extends PUPPacket
{
	public Rectangle[] rectangles;
	
	public static PUPRawPacket makeRaw(int type, int subType, ByteBuf buf, int size)
	{
		PUPRawPacket ret = null;
		
		try
		{
			// Two bytes cover the count at bits 7 to 10.
			if(size < 2)	// check rectangle count has arrived.
				return null;
				
			// For example, 3 rectangles give 11 + 3 * 69 = 218 bits, which rounds up to 28 bytes.
			int isLength = computeLength(buf.peekBits(4, 7));
			if(size < isLength)	// check whole packet is available;
				return null;

			byte[] rawBuffer = new byte[isLength];
			buf.readBytes(rawBuffer, isLength);
			
			ret = new PUPRawPacket();
			ret.setMessage(type, subType, rawBuffer);	
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "RectanglePacket.makeRaw");
		}
		
		return ret;
	}
	
	public void reset()
	{
		length = 0;
		rectangles = null;
	}
	
	public void initialise(ByteBuf payload)
	{
		try
		{
			type = payload.readBits(4);		// type;
			subtype = payload.readBits(3);	// subtype;
			
			// The 4-bit count caps a packet at 15 rectangles.
			int rc = payload.readBits(4);

			rectangles = new Rectangle[rc];			
			for(int i = 0 ; i < rc ; i++)
			{
				int x = payload.readBits(-13);
				int y = payload.readBits(-13);
				int width = payload.readBits(12);
				int height = payload.readBits(12);
				byte arcSize = payload.readBitsAsByte(4);
				boolean roundTopLeft = payload.readBitsAsByte(1) != 0;
				boolean roundTopRight = payload.readBitsAsByte(1) != 0;
				boolean roundBottomLeft = payload.readBitsAsByte(1) != 0;
				boolean roundBottomRight = payload.readBitsAsByte(1) != 0;
				byte red = payload.readBitsAsByte(3);
				byte green = payload.readBitsAsByte(3);
				byte blue = payload.readBitsAsByte(3);
				// These 2 ignored bits end each 69-bit rectangle, so rectangles after the first
				// need not start on a byte boundary.
				payload.readBitsAsByte(2);	// ignored bits.

				// The 3-bit red, green and blue values are combined into one colour by
				// ClientUtils.packTriple.
				int colour = ClientUtils.packTriple(red, green, blue);
				Rectangle rectangle = new Rectangle();
				rectangle.x = x;
				rectangle.y = y;
				rectangle.width = width;
				rectangle.height = height;
				rectangle.roundTopLeft = roundTopLeft;
				rectangle.roundTopRight = roundTopRight;
				rectangle.roundBottomLeft = roundBottomLeft;
				rectangle.roundBottomRight = roundBottomRight;
				rectangle.arcSize = arcSize;
				rectangle.color = colour;
				rectangles[i] = rectangle;
			}
				
			length = computeLength(rc);
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "RectanglePacket.initialise");
		}
		catch(OutOfMemoryError t)
		{
			throw t;
		}
	}
	
	private static int computeLength(int rc)
	{
		int bits = 
				4 +				// type.
				3 +				// subType
				4 +				// rectangle count.
				(rc * (
					(13 *2) +	// origins.
					(12 *2) +	// sizes.
					4 + 		// arc size
					1 +			// round top left
					1 +			// round top right
					1 +			// round bottom left
					1 +			// round bottom right
					3 +			// red
					3 +			// green
					3 +			// blue
					2			// unused
					));
				
		return (bits + 7) >> 3;
	}
}

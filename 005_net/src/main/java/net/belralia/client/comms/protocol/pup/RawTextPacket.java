/*
 * Handles positioned text packets. makeRaw copies a complete packet into a PUPRawPacket once the
 * character count gives the full length. The constructor decodes such bytes into origin, width,
 * alignment, colour, style flags, a font index and an array of 16-bit characters.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ClientUtils;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class RawTextPacket extends PUPPacket
{
	public int originX;
	public int originY;
	public int colour;
	public int fontIndex;
	public boolean bold;
	public boolean italic;
	public boolean underline;
	public int characterCount;
	public int width;
	public int alignment;
	public int[] characters;
	private int flagBits;

	public static PUPRawPacket makeRaw(int type, int subType, ByteBuf buf, int size)
	{
		PUPRawPacket ret = null;
		
		try
		{
			// Ten bytes (80 bits) reach exactly to the end of the 7-bit character count at bits 73
			// to 79.
			if(size < 10)
				return null;
							
			// The leading 7 bits are type and subtype. For example, 5 characters give 82 + 80 =
			// 162 bits, which is 21 bytes.
			int isLength = 7 +
							13 +	// origin x
							13 +	// origin y
							12 +	// width
							12 +	// height.
							2 +		// align
							9 +		// rgb
							3 +		// flags.
							2 +		// font
							7 +		// db size
							2 +		// unused space
							(buf.peekBits(7, 73) * 16);	// characters.
			
			// Addition binds tighter than the shift, so this is (isLength + 7) >> 3, rounding up
			// to whole bytes.
			isLength = isLength + 7 >> 3;
			
			if(size < isLength)
				return null;
				
			byte[] rawBuffer = new byte[isLength];
			buf.readBytes(rawBuffer, isLength);
			
			ret = new PUPRawPacket();
			ret.setMessage(type, subType, rawBuffer);	
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "RawTextPacket.makeRaw");
		}
		
		return ret;
	}

	public RawTextPacket(ByteBuf payload)
	{
		try
		{
			type = payload.readBits(4);		// type;
			subtype = payload.readBits(3);	// subtype;
			
			originX = payload.readBits(-13);
			originY = payload.readBits(-13);
			width = payload.readBits(12);
			/*reserved =*/payload.readBits(12);
			alignment = payload.readBits(2);
			// Three 3-bit colour components are combined by ClientUtils.packTriple.
			colour = ClientUtils.packTriple(payload.readBitsAsByte(3), payload.readBitsAsByte(3), payload.readBitsAsByte(3));
			flagBits = payload.readBits(3);
			
			// Bit 0 is bold, bit 1 italic and bit 2 underline. For example, a value of 5 gives
			// bold and underline.
			bold = (flagBits & 0x1) == 0x1;
			italic = (flagBits & 0x2) == 0x2;
			underline = (flagBits & 0x4) == 0x4;
			
			fontIndex = payload.readBits(2);
			characterCount = payload.readBits(7);
			/*reserved = */payload.readBits(2);
			
			characters = new int[characterCount];
			for(int i = 0 ; i < characterCount ; i++)
				characters [i] = payload.readBits(16);
				
			length = 	(4 +		// type;
						3 +		// subtype;
						13 +	// originX
						13 +	// originY
						12 +	// width
						12 +	// height.
						2 +		// align
						9 +		// rgb
						3 +		// flags.
						2 +		// font
						7 +		// db size
						2 +		// unused space
						(characterCount * 16) + 7) >> 3;	// characters.
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "RawTextPacket.extract");
		}
		catch(OutOfMemoryError t)
		{
			throw t;
		}
	}
}

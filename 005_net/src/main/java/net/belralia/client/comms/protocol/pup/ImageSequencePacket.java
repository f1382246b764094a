/*
 * Handles image sequence packets in two steps. makeRaw copies a complete packet out of the stream
 * into a PUPRawPacket once its size is known, and initialise decodes such bytes into origins, a
 * looping flag and a data array. computeLength ties both steps to one layout: byteCount data bytes
 * plus two extra bytes per row.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class ImageSequencePacket extends PUPPacket
{
	public int originX;
	public int originY;
	public int byteCount;
	public boolean looping;
	public byte[] data;
	private int rowCount;
	
	public static PUPRawPacket makeRaw(int type, int subType, ByteBuf buf, int size)
	{
		PUPRawPacket ret = null;
		
		try
		{
			if(size < 6)	// check bytecount has arrived.
				return null;
				
			// The byte and row counts are 7 bits each, at bit offsets 33 and 40. For example, 10
			// bytes and 2 rows give 48 + 80 + 32 = 160 bits, which is 20 bytes.
			int isLength = computeLength(buf.peekBits(7, 33), buf.peekBits(7, 40));
			if(size < isLength)	// check whole packet is available;
				return null;

			byte[] rawBuffer = new byte[isLength];
			buf.readBytes(rawBuffer, isLength);
			
			ret = new PUPRawPacket();
			ret.setMessage(type, subType, rawBuffer);	
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "ImageSequencePacket.makeRaw");
		}
		
		return ret;
	}
	
	public void initialise(ByteBuf payload)
	{
		try
		{
			type = payload.readBits(4);		// type;
			subtype = payload.readBits(3);	// subtype;
			originX = payload.readBits(-13);
			originY = payload.readBits(-13);
			byteCount = payload.readBits(7);
			rowCount = payload.readBits(7);
			looping = payload.readBits(1) != 0;
			
			// Holds every data byte plus room for two extra bytes per row.
			data = new byte[byteCount + (rowCount * 2)];
			int pos = 0;
			for(int i = 0 ; i < byteCount ; i++)
			{
				int v = payload.readBitsAsByte(8);
				data[pos++] = (byte)v;

				// An all-ones byte is followed by two more bytes copied straight after it. The
				// bounds check throws -5 when such bytes need more room than rowCount reserved.
				if(v == -1 || v == 255)
				{
					if(pos + 2 > data.length)
						throw new ProtocolException(-5);

					data[pos++] = (byte)payload.readBitsAsByte(8);
					data[pos++] = (byte)payload.readBitsAsByte(8);
				}
			}

			length = computeLength(byteCount, rowCount);
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "ImageSequencePacket.initialise");
		}
	}
	
	private static int computeLength(int byteCount, int rowCount)
	{
		int bits = 
				4 +		// type.
				3 +		// subtype.
				13 +	// origin x
				13 +	// origin y
				7 +		// byte count
				7 +		// row count
				1 +		// looping.
				(byteCount * 8) +		// data.
				(rowCount * 16);		// sub rows.
				
		return (bits + 7) >> 3;
	}
};

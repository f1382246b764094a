/*
 * Decodes payload packets whose header takes one of five layouts. The layout depends on the
 * extended flag, the extended type, and whether the payload kind is basic; basic kinds add two
 * 9-bit details and two flags. make peeks those fields to check that both header and payload have
 * arrived, and the private constructor reads the same layout and then the payload. headerBits
 * gives each layout's header size so the check and the stored length agree.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.CacheItem;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class PayloadPacket extends PUPPacket implements CacheItem
{
	public int payloadLength;
	public int payloadType;
	public byte[] payload;
	public boolean extended;
	public int extendedType;
	public int extendedId;
	public int detailX;
	public int detailY;
	public boolean hasTrailer;
	public boolean hasPadding;

	/**
	 * Sets only the sequence, leaving every decoded field at its default.
	 */
	public PayloadPacket(int id)
	{
		sequence = id;
	}
	
	public PayloadPacket()
	{
	}
	
	private PayloadPacket(ByteBuf buf)
	{
		try
		{
			// HEADER
			type = buf.readBits(4);							// type. (4 bits).
			payloadLength = buf.readBits(12);	// byte count.
			// The byte count is 12 bits, so a payload holds at most 4095 bytes.
			payload = new byte[payloadLength];
			sequence = buf.readBits(16);
			extended = buf.readBits(1) != 0;
			int extSize = 0;
			
			if(!extended)
			{
				payloadType = buf.readBits(4);
				extSize = headerBits(extended, payloadType, 0);
				
				// Basic kinds read 20 detail bits and then 7 reserved bits, ending the header at
				// 64 bits. Other kinds skip 3 bits, ending it at 40.
				if(isBasicKind(payloadType))
				{
					readPayloadDetails(payloadType, buf);
					/*reserved = */buf.readBits(7);
				}
				else
				{
					/*reserved = */buf.readBits(3);
				}
			}
			else
			{
				extendedType = buf.readBits(7);
				if(extendedType == 0)
				{
					extendedId = buf.readBits(7);
					payloadType = buf.readBits(4);
					extSize = headerBits(extended, payloadType, extendedType);

					// For extended type 0, the trailing reserved bit or bits bring the header to
					// 72 bits for basic kinds and 56 for the others.
					if(isBasicKind(payloadType))
					{
						readPayloadDetails(payloadType, buf);
						/*reserved = */buf.readBits(1);
					}
					else
					{
						/*reserved = */buf.readBits(5);
					}
				}
				else
				{
					// Extended types other than 0 carry no kind or details, so the header ends
					// after the 7-bit type at 40 bits and payloadType is left unread.
					extSize = headerBits(extended, 0, extendedType);
				}
			}
			
			// Header bytes plus payload bytes. For example, 100 payload bytes under a plain basic
			// header give 108.
			length = payloadLength + extSize;
			
			// The payload is read only after every header bit has been consumed, so it starts on a
			// byte boundary.
			buf.readBytes(this.payload, payloadLength);
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "PayloadPacket.initialise");
		}
	}
	
	public static PayloadPacket make(ByteBuf buffer, int size)
	{
		PayloadPacket ret = null;
		// Five bytes cover bits 0 to 39, which include every field peeked for the plain and
		// extended branches.
		if(size < 5)
			return null;
					
		try
		{
			int payloadLength = buffer.peekBits(12, 4);
			boolean isExtended = buffer.peekBits(1, 32) != 0;

			if(!isExtended)
			{
				int payloadType = buffer.peekBits(4, 33);
				int headerSize = headerBits(false, payloadType, 0);
				if(isBasicKind(payloadType))
				{
					if(size < headerSize)
						return null;

					if(size < payloadLength + headerSize)
						return null;
				}
				else
				{
				    if(size < payloadLength + headerSize)
				        return null;
				}
			}
			else
			{
				int extendedType = buffer.peekBits(7, 33);
				if(extendedType == 0)
				{
					// For extended type 0, the payload type sits at bits 47 to 50, so 7 bytes must
					// be present before it can be peeked.
					if(size < 7)
						return null;
						
					int payloadType = buffer.peekBits(4, 47);
					int headerSize = headerBits(isExtended, payloadType, extendedType);
					if(isBasicKind(payloadType))
					{
						if(size < headerSize)
							return null;
							
						if(size < payloadLength + headerSize)
							return null;
					}
					else
					{
					    if(size < payloadLength + headerSize)
					        return null;
					}
				}
				else
				{
					int headerSize = headerBits(isExtended, 0, extendedType);
					if(size < payloadLength + headerSize)
						return null;
				}
			}
				
			ret = new PayloadPacket(buffer);
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "PayloadPacket.make");
		}
		
		return ret;
	}
	
	private void readPayloadDetails(int payloadType, ByteBuf payload)
	{
		try
		{
			// Only called for basic kinds, so other kinds leave the detail fields unchanged.
			switch(payloadType)
			{
			case 0:
			case 1:
			case 2:
				detailX = payload.readBits(9);
				detailY = payload.readBits(9);
				hasTrailer = payload.readBits(1) != 0;
				hasPadding = payload.readBits(1) != 0;
				break;
				
			default:
				break;
			}
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "PayloadPacket.readPayloadDetails");
		}
	}
	
	// header size in bytes.
	private static int headerBits(boolean extended, int payloadType, int extendedType)
	{
		int bits = 0;
		if(!extended)
		{
			if(isBasicKind(payloadType))
			{
				bits = 4 +		// type
					12 +	// byte count.
					16 +	// sequence
					1 +		// extended
					4 +		// payload type.
					9 +		// X count
					9 +		// Y count
					1 +		// trailer.
					1 +		// padding
					7;		// reserved.
			}
			else
			{
				bits = 4 +		// type
					12 +	// byte count.
					16 +	// sequence
					1 +		// extended
					4 +		// payload type.
					3;		// reserved.
			}
		}
		else
		{
			if(extendedType == 0)
			{
				if(isBasicKind(payloadType))
				{
					bits = 4 +		// type
						12 +	// byte count.
						16 +	// sequence
						1 +		// extended
						7 +		// extended type
						7 +		// extended id.
						4 +		// payload type.
						9 +		// X count
						9 +		// Y count
						1 +		// trailer.
						1 +		// padding
						1;		// reserved.
				}
				else
				{
					bits = 4 +		// type
						12 +	// byte count.
						16 +	// sequence
						1 +		// extended
						7 +		// extended type
						7 +		// extended id.
						4 +		// payload type.
						5;		// reserved.
				}
			}
			else
			{
				bits = 4 +		// type
					12 +	// byte count.
					16 +	// sequence
					1 +		// extended
					7;		// extended type
			}
		}
		
		// Each layout totals a multiple of 8 bits (64, 40, 72, 56 or 40), so the shift needs no
		// rounding.
		return bits >> 3;
	}
	
	/**
	 * Kinds 0 to 2 select the header layouts with detail fields in make, the constructor and
	 * headerBits alike.
	 */
	public static boolean isBasicKind(int kind)
	{
		boolean r = false;
		switch(kind)
		{
		// basic kinds...
		case 0:
		case 1:
		case 2:
			r = true;
			break;
			
		default:
			// other kinds
			break;
		}
		return r;
	}
	
	@Override
	public int getId()
	{
		return sequence;
	}
	
	@Override
	public int getType()
	{
		return 0;
	}
	
	@Override
	public byte[] getBytes()
	{
		return null;
	}
	
	public long getSize()
	{
		return 5 +	// header.
				35 +	// kind.
				payload.length;	// payload.
	}
};

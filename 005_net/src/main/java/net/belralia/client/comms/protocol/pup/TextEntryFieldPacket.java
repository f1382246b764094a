/*
 * Decodes a text entry field packet. It has a fixed 56-bit header of flags, maximum length, input
 * type and two byte lengths, followed first by the text bytes and then by the placeholder bytes.
 * fromBuffer simply runs the private constructor on the given buffer.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class TextEntryFieldPacket extends PUPPacket
{
	public boolean numeric;
	public boolean password;
	public boolean enabled;
	public int maxLength;
	public String text;
	public String placeholder;
	public int inputType;
	public boolean centred;
	
	private TextEntryFieldPacket(ByteBuf payload)
	{
		try
		{
			// HEADER						
			type = payload.readBits(4);		// type;
			subtype = payload.readBits(3);		// subtype;

			// HEADER - END.

			numeric = payload.readBits(1) == 1;
			password = payload.readBits(1) == 1;
			enabled = payload.readBits(1) == 1;
			maxLength = payload.readBits(16);
			// The text length is 8 bits, so text holds up to 255 bytes, while the placeholder
			// length is 16 bits.
			int bc = payload.readBits(8);
			int pl = payload.readBits(16);
			inputType = payload.readBits(4);
			centred = payload.readBits(1) == 1;
			/*reserved = */payload.readBits(1);
			
			// A zero length leaves the string null rather than empty, and the same holds for the
			// placeholder below.
			if(bc > 0)
			{
				byte[] tt = new byte[bc];
				payload.readBytes(tt, bc);
				// new String(byte[]) decodes with the platform default charset.
				text = new String(tt);
			}
			else
			{
				text = null;
			}

			if(pl > 0)
			{
				byte[] tt = new byte[pl];
				payload.readBytes(tt, pl);
				placeholder = new String(tt);
			}
			else
			{
				placeholder = null;
			}

			int bSize = 4 +		// type
						3 +		// subtype.
						1 +		// numeric
						1 +		// password
						1 +		// enabled
						16 +	// max length
						8 +		// byte count
						16 +	// placeholder length.
						4 +		// input type.
						1 +		// text centred
						1;		// reserved.
			// The 56 header bits are exactly 7 bytes. For example, 5 text bytes and 3 placeholder
			// bytes give 7 + 5 + 3 = 15.
			length = (bSize >> 3) + bc + pl;
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "TextEntryFieldPacket.privateCtor");
		}
		catch(OutOfMemoryError t)
		{
			throw t;
		}
	}
	
	public static TextEntryFieldPacket fromBuffer(ByteBuf buffer)
	{
		return new TextEntryFieldPacket(buffer);
	}
};

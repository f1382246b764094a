/*
 * Decodes a packet carrying three flag bits, an 8-bit code and two optional strings whose byte
 * lengths sit in a 5-byte header.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;

public final class TaggedTextPacket extends PUPPacket
{
	public final String label;

	public final String description;

	public final boolean flagA;

	public final boolean flagB;

	public final boolean flagC;

	public final int code;

	public static TaggedTextPacket read(ByteBuf data)
	{
		return new TaggedTextPacket(data);
	}

	private TaggedTextPacket(ByteBuf data)
	{
		type = data.readBits(4);
		subtype = data.readBits(3);
		flagA = data.readBits(1) == 1;
		flagB = data.readBits(1) == 1;
		flagC = data.readBits(1) == 1;
		code = data.readBits(8);
		int labelSize = data.readBits(8);
		int descriptionSize = data.readBits(8);
		// Six padding bits end the header at 40 bits, so the strings start byte-aligned.
		data.readBits(6);

		if (labelSize > 0)
		{
			byte[] str = new byte[labelSize];
			data.readBytes(str, labelSize);
			// new String(byte[]) decodes using the platform default charset.
			label = new String(str);
		}
		else
		{
			label = null;
		}

		if (descriptionSize > 0)
		{
			byte[] str = new byte[descriptionSize];
			data.readBytes(str, descriptionSize);
			description = new String(str);
		}
		else
		{
			description = null;
		}

		// For example, string sizes 2 and 0 give 7 bytes, with description left null.
		length = 5 + labelSize + descriptionSize;
	}
}

/*
 * Decodes a packet carrying an option value, an id and two optional strings whose byte lengths
 * precede them in the header.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ArrayUtil;
import net.belralia.shared.ByteBuf;

public final class LabelledTextPacket
				extends PUPPacket
{
	public final String label;

	public final String description;

	public final int option;

	public static LabelledTextPacket read(ByteBuf data)
	{
		return new LabelledTextPacket(data);
	}

	private LabelledTextPacket(ByteBuf data)
	{
		type = data.readBits(4);
		subtype = data.readBits(3);
		option = data.readBits(3);
		id = data.readBits(12);
		int labelSize = data.readBits(8);
		int descriptionSize = data.readBits(8);
		// Two padding bits bring the header to 40 bits, so the strings start on a byte boundary.
		data.readBits(2);

		if (labelSize > 0)
		{
			byte[] str = new byte[labelSize];
			data.readBytes(str, labelSize);
			label = ArrayUtil.decodeString(str);
		}
		else
		{
			// A zero length yields null, not an empty string.
			label = null;
		}

		if (descriptionSize > 0)
		{
			byte[] str = new byte[descriptionSize];
			data.readBytes(str, descriptionSize);
			description = ArrayUtil.decodeString(str);
		}
		else
		{
			description = null;
		}

		// The length is 5 header bytes plus both strings, so sizes 3 and 4 give 12.
		length = 5 + labelSize + descriptionSize;
	}
}

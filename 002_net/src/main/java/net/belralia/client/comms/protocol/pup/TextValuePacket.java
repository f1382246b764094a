/*
 * Decodes a packet holding an id, a 3-bit tag and one optional string of up to 1023 bytes.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ArrayUtil;
import net.belralia.shared.ByteBuf;

public final class TextValuePacket extends PUPPacket
{
	public final int tag;
	public final int length3;
	public String    text;

	public static TextValuePacket read(ByteBuf buf)
	{
		return new TextValuePacket(buf);
	}

	private TextValuePacket(ByteBuf buf)
	{
		type = buf.readBits(4);
		subtype = buf.readBits(3);
		id = buf.readBits(12);
		tag = buf.readBits(3);
		length3 = buf.readBits(10);

		if (length3 != 0)
		{
			byte[] str = new byte[length3];
			buf.readBytes(str, length3);
			text = ArrayUtil.decodeString(str);
		}
		else
		{
			text = null;
		}

		// The header is 4+3+12+3+10 = 32 bits, or 4 bytes, followed by length3 text bytes.
		length = 4 + length3;
	}
}

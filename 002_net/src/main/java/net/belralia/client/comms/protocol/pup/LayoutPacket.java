/*
 * Decodes a layout packet: a fixed 72-bit header with origin, spans, mode, colour and flags,
 * followed by a count of 16-bit indices.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ArrayUtil;
import net.belralia.shared.ByteBuf;

public final class LayoutPacket
				extends PUPPacket
{
	public int originX;

	public int originY;

	public int spanA;

	public int mode;

	public int colour;

	private int bits;

	public boolean hasOutline;

	public boolean isLocked;

	public boolean isHidden;

	public int tag;

	public int count;

	public int[] indices;

	public static LayoutPacket read(ByteBuf data)
	{
		return new LayoutPacket(data);
	}

	private LayoutPacket(ByteBuf data)
	{
		type = data.readBits(4);
		subtype = data.readBits(3);
		originX = data.readBits(-11);
		originY = data.readBits(-11);
		spanA = data.readBits(9);
		data.readBits(9);
		mode = data.readBits(2);
		// Each colour channel is 3 bits wide, and ArrayUtil.packRgb combines the three into one
		// int.
		colour = ArrayUtil.packRgb(data.readByteBits(3), data.readByteBits(3), data.readByteBits(3));
		bits = data.readBits(3);
		// The flag bits map bit 0 to outline, bit 1 to locked and bit 2 to hidden, so a value of 5
		// sets outline and hidden.
		hasOutline = (bits & 1) == 1;
		isLocked = (bits & 2) == 2;
		isHidden = (bits & 4) == 4;
		tag = data.readBits(2);
		count = data.readBits(7);
		data.readBits(2);

		indices = new int[count];

		for (int i = 0; i < count; ++i)
		{
			indices[i] = data.readBits(16);
		}

		// The length is 9 header bytes plus 2 per index, so 4 indices give 17 bytes.
		length = 9 + (count << 1);
	}
}

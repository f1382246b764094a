/*
 * Decodes a fixed 6-byte packet holding an offset, a span size, a visibility flag and a packed
 * colour.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ArrayUtil;
import net.belralia.shared.ByteBuf;

public final class PositionPacket extends PUPPacket
{
	public int offsetX;

	public int offsetY;

	public int spanSize;

	public boolean isVisible;

	public int colour;

	public static PositionPacket read(ByteBuf data)
	{
		return new PositionPacket(data);
	}

	private PositionPacket(ByteBuf data)
	{
		type = data.readBits(4);
		subtype = data.readBits(3);
		offsetX = data.readBits(-11);
		offsetY = data.readBits(-11);
		spanSize = data.readBits(6);
		isVisible = data.readByteBits(1) != 0;
		colour = ArrayUtil.packRgb(data.readByteBits(3), data.readByteBits(3), data.readByteBits(3));
		// The fields total 45 bits (4+3+11+11+6+1+9), rounded up to 6 bytes.
		length = 6;
	}
}

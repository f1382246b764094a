/*
 * Decodes a fixed-size packet. It reads each bit field in wire order through read's private
 * constructor.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;

public final class CuboidPacket
				extends PUPPacket
{
	public final int offsetX;

	public final int offsetY;

	public final int spanX;

	public final int spanY;

	public final int spanZ;

	public static CuboidPacket read(ByteBuf data)
	{
		return new CuboidPacket(data);
	}

	private CuboidPacket(ByteBuf data)
	{
		type = data.readBits(4);
		subtype = data.readBits(3);
		id = data.readBits(12);
		offsetX = data.readBits(12);
		offsetY = data.readBits(12);
		spanX = data.readBits(9);
		spanY = data.readBits(9);
		spanZ = data.readBits(7);

		// The fields total 68 bits (4+3+12+12+12+9+9+7), which round up to 9 bytes.
		length = 9;
	}
}

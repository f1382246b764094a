/*
 * Decodes a fixed-size region packet by reading each bit field in wire order.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ByteBuf;

public final class RegionPacket
				extends PUPPacket
{
	public final int offsetA;

	public final int offsetB;

	public final int sizeA;

	public final int sizeB;

	public static RegionPacket read(ByteBuf data)
	{
		return new RegionPacket(data);
	}

	private RegionPacket(ByteBuf data)
	{
		type = data.readBits(4);
		subtype = data.readBits(3);
		id = data.readBits(12);
		offsetA = data.readBits(12);
		offsetB = data.readBits(9);
		sizeA = data.readBits(9);
		sizeB = data.readBits(7);

		// The fields total 56 bits (4+3+12+12+9+9+7), exactly 7 bytes.
		length = 7;
	}
}

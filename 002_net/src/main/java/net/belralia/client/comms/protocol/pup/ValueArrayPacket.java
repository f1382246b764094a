/*
 * Decodes a packet with an id and up to 127 values read by ArrayUtil.readValues.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ArrayUtil;
import net.belralia.shared.ByteBuf;

public final class ValueArrayPacket extends PUPPacket
{
	public final int[] values;

	public static int bitSize(int count)
	{
		// Returns bytes: 42 header bits plus 37 per value, rounded up, so 2 values give 15.
		return (42 + (count * 37 + 7)) >> 3;
	}

	public static ValueArrayPacket read(ByteBuf data)
	{
		return new ValueArrayPacket(data);
	}

	private ValueArrayPacket(ByteBuf buffer)
	{
		type = buffer.readBits(4);
		subtype = buffer.readBits(3);
		id = buffer.readBits(12);
		buffer.readBits(16);
		int valueCount = buffer.readBits(7);
		values = ArrayUtil.readValues(valueCount, buffer);

		length = bitSize(valueCount);
	}
}

/*
 * Decodes a packet holding a variable number of (kind, value) pairs. The pair count comes from
 * ArrayUtil.bitCount of a 24-bit header value, and the value width is given in the stream.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ArrayUtil;
import net.belralia.shared.ByteBuf;

public final class IndexedValuesPacket extends PUPPacket
{
	public final int[] values;

	public final int baseValue;

	public final int[] kinds;

	public static IndexedValuesPacket read(ByteBuf data)
	{
		return new IndexedValuesPacket(data);
	}

	private IndexedValuesPacket(ByteBuf data)
	{
		type = data.readBits(4);
		// Sixteen bits and then one bit are read and discarded to reach baseValue.
		data.readBits(16);
		data.readBits(1);
		baseValue = data.readBits(24);
		int count = ArrayUtil.bitCount(baseValue);
		this.values = new int[count];
		this.kinds = new int[count];
		// each value is stored with a width of 4 to 19 bits
		int width = data.readBits(4) + 4;

		for (int i = 0; i < count; i++)
		{
			this.kinds[i] = data.readBits(2);
			this.values[i] = data.readBits(width);
		}

		length = bitSize(count, width);
	}

	public static int bitSize(int count, int width)
	{
		// The header bits (4+16+1+24+4) total 49, and each pair adds 2 plus width bits, rounded up
		// to bytes. For example, 3 pairs at width 4 give (49+18+7)>>3 = 9.
		return (49 + count * (width + 2) + 7) >> 3;
	}
}

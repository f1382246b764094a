/*
 * Decodes a bit-packed block payload into two parallel arrays, one of values and one of lengths,
 * and records the block id and active flag it was decoded for. A blockId of -1 marks the instance
 * as released: reset restores it and isReleased checks for it.
 */
package net.belralia.client;

import net.belralia.client.caching.PoolManager;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.Region;

public final class BlockDecoder implements Region {

	public int blockId = -1;
	public boolean active;
	public int count;
	public int[] values;
	public int[] lengths;

	public final void decode(int id, boolean isActive, PUPRawPacket packet) {
		ByteBuf buf = PoolManager.getByteBuf();
		try {
			blockId = id;
			active = isActive;

			buf.setData(packet.getPayload());

			buf.readBits(4);
			buf.readBits(16);
			buf.readBits(1);
			// The first 21 bits are read and discarded. The 24-bit count that follows sizes both
			// arrays through ClientUtil.popCount.
			count = buf.readBits(24);

			int bitCount = ClientUtil.popCount(count);
			values = new int[bitCount];
			lengths = new int[bitCount];

			// Value width is 4 plus a 4-bit field, so it runs from 4 to 19 bits. For example, a
			// field of 3 gives 7-bit values.
			int bitSize = 4 + buf.readBits(4);

			for (int i = 0; i < bitCount; ++i) {
				lengths[i] = buf.readBits(2);
				values[i] = buf.readBits(bitSize);
			}
		} finally {
			// This runs even when a read throws, so the pooled buffer is returned in every case.
			PoolManager.recycleByteBuf(buf);
		}
	}

	public final boolean isReleased() {
		return blockId == -1;
	}

	public final void reset() {
		active = false;
		blockId = -1;
		count = 0;
		values = null;
		lengths = null;
	}
}

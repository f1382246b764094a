/*
 * Decodes a raw PUP packet into parallel arrays of 2-bit codes and fixed-width values, using a
 * pooled ByteBuf that goes back to the pool whether decoding succeeds or throws. reset restores
 * the unset state, blockId -1, so the object can be reused from a pool.
 */
package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.Poolable;

public final class PupBlockDecoder implements Poolable {
	public boolean compressed;
	public int blockId;
	public int blockSize;
	public int[] values;
	public int[] codes;

	public PupBlockDecoder() {
		blockId = -1;
	}

	public final void decodeBlock(int blockId, boolean compressed, PUPRawPacket raw) {
		ByteBuf buf = ObjectPools.obtainByteBuf();
		try {
			this.blockId = blockId;
			this.compressed = compressed;

			buf.setData(raw.getData());
			// skip the leading header fields
			buf.readBits(4);
			buf.readBits(16);
			buf.readBits(1);
			this.blockSize = buf.readBits(24);
			int numBlocks = CacheArrays.countEntries(blockSize);
			// The stored width is offset by 4, so a 4-bit field gives values of 4 to 19 bits each.
			int packedBits = buf.readBits(4) + 4;

			long availableBits = ((long) buf.available() + 1L) * 8L;
			// Each entry needs 2 + packedBits bits; counts that cannot fit are rejected before the
			// arrays are allocated. Example: 10 entries at width 6 need 80 bits.
			if(numBlocks < 0 || (long) numBlocks * (2 + packedBits) > availableBits) {
				throw new IllegalArgumentException("Block size exceeds packet data");
			}

			this.values = new int[numBlocks];
			this.codes = new int[numBlocks];

			for(int i = 0; i < numBlocks; i++) {
				this.codes[i] = buf.readBits(2);
				this.values[i] = buf.readBits(packedBits);
			}
		}
		catch(OutOfMemoryError oom) { throw oom; }
		finally {
			ObjectPools.releaseByteBuf(buf);
		}
	}

	public final boolean isUnset() {
		return blockId == -1;
	}

	public final void reset() {
		compressed = false;
		blockId = -1;
		blockSize = 0;
		values = null;
		codes = null;
	}
}

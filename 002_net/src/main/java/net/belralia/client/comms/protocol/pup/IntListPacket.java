/*
 * Decodes a list of 12-bit ids into the one shared object at CacheRegistry.pupSequencer rather
 * than a new packet. Each successful read therefore overwrites the previous result.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.SlotStack;
import net.belralia.client.caching.CacheRegistry;
import net.belralia.shared.ByteBuf;

public final class IntListPacket
				extends PUPPacket
{
	public SlotStack ids = new SlotStack(32);

	public int total;

	public boolean complete;

	// Fills and returns the shared instance, or null if not enough bytes are available
	public static IntListPacket read(ByteBuf data, int avail)
	{
		if (avail <= 2)
		{
			return null;
		}

		// Peeks the 4-bit id count at bit 4 to compute the full packet size before consuming
		// anything.
		if (avail < byteSize(data.peekBits(4, 4)))
		{
			return null;
		}

		// Locking the shared instance keeps concurrent reads from interleaving their writes to it.
		synchronized (CacheRegistry.pupSequencer)
		{
			CacheRegistry.pupSequencer.type = data.readBits(4);
			int currentCount = data.readBits(4);
			CacheRegistry.pupSequencer.total = data.readBits(12);

			CacheRegistry.pupSequencer.ids.clearAll();

			if (currentCount > CacheRegistry.pupSequencer.ids.getCapacity())
			{
				currentCount = CacheRegistry.pupSequencer.ids.getCapacity();
			}

			for (int i = 0; i < currentCount; ++i)
			{
				int nextId = data.readBits(12);
				CacheRegistry.pupSequencer.ids.push(nextId);
			}

			CacheRegistry.pupSequencer.length = byteSize(currentCount);
		}

		return CacheRegistry.pupSequencer;
	}

	private static int byteSize(int currentCount)
	{
		// The size is a 20-bit header plus 12 bits per id, rounded up to bytes. For example, 3 ids
		// give (20+36+7)>>3 = 7.
		return (20 + (currentCount * 12) + 7) >> 3;
	}
}

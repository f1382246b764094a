/*
 * Shared packet state: a capacity value given at construction, position, offset, count, a page
 * index starting at -1, and up to three raw packets whose presence the has methods test.
 */
package net.belralia.client;

import net.belralia.client.caching.ClientConfig;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public abstract class PupPacketBuffer implements ClientConfig {
	public int position;
	public int capacity;
	public int offset;
	public int count;
	public int pageIndex;

	public PUPRawPacket firstPacket;
	public PUPRawPacket secondPacket;
	public PUPRawPacket thirdPacket;

	public PupPacketBuffer(int capacity) {
		this.capacity = capacity;
		this.pageIndex = -1;
	}

	public final int getPosition() {
		return position;
	}

	public final boolean hasSecondPacket()
	{
		return this.secondPacket != null;
	}

	public final boolean hasThirdPacket()
	{
		return this.thirdPacket != null;
	}
}

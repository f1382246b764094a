/*
 * An abstract cache entry that bundles a payload, an optional raw packet and a fixed-capacity
 * array of raw packets, and reports how many bytes they need when serialized. allocate must run
 * before addPacket, getPackets or totalSize, because the packet array exists only after it.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public abstract class PacketBundle extends AbstractCacheEntry {
	protected int slot2;
	protected byte[] payload;
	private int count;
	private PUPRawPacket[] packets;
	public boolean visible = true;

	public PacketBundle(int id) {
		super(id);
	}

	public final long totalSize() {
		// Adds a 4-byte length plus the payload; when a raw packet exists, one extra byte, a
		// 4-byte length and its data; then a 4-byte count, plus 4 bytes and the data for every
		// slot. Example: a 10-byte payload, no raw packet and one 6-byte packet give 14 + 4 + 10 =
		// 28.
		long size = 4L + (long)this.payload.length;
		if(this.hasRawPacket()) {
			++size;
			size += 4L;
			size += (long)this.rawPacket.getData().length;
		}

		size += 4L;

		for(int i = 0; i < this.packets.length; ++i) {
			size += 4L;
			size += (long)this.packets[i].getData().length;
		}

		return size;
	}

	public final int kind() {
		return 1;
	}

	public final int getSlot() {
		return this.slot2;
	}

	public final boolean isSingle() {
		if(this.cacheKey == 1) {
			return true;
		} else {
			return false;
		}
	}

	public final byte[] getPayload() {
		return this.payload;
	}

	public final void allocate(int capacity) {
		this.packets = new PUPRawPacket[capacity];
		this.count = 0;
	}

	public final void addPacket(PUPRawPacket packet) {
		// Once every slot is filled, further packets are dropped without notice.
		if(this.count < this.packets.length) {
			this.packets[this.count++] = packet;
		}

	}

	public final PUPRawPacket[] getPackets() {
		return this.packets;
	}
}

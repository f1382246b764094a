/*
 * The base for packet-backed entries. It stores a type code, id, extra, flags, priority and up to
 * three raw packets, and has null checks for the optional second and third packets.
 */
package net.belralia.client;

import net.belralia.client.caching.Bounded;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public abstract class PacketEntry implements Bounded {

	public int packetId;

	public int packetType;

	public int extra;

	public int flags;

	public int priority;

	public PUPRawPacket primaryPacket;

	public PUPRawPacket secondaryPacket;

	public PUPRawPacket tertiaryPacket;

	public PacketEntry(int packetType) {
		this.packetType = packetType;
		// Priority starts at -1, the same value PacketDispatcher restores before placing an entry
		// in the secondary queue.
		priority = -1;
	}

	/**
	 * Returns packetId.
	 */
	public final int getCapacity() {
		return packetId;
	}

	public final boolean hasSecondary() {
		return secondaryPacket != null;
	}

	public final boolean hasTertiary() {
		if (tertiaryPacket == null)
			return false;

		return true;
	}
}

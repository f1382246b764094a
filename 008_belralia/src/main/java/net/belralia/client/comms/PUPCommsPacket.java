/*
 * Holds the fields of one PUP comms packet, extending the protocol Packet class and implementing
 * the shared Packet interface; callers set the public fields directly, and reset() returns every
 * field to -1, false, null or 0 so the object can be reused.
 */
package net.belralia.client.comms;

import net.belralia.client.comms.protocol.pup.Packet;

public class PUPCommsPacket extends Packet implements net.belralia.shared.Packet {

	public byte flags;

	public long timestamp;

	public int itemId;

	public int quantity;

	public int status;

	public int rank;

	public int ammoCount;

	public int targetId;

	public int slotIndex;

	public short errorCode;

	public boolean enabled;

	public String[] labels;

	/**
	 * Sets every field back to its unset value.
	 */
	public final void reset() {
		itemId = -1;
		quantity = -1;
		status = -1;
		rank = -1;
		ammoCount = -1;
		targetId = -1;
		slotIndex = -1;
		enabled = false;
		errorCode = (short)-1;
		timestamp = -1L;
		labels = null;
		flags = 0;
	}
}

/*
 * An inventory entry of packet type 0 backed by up to three raw packets. The InventoryPacket is
 * read from the primary packet and supplies the packet id and the entries array.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.InventoryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public final class InventoryList extends PacketEntry {

	private InventoryPacket packetData;

	public int index = 0;

	public InventoryList(PUPRawPacket primary) {
		super(0);
		primaryPacket = primary;
		packetId = ((InventoryPacket) primary.getContent()).packetId;
	}

	public InventoryList(int packetId) {
		super(0);
		this.packetId = packetId;
	}

	/**
	 * The three packets are replaced and refresh is called.
	 */
	public final void setPackets(PUPRawPacket primary, PUPRawPacket secondary,
			PUPRawPacket tertiary) {
		primaryPacket = primary;
		secondaryPacket = secondary;
		tertiaryPacket = tertiary;
		refresh();
	}

	public final void refresh() {
		// The content is read from primaryPacket only on the first call; later calls reuse the
		// cached packetData.
		if (packetData == null)
			packetData = (InventoryPacket) primaryPacket.getContent();

		packetId = packetData.packetId;
	}

	public final int getCount() {
		return 3;
	}

	/**
	 * This reads packetData, so refresh must have run first; an instance built from an id alone
	 * has no packetData until then.
	 */
	public final int[] getEntries() {
		return packetData.entries;
	}
}

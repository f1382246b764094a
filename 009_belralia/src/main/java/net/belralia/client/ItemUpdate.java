/*
 * Wraps a raw item packet as a type-5 PacketGroup. It copies the id, extra, flags, quantity and
 * amount, and sets capacity from the packet's size.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.ItemPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public final class ItemUpdate extends PacketGroup {

    public int quantity;
    public int amount;

    public ItemUpdate(PUPRawPacket packet) {
        super(5);
        payload = packet.getPayload();
        // The cast throws ClassCastException if the content is not an ItemPacket.
        ItemPacket packetData = (ItemPacket) packet.getContent();
        packetId = packetData.packetId;
        order = 0;
        extra = packetData.extra;
        flags = packetData.flags;
        quantity = packetData.quantity;
        amount = packetData.amount;
        setCapacity(packetData.size);
    }
}

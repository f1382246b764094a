/*
 * Wraps a raw status packet as a type-2 PacketGroup. It copies the id, order, extra and flags,
 * clears ready when flags are 0, and sets capacity from the packet's size.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.StatusPacket;

public final class StatusEntry extends PacketGroup {

    public StatusEntry(PUPRawPacket packet) {
        super(2);
        payload = packet.getPayload();
        StatusPacket packetData = (StatusPacket) packet.getContent();
        packetId = packetData.packetId;
        order = packetData.order;
        extra = packetData.extra;
        flags = packetData.flags;

        if (flags == 0)
            ready = false;

        setCapacity(packetData.size);
    }
}

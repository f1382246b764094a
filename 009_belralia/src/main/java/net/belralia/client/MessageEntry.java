/*
 * Wraps a raw message packet as a type-6 PacketGroup with zero capacity.
 * PacketDispatcher.handleAction uses its count to choose an action and its label as a flag name.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.MessagePacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public final class MessageEntry extends PacketGroup {

    public int count;
    public String label;

    public MessageEntry(PUPRawPacket packet) {
        super(6);
        payload = packet.getPayload();
        MessagePacket packetData = (MessagePacket) packet.getContent();
        packetId = packetData.packetId;
        count = packetData.count;
        label = packetData.label;
        setCapacity(0);
    }
}

/*
 * Wraps a raw chat packet as a type-3 PacketGroup. It copies the sender, message and packet id,
 * and sets capacity from the ChatPacket's size.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.ChatPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public final class ChatMessage extends PacketGroup {

    public final String sender;
    public final String message;

    public ChatMessage(PUPRawPacket packet) {
        super(3);
        payload = packet.getPayload();
        // The cast throws ClassCastException if the packet content is not a ChatPacket.
        ChatPacket packetData = (ChatPacket) packet.getContent();
        packetId = packetData.packetId;
        order = 0;
        sender = packetData.sender;
        message = packetData.message;
        setCapacity(packetData.size);
    }
}

/*
 * Wraps a raw flag packet as a type-7 PacketGroup with zero capacity. It copies the id and level
 * and always marks the update enabled.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.FlagPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public final class FlagUpdate extends PacketGroup {

    public int level;
    public boolean enabled;

    public FlagUpdate(PUPRawPacket packet) {
        super(7);
        payload = packet.getPayload();
        // The cast throws ClassCastException if the content is not a FlagPacket.
        FlagPacket packetData = (FlagPacket) packet.getContent();
        packetId = packetData.packetId;
        level = packetData.level;
        enabled = true;
        setCapacity(0);
    }
}

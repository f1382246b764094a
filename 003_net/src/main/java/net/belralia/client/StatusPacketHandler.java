/*
 * Builds a cached packet from a raw status packet, passing 1 to the CachedPacket constructor. It
 * keeps the raw bytes and copies id, version, offset, length and entries from the payload, which
 * must be a PacketInfo or the cast throws. A zero length marks the packet as having no content.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PacketInfo;

public final class StatusPacketHandler extends CachedPacket {

    public StatusPacketHandler(PUPRawPacket rawPacket) {
        super(1);
        pvt = rawPacket.getData();
        PacketInfo status = (PacketInfo) rawPacket.getPayload();
        id = status.id;
        version = status.version;
        offset = status.offset;
        length = status.length;
        if (length == 0) {
            hasContent = false;
        }
        setEntries(status.entries);
    }
}

package net.belralia.client;

import net.belralia.client.comms.protocol.pup.ImpressionPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public final class PacketSegment extends BaseSegment {

    public boolean flagB;
    public boolean flagC;
    public boolean flagD;

    public int segmentIndex = 0;

    private ImpressionPacket cachedPacket;

    public PacketSegment(int pupId) {
        super(0);
        this.pupId = pupId;
        this.flagC = false;
        this.flagD = false;
    }

    /**
     * The packet is decoded at once; anything that does not decode to an ImpressionPacket throws
     * ClassCastException.
     */
    public PacketSegment(PUPRawPacket rawPacket) {
        super(0);
        this.packet = rawPacket;
        ImpressionPacket p = (ImpressionPacket) rawPacket.decode();
        this.cachedPacket = p;
        this.pupId = p.sequence;
        this.flagB = p.enabled;
        this.flagC = p.locked;
        this.flagD = false;
    }

    public final void setPackets(PUPRawPacket pr, PUPRawPacket sp, PUPRawPacket tp) {
        this.packet = pr;
        this.secondaryPacket = sp;
        this.tertiaryPacket = tp;
        // The cached decode is dropped first so that refreshPacket decodes the new primary packet,
        // not the old one.
        this.cachedPacket = null;
        refreshPacket();
    }

    public final void refreshPacket() {
        if (cachedPacket == null) {
            cachedPacket = (ImpressionPacket) packet.decode();
        }
        // pupId always follows the decoded sequence.
        this.pupId = cachedPacket.sequence;
    }

    public final int getType() {
        return 3;
    }

    /**
     * After the pupId-only constructor cachedPacket is still null, so this throws until setPackets
     * runs.
     */
    public final int[] getData() {
        return cachedPacket.values;
    }
}

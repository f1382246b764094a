package net.belralia.client;

import net.belralia.client.comms.protocol.pup.ImpressionPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public final class PupSegment extends AbstractCacheEntry {
    public int flagA;
    public boolean flagB;
    public boolean flagC;
    public boolean flagD;
    private ImpressionPacket header;

    public PupSegment(int i) {
        super(0);
        flagA = 0;
        index = i;
        flagC = false;
        flagD = false;
    }

    public PupSegment(PUPRawPacket pp) {
        super(0);
        flagA = 0;
        spillPacket = pp;
        ImpressionPacket ip = (ImpressionPacket)pp.decodePayload();
        index = ip.packetId;
        flagB = ip.enabled;
        flagC = ip.visible;
        flagD = false;
    }

    public final void setPackets(PUPRawPacket pp1, PUPRawPacket pp2, PUPRawPacket pp3) {
        spillPacket = pp1;
        rawPacket = pp2;
        altRawPacket = pp3;
        refreshHeader();
    }

    public final void refreshHeader() {
        if(header == null) {
            header = (ImpressionPacket)spillPacket.decodePayload();
        }

        index = header.packetId;
    }

    public final int getKind() {
        return 3;
    }

    public final int[] getWords() {
        return header.values;
    }
}

package net.belralia.client;

import net.belralia.client.caching.CacheItem;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public abstract class BaseSegment implements CacheItem {

    public int pupId;
    public int type;
    public int x;
    public int y;
    public int sequence;
    public PUPRawPacket packet;
    public PUPRawPacket secondaryPacket;
    public PUPRawPacket tertiaryPacket;

    public BaseSegment(int type) {
        this.type = type;
        // Sequence starts at -1; readSegment in SegmentRouter overwrites it with the stored
        // sequence.
        this.sequence = -1;
    }

    /**
     * The id is pupId, so it changes whenever a subclass reassigns pupId after decoding.
     */
    public final int getId() {
        return pupId;
    }

    public final boolean hasSecondaryPacket() {
        return (secondaryPacket != null);
    }

    public final boolean hasTertiaryPacket() {
        return (tertiaryPacket != null);
    }

}

package net.belralia.client;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class ReplaceableSegment extends PupBundle {

    public int replacementId;
    public boolean replaceable;

    /**
     * Header bits are 7 skipped, 12 pupId, 12 replacementId, then 3 and 6 skipped. That is 40
     * bits, the 5 bytes makeRaw copies.
     */
    public ReplaceableSegment(PUPRawPacket raw) {
        super(7);

        ByteBuf buf = null;
        try {
            data = raw.getBytes();

            buf = PoolRegistry.acquireBuffer();
            buf.setBytes(data);
            buf.readBits(7);
            this.pupId = buf.readBits(12);
            this.replacementId = buf.readBits(12);
            buf.readBits(3);
            buf.readBits(6);
            // This is set only once every read has succeeded; if a read throws, it stays false.
            this.replaceable = true;
            allocatePackets(0);
        } catch (ProtocolException pe) {
            PUPPacket.throwWithContext(pe, "ReplaceableSegment.extractFromRaw");
        } catch (OutOfMemoryError oom) {
            throw oom;
        } finally {
            PoolRegistry.releaseBuffer(buf);
        }
    }

    public static PUPRawPacket makeRaw(int segTypeId, int segmentId, ByteBuf buf, int remaining) {
        PUPRawPacket pkt = null;
        try {
            // The segment is always 5 bytes; with fewer remaining, null is returned and nothing is
            // read.
            if (remaining >= 5) {
                // pupId sits at bit 7, after the 7 leading bits, matching the constructor.
                int pupId = buf.peekBits(12, 7);
                byte[] data = new byte[5];
                buf.readBytes(data, 5);
                pkt = new PUPRawPacket();
                pkt.initFields(pupId, segTypeId, segmentId, data);
            }
        } catch (ProtocolException pe) {
            PUPPacket.throwWithContext(pe, "ReplaceableSegment.makeRaw");
        }
        return pkt;
    }

}

package net.belralia.client;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class ScrollBar extends PupBundle {

    private boolean vertical;
    public int barPosition;
    public int barSize;

    /**
     * Field widths depend on orientation. Vertical reads 12 bits for x and 7 for y, horizontal the
     * reverse, so both take 19 bits.
     */
    public ScrollBar(PUPRawPacket raw) {
        super(5);

        ByteBuf buf = null;
        try {
            data = raw.getBytes();

            buf = PoolRegistry.acquireBuffer();
            buf.setBytes(data);
            buf.readBits(7);
            this.pupId = buf.readBits(12);
            this.vertical = buf.readBits(1) == 1;

            if (vertical) {
                x = buf.readBits(12);
                y = buf.readBits(7);
            } else {
                x = buf.readBits(7);
                y = buf.readBits(12);
            }

            barPosition = buf.readBits(-13);
            barSize = buf.readBits(12);
            // The last 7 bits give the number of sub-packets to allocate.
            allocatePackets(buf.readBits(7));
        } catch (ProtocolException pe) {
            PUPPacket.throwWithContext(pe, "ScrollBar.extractFromRaw");
        } catch (OutOfMemoryError oom) {
            throw oom;
        } finally {
            // The pooled buffer is returned on every path.
            PoolRegistry.releaseBuffer(buf);
        }
    }

    public static PUPRawPacket makeRaw(int segTypeId, int segmentId, ByteBuf buf, int remaining) {
        PUPRawPacket pkt = null;
        try {
            // The segment is always 9 bytes; with fewer remaining, null is returned and nothing is
            // read.
            if (remaining >= 9) {
                int pupId = buf.peekBits(12, 7);
                byte[] data = new byte[9];
                buf.readBytes(data, 9);
                pkt = new PUPRawPacket();
                pkt.initFields(pupId, segTypeId, segmentId, data);
            }
        } catch (ProtocolException pe) {
            PUPPacket.throwWithContext(pe, "ScrollBar.makeRaw");
        }
        return pkt;
    }

}

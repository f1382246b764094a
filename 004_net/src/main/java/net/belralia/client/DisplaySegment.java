package net.belralia.client;

import net.belralia.client.caching.CacheManager;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

/**
 * A display segment read from a raw PUP packet.
 */

public final class DisplaySegment extends PacketBundle {
    /**
     * Reads the packet.
     * 
     * @param rawPacket
     *                the raw packet
     */
    public DisplaySegment(final PUPRawPacket rawPacket) {
        super(1);
        ByteBuf buffer = null;
        // Packet extraction
        try {
            payload = rawPacket.getData();
            buffer = CacheManager.getByteBuf();
            buffer.setData(payload);
            buffer.readBits(7); // Ignore
            viewWidth = buffer.readBits(12);
            slot2 = buffer.readBits(12);
            viewHeight = buffer.readBits(12);
            rowCount = buffer.readBits(12);
            if (rowCount == 0) {
                visible = false;
            }
            allocate(buffer.readBits(9));
        } catch (BufferException be) {
            if (be.getCode() == -3) {
                throw new BufferException(-48,
                        "DisplaySegment.extractFromRaw");
            } else {
                throw be;
            }
        } finally {
            CacheManager.setByteBuf(buffer);
        }
        return;
    }

    /**
     * Makes a display segment raw packet from the next 8 bytes of the buffer.
     * 
     * @param width
     *                passed on to the raw packet
     * @param height
     *                passed on to the raw packet
     * @param buffer
     *                the buffer to read from
     * @param bitCount
     *                the amount of data remaining; nothing is read below 8
     * @return the raw packet, or null if too little data remains.
     */
    public static PUPRawPacket makeRaw(final int width, final int height,
            final ByteBuf buffer, final int bitCount) {
        PUPRawPacket packet = null;
        // Packet extraction
        try {
            if (bitCount >= 8) {
                final int next = buffer.peekBits(12, 7);
                final byte[] data = new byte[8];
                buffer.readBytes(data, 8);
                packet = new PUPRawPacket();
                packet.set(next, width, height, data);
            }
        } catch (BufferException be) {
            if (be.getCode() == -3) {
                throw new BufferException(-48, "DisplaySegment.makeRaw");
            } else {
                throw be;
            }
        }
        return packet;
    }
}

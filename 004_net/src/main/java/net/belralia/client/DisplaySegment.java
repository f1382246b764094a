package net.belralia.client;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ProtocolException;
import net.belralia.shared.ByteBuf;

/**
 * A display segment read from a raw PUP packet.
 */

public final class DisplaySegment extends PupBundle {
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
            data = rawPacket.getBytes();
            buffer = PoolRegistry.acquireBuffer();
            buffer.setBytes(data);
            // The header is 7 skipped bits, four 12-bit fields and a 9-bit count. That is 64 bits
            // in all, the same 8 bytes that createRawPacket copies.
            buffer.readBits(7); // Ignore
            pupId = buffer.readBits(12);
            x = buffer.readBits(12);
            y = buffer.readBits(12);
            sequence = buffer.readBits(12);
            // A sequence of 0 turns the bundle off. Any other value leaves enabled as the
            // superclass set it.
            if (sequence == 0) {
                enabled = false;
            }
            allocatePackets(buffer.readBits(9));
        } catch (ProtocolException be) {
            // A code of -3 from the buffer is reported as -48 with this method's name. Every other
            // code passes through unchanged.
            if (be.getCode() == -3) {
                throw new ProtocolException(-48,
                        "DisplaySegment.extractFromRaw");
            } else {
                throw be;
            }
        } finally {
            // This runs on every exit, so the pooled buffer goes back even when reading fails.
            PoolRegistry.releaseBuffer(buffer);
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
    public static PUPRawPacket createRawPacket(final int width, final int height,
            final ByteBuf buffer, final int bitCount) {
        PUPRawPacket packet = null;
        // Packet extraction
        try {
            // With fewer than 8 bits left, nothing is consumed and null is returned.
            if (bitCount >= 8) {
                // The peek does not advance the buffer, so the 8-byte read below still starts at
                // the beginning of the record.
                final int next = buffer.peekBits(12, 7);
                final byte[] data = new byte[8];
                buffer.readBytes(data, 8);
                packet = new PUPRawPacket();
                packet.initFields(next, width, height, data);
            }
        } catch (ProtocolException be) {
            if (be.getCode() == -3) {
                throw new ProtocolException(-48, "DisplaySegment.makeRaw");
            } else {
                throw be;
            }
        }
        return packet;
    }
}

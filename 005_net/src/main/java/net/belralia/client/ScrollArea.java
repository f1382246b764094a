/*
 * Parses a bit-packed scroll area record into a PupBundle. makeRaw sizes one record in a stream
 * buffer and copies it out. The constructor decodes that record's 108-bit header and the item
 * table that follows, and keeps the raw bytes in data.
 */
package net.belralia.client;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class ScrollArea extends PupBundle {
    public int cellWidth;
    public int xOffset;
    public int itemCount;
    public int[] items;
    public boolean isEmpty;

    public ScrollArea(final PUPRawPacket packet) {
        super(4);
        ByteBuf buf = null;
        try {
            final byte[] bytes = packet.getBytes();
            data = bytes;
            buf = PoolRegistry.acquireBuffer();
            buf.setBytes(bytes);
            buf.readBits(7);
            pupId = buf.readBits(12);
            count = 0;
            x = buf.readBits(12);
            y = buf.readBits(12);
            buf.readBits(2);
            buf.readBits(12);
            cellWidth = buf.readBits(12);
            final int tableType = buf.readBits(7);
            xOffset = buf.readBits(16);
            itemCount = buf.readBits(16);
            // Zero items marks the area empty and disabled, though the table is still read.
            if (itemCount == 0) {
                isEmpty = true;
                enabled = false;
            }
            // readTable consumes the bits after the header, laid out as given by the 7-bit type
            // read above.
            items = ClientUtils.readTable(tableType, buf);
            allocatePackets(0);
        } catch(ProtocolException ex) {
            PUPPacket.throwWithContext(ex, "ScrollArea.extractFromRaw");
        } catch(OutOfMemoryError ex) {
            throw ex;
        } finally {
            PoolRegistry.releaseBuffer(buf);
        }
    }

    public static PUPRawPacket makeRaw(final int type, final int flags, final ByteBuf buf, final int available) {
        PUPRawPacket packet = null;
        try {
            if (available >= 10) {
                final int itemCount = buf.peekBits(7, 69);
                // The 7-bit value at bit 69 times 41 bits per item, plus the 108-bit header,
                // rounded up to bytes. For example, a value of 2 gives (190+7)>>3 = 24 bytes.
                final int length = (108 + (itemCount * 41)) + 7 >> 3;
                if (available >= length) {
                    // The constructor reads this same 12-bit field at bit 7 as pupId.
                    final int segmentId = buf.peekBits(12, 7);
                    final byte[] bytes = new byte[length];
                    buf.readBytes(bytes, length);
                    packet = new PUPRawPacket();
                    packet.initFields(segmentId, type, flags, bytes);
                }
            }
        } catch(ProtocolException ex) {
            PUPPacket.throwWithContext(ex, "ScrollArea.makeRaw");
        }
        return packet;
    }
}

/*
 * Decodes a scroll-area page item from a raw packet and, through makeRaw, cuts such a packet out
 * of a bit stream. The constructor keeps the raw bytes, reads a fixed bit header with a pooled
 * ByteBuf and passes the rest of the stream to ItemFactory.readItems. makeRaw sizes the packet
 * from one header field and copies that many bytes.
 */
package net.belralia.client;

import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupLog;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;

public final class ScrollArea extends PageItem
{
    public int x;
    public int y;

    public int[] items;

    public int visibleHeight;
    public boolean unbounded;

    public ScrollArea(PUPRawPacket rawPacket)
    {
        super(4);

        ByteBuf bitBuffer = null;
        try
        {
            rawData = rawPacket.getData();

            bitBuffer = CacheRegistry.obtainByteBuf();
            bitBuffer.setData(rawData);

            // Header layout in bits: 7 skipped, 12 slot, 12 flags, 12 count, 2 and 12 skipped, 12
            // x, 7 item kind, 16 y, 16 visible height. Item data follows at bit 108.
            bitBuffer.readBits(7);
            slot = bitBuffer.readBits(12);
            offset = 0;

            flags = bitBuffer.readBits(12);
            count = bitBuffer.readBits(12);

            bitBuffer.readBits(2);
            bitBuffer.readBits(12);

            x = bitBuffer.readBits(12);

            int itemKind = bitBuffer.readBits(7);

            y = bitBuffer.readBits(16);
            visibleHeight = bitBuffer.readBits(16);

            // A visible height of zero means there is no height limit, so the area is flagged
            // unbounded.
            if (visibleHeight == 0)
            {
                unbounded = true;
                bounded = false;
            }

            items = ItemFactory.readItems(itemKind, bitBuffer);
            setRawPacketCount(0);
        }
        catch (ClientException cex)
        {
            PupLog.logError(cex, "ScrollArea.extractFromRaw");
        }
        catch (OutOfMemoryError e)
        {
            throw e;
        }
        finally
        {
            CacheRegistry.releaseByteBuf(bitBuffer);
        }
    }

    public static PUPRawPacket makeRaw(int itemId, int flags, ByteBuf bitBuffer, int maxByteCount)
    {
        PUPRawPacket result = null;
        try
        {
            if (maxByteCount < 10) return null;
            int itemCount = bitBuffer.peekBits(7, 69);
            // 108 header bits followed by 41 bits per item
            int dataSize = 108 + itemCount * 41;
            // For example, a field value of 3 gives 108 + 123 = 231 bits, rounded up to 29 bytes.
            // When maxByteCount is smaller than that, nothing is read and null is returned.
            int packetSize = (dataSize + 7) >> 3;
            if (maxByteCount >= packetSize)
            {
                // The group id is the 12-bit field at bit 7, the same field the constructor stores
                // as slot.
                int groupId = bitBuffer.peekBits(12, 7);
                byte[] data = new byte[packetSize];
                bitBuffer.readBytes(data, packetSize);
                result = new PUPRawPacket();
                result.initWithGroup(groupId, itemId, flags, data);
            }
        }
        catch (ClientException cex)
        {
            PupLog.logError(cex, "ScrollArea.makeRaw");
        }
        return result;
    }
}

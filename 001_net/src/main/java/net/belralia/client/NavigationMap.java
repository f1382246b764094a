/*
 * Cuts a navigation-map record out of a bit stream and decodes it into per-cell arrays. makeRaw
 * peeks at the header to size the record and copies exactly that many bytes into a PUPRawPacket.
 * initialise later decodes those bytes with a pooled ByteBuf. The cell count is the number of set
 * bits in the 24-bit width field plus the 8-bit height field, so both methods depend on the same
 * header layout. A mapId of -1 marks an unused map, which is what reset restores.
 */
package net.belralia.client;

import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupLog;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;
import net.belralia.shared.Parsable;

public final class NavigationMap implements Parsable
{
    public int mapId = -1;
    public int width;
    public int height;
    public int[] cellIds;
    public int[] cellTypes;
    public int[] cellHeights;
    public boolean dirty;
    protected int bitCount;
    public boolean hasHeights;
    private int cellBits;

    /**
     * Returns null when the input holds fewer bytes than the record needs or a ClientException
     * occurs. The header fields are peeked at bit offsets 21, 22, 46 and 54, the order in which
     * initialise reads them.
     */
    public static PUPRawPacket makeRaw(int groupId, int flags, ByteBuf bitBuffer, int maxByteCount)
    {
        PUPRawPacket result = null;

        try
        {
            // Eight bytes cover the 58-bit header, so shorter input is rejected before any field
            // is peeked.
            if (maxByteCount < 8) return null;
            boolean hasHeights = bitBuffer.peekBits(1, 21) == 1;
            int points = bitBuffer.peekBits(24, 22);
            int podPoints = bitBuffer.peekBits(8, 46);
            int bitCount = countBits(points);
            int cellBitLength = bitBuffer.peekBits(4, 54) + 4;

            // 58 header bits, then per cell a 2-bit type, the cell id and an optional 3-bit height
            int dataSize = 58
                    + (bitCount + podPoints) * (2 + cellBitLength + (hasHeights ? 3 : 0));
            // Rounds bits up to whole bytes. For example, a width mask of 0b1011 (3 bits set), a
            // height of 2, a cell id length of 6 and heights present give 58 + 5 * 11 = 113 bits,
            // which is 15 bytes.
            int packetSize = (dataSize + 7) >> 3;

            if (maxByteCount >= packetSize)
            {
                byte[] data = new byte[packetSize];
                bitBuffer.readBytes(data, packetSize);
                result = new PUPRawPacket();
                result.init(groupId, 0, data);
            }
        }
        catch (ClientException cex)
        {
            PupLog.logError(cex, "NavigationMap.makeRaw");
        }

        return result;
    }

    public final void initialise(int mapId, boolean dirty, PUPRawPacket rawPacket)
    {
        ByteBuf bitBuffer = CacheRegistry.obtainByteBuf();

        try
        {
            // mapId and dirty are set before parsing, so a map whose data fails to decode is still
            // not empty.
            this.mapId = mapId;
            this.dirty = dirty;

            bitBuffer.setData(rawPacket.getData());

            bitBuffer.readBits(20);
            bitBuffer.readBits(1);
            hasHeights = bitBuffer.readBits(1) == 1;
            width = bitBuffer.readBits(24);
            height = bitBuffer.readBits(8);
            bitCount = countBits(width);
            int totalCount = bitCount + height;
            cellIds = new int[totalCount];
            cellTypes = new int[totalCount];

            if (hasHeights)
                cellHeights = new int[totalCount];
            // The 4-bit field stores the id width minus 4, which gives ids of 4 to 19 bits.
            cellBits = 4 + bitBuffer.readBits(4);
            for (int i = 0; i < totalCount; i++)
            {
                cellTypes[i] = bitBuffer.readBits(2);
                cellIds[i] = bitBuffer.readBits(cellBits);

                if (hasHeights)
                    cellHeights[i] = bitBuffer.readBits(3);
            }
        }
        catch (ClientException cex)
        {
            PupLog.logError(cex, "NavigationMap.initialise");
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

    public final boolean isEmpty()
    {
        return mapId == -1;
    }

    public final void reset()
    {
        dirty = false;
        mapId = -1;
        width = 0;
        cellIds = null;
        cellTypes = null;
        hasHeights = false;
        cellHeights = null;
    }

    /**
     * Counts set bits in the low 24 bits only. For example, 0x1000005 gives 2 because bit 24 is
     * not examined.
     */
    private static int countBits(int value)
    {
        int numBits = 0;
        for (int i = 0, bit = 1; i < 24; i++, bit <<= 1)
        {
            if ((value & bit) != 0)
                numBits++;
        }
        return numBits;
    }
}

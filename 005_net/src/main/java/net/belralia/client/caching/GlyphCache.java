/*
 * Stores raw glyph packets in a two-level table indexed by glyph number and decodes them on demand
 * into a ring of reusable Glyph slots. putPacket files a packet at row index/rowSize and column
 * index%rowSize, and drops any decoded slot for that index so that getGlyph decodes it again.
 * getGlyph serves a decoded slot when one exists; otherwise it decodes the stored packet into the
 * next ring slot. totalBytes sums raw packet bytes and cachedBytes sums the memory of decoded
 * slots. Public methods synchronize on the instance, and caught throwables are rethrown unchecked.
 */
package net.belralia.client.caching;

import net.belralia.client.GameConfig;
import net.belralia.client.Glyph;
import net.belralia.client.MemoryStats;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class GlyphCache {
    private PUPRawPacket[][] packetRows;
    /**
     * Ring of decoded glyphs; slotCursor is the last slot filled, or -1 when none has been filled.
     */
    private Glyph[] slots;
    private int rowCount;
    private int rowSize;
    private int slotCount;
    private int slotCursor;
    /**
     * Number of non-null packet cells; isFull compares it with maxPackets.
     */
    private int count;
    /**
     * Both start at -1; putPacket and setLowIndex move them, and hasGap and getGap compare them.
     */
    private int highIndex;
    private int lowIndex;
    private int maxPackets;
    private long totalBytes;
    private long cachedBytes;
    /**
     * Static, yet rebuilt identically by every constructor.
     */
    private static int[][] bitTable;
    private static int[] twoBitValues;

    static {
        twoBitValues = new int[]{0, 1442840576, -1409286144, -16777216};
    }

    public GlyphCache() {
        highIndex = -1;
        lowIndex = -1;
        rowCount = GameConfig.shortDelayMs;
        rowSize = 100;
        packetRows = new PUPRawPacket[rowCount][rowSize];
        // With rowSize 100, maxPackets is rowCount times 100; for example, 20 rows hold indexes 0
        // to 1999.
        maxPackets = rowCount * rowSize;
        slotCount = GameConfig.progressTotal;
        slotCursor = -1;
        slots = new Glyph[slotCount];
        bitTable = buildBitTable();
    }

    /**
     * Counts a cell only when it was empty, so replacing a packet leaves count unchanged while
     * totalBytes still grows by the new packet's length. Index 250 lands at row 2, column 50.
     */
    public final synchronized boolean putPacket(int index, PUPRawPacket packet) {
        try {
            // Refused once count reaches maxPackets, even when index names a cell that is already
            // filled.
            if (isFull()) {
                throw new ProtocolException(-112);
            }
            int row = rowOf(index);
            int col = columnOf(index);
            if (row < 0 || row >= packetRows.length) {
                throw new ProtocolException(-112);
            }
            PUPRawPacket[] rowArr = packetRows[row];
            if (rowArr == null) {
                packetRows[row] = new PUPRawPacket[rowSize];
            }
            if (col < 0 || col >= rowArr.length) {
                throw new ProtocolException(-112);
            }
            if (rowArr[col] == null) {
                count++;
            }
            rowArr[col] = packet;
            int slot = slotOf(index);
            if (slot != -1) {
                // The slot's decoded memory leaves cachedBytes before the slot is cleared.
                cachedBytes -= slots[slot].getMemorySize();
                slots[slot] = null;
            }
            totalBytes += packet.getBytes().length;
            highIndex = index;
            // A ready packet lifts lowIndex to this index. A packet below lowIndex pulls it to one
            // less than the index; for example, lowIndex 10 and index 7 give 6.
            if (packet.ready) {
                lowIndex = highIndex;
            }
            if (index < lowIndex) {
                lowIndex = index - 1;
            }
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Empties every packet cell and resets each decoded slot before dropping it, then requests
     * garbage collection.
     */
    public final synchronized void clear() {
        totalBytes = 0;
        cachedBytes = 0;
        for (int i = 0; i < rowCount; i++) {
            PUPRawPacket[] rowArr = packetRows[i];
            for (int j = 0; j < rowSize; j++) {
                rowArr[j] = null;
            }
        }
        count = 0;
        slotCursor = -1;
        for (int i = 0; i < slotCount; i++) {
            if (slots[i] != null) {
                slots[i].reset();
            }
            slots[i] = null;
        }
        highIndex = -1;
        lowIndex = -1;
        System.gc();
    }

    private synchronized boolean isFull() {
        if (count == maxPackets) {
            return true;
        }
        return false;
    }

    public final synchronized int getCount() {
        return count;
    }

    public final synchronized int getLowIndex() {
        return lowIndex;
    }

    public final synchronized void setLowIndex(int index) {
        lowIndex = index;
    }

    public final synchronized int getHighIndex() {
        return highIndex;
    }

    /**
     * True while highIndex is ahead of lowIndex; getGap gives the distance, so 12 and 9 give 3.
     */
    public final synchronized boolean hasGap() {
        if (lowIndex < highIndex) {
            return true;
        }
        return false;
    }

    public final synchronized int getGap() {
        return highIndex - lowIndex;
    }

    /**
     * Returns the decoded slot for index when one is present; otherwise it decodes the stored
     * packet into the next ring slot, evicting that slot's previous glyph. Returns null when index
     * is out of range or has no packet.
     */
    public final synchronized Glyph getGlyph(int index) {
        try {
            Glyph result = null;
            PUPGlyphPacket packet = null;
            try {
                Glyph cached = findGlyph(index);
                if (cached == null && inRange(index)) {
                    PUPRawPacket raw = findPacket(index);
                    if (raw != null) {
                        packet = (PUPGlyphPacket) raw.decode();
                        // Round-robin: the first call moves the cursor from -1 to 0, and with 8
                        // slots a cursor of 7 wraps to 0.
                        slotCursor = (slotCursor + 1) % slotCount;
                        Glyph slot = slots[slotCursor];
                        if (slot == null) {
                            slots[slotCursor] = new Glyph();
                            slot = slots[slotCursor];
                            MemoryStats.glyphAllocations++;
                        } else {
                            // The evicted glyph's memory leaves the tally before the slot is
                            // reloaded.
                            cachedBytes -= slot.getMemorySize();
                        }
                        cached = null;
                        ByteBuf buf = net.belralia.client.caching.PoolRegistry.acquireBuffer();
                        try {
                            slot.load(packet);
                            buf.setDataLimited(packet.data.data, packet.data.length);
                            // Each byte read fills four consecutive bitmap entries, so a size of
                            // 10 reads three bytes. The write at entry 10 throws, and the empty
                            // catch skips the rest of that group.
                            int twoBitCount = slot.bitmap.size;
                            // each byte holds four 2-bit pixels
                            for (int i = 0; i < twoBitCount; i += 4) {
                                int raw8 = buf.readBits(8);
                                int[] twoBits = bitsFor(raw8);
                                UberIntArray bmp = slot.bitmap;
                                if (bmp != null) {
                                    try {
                                        bmp.set(i, twoBits[0]);
                                        bmp.set(i + 1, twoBits[1]);
                                        bmp.set(i + 2, twoBits[2]);
                                        bmp.set(i + 3, twoBits[3]);
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                    }
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            throw e;
                        } catch (Exception e) {
                            throw e;
                        } finally {
                            // The borrowed buffer returns to the pool whether decoding succeeds or
                            // fails.
                            net.belralia.client.caching.PoolRegistry.releaseBuffer(buf);
                        }
                        // Added after loading, so the tally reflects the glyph's new size.
                        cachedBytes += slot.getMemorySize();
                        result = slot;
                    }
                } else {
                    result = cached;
                }
            } catch (OutOfMemoryError e) {
                throw e;
            } finally {
                // The decoded packet goes back to the pool even if unpacking throws.
                if (packet != null) {
                    net.belralia.client.caching.PoolRegistry.releaseGlyphPacket(packet);
                }
            }
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The copy comes from PoolRegistry's glyph pool, not from the ring of decoded slots.
     */
    public final synchronized Glyph acquireGlyph(Glyph glyph, int index) {
        try {
            Glyph pooled = net.belralia.client.caching.PoolRegistry.acquireGlyph();
            pooled.copyFrom(glyph, index);
            return pooled;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final synchronized PUPRawPacket getPacket(int index) {
        return findPacket(index);
    }

    private synchronized int rowOf(int index) {
        return index / rowSize;
    }

    private synchronized int columnOf(int index) {
        return index % rowSize;
    }

    /**
     * Returns null for an unallocated row or an empty cell, and throws (rethrown unchecked) for
     * out-of-range positions. Index -1 gives row 0 and column -1 under Java integer division, so
     * it fails the column check.
     */
    private synchronized PUPRawPacket findPacket(int index) {
        try {
            PUPRawPacket result = null;
            int row = rowOf(index);
            int col = columnOf(index);
            if (row < 0 || row >= packetRows.length) {
                throw new Exception("GlyphCache: invalid subcache index (" + row + ") glyph " + index);
            }
            PUPRawPacket[] rowArr = packetRows[row];
            if (rowArr != null) {
                if (col < 0 || col >= rowArr.length) {
                    throw new Exception("GlyphCache: invalid glyph index (" + col + ") glyph " + index);
                }
                result = rowArr[col];
            }
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private synchronized Glyph findGlyph(int index) {
        Glyph result = null;
        int slot = slotOf(index);
        if (slot != -1) {
            result = slots[slot];
        }
        return result;
    }

    /**
     * Linear scan over the ring; the first slot whose glyph has this index wins, and the result is
     * -1 if none matches.
     */
    private synchronized int slotOf(int index) {
        int result = -1;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].index == index) {
                result = i;
                break;
            }
        }
        return result;
    }

    private synchronized boolean inRange(int index) {
        if (index >= 0 && index < maxPackets) {
            return true;
        }
        return false;
    }

    /**
     * Yields null rather than throwing when index falls outside 0 to 255.
     */
    private static int[] bitsFor(int index) {
        int[] result = null;
        try {
            result = bitTable[index];
        } catch (Exception e) {
        }
        return result;
    }

    // Maps every byte value to the four pixel colours encoded by its 2-bit groups.
    private static int[][] buildBitTable() {
        int[][] table = new int[256][4];
        try {
            for (int index = 0; index <= 255; index++) {
                int[] bits = table[index];
                int shiftedIndex = index;
                // pos starts at 6, so the first entry comes from the top two bits; 0b00011011
                // yields twoBitValues[0], [1], [2] and [3] in that order.
                int pos = 2 * bits.length - 2;
                for (int bitsIndex = 0; bitsIndex < bits.length; bitsIndex++) {
                    int twoBits = (shiftedIndex >> pos) & 3;
                    if (twoBits < 0 || twoBits > 3) {
                        throw new ProtocolException(-24, "makeBits received twoBits = " + twoBits);
                    }
                    bits[bitsIndex] = twoBitValues[twoBits];
                    pos -= 2;
                }
            }
        } catch (Exception e) {
        }
        return table;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

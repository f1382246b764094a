/*
 * Stores raw packets in fixed sub-arrays addressed by index, and turns them on demand into Glyph
 * objects held in a small round-robin set of slots. put files a packet at sub-array index/100 and
 * slot index%100, counts occupied slots and tracks the newest and evict indices. getGlyph first
 * looks for a slot already holding that id; otherwise it decodes the packet, loads it into the
 * next slot and expands its image bytes into pixel values through a 256-entry lookup table.
 * Scratch buffers and decoded packets come from PoolManager and go back to it after each load, so
 * PoolManager.initPools must have run first.
 */
package net.belralia.client.caching;

import net.belralia.client.Constants;
import net.belralia.client.GameStats;
import net.belralia.client.Glyph;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtImgPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;

//A cache of packet data and associated glyph instances
//
//The packet data is stored in sub-caches from which it can be retrieved and
//decoded as required

public final class GlyphCache {
    /**
     * -1 until the first put, then the index of the latest packet stored.
     */
    private int newestIndex = -1;

    /**
     * Boundary index raised by evict-marked packets, lowered by puts below it, or set directly; -1
     * after construction or clear.
     */
    private int evictIndex = -1;

    /**
     * Number of occupied packet slots; replacing a stored packet does not raise it.
     */
    private int count;

    /**
     * Indexed by a 2-bit pixel code to give the stored pixel value.
     */
    private static int[] twoBitValues = {0, 0x56000000, 0xac000000, 0xff000000};

    private int glyphSlots = Constants.glyphCacheSlots;

    private Glyph[] glyphs;

    /**
     * Slot that received the latest loaded glyph; -1 so the first load uses slot 0.
     */
    private int nextSlot;

    /**
     * Grows by the packet's data length on every put, replacements included; only clear resets it.
     */
    private long totalBytes;

    private long bytesUsed;

    private int capacity;

    private int subCacheCount = Constants.glyphSubCacheCount;

    private int subCacheSize;

    private PUPRawPacket[][] packets;

    /**
     * Static, shared by all instances and rebuilt by each constructor.
     */
    private static int[][] bitTable;

    public GlyphCache() {
        this.subCacheSize = 100;
        this.packets = new PUPRawPacket[this.subCacheCount][this.subCacheSize];
        this.capacity = this.subCacheCount * this.subCacheSize;
        this.nextSlot = -1;
        this.glyphs = new Glyph[this.glyphSlots];
        bitTable = buildBitTable();
    }

    /**
     * Throws ClientException -112 once count reaches capacity, even when the index would replace
     * an existing packet. With evictIndex 10, putting index 7 lowers it to 6, while an
     * evict-marked packet moves it to its own index.
     */
    public final synchronized boolean put(int index, PUPRawPacket packet) {
        if (isFull()) {
            throw sneakyThrow(new ClientException(-112));
        }

        // Index 253 lands in sub-array 2, slot 53.
        int subIdx = subIndex(index);
        int slotIdx = slotIndex(index);

        if (subIdx >= 0 && subIdx < packets.length) {
            PUPRawPacket[] subPackets = packets[subIdx];

            if (subPackets == null) {
                packets[subIdx] = new PUPRawPacket[subCacheSize];
            }

            if (slotIdx < 0 || slotIdx >= subPackets.length) {
                throw sneakyThrow(new ClientException(-112));
            }

            PUPRawPacket prev = subPackets[slotIdx];

            if (prev == null) {
                count++;
            }

            subPackets[slotIdx] = packet;
            totalBytes = totalBytes + packet.getData().length;
            newestIndex = index;

            if (packet.evictMarker) {
                evictIndex = newestIndex;
            }

            if (index < evictIndex) {
                evictIndex = index - 1;
            }

            return true;
        }

        throw sneakyThrow(new ClientException(-112));
    }

    /**
     * Releases every loaded glyph and resets the counters, so the next load uses slot 0 and newest
     * and evict start again at -1.
     */
    public final synchronized void clear() {
        totalBytes = 0;
        bytesUsed = 0;

        for (int i = 0; i < subCacheCount; i++) {
            PUPRawPacket[] subArray = packets[i];

            for (int j = 0; j < subCacheSize; j++) {
                subArray[j] = null;
            }
        }

        count = 0;
        nextSlot = -1;

        for (int i = 0; i < glyphSlots; i++) {
            Glyph g = glyphs[i];

            if (g != null) {
                g.release();
            }

            glyphs[i] = null;
        }

        newestIndex = -1;
        evictIndex = -1;
        System.gc();
    }

    private synchronized boolean isFull() {
        if (count == capacity) {
            return true;
        }

        return false;
    }

    public final synchronized int getCount() {
        return count;
    }

    public final synchronized int getEvictIndex() {
        return evictIndex;
    }

    public final synchronized void setEvictIndex(int index) {
        evictIndex = index;
    }

    public final synchronized int getCapacity() {
        return newestIndex;
    }

    public final synchronized boolean hasEvictable() {
        if (evictIndex < newestIndex) {
            return true;
        }

        return false;
    }

    /**
     * Number of indices above the evict boundary; with newest 20 and evict 6 it is 14, and
     * hasEvictable is true whenever it is positive.
     */
    public final synchronized int getSpan() {
        return newestIndex - evictIndex;
    }

    /**
     * Returns null when no slot holds the id and the index is outside 0 to capacity-1 or no packet
     * is stored there. Loads overwrite slots in turn, so a Glyph returned earlier may later be
     * refilled with another id.
     */
    public final synchronized Glyph getGlyph(int index) {
        Glyph g = findGlyph(index);
        PUPTxtImgPacket potentialGlyphPk = null;

        try {
            if (g == null && isValidIndex(index)) {
                PUPRawPacket pk = findPacket(index);

                if (pk != null) {
                    potentialGlyphPk = (PUPTxtImgPacket)pk.decode();
                    // Moves to the slot after the last one, wrapping from glyphSlots-1 back to 0.
                    nextSlot = ++nextSlot % (glyphSlots);
                    Glyph existing;

                    if ((existing = glyphs[nextSlot]) == null) {
                        glyphs[nextSlot] = new Glyph();
                        existing = glyphs[nextSlot];
                        GameStats.drops += 1;
                    } else {
                        //Reduce the bytes used
                        bytesUsed -= existing.getByteSize();
                    }

                    Glyph dest = existing;
                    PUPTxtImgPacket source = potentialGlyphPk;
                    ByteBuf scratch = PoolManager.getByteBuf();
                    int totalBytes = 0;

                    try {
                        //Load the image data into the dest glyph
                        dest.load(source);
                        scratch.wrap(source.image.bytes, source.image.length);
                        // Read after load, so it reflects the pixel array as the load left it.
                        int originalSize = dest.pixels.length;

                        //Expand each byte into four 2-bit pixel values
                        int byteIdx = 0;

                        // Each byte read yields four pixels, so N pixels read (N+3)/4 bytes; for
                        // example, 10 pixels read 3 bytes. The extra writes of a short last group
                        // go through the catch below.
                        while (byteIdx < originalSize) {
                            int nextByte = scratch.readBits(8);
                            int[] bits = getBits(nextByte);
                            UberIntArray tmp = dest.pixels;

                            if (tmp != null) {
                                tmp.set(byteIdx, bits[0]);

                                try {
                                    tmp.set(byteIdx + 1, bits[1]);
                                    tmp.set(byteIdx + 2, bits[2]);
                                    tmp.set(byteIdx + 3, bits[3]);
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    //Ignore
                                }
                            }

                            byteIdx += 4;
                        }
                    } catch (OutOfMemoryError oome) {
                        throw oome;
                    } catch (Exception exce) {
                        throw exce;
                    } finally {
                        PoolManager.recycleByteBuf(scratch);
                    }

                    g = existing;

                    //Increase the bytes used
                    bytesUsed += g.getByteSize();
                }
            }
        } finally {
            // The decoded packet goes back to the text-image pool even when loading throws.
            if (potentialGlyphPk != null) {
                PoolManager.recycleTxtImgPacket(potentialGlyphPk);
            }
        }

        return g;
    }

    /**
     * Takes a Glyph from PoolManager's glyph pool instead of from the cache slots and copies src
     * into it with the given index.
     */
    public final synchronized Glyph fillGlyph(Glyph src, int cacheIndex) {
        Glyph glyph = PoolManager.getGlyph();
        glyph.copyFrom(src, cacheIndex);
        return glyph;
    }

    public final synchronized PUPRawPacket getPacket(int index) {
        return findPacket(index);
    }

    private synchronized int subIndex(int index) {
        return index / subCacheSize;
    }

    private synchronized int slotIndex(int index) {
        return index % subCacheSize;
    }

    /**
     * Negative indices throw here: -5 gives sub-array 0 and slot -5, and -150 gives sub-array -1.
     * A null sub-array yields null rather than an error.
     */
    private synchronized PUPRawPacket findPacket(int index) {
        PUPRawPacket pk = null;
        int subIx = subIndex(index);
        int slotIx = slotIndex(index);

        if (subIx < 0 || subIx >= packets.length) {
            throw sneakyThrow(new Exception("GlyphCache: invalid subcache index (" + subIx + ") glyph " + index));
        }

        PUPRawPacket[] subCache = packets[subIx];

        if (subCache != null) {
            if (slotIx < 0 || slotIx >= subCache.length) {
                throw sneakyThrow(new Exception("GlyphCache: invalid glyph index (" + slotIx + ") glyph " + index));
            }
            pk = subCache[slotIx];
        }

        return pk;
    }

    //Find a glyph based on the supplied index
    private synchronized Glyph findGlyph(int index) {
        Glyph glyph = null;
        int gx = indexOfGlyph(index);

        if (gx != -1) {
            glyph = glyphs[gx];
        }

        return glyph;
    }

    //Returns the index of the specified glyph
    private synchronized int indexOfGlyph(int index) {
        int found = -1;

        for (int i = 0; i < glyphs.length; i++) {
            if (glyphs[i] != null && glyphs[i].id == index) {
                found = i;
                break;
            }
        }

        return found;
    }

    /**
     * Checks bounds only, so an index whose slot is empty still counts as valid.
     */
    private synchronized boolean isValidIndex(int cacheIndex) {
        if (cacheIndex < 0 || cacheIndex >= capacity) {
            return false;
        }

        return true;
    }

    /**
     * Returns null instead of throwing for a value outside 0 to 255.
     */
    private static int[] getBits(int byteValue) {
        int[] bits = null;

        try {
            bits = bitTable[byteValue];
        } catch (Exception e) {
            //Ignore
        }

        return bits;
    }

    /**
     * The first entry of each row comes from the top two bits. For byte 0xC1 (binary 11000001),
     * the row is twoBitValues[3], [0], [0], [1].
     */
    private static int[][] buildBitTable() {
        int[][] bitTab = new int[256][4];

        try {
            for (int i = 0; i <= 255; i++) {
                int[] bits = bitTab[i];
                int val = i & 0xff;
                int shift = ((bits.length * 2) - 2);

                for (int j = 0; j < bits.length; j++) {
                    int twoBits = ((val >> shift) & 3);

                    if (twoBits < 0 || twoBits > 3) {
                        throw new ClientException(-24, "makeBits received twoBits = " + twoBits);
                    }

                    bits[j] = twoBitValues[twoBits];
                    shift -= 2;
                }
            }
        } catch (Exception e) {
            //Ignore
        }

        return bitTab;
    }

    //Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is unchecked, so a checked exception escapes without a
        // throws clause. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...); the method never actually returns.
        throw (T) thrown;
    }
}

/*
 * Stores raw glyph packets by id in a two-level table and decodes them on demand into a fixed ring
 * of Glyph objects. put files a packet at row id/100, column id%100, and tracks the count, a byte
 * total and a min/max id window. get first scans the ring for an already decoded glyph. Otherwise
 * it parses the stored packet, decodes it into the next ring slot and returns the parsed packet to
 * CacheRegistry. Because the ring overwrites slots round-robin, a Glyph returned earlier may later
 * be reloaded with another id. CacheRegistry.initPools must have run, since decoding borrows
 * pooled buffers.
 */
package net.belralia.client.caching;

import net.belralia.client.ClientSettings;
import net.belralia.client.Glyph;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;

public final class GlyphCache {

    /**
     * Id window: maxIndex is the last id put, and minIndex moves on a restart packet or a lower
     * id; both are -1 when empty.
     */
    private int maxIndex = -1;
    private int minIndex = -1;
    private int count;
    // glyph data
    private int subcacheSize = ClientSettings.glyphCacheSize;
    private
    Glyph[] glyphs;
    /**
     * Last ring slot written; it starts at -1 so that the first decode lands in slot 0.
     */
    private int glyphCursor;
    /**
     * Indexed by a two-bit symbol 0-3; the chosen int is stored as one pixel value.
     */
    private static int[] bitPatterns = {0, 1442840576, -1409286144, -16777216};;
    // decoded bit lookup table
    private static int[][] decodedBits;
    // memory accounting
    private long totalBytes;
    /**
     * Sum of getMemorySize over the glyphs currently decoded in the ring.
     */
    private long totalCost;

    private PUPRawPacket[][] packets;
    private int packetsPerSubcache;
    private int subcacheCount = ClientSettings.glyphSubcacheCount;
    /**
     * Total addressable ids, subcacheCount times packetsPerSubcache.
     */
    private int capacity;

    /**
     * All rows are allocated up front. With a subcache count of 3, ids 0 to 299 are addressable.
     */
    public GlyphCache() {
        this.packetsPerSubcache = 100;
        this.packets = new PUPRawPacket[this.subcacheCount][this.packetsPerSubcache];
        capacity = subcacheCount * packetsPerSubcache;
        glyphCursor = -1;
        glyphs = new Glyph[subcacheSize];
        decodedBits = buildBitTable();
    }

    /**
     * Throws ClientException(-112) when count equals capacity or the id maps outside the table.
     * Overwriting an occupied slot leaves count unchanged but still adds the new packet's bytes to
     * totalBytes. Example: put(250, p) uses row 2, column 50 and sets maxIndex to 250, and sets
     * minIndex to 250 as well when p.restart is true.
     */
    public final synchronized boolean put(int index, PUPRawPacket packet) {
        try {
            if (isFull()) {
                throw new ClientException(-112);
            }
            int subcacheIndex = subcacheIndex(index);
            int glyphIndex = slotIndex(index);
            //
            // extend subcache range and initiate if needed
            //
            if (subcacheIndex >= 0 && subcacheIndex < packets.length) {
                PUPRawPacket[] currentSubcache = packets[subcacheIndex];
                if (currentSubcache != null) {

                } else {
                    packets[subcacheIndex] = new PUPRawPacket[packetsPerSubcache];

                }

                //
                // add packet to subcache
                //
                if (glyphIndex >= 0 && glyphIndex < currentSubcache.length) {
                    PUPRawPacket lastPacket = currentSubcache[glyphIndex];
                    if (lastPacket == null) {
                        count++;
                    }
                    // commit new packet
                    currentSubcache[glyphIndex] = packet;
                    // update counts
                    totalBytes = totalBytes + packet.getBytes().length;
                    // update range indices
                    maxIndex = index;
                    if (packet.restart) {
                        minIndex = maxIndex;
                    }

                    // A lower id pulls the window down to one below it; for example put(40) with
                    // minIndex 100 sets minIndex to 39.
                    if (index < minIndex) {
                        minIndex = (index - 1);
                    }

                    return true;
                } else {
                    throw new ClientException(-112);
                }
            } else {
                throw new ClientException(-112);
            }

        } catch (OutOfMemoryError oomre) {
            throw oomre;
        } catch (ClientException ce) {
            throw ce;
        }
    }

    /**
     * Drops every stored packet, clears and discards each decoded glyph, and returns the counters
     * and id window to their empty values; later gets refill the ring with new Glyph objects.
     */
    public final synchronized void clear() {
        this.totalBytes = 0L;
        this.totalCost = 0L;
        for (int subcacheIndex = 0; subcacheIndex < subcacheCount; subcacheIndex++) {
            PUPRawPacket[] currentSubcache = packets[subcacheIndex];
            for (int packetIndex = 0; packetIndex < packetsPerSubcache; packetIndex++) {
                currentSubcache[packetIndex] = null;
            }
        }
        this.count = 0;
        // clean up decoded glyphs
        this.glyphCursor = -1;
        Glyph temp;
        for (int counter = 0; counter < subcacheSize; counter++) {
            temp = glyphs[counter];

            if (temp != null) {
                // free up internals
                temp.clear();
            }

            glyphs[counter] = null;
        }
        this.maxIndex = -1;
        this.minIndex = -1;
        System.gc();
    }

    private synchronized boolean isFull() {
        if (count == capacity) {
            return true;
        }
        return false;
    }

    public final synchronized int size() {
        return count;
    }

    public final synchronized int getMinIndex() {
        return minIndex;
    }


    public final synchronized void setMinIndex(int minIndex) {
        this.minIndex = minIndex;
        return;
    }

    public final synchronized int getMaxIndex() {
        return maxIndex;
    }

    /**
     * True when minIndex is below maxIndex. A restart put makes them equal and so false, until a
     * later put raises maxIndex again.
     */
    public final synchronized boolean isOutdated() {
        if (minIndex < maxIndex) {
            return true;
        }
        return false;
    }

    /**
     * Example: a window from 200 to 250 gives 50, and an empty cache (both -1) gives 0.
     */
    public final synchronized int getSpan() {
        return maxIndex - minIndex;
    }


    /**
     * Returns null when the id is neither decoded nor stored, or is outside 0 to capacity-1.
     * Decoding advances glyphCursor modulo the ring size: with 4 slots and cursor 3, the next
     * decode reuses slot 0. totalCost first loses that slot's old memory size and then gains the
     * new one. Any parsed packet is released in finally, even when decoding throws.
     */
    public final synchronized Glyph get(int glyphId) {
        PUPGlyphPacket glyphPacket = null;
        Glyph glyph = null;
        try {
            glyph = findGlyph(glyphId);
            if (glyph == null && inRange(glyphId)) {
                PUPRawPacket rawPacket;
                if ((rawPacket = lookupPacket(glyphId)) != null) {
                    glyphPacket = (PUPGlyphPacket) rawPacket.parse();
                    glyphCursor = (++glyphCursor % subcacheSize);
                    Glyph slotGlyph;
                    if ((slotGlyph = glyphs[(glyphCursor)]) == null) {
                        glyphs[(glyphCursor)] = new Glyph();
                        slotGlyph = glyphs[(glyphCursor)];
                        net.belralia.client.Statistics.glyphAllocations++;
                    } else {
                        totalCost = (totalCost - slotGlyph.getMemorySize());
                    }
                    uncompress(glyphId, glyphPacket, slotGlyph);
                    // account for the decoded glyph
                    totalCost = (totalCost + slotGlyph.getMemorySize());
                    glyph = slotGlyph;
                }
            }
        } catch (OutOfMemoryError oomre) {
            throw oomre;
        } catch (ClientException ce) {
            throw ce;
        } finally {
            if (glyphPacket != null) {
                CacheRegistry.releasePupGlyphPacket(glyphPacket);
            }
        }
        return glyph;
    }

    /**
     * Returns a pooled copy relabelled with glyphId; the caller holds it until it goes back
     * through CacheRegistry.releaseGlyph.
     */
    public final synchronized Glyph fillGlyph(Glyph sourceGlyph, int glyphId) {
        try {
            Glyph destGlyph = CacheRegistry.obtainGlyph();
            destGlyph.copyFrom(sourceGlyph, glyphId);
            return destGlyph;

        } catch (ClientException ce) {
            throw ce;
        }
    }


    public final synchronized PUPRawPacket getPacket(int addressId) {
        return lookupPacket(addressId);
    }

    /**
     * Row and column come from integer division and remainder by 100. A negative id such as -5
     * yields row 0 and column -5, which put and lookupPacket then reject.
     */
    private synchronized int subcacheIndex(int glyphId) {
        return glyphId / packetsPerSubcache;
    }

    private synchronized int slotIndex(int glyphId) {
        return glyphId % packetsPerSubcache;
    }

    /**
     * Returns null for an empty slot or a missing row, but throws for an id outside the table. The
     * catch rethrows any Throwable unchecked, so the exception keeps its type.
     */
    private synchronized PUPRawPacket lookupPacket(int glyphId) {
        try {
            PUPRawPacket matchingPacket = null;
            int subcache = subcacheIndex(glyphId);
            int gpIndex = slotIndex(glyphId);
            if (subcache >= 0 && subcache < packets.length) {
                PUPRawPacket[] subcachePackets = packets[subcache];
                if (subcachePackets != null) {
                    if (gpIndex >= 0 && gpIndex < subcachePackets.length) {
                        matchingPacket = subcachePackets[gpIndex];
                    } else {
                        throw new Exception("GlyphCache: invalid glyph index (" + gpIndex + ") glyph " + glyphId);
                    }
                }

            } else {
                throw new Exception("GlyphCache: invalid subcache index (" + subcache + ") glyph " + glyphId);
            }

            return matchingPacket;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private synchronized Glyph findGlyph(int depth) {
        Glyph matchingGlyph = null;
        int matchingGlyphSlot;
        if ((matchingGlyphSlot = findGlyphSlot(depth)) != -1) {
            matchingGlyph = glyphs[matchingGlyphSlot];
        }
        return matchingGlyph;
    }

    /**
     * Scans the whole ring linearly and takes the first match, so every get pays a cost that grows
     * with the ring size.
     */
    private synchronized int findGlyphSlot(int glyphId) {
        int matchingGlyphSlot = -1;
        // find slot which matches glyphId
        for (int i = 0; i < glyphs.length; i++) {
            if (glyphs[i] != null && glyphs[i].glyphId == glyphId) {
                matchingGlyphSlot = i;
                break;
            }
        }
        return matchingGlyphSlot;
    }

    private synchronized boolean inRange(int index) {
        if (index >= 0 && index < capacity) {
            return true;
        }
        return false;
    }


    /**
     * target.load prepares the glyph from the packet before any pixel is written. Each encoded
     * byte then becomes four consecutive pixel ints. A glyph of length 10 reads 3 bytes, and the
     * last byte fills positions 8 and 9; its writes to 10 and 11 are caught and dropped.
     */
    private static void uncompress(int glyphId, PUPGlyphPacket codes, Glyph target) {
        ByteBuf buf = CacheRegistry.obtainByteBuf();
        try {
            // reset target glyph
            target.load(codes);
            // load encoded bitstream
            buf.wrap(codes.encodedData.data, codes.encodedData.length);
            // expand each byte into four pixel values and store in glyph
            for (int pos = 0, bound = target.data.length; pos < bound; pos += 4) {
                // Eight bits give an index 0 to 255 into decodedBits.
                int twoBits = buf.readBits(8);
                int[] colourData = lookupBits(twoBits);
                UberIntArray glyphData;
                if ((glyphData = target.data) != null) {
                    {
                        glyphData.set(pos, (colourData[0]));
                        try {
                            glyphData.set(pos + 1, colourData[1]);
                            glyphData.set(pos + 2, colourData[2]);
                            glyphData.set(pos + 3, colourData[3]);
                        } catch (ArrayIndexOutOfBoundsException exbs) {
                            // fail
                        }
                    }
                }
            }
        } finally {
            CacheRegistry.releaseByteBuf(buf);
        }
    }

    /**
     * Returns null instead of throwing when the index falls outside the table.
     */
    private static int[] lookupBits(int codes) {
        int[] bits = null;
        try {
            bits = decodedBits[codes];
        } catch (Exception exbs) {
            // fail
        }

        return bits;
    }

    /**
     * Splits each byte into four two-bit symbols, most significant first, and maps each through
     * bitPatterns. For example, byte 27 (binary 00011011) yields symbols 0, 1, 2 and 3, so row 27
     * lists bitPatterns in order.
     */
    private static int[][] buildBitTable() {

        int[][] bits = new int[256][4];

        try {
            for (int code = 0; code <= 255; code++) {
                int[] currentCodes = bits[code];
                int twoBits = code;
                // traverse through codes from left to right (the MSB corresponds to the first code symbol)
                for (int codeIndex = currentCodes.length, bitIndex = 2 * codeIndex - 2, symbol = 0; symbol < codeIndex; symbol++) {
                    int shiftedBits = twoBits >> bitIndex;
                    int twoBits2 = shiftedBits & 3;
                    // commit decoded bits
                    if (twoBits2 < 0 || twoBits2 > 3) {
                        throw new ClientException(-24, "makeBits received twoBits = " + twoBits2);
                    }
                    currentCodes[symbol] = bitPatterns[twoBits2];
                    // move on to the next two-bit symbol
                    bitIndex -= 2;
                }
            }
        } catch (Exception exbs) {
            // fail
        }

        return bits;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

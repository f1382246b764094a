/*
 * Stores raw glyph packets by integer index and decodes them on demand into a small ring of
 * reusable Glyph objects holding int pixel values. Packets live in a two-level table of glyphCount
 * rows by 100 slots, addressed by index / 100 and index % 100, so capacity is glyphCount * 100.
 * getGlyph first searches the ring by glyph id; failing that, it decodes the stored packet into
 * the next ring slot, expanding each packed byte into four pixels through a static 256-entry
 * lookup table. oldestIndex and latestIndex track the packets added since the last restart or
 * clear, and every public method is synchronized on the cache.
 */
package net.belralia.client.caching;

import net.belralia.client.CacheConstants;
import net.belralia.client.ClientStats;
import net.belralia.client.Glyph;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.CacheException;

public final class GlyphCache {
    // Colour for each of the four 2-bit pixel levels
    private static int[] alphaLevels = {0, 1442840576, -1409286144, -16777216};
    // Maps a packed byte to the colours of its four pixels
    private static int[][] byteToPixels;
    /**
     * Ring of decoded glyphs, filled round-robin by getGlyph; glyphSlot is the last slot written,
     * or -1 before the first write.
     */
    private Glyph[] glyphs;
    /**
     * Both start at -1; getPendingCount is latestIndex - oldestIndex.
     */
    private int oldestIndex = -1;
    private int latestIndex = -1;
    private int glyphSlot;
    private int packetCount;
    private PUPRawPacket[][] subcaches;
    /**
     * cachedBytes sums getByteSize of the decoded glyphs in the ring, while totalBytes adds the
     * byte length of every packet stored by addPacket.
     */
    private long cachedBytes;
    private int gapSize;
    private int glyphSlotCount = CacheConstants.glyphCacheSize;
    private int maxPackets = 100;
    private long totalBytes;
    private int glyphCount = CacheConstants.glyphSubcacheCount;

    public GlyphCache() {
        this.subcaches = new PUPRawPacket[this.glyphCount][this.maxPackets];
        // Total packet capacity, and also the upper bound used by isValidIndex; e.g. 5 subcaches
        // accept indices 0 to 499.
        this.gapSize = this.glyphCount * this.maxPackets;
        this.glyphSlot = -1;
        this.glyphs = new Glyph[this.glyphSlotCount];
        byteToPixels = buildPixelTable();
    }

    /**
     * Raises CacheException(-112) for a full cache or for a row or slot out of range, so negative
     * indices are rejected. Overwriting an occupied slot replaces the packet without raising
     * packetCount.
     */
    public final synchronized boolean addPacket(int i, PUPRawPacket pUPRawPacket) throws CacheException {
        if (isFull()) {
            throw new CacheException(-112);
        }
        int subcache = subcacheIndex(i);
        int slot = slotIndex(i);
        if (subcache < 0 || subcache >= this.subcaches.length) {
            throw new CacheException(-112);
        }
        PUPRawPacket[] pUPRawPacketArr = this.subcaches[subcache];
        if (pUPRawPacketArr == null) {
            this.subcaches[subcache] = new PUPRawPacket[this.maxPackets];
        }
        if (slot < 0 || slot >= pUPRawPacketArr.length) {
            throw new CacheException(-112);
        }
        if (pUPRawPacketArr[slot] == null) {
            this.packetCount++;
        }
        pUPRawPacketArr[slot] = pUPRawPacket;
        this.totalBytes += (long) pUPRawPacket.getBytes().length;
        this.latestIndex = i;
        // A restart packet moves oldestIndex up to its own index, so getPendingCount drops to 0.
        if (pUPRawPacket.restart) {
            this.oldestIndex = this.latestIndex;
        }
        // An index older than oldestIndex pulls it back to one below that index. E.g. oldestIndex
        // 10 and i = 7 give oldestIndex 6, and since latestIndex is now 7 the pending count is 1.
        if (i < this.oldestIndex) {
            this.oldestIndex = i - 1;
        }
        return true;
    }

    /**
     * Empties every packet slot, releases and drops every decoded glyph, returns both indices to
     * -1, and then asks the JVM to run garbage collection.
     */
    public final synchronized void clear() {
        this.totalBytes = 0L;
        this.cachedBytes = 0L;
        for (int i = 0; i < this.glyphCount; i++) {
            PUPRawPacket[] pUPRawPacketArr = this.subcaches[i];
            for (int i2 = 0; i2 < this.maxPackets; i2++) {
                pUPRawPacketArr[i2] = null;
            }
        }
        this.packetCount = 0;
        this.glyphSlot = -1;
        for (int i3 = 0; i3 < this.glyphSlotCount; i3++) {
            Glyph glyph = this.glyphs[i3];
            if (glyph != null) {
                glyph.release();
            }
            this.glyphs[i3] = null;
        }
        this.latestIndex = -1;
        this.oldestIndex = -1;
        System.gc();
    }

    private synchronized boolean isFull() {
        return this.packetCount == this.gapSize;
    }

    public final synchronized int getCount() {
        return this.packetCount;
    }

    public final synchronized int getOldestIndex() {
        return this.oldestIndex;
    }

    public final synchronized void setOldestIndex(int i) {
        this.oldestIndex = i;
    }

    public final synchronized int getLatestIndex() {
        return this.latestIndex;
    }

    public final synchronized boolean hasPendingPackets() {
        return this.oldestIndex < this.latestIndex;
    }

    public final synchronized int getPendingCount() {
        return this.latestIndex - this.oldestIndex;
    }

    /**
     * Returns null when the glyph is not in the ring and its index is either out of range or has
     * no stored packet. Decoding casts the packet to PUPGlyphPacket, and the outer finally returns
     * the decoded packet to its pool even if loading throws.
     */
    public final synchronized Glyph getGlyph(int i) throws Exception {
        PUPGlyphPacket glyphPacket = null;
        Glyph glyph;
        try {
            PUPRawPacket rawPacket;
            if ((glyph = findGlyph(i)) == null && isValidIndex(i) && (rawPacket = findPacket(i)) != null) {
                glyphPacket = (PUPGlyphPacket) rawPacket.decode();
                // Glyph slots are reused round-robin
                this.glyphSlot = ++this.glyphSlot % this.glyphSlotCount;
                Glyph slotGlyph = this.glyphs[this.glyphSlot];
                if (slotGlyph == null) {
                    this.glyphs[this.glyphSlot] = new Glyph();
                    slotGlyph = this.glyphs[this.glyphSlot];
                    ClientStats.glyphsAllocated++;
                } else {
                    // The outgoing glyph's size is subtracted before reloading, so cachedBytes
                    // matches the ring contents once the new size is added below.
                    this.cachedBytes -= slotGlyph.getByteSize();
                }
                ByteBuf buf = ObjectPools.getByteBuf();
                try {
                    slotGlyph.load(glyphPacket);
                    buf.setData(glyphPacket.bitmap.data, glyphPacket.bitmap.length);
                    int length = slotGlyph.pixels.length;
                    // Each byte holds four 2-bit pixels
                    for (int i2 = 0; i2 < length; i2 += 4) {
                        int[] pixels = pixelsForByte(buf.readBits(8));
                        UberIntArray target = slotGlyph.pixels;
                        if (target != null) {
                            target.set(i2, pixels[0]);
                            try {
                                target.set(i2 + 1, pixels[1]);
                                target.set(i2 + 2, pixels[2]);
                                target.set(i2 + 3, pixels[3]);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                // the last byte may cover fewer than four pixels
                            }
                        }
                    }
                } finally {
                    ObjectPools.releaseByteBuf(buf);
                }
                this.cachedBytes += slotGlyph.getByteSize();
                glyph = slotGlyph;
            }
        } finally {
            if (glyphPacket != null) {
                ObjectPools.releaseGlyphPacket(glyphPacket);
            }
        }
        return glyph;
    }

    /**
     * The copy comes from the ObjectPools glyph pool rather than the ring, so the caller holds it
     * and can hand it back with ObjectPools.releaseGlyph.
     */
    public final synchronized Glyph copyGlyph(Glyph glyph, int i) throws CacheException {
        Glyph glyph2;
        glyph2 = ObjectPools.getGlyph();
        glyph2.copyFrom(glyph, i);
        return glyph2;
    }

    /**
     * Unlike getGlyph, this does not check isValidIndex first, so a row beyond the table raises an
     * Exception instead of returning null.
     */
    public final synchronized PUPRawPacket getRawPacket(int i) throws Exception {
        return findPacket(i);
    }

    private synchronized int subcacheIndex(int i) {
        return i / this.maxPackets;
    }

    private synchronized int slotIndex(int i) {
        return i % this.maxPackets;
    }

    /**
     * Returns null for an empty slot, and throws a plain Exception naming the index when the row
     * or slot is out of range.
     */
    private synchronized PUPRawPacket findPacket(int i) throws Exception {
        PUPRawPacket pUPRawPacket = null;
        int subcache = subcacheIndex(i);
        int slot = slotIndex(i);
        if (subcache < 0 || subcache >= this.subcaches.length) {
            throw new Exception("GlyphCache: invalid subcache index (" + subcache + ") glyph " + i);
        }
        PUPRawPacket[] pUPRawPacketArr = this.subcaches[subcache];
        if (pUPRawPacketArr != null) {
            if (slot < 0 || slot >= pUPRawPacketArr.length) {
                throw new Exception("GlyphCache: invalid glyph index (" + slot + ") glyph " + i);
            }
            pUPRawPacket = pUPRawPacketArr[slot];
        }
        return pUPRawPacket;
    }

    private synchronized Glyph findGlyph(int i) {
        Glyph glyph = null;
        int slot = findGlyphSlot(i);
        if (slot != -1) {
            glyph = this.glyphs[slot];
        }
        return glyph;
    }

    /**
     * Linear scan of the ring: the first slot whose glyph id matches wins, and -1 means no match.
     */
    private synchronized int findGlyphSlot(int i) {
        int i2 = -1;
        for (int i3 = 0; i3 < this.glyphs.length; i3++) {
            if (this.glyphs[i3] != null && this.glyphs[i3].id == i) {
                i2 = i3;
                break;
            }
        }
        return i2;
    }

    private synchronized boolean isValidIndex(int i) {
        return i >= 0 && i < this.gapSize;
    }

    /**
     * Returns null if the value is outside 0 to 255, because the lookup error is swallowed.
     */
    private static int[] pixelsForByte(int i) {
        int[] pixels = null;
        try {
            pixels = byteToPixels[i];
        } catch (Exception e) {
        }
        return pixels;
    }

    /**
     * For each byte value, takes four 2-bit fields from the most significant pair down (shifts 6,
     * 4, 2, 0) and maps each through alphaLevels. E.g. 0xB4 is 10 11 01 00, which gives levels 2,
     * 3, 1, 0.
     */
    private static int[][] buildPixelTable() {
        int[][] table = new int[256][4];
        try {
            for (int i = 0; i <= 255; i++) {
                int[] iArr = table[i];
                int i2 = i;
                int i3 = (iArr.length * 2) - 2;
                for (int i4 = 0; i4 < iArr.length; i4++) {
                    int i5 = (i2 >> i3) & 3;
                    if (i5 < 0 || i5 > 3) {
                        throw new CacheException(-24, "makeBits received twoBits = " + i5);
                    }
                    iArr[i4] = alphaLevels[i5];
                    i3 -= 2;
                }
            }
        } catch (Exception e) {
        }
        return table;
    }
}

/*
 * Holds the bookkeeping for one cached item and converts it, the global cache size settings and a
 * fixed slot layout to and from a PacketReader buffer. For ready to come out true, setSource must
 * be followed by markLoaded and then commitSize; commitSize also sets totalSize to the sum of the
 * pending and extra counters at that moment. read/write, readConstants/writeConstants and
 * readLayout/writeLayout are matched pairs, and each pair's field order must stay identical.
 * Mutators that combine fields are synchronized on the entry, and the loaded and discarded flags
 * are volatile so unsynchronized readers still see their latest values.
 */
package net.belralia.client.caching;

import net.belralia.client.CacheConstants;
import net.belralia.client.PacketReader;
import net.belralia.shared.CacheException;

public final class CacheEntry {
    /**
     * Raw IEEE 754 bit pattern of a double, not a numeric coordinate; setBounds fills it, and
     * callers turn it back into a double with Double.longBitsToDouble.
     */
    private long boundX;
    private long boundY;
    private String name;
    private long offset;
    /**
     * Combined into totalSize by commitSize, together with extraCount; resetCounts zeroes both.
     */
    private int pendingCount = 0;
    private int extraCount;
    private long timestamp;
    private int generation;
    private int totalSize;
    private long sourceSize;
    private boolean ready;
    private int flagBits;
    private byte kind;
    private int shift;
    /**
     * Set by markLoaded and cleared by setSource; it only reaches ready when commitSize copies it.
     */
    private volatile boolean loaded;
    private volatile boolean discarded;

    /**
     * Starts with offset 0, generation 0, not discarded, and a timestamp taken from the wall clock
     * at construction; totalSize, kind, shift and bounds stay zero until they are set or read.
     */
    public CacheEntry(String name, long sourceSize) {
        this.name = name;
        this.sourceSize = sourceSize;
        this.offset = 0L;
        this.timestamp = System.currentTimeMillis();
        this.generation = 0;
        this.discarded = false;
    }

    public final long getOffset() {
        return this.offset;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final long getSourceSize() {
        return this.sourceSize;
    }

    public final int getGeneration() {
        return this.generation;
    }

    public final boolean isDiscarded() {
        return this.discarded;
    }

    public final void discard() {
        this.discarded = true;
    }

    public final long getBoundX() {
        return this.boundX;
    }

    public final long getBoundY() {
        return this.boundY;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final int getShift() {
        return this.shift;
    }

    public final void setShift(int i) {
        this.shift = i;
    }

    public final byte getKind() {
        return this.kind;
    }

    public final int getFlagBits() {
        return this.flagBits;
    }

    public final int getTotalSize() {
        return this.totalSize;
    }

    /**
     * Pointing the entry at a new source clears loaded, so a commitSize before the next markLoaded
     * leaves ready false.
     */
    public final synchronized void setSource(long offset, byte kind, int flagBits) {
        this.offset = offset;
        this.kind = kind;
        this.flagBits = flagBits;
        this.loaded = false;
    }

    public final synchronized void markLoaded() {
        this.loaded = true;
    }

    public final synchronized void setPendingCount(int i) {
        this.pendingCount = i;
    }

    /**
     * Copies the loaded flag into ready and sums the counters; e.g. setPendingCount(3) and then
     * addExtra(2) twice give totalSize 3 + 4 = 7.
     */
    public final synchronized void commitSize() {
        this.ready = this.loaded;
        this.totalSize = this.pendingCount + this.extraCount;
    }

    public final synchronized void setGeneration(int i) {
        this.generation = i;
    }

    public final synchronized void resetCounts() {
        this.pendingCount = 0;
        this.extraCount = 0;
    }

    /**
     * Accumulates, so repeated calls add up until resetCounts.
     */
    public final synchronized void addExtra(int i) {
        this.extraCount += i;
    }

    /**
     * Stores Double.doubleToLongBits of each value; e.g. 1.0 becomes 0x3FF0000000000000, which is
     * what getBoundX/getBoundY return and what write sends.
     */
    public final void setBounds(double x, double y) {
        this.boundX = Double.doubleToLongBits(x);
        this.boundY = Double.doubleToLongBits(y);
    }

    /**
     * Restores the fields that write stores, in exactly the same order. sourceSize, the counters,
     * loaded and discarded are not part of the record, and the method returns true on every path
     * that finishes.
     */
    public final synchronized boolean read(PacketReader packetReader) {
        packetReader.reset();
        // skips the header magic
        packetReader.readInt();
        this.name = packetReader.readString();
        this.offset = packetReader.readLong();
        this.timestamp = packetReader.readLong();
        this.generation = packetReader.readInt();
        this.totalSize = packetReader.readInt();
        this.ready = packetReader.readBoolean();
        this.boundX = packetReader.readLong();
        this.boundY = packetReader.readLong();
        this.shift = packetReader.readInt();
        this.kind = packetReader.readByte();
        this.flagBits = packetReader.readInt();
        return true;
    }

    /**
     * Resets the buffer and serialises the entry as a header int followed by eleven fields; any
     * change to the order or to a field's type here needs the same change in read.
     */
    public final synchronized void write(PacketReader packetReader) {
        packetReader.reset();
        // header magic
        packetReader.writeInt(28031984);
        packetReader.writeString(this.name);
        packetReader.writeLong(this.offset);
        packetReader.writeLong(this.timestamp);
        packetReader.writeInt(this.generation);
        packetReader.writeInt(this.totalSize);
        packetReader.writeBoolean(this.ready);
        packetReader.writeLong(this.boundX);
        packetReader.writeLong(this.boundY);
        packetReader.writeInt(this.shift);
        packetReader.writeByte(this.kind);
        packetReader.writeInt(this.flagBits);
    }

    /**
     * Loads fourteen ints into static CacheConstants fields, so the effect is global rather than
     * tied to this entry, and the instance lock does not guard other readers of those statics.
     * Unlike read, it consumes no header int first.
     */
    public final synchronized boolean readConstants(PacketReader packetReader) {
        packetReader.reset();
        CacheConstants.settingsVersion = packetReader.readInt();
        CacheConstants.glyphCacheSize = packetReader.readInt();
        CacheConstants.glyphSubcacheCount = packetReader.readInt();
        CacheConstants.pageCacheSize = packetReader.readInt();
        CacheConstants.packetCacheSize = packetReader.readInt();
        CacheConstants.fragmentCacheSize = packetReader.readInt();
        CacheConstants.actionCacheSize = packetReader.readInt();
        CacheConstants.recordCacheSize = packetReader.readInt();
        CacheConstants.itemCacheSize = packetReader.readInt();
        CacheConstants.maxPageBytes = packetReader.readInt();
        CacheConstants.maxPacketBytes = packetReader.readInt();
        CacheConstants.maxFragmentBytes = packetReader.readInt();
        CacheConstants.maxGlyphBytes = packetReader.readInt();
        CacheConstants.maxCacheBytes = packetReader.readInt();
        return true;
    }

    /**
     * Mirror of readConstants: the same fourteen values in the same order, with no header int.
     */
    public final synchronized void writeConstants(PacketReader packetReader) {
        packetReader.reset();
        packetReader.writeInt(CacheConstants.settingsVersion);
        packetReader.writeInt(CacheConstants.glyphCacheSize);
        packetReader.writeInt(CacheConstants.glyphSubcacheCount);
        packetReader.writeInt(CacheConstants.pageCacheSize);
        packetReader.writeInt(CacheConstants.packetCacheSize);
        packetReader.writeInt(CacheConstants.fragmentCacheSize);
        packetReader.writeInt(CacheConstants.actionCacheSize);
        packetReader.writeInt(CacheConstants.recordCacheSize);
        packetReader.writeInt(CacheConstants.itemCacheSize);
        packetReader.writeInt(CacheConstants.maxPageBytes);
        packetReader.writeInt(CacheConstants.maxPacketBytes);
        packetReader.writeInt(CacheConstants.maxFragmentBytes);
        packetReader.writeInt(CacheConstants.maxGlyphBytes);
        packetReader.writeInt(CacheConstants.maxCacheBytes);
    }

    /**
     * The stored count must equal layout.length, or CacheException(-37) is raised before anything
     * is filled. Each row becomes {id, value}: the ids come from the fixed table below and only
     * the values come from the buffer. Rows 0 to 48 are filled, so the array is expected to have
     * 49 rows.
     */
    public final synchronized void readLayout(int[][] layout, PacketReader packetReader) throws CacheException {
        packetReader.reset();
        int count = packetReader.readInt();
        if (layout.length != count) {
            throw new CacheException(-37);
        }
        // Ids run in groups 0-7, 20-29, 40-49, 60-68, 80-87 and 100-103, 49 in all; reordering
        // these lines changes which value each id receives.
        layout[0] = new int[]{0, packetReader.readInt()};
        layout[1] = new int[]{1, packetReader.readInt()};
        layout[2] = new int[]{2, packetReader.readInt()};
        layout[3] = new int[]{3, packetReader.readInt()};
        layout[4] = new int[]{4, packetReader.readInt()};
        layout[5] = new int[]{5, packetReader.readInt()};
        layout[6] = new int[]{6, packetReader.readInt()};
        layout[7] = new int[]{7, packetReader.readInt()};
        layout[8] = new int[]{20, packetReader.readInt()};
        layout[9] = new int[]{21, packetReader.readInt()};
        layout[10] = new int[]{22, packetReader.readInt()};
        layout[11] = new int[]{23, packetReader.readInt()};
        layout[12] = new int[]{24, packetReader.readInt()};
        layout[13] = new int[]{25, packetReader.readInt()};
        layout[14] = new int[]{26, packetReader.readInt()};
        layout[15] = new int[]{27, packetReader.readInt()};
        layout[16] = new int[]{28, packetReader.readInt()};
        layout[17] = new int[]{29, packetReader.readInt()};
        layout[18] = new int[]{40, packetReader.readInt()};
        layout[19] = new int[]{41, packetReader.readInt()};
        layout[20] = new int[]{42, packetReader.readInt()};
        layout[21] = new int[]{43, packetReader.readInt()};
        layout[22] = new int[]{44, packetReader.readInt()};
        layout[23] = new int[]{45, packetReader.readInt()};
        layout[24] = new int[]{46, packetReader.readInt()};
        layout[25] = new int[]{47, packetReader.readInt()};
        layout[26] = new int[]{48, packetReader.readInt()};
        layout[27] = new int[]{49, packetReader.readInt()};
        layout[28] = new int[]{60, packetReader.readInt()};
        layout[29] = new int[]{61, packetReader.readInt()};
        layout[30] = new int[]{62, packetReader.readInt()};
        layout[31] = new int[]{63, packetReader.readInt()};
        layout[32] = new int[]{64, packetReader.readInt()};
        layout[33] = new int[]{65, packetReader.readInt()};
        layout[34] = new int[]{66, packetReader.readInt()};
        layout[35] = new int[]{67, packetReader.readInt()};
        layout[36] = new int[]{68, packetReader.readInt()};
        layout[37] = new int[]{80, packetReader.readInt()};
        layout[38] = new int[]{81, packetReader.readInt()};
        layout[39] = new int[]{82, packetReader.readInt()};
        layout[40] = new int[]{83, packetReader.readInt()};
        layout[41] = new int[]{84, packetReader.readInt()};
        layout[42] = new int[]{85, packetReader.readInt()};
        layout[43] = new int[]{86, packetReader.readInt()};
        layout[44] = new int[]{87, packetReader.readInt()};
        layout[45] = new int[]{100, packetReader.readInt()};
        layout[46] = new int[]{101, packetReader.readInt()};
        layout[47] = new int[]{102, packetReader.readInt()};
        layout[48] = new int[]{103, packetReader.readInt()};
    }

    /**
     * Writes the row count and then column 1 of each row; the ids in column 0 are not stored, and
     * readLayout rebuilds them from its table. E.g. rows {0,5} and {1,9} are written as 2, 5, 9.
     */
    public final synchronized void writeLayout(int[][] layout, PacketReader packetReader) {
        packetReader.reset();
        int length = layout.length;
        packetReader.writeInt(length);
        for (int i = 0; i < length; i++) {
            packetReader.writeInt(layout[i][1]);
        }
    }
}

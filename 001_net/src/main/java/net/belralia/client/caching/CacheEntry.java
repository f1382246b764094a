/*
 * Holds the bookkeeping for one cache entry and serializes three kinds of data through a DataInput
 * used for both reading and writing: the entry itself, the static ClientSettings cache sizes, and
 * an id/value table. Some values are staged before they become visible. markDirty sets needsSave,
 * and setOffset and addCost build up cost inputs, but isDirtyFlag and getCost reflect them only
 * after commit. resetCounters clears the cost inputs. Every read method resets the stream first
 * and must read fields in exactly the order its matching write method writes them, so each pair
 * has to change together.
 */
package net.belralia.client.caching;

import net.belralia.client.ClientSettings;
import net.belralia.client.DataInput;
import net.belralia.shared.ClientException;

public final class CacheEntry {

    private String key;
    private long lastAccess;
    private long created;
    private int refCount;
    private boolean dirtyFlag;
    private int extraCost;
    private int index;
    private byte type;
    private int count;
    private long size;
    /**
     * Volatile so that a close from one thread is seen by isClosed on another, since neither
     * method locks.
     */
    private volatile boolean closed;
    /**
     * Pending dirty state, set by markDirty and cleared by update, that reaches dirtyFlag only
     * when commit runs.
     */
    private volatile boolean needsSave;
    private int offset = 0;
    /**
     * Committed cost, equal to extraCost plus offset at the last commit, or the value loaded by
     * readFrom.
     */
    private int cost;
    /**
     * Nothing here assigns the two stamps; they are only carried through readFrom and writeTo.
     */
    private long stampG;
    private long stampH;

    public CacheEntry(String key, long size) {
        this.key = key;
        this.size = size;
        // Stays 0 until update or readFrom supplies an access time.
        this.lastAccess = 0L;
        this.created = System.currentTimeMillis();
        this.refCount = 0;
        this.closed = false;
    }

    public final long getLastAccess() {
        return lastAccess;
    }

    public final long getCreated() {
        return created;
    }

    public final long getSize() {
        return size;
    }

    public final int getRefCount() {
        return refCount;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final void close() {
        closed = true;
    }

    public final boolean isDirtyFlag() {
        return dirtyFlag;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final byte getType() {
        return type;
    }

    public final int getCount() {
        return count;
    }

    public final int getCost() {
        return cost;
    }

    /**
     * Also discards any pending markDirty, so a commit after this leaves dirtyFlag false unless
     * markDirty is called again.
     */
    public final synchronized void update(long timestamp, byte entryType, int entrySize) {
        lastAccess = timestamp;
        type = entryType;
        count = entrySize;
        needsSave = false;
    }

    public final synchronized void markDirty() {
        needsSave = true;
    }

    public final synchronized void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Example: addCost(5), addCost(3) and setOffset(10) followed by commit give cost 18, while
     * calling resetCounters before commit gives 0.
     */
    public final synchronized void commit() {
        dirtyFlag = needsSave;
        cost = extraCost + offset;
    }

    /**
     * Overwrites refCount outright; nothing in this class increments or decrements it.
     */
    public final synchronized void setTotal(int total) {
        refCount = total;
    }

    public final synchronized void resetCounters() {
        extraCost = 0;
        offset = 0;
    }

    /**
     * Accumulates across calls until resetCounters zeroes it.
     */
    public final synchronized void addCost(int data) {
        extraCost += data;
    }

    /**
     * Resets the input and discards the leading marker int. It then reads fields in the same order
     * writeTo writes them and always returns true. size, extraCost, offset and needsSave are left
     * untouched.
     */
    public final synchronized boolean readFrom(DataInput input) {
        boolean result = true;
        input.reset();
        input.readInt();
        key = input.readString();
        lastAccess = input.readLong();
        created = input.readLong();
        refCount = input.readInt();
        cost = input.readInt();
        dirtyFlag = input.readBoolean();
        stampG = input.readLong();
        stampH = input.readLong();
        index = input.readInt();
        type = input.readByte();
        count = input.readInt();
        return result;
    }

    /**
     * Writes a fixed marker int, then key, both timestamps, refCount, cost, dirtyFlag, both
     * stamps, index, type and count. size and the staged counters are not persisted.
     */
    public final synchronized void writeTo(DataInput output) {
        output.reset();
        output.writeInt(28031984);
        output.writeString(key);
        output.writeLong(lastAccess);
        output.writeLong(created);
        output.writeInt(refCount);
        output.writeInt(cost);
        output.writeBoolean(dirtyFlag);
        output.writeLong(stampG);
        output.writeLong(stampH);
        output.writeInt(index);
        output.writeByte(type);
        output.writeInt(count);
    }

    /**
     * Overwrites global ClientSettings fields rather than anything in this entry, in the order
     * writeSettings writes them, and always returns true.
     */
    public final synchronized boolean readSettings(DataInput input) {
        boolean result = true;
        input.reset();
        ClientSettings.cacheMode = input.readInt();
        ClientSettings.glyphCacheSize = input.readInt();
        ClientSettings.glyphSubcacheCount = input.readInt();
        ClientSettings.pageCacheSize = input.readInt();
        ClientSettings.pageSubcacheCount = input.readInt();
        ClientSettings.itemCacheSize = input.readInt();
        ClientSettings.itemSubcacheCount = input.readInt();
        ClientSettings.headerCacheSize = input.readInt();
        ClientSettings.headerSubcacheCount = input.readInt();
        ClientSettings.objectCacheSize = input.readInt();
        ClientSettings.packetCacheSize = input.readInt();
        ClientSettings.packetSubcacheCount = input.readInt();
        ClientSettings.mapCacheSize = input.readInt();
        ClientSettings.mapSubcacheCount = input.readInt();
        return result;
    }

    /**
     * Writes fourteen ints with no marker or count, so a reader has to know this exact sequence;
     * objectCacheSize is the only size with no subcache count beside it.
     */
    public final synchronized void writeSettings(DataInput output) {
        output.reset();
        output.writeInt(ClientSettings.cacheMode);
        output.writeInt(ClientSettings.glyphCacheSize);
        output.writeInt(ClientSettings.glyphSubcacheCount);
        output.writeInt(ClientSettings.pageCacheSize);
        output.writeInt(ClientSettings.pageSubcacheCount);
        output.writeInt(ClientSettings.itemCacheSize);
        output.writeInt(ClientSettings.itemSubcacheCount);
        output.writeInt(ClientSettings.headerCacheSize);
        output.writeInt(ClientSettings.headerSubcacheCount);
        output.writeInt(ClientSettings.objectCacheSize);
        output.writeInt(ClientSettings.packetCacheSize);
        output.writeInt(ClientSettings.packetSubcacheCount);
        output.writeInt(ClientSettings.mapCacheSize);
        output.writeInt(ClientSettings.mapSubcacheCount);
    }

    /**
     * The leading count must equal table.length or ClientException(-37) is thrown. Then the first
     * 49 rows are filled with {id, value} pairs whose ids come from fixed positions: 0-7, 20-29,
     * 40-49, 60-68, 80-87 and 100-103. So the table needs at least 49 rows.
     */
    public final synchronized void readTable(int[][] table, DataInput input) throws ClientException {
        input.reset();
        int length = input.readInt();
        if (table.length != length) {
            throw new ClientException(-37);
        }
        table[0] = new int[]{0, input.readInt()};
        table[1] = new int[]{1, input.readInt()};
        table[2] = new int[]{2, input.readInt()};
        table[3] = new int[]{3, input.readInt()};
        table[4] = new int[]{4, input.readInt()};
        table[5] = new int[]{5, input.readInt()};
        table[6] = new int[]{6, input.readInt()};
        table[7] = new int[]{7, input.readInt()};
        table[8] = new int[]{20, input.readInt()};
        table[9] = new int[]{21, input.readInt()};
        table[10] = new int[]{22, input.readInt()};
        table[11] = new int[]{23, input.readInt()};
        table[12] = new int[]{24, input.readInt()};
        table[13] = new int[]{25, input.readInt()};
        table[14] = new int[]{26, input.readInt()};
        table[15] = new int[]{27, input.readInt()};
        table[16] = new int[]{28, input.readInt()};
        table[17] = new int[]{29, input.readInt()};
        table[18] = new int[]{40, input.readInt()};
        table[19] = new int[]{41, input.readInt()};
        table[20] = new int[]{42, input.readInt()};
        table[21] = new int[]{43, input.readInt()};
        table[22] = new int[]{44, input.readInt()};
        table[23] = new int[]{45, input.readInt()};
        table[24] = new int[]{46, input.readInt()};
        table[25] = new int[]{47, input.readInt()};
        table[26] = new int[]{48, input.readInt()};
        table[27] = new int[]{49, input.readInt()};
        table[28] = new int[]{60, input.readInt()};
        table[29] = new int[]{61, input.readInt()};
        table[30] = new int[]{62, input.readInt()};
        table[31] = new int[]{63, input.readInt()};
        table[32] = new int[]{64, input.readInt()};
        table[33] = new int[]{65, input.readInt()};
        table[34] = new int[]{66, input.readInt()};
        table[35] = new int[]{67, input.readInt()};
        table[36] = new int[]{68, input.readInt()};
        table[37] = new int[]{80, input.readInt()};
        table[38] = new int[]{81, input.readInt()};
        table[39] = new int[]{82, input.readInt()};
        table[40] = new int[]{83, input.readInt()};
        table[41] = new int[]{84, input.readInt()};
        table[42] = new int[]{85, input.readInt()};
        table[43] = new int[]{86, input.readInt()};
        table[44] = new int[]{87, input.readInt()};
        table[45] = new int[]{100, input.readInt()};
        table[46] = new int[]{101, input.readInt()};
        table[47] = new int[]{102, input.readInt()};
        table[48] = new int[]{103, input.readInt()};
    }

    /**
     * Writes the row count and then only column 1 of each row. Column 0 ids are not stored, which
     * is why readTable rebuilds them from position. A 49-row table produces 50 ints.
     */
    public final synchronized void writeTable(int[][] table, DataInput output) {
        output.reset();
        int length = table.length;
        output.writeInt(length);
        for (int index = 0; index < length; index++) {
            output.writeInt(table[index][1]);
        }
    }

}

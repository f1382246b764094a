/*
 * Holds the metadata for one cached item (key, size, location, timestamps and completion state)
 * and serialises it to and from a PacketBuffer in one fixed field order. Location and counts are
 * staged with setLocation, markComplete, setBaseCount and addExtra. They become visible through
 * isDone and getTotal only after commit.
 */
package net.belralia.client.caching;

import net.belralia.client.PacketBuffer;

public final class CacheEntry {
    private String key;
    private long offset;
    private long size;
    private long created;
    private long accessTime;
    private long modifiedTime;
    private boolean done;
    private byte kind;
    private int flags;
    private int length;
    private int total;
    private int priority;
    private int baseCount;
    private int extraCount;
    /**
     * Volatile, so writes made on one thread are visible to other threads without locking.
     */
    private volatile boolean complete;
    private volatile boolean aborted;

    public CacheEntry(String key, long size) {
        baseCount = 0;
        this.key = key;
        this.size = size;
        offset = 0;
        created = System.currentTimeMillis();
        priority = 0;
        aborted = false;
    }

    public final long getOffset() {
        return offset;
    }

    public final long getCreated() {
        return created;
    }

    public final long getSize() {
        return size;
    }

    public final boolean isDone() {
        return done;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final byte getKind() {
        return kind;
    }

    public final int getLength() {
        return length;
    }

    public final int getTotal() {
        return total;
    }

    /**
     * Starts a new staging round by clearing the completion flag and both counts. The committed
     * done and total keep their old values until commit.
     */
    public final void setLocation(long offset, byte kind, int length) {
        this.offset = offset;
        this.kind = kind;
        this.length = length;
        complete = false;
        baseCount = 0;
        extraCount = 0;
    }

    public final void markComplete() {
        complete = true;
    }

    public final void setBaseCount(int count) {
        baseCount = count;
    }

    /**
     * Publishes the staged state; for example, baseCount 3 plus two addExtra(2) calls gives a
     * total of 7.
     */
    public final void commit() {
        done = complete;
        total = baseCount + extraCount;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final void resetCounts() {
        baseCount = 0;
        extraCount = 0;
    }

    public final void addExtra(int count) {
        extraCount += count;
    }

    /**
     * Reads fields in exactly the order write emits them. The leading int is consumed without
     * being checked, and the result is always true.
     */
    public final boolean read(PacketBuffer buffer) {
        buffer.reset();
        buffer.readInt();
        key = buffer.readString();
        offset = buffer.readLong();
        created = buffer.readLong();
        priority = buffer.readInt();
        total = buffer.readInt();
        done = buffer.readBoolean();
        accessTime = buffer.readLong();
        modifiedTime = buffer.readLong();
        flags = buffer.readInt();
        kind = buffer.readByte();
        length = buffer.readInt();
        return true;
    }

    /**
     * Resets the buffer first, so it holds only this entry; any change to the field order must be
     * mirrored in read.
     */
    public final void write(PacketBuffer buffer) {
        buffer.reset();
        buffer.writeInt(28031984);
        buffer.writeString(key);
        buffer.writeLong(offset);
        buffer.writeLong(created);
        buffer.writeInt(priority);
        buffer.writeInt(total);
        buffer.writeBoolean(done);
        buffer.writeLong(accessTime);
        buffer.writeLong(modifiedTime);
        buffer.writeInt(flags);
        buffer.writeByte(kind);
        buffer.writeInt(length);
    }
}

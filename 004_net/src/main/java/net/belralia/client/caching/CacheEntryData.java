/*
 * Declares the operations a cache entry exposes: accessors for its count, checksum, offset,
 * length, flags, type, kind, slot and keys, plus calls that store, load, flush, evict, touch,
 * compact, reset, release and close it; the implementing class decides how these calls interact.
 */
package net.belralia.client.caching;

public interface CacheEntryData {

    public boolean isReady();

    public int getCount();

    public long getChecksum();

    public long getOffset();

    public long getLength();

    public int getFlags();

    public boolean isCompressed();

    public int getType();

    public byte getKind();

    public int getSlot();

    public long[] getKeys();

    public boolean isDirty();

    public boolean matches(int[][] keys);

    public void store(long keyID, byte keyType, int keyLength);

    /**
     * Only method here that names an exception, net.belralia.shared.BufferException, in its throws
     * clause.
     */
    public void load() throws net.belralia.shared.BufferException;

    public void flush();

    public void markUsed(int keyID);

    public void evict(int candidate);

    public void touch(int count);

    public void reset();

    public void close();

    public void resize(double width, double height);

    public void setCount(int countB);

    public void compact();

    public void release();

    public boolean contains(int[][] keys);

    public void setCompressed(boolean b);

}

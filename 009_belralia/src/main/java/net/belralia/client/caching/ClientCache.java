/*
 * Declares an index-addressed cache of raw packets, packet groups, inventory lists, image decoders
 * and cached packets. init receives a path, capacity, byte limit and an ErrorListener, and open
 * and close can fail with ClientException. The interface also exposes byte totals, per-entry
 * timestamps and sizes, locking, compaction, an icon table and read, write, hit and miss counters.
 */
package net.belralia.client.caching;

import net.belralia.client.ImageDecoder;
import net.belralia.client.InventoryList;
import net.belralia.client.PacketGroup;
import net.belralia.client.comms.protocol.pup.CachedPacket;
import net.belralia.client.comms.protocol.pup.CachedRawPacket;
import net.belralia.shared.ClientException;

//A cache of raw packets, packet groups, inventory lists and image decoders

public interface ClientCache {
    void init(String path, int capacity, long sizeLimit, ErrorListener errorListener);

    void open() throws ClientException;

    void close() throws ClientException;

    boolean isOpen();

    int size();

    boolean isEmpty();

    void reset();

    void remove(int index);

    void flush();

    long[] getTimestamps();

    void setPosition(double x, double y);

    long[] getSizes();

    void setEnabled(boolean flag);

    long getTotalBytes();

    long getFreeBytes();

    long getUsedBytes();

    void select(int index);

    /**
     * Unlike the other setters, this one is declared to throw ClientException, so callers must
     * handle a failed timestamp update.
     */
    void setTimestamp(int index, long timestamp) throws ClientException;

    void lock();

    void unlock();

    void compact();

    boolean isFull();

    void setIcons(int[][] icons);

    int[][] getIcons();

    void clearIcons();

    long getReadCount();

    long getWriteCount();

    long getHitCount();

    long getMissCount();

    CachedRawPacket getRawPacket(int index);

    PacketGroup getPacketGroup(int index);

    InventoryList getInventoryList(int index);

    ImageDecoder getImageDecoder(int index);

    CachedPacket getCachedPacket(int index);

    void putRawPacket(CachedRawPacket rawPacket);

    void putPacketGroup(PacketGroup group);

    void putInventoryList(boolean staticSection, InventoryList list);

    void putCachedPacket(CachedPacket cachedPacket);
}

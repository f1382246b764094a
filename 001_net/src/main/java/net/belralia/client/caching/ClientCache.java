/*
 * Contract for a client-side cache covering several areas. It handles opening with a name, type,
 * timestamp, listener and session, and lifecycle control through start, stop, the active flag and
 * close. It also covers limits and statistics, raw int-table load and save, and typed lookup and
 * insertion for packets, page items, map data, entries and messages.
 */
package net.belralia.client.caching;

import net.belralia.client.Entry;
import net.belralia.client.MapData;
import net.belralia.client.PageItem;
import net.belralia.client.ServerSession;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PupMessage;
import net.belralia.shared.ClientException;

public interface ClientCache {

    /**
     * Declared to throw ClientException, as are setActive and close; no other method here declares
     * a checked exception.
     */
    public abstract void open(String cacheName, int cacheType, long now, CacheListener cacheListener, ServerSession serverSession) throws ClientException;

    public abstract void setActive(boolean isActive) throws ClientException;

    public abstract void close() throws ClientException;

    public abstract boolean isReady();

    public abstract int getCount();

    public abstract boolean isFull();

    public abstract void flush();

    public abstract void setLimit(int limit);

    public abstract void compact();

    public abstract long[] getOffsets();

    public abstract long[] getSizes();

    public abstract void setDirty(boolean dumpKeysOnSync);

    public abstract long getHits();

    public abstract long getMisses();

    public abstract long getEvictions();

    public abstract byte getFlags();

    public abstract int getVersion();

    public abstract void setMode(int cacheLimitMode);

    public abstract int getState();

    public abstract void setPriority(int priority);

    public abstract void store(int slot, long now, byte cacheFlags, int version, boolean writable);

    public abstract void start();

    public abstract void stop();

    public abstract boolean isRunning();

    /**
     * Raw data accessors
     */
    public abstract boolean load(int[][] cacheData);

    public abstract boolean save(int[][] data);

    /**
     * Cache maintenance ops
     */
    public abstract void reset();

    public abstract long getTotalBytes();

    public abstract long getTotalTime();

    public abstract long getUsedSpace();

    public abstract long getFreeSpace();

    //
    // Cache Accessors
    //
    public abstract PUPPacket getPacket(int index);

    public abstract PageItem getItem(int index);

    public abstract MapData getGlyph(int index);

    public abstract Entry getObject(int index);

    public abstract PupMessage getHeader(int index);

    //
    // Cache Mutators
    //
    public abstract void add(PUPPacket pupPacket);

    public abstract void add(PageItem pageItem);

    /**
     * Works on MapData, the same type getGlyph returns, not on Glyph.
     */
    public abstract void setGlyph(boolean saved, MapData glyph);

    public abstract void setHeader(PupMessage message);

}

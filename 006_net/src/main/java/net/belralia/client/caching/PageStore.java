/*
 * Declares the contract for a store of page packets, page records, action requests, cache items
 * and fragments, each fetched by integer index and added through its own add method. Around that
 * it exposes loading by name and size with a completion callback, saving and flushing that can
 * throw CacheException, capacity, limit and mode settings, and hit, miss and eviction totals. Two
 * methods check an int[][] layout, the same type that CacheEntry.readLayout fills.
 */
package net.belralia.client.caching;

import net.belralia.client.ActionRequest;
import net.belralia.client.CacheItem;
import net.belralia.client.ConnectParams;
import net.belralia.client.PageRecord;
import net.belralia.client.comms.protocol.pup.PUPFragment;
import net.belralia.client.comms.protocol.pup.PUPPagePacket;
import net.belralia.shared.CacheException;

public interface PageStore {
    void load(String name, int i, long size, CacheCallback callback, ConnectParams connectParams) throws CacheException;

    void save(boolean flag) throws CacheException;

    void flush() throws CacheException;

    boolean isReady();

    int getCount();

    boolean isFull();

    void clear();

    void setLimit(int i);

    void compact();

    long[] getOffsets();

    void setBounds(double x, double y);

    long[] getSizes();

    void setOpenFlag(boolean flag);

    long getTotalEvictions();

    long getTotalMisses();

    long getTotalHits();

    byte getKind();

    int getCapacity();

    void setCapacity(int i);

    int getMode();

    void setMode(int i);

    void store(int i, long offset, byte kind, int i2, boolean flag);

    void start();

    void push();

    void finish();

    boolean isActive();

    boolean matchesLayout(int[][] layout);

    boolean validateLayout(int[][] layout);

    void compressAndEncrypt();

    long getCreationTime();

    long getVersion();

    long getLastAccessTime();

    long getByteSize();

    PUPPagePacket getPacket(int i);

    PageRecord getPageRecord(int i);

    ActionRequest getActionRequest(int i);

    CacheItem getCacheItem(int i);

    PUPFragment getFragment(int i);

    void addPacket(PUPPagePacket packet);

    void addPageRecord(PageRecord pageRecord);

    void addActionRequest(boolean flag, ActionRequest actionRequest);

    void addFragment(PUPFragment fragment);
}

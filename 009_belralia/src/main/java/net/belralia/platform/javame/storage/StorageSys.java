/*
 * Persists client cache data in the background. It keeps a main record store plus group, page and
 * session stores, and holds pending pages in writeQueue and pending session items in evictQueue
 * until a worker thread writes them out. Callers open, then verifyAndLoad and start before using
 * the queues, and call close at the end; state is 0 after open, 1 after start or activate, 2 to 4
 * during the worker's phases, 5 after disable and 6 after close. The worker cycles through
 * storePages, evictStale and syncPages, and each step flushes one batch to a store. Most lookups
 * try CacheRegistry, then the matching queue, then the store, and put hits from the queue or store
 * back into the registry.
 */
package net.belralia.platform.javame.storage;

import net.belralia.client.ByteQueue;
import net.belralia.client.ClientUtil;
import net.belralia.client.Constants;
import net.belralia.client.GameStats;
import net.belralia.client.ImageDecoder;
import net.belralia.client.InventoryList;
import net.belralia.client.PacketGroup;
import net.belralia.client.TimedRef;
import net.belralia.client.caching.Bounded;
import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.caching.ClientCache;
import net.belralia.client.caching.ErrorListener;
import net.belralia.client.caching.PoolManager;
import net.belralia.client.comms.protocol.pup.CachedPacket;
import net.belralia.client.comms.protocol.pup.CachedRawPacket;
import net.belralia.shared.ClientException;

/**
 * Nearly every method locks this instance, and each worker batch step holds that lock for its
 * whole batch, so lookups and queue calls from other threads wait while a flush runs; storePages
 * and storeBlock also take the CacheRegistry.getOwnerClass() lock while holding this one.
 */
public class StorageSys implements Runnable, ClientCache {

    private int priority;
    private ErrorListener listener;
    private RecordStoreCache mainStore;
    private GroupStore groupStore;
    private PageStore pageStore;
    private PacketStore sessionStore;
    /**
     * Pending pages for pageStore, put under the packet id with kind 0; only start creates it,
     * which is why setCapacity null-checks both queues.
     */
    private ByteQueue writeQueue;
    /**
     * Pending items for sessionStore, each tagged with a kind that flushCache dispatches on: 1
     * PacketGroup, 2 CachedRawPacket, 3 InventoryList.
     */
    private ByteQueue evictQueue;
    /**
     * The run loop continues only while the running thread is the one stored here, so replacing or
     * clearing this field retires an older worker.
     */
    private volatile Thread thread;
    private volatile boolean stopped;
    /**
     * Worker phases move only through advanceState, while disable, activate, start and close write
     * this field directly.
     */
    private volatile int state;
    /**
     * One buffer reused on every call: free and total heap, then used and available sizes for the
     * group, session and page stores, in that order.
     */
    private long[] memStats;

    /**
     * The stores are only constructed here; mainStore is opened in verifyAndLoad and the other
     * three in start. Setting stopped lets the first startWorker call launch a thread.
     */
    public final void open(String key, int _priority, long _limit,
            ErrorListener _listener) {

        priority = _priority;
        listener = _listener;
        mainStore = new RecordStoreCache(this, "BiNuMS", key, _limit);
        groupStore = new GroupStore(this, Constants.GROUP_STORE_SIZE, "BiNuGS");
        pageStore = new PageStore(this, Constants.PAGE_STORE_SIZE, "BiNuPS");
        sessionStore = new PacketStore(this, Constants.SESSION_STORE_SIZE, "BiNuSS");
        memStats = new long[8];
        stopped = true;
        state = 0;
    }

    public final boolean isClosed() {
        if (state == 6) {
            return true;
        }

        return false;
    }

    /**
     * Returns the same array every time, so a caller holding it sees the values change at the next
     * refresh; while disabled the last values are returned unchanged. The worker refreshes them
     * after each pass.
     */
    public final synchronized long[] getMemoryStats() {
        if (state != 5) {
            long _free_mem = Runtime.getRuntime().freeMemory();
            long _total_mem = Runtime.getRuntime().totalMemory();
            groupStore.updateStats();
            sessionStore.updateStats();
            pageStore.updateStats();

            memStats[0] = _free_mem;
            memStats[1] = _total_mem;
            memStats[2] = groupStore.usedSize;
            memStats[3] = groupStore.availableSize;
            memStats[4] = sessionStore.usedSize;
            memStats[5] = sessionStore.availableSize;
            memStats[6] = pageStore.usedSize;
            memStats[7] = pageStore.availableSize;
        }

        return memStats;
    }

    public final long getMainDataSize() {
        return mainStore.getUsedBytes();
    }

    public final long getMainIndexSize() {
        return mainStore.getFreeBytes();
    }

    public final long getMainLength() {
        return mainStore.getCapacity();
    }

    /**
     * Checks the session store's name directly without touching sessionStore, so it can be called
     * before start.
     */
    public final boolean containsSession() {
        return RecordStores.exists("BiNuSS");
    }

    public final int getMainRecordCount() {
        return mainStore.getLimit();
    }

    public final boolean isMainValid() {
        return mainStore.isEmpty();
    }

    /**
     * Fails with code -9 when the main store cannot open. The record count is published to
     * GameStats.pings, and any count other than 11 or 13 sends control to restoreAll; for example,
     * a count of 12 deletes the group, session and page stores, while 13 leaves them alone.
     */
    public final synchronized void verifyAndLoad()
            throws ClientException {
        boolean _error = false;

        if (!mainStore.open()) {
            throw new ClientException(-9);
        }

        int _rec_count = mainStore.getCount();
        GameStats.pings = _rec_count;

        // any other record count means the stores have to be rebuilt
        if (_rec_count != 13
                && _rec_count != 11) {

            _error = true;
        }

        if (_error) {
            restoreAll();
        }
    }

    /**
     * All three stores are attempted even if one fails, and a listener callback fires after each
     * one that opens. If any store fails, -9 is thrown with state unchanged and no worker started,
     * although the callbacks for the stores that did open have already fired.
     */
    public final void start() throws ClientException {
        writeQueue = new ByteQueue(Constants.WRITE_QUEUE_SIZE);
        evictQueue = new ByteQueue(Constants.EVICT_QUEUE_SIZE);

        boolean _guard = false;
        if (_guard = groupStore.open()) {
            listener.onLoadStart();
            _guard = true;
        }

        boolean _upg_pages = false;
        if (_upg_pages = pageStore.open()) {
            listener.onLoadEnd();
            _upg_pages = true;
        }

        boolean _guard_session;
        if (_guard_session = sessionStore.open()) {
            listener.onCacheFull();
            _guard_session = true;
        }

        if (!_guard || !_upg_pages || !_guard_session) {
            throw new ClientException(-9);
        }

        state = 1;
        startWorker();
        listener.onCacheClear();
    }

    /**
     * State 5 makes the queue and lookup methods return early and freezes getMemoryStats; the
     * worker keeps looping but runs no step until activate sets state 1.
     */
    public final void disable() {
        state = 5;
    }

    /**
     * Holding the lock means no batch step is mid-run, and the worker is also stopped for the
     * duration and restarted at the end. On a closed instance it returns with the worker left
     * stopped. Type 2 clears raw packets plus the eviction queue and session store; type 1 clears
     * packets plus the write queue and page store; type 3 does both. Type 0 also clears every
     * registry entry, releases pools and resets the group and main stores; any other type only
     * restarts the worker.
     */
    public final synchronized void clearStores(int type) {
        stopWorker();

        if (isClosed()) {
            return;
        }

        switch (type) {
            case 2:
                CacheRegistry.clearPupRaw();
                resetEvictionQueue();
                break;
            case 1:
                CacheRegistry.clearPackets();
                resetWriteQueue();
                break;
            case 0:
                CacheRegistry.clearAll();
                PoolManager.releasePools();
                resetAll();
                break;
            case 3:
                CacheRegistry.clearPackets();
                resetWriteQueue();
                CacheRegistry.clearPupRaw();
                resetEvictionQueue();
                break;
        }

        startWorker();
    }

    /**
     * The worker turns 1 into 2 on its next pass, so the cycle restarts at storePages; this is
     * also the way out of state 5.
     */
    public final synchronized void activate() {
        state = 1;
    }

    /**
     * Does nothing while state is still 0, which means start never succeeded. State 6 is set first
     * so the isStopped checks inside lookups and batch loops bail out. Any exception ends the
     * sequence quietly and skips the closes and the compaction that follow it.
     */
    public final synchronized void close(boolean discard) {
        if (state == 0) {
            return;
        }

        state = 6;

        try {
            stopWorker();
            groupStore.close();
            pageStore.close();
            sessionStore.close(discard);
            mainStore.compact();
        } catch (Exception _ex) {
        }
    }

    public final void syncMain() {
        mainStore.close();
    }

    public final void setDimensions(double _left, double _right) {
        mainStore.setRange(_left, _right);
    }

    public final long[] getMainStats() {
        return mainStore.getStats();
    }

    /**
     * Clears one part of the cache by selector and then applies value through mainStore.setLimit.
     * Selector 4 drops packets, the write queue and the page store by name; 3 drops raw packets,
     * the eviction queue and the session store; 2 drops everything, releases pools and runs
     * restoreAll; 1 changes only the limit. Any other selector throws -118 before the limit is
     * touched.
     */
    public final synchronized void setCapacity(int packet_id, long value)
            throws ClientException {
        switch (packet_id) {
            case 1: {
                break;
            }
            case 4: {
                CacheRegistry.clearPackets();

                if (writeQueue != null) {
                    writeQueue.clear();
                }

                hasPageRecord();
                break;
            }
            case 3: {
                CacheRegistry.clearPupRaw();

                if (evictQueue != null) {
                    evictQueue.clear();
                }

                hasSessionRecord();
                break;
            }
            case 2: {
                CacheRegistry.clearAll();
                PoolManager.releasePools();

                if (evictQueue != null) {
                    evictQueue.clear();
                }

                if (writeQueue != null) {
                    writeQueue.clear();
                }

                restoreAll();
                break;
            }
            default:
                throw new ClientException(-118);
        }

        mainStore.setLimit(value);
    }

    /**
     * Each start creates a new Thread because a Java thread cannot be started twice; nothing
     * happens while a worker is marked running.
     */
    private void startWorker() {
        if (stopped) {
            thread = new Thread(this, "StorageThread");
            thread.setPriority(priority);
            stopped = false;
            thread.start();
        }
    }

    /**
     * Only signals the thread. The flag and the interrupt end the loop at its next check, and
     * nulling the field makes the old thread fail the identity test in run. It does not wait for
     * the thread to exit.
     */
    private void stopWorker() {
        if (!stopped) {
            stopped = true;
            try {
                thread.interrupt();
            } catch (Exception _ex) {
            } finally {
                thread = null;
            }
        }
    }

    /**
     * The check and the set happen together under the lock, so the cycle advances only from the
     * expected phase, and a state of 5 or 6 present at the check is kept.
     */
    private synchronized void advanceState(int from, int to) {
        if (state == from) {
            state = to;
        }
    }

    /**
     * Each pass runs one step of the cycle 2 to 3 to 4 and back to 2, then refreshes memory stats
     * and sleeps 250 ms, so a full round takes at least three passes. An interrupt during the
     * sleep is swallowed and the loop condition decides whether to continue. Failures in a step,
     * including OutOfMemoryError, go to the listener and the loop carries on.
     */
    public void run() {
        while (!stopped && Thread.currentThread() == thread) {
            try {
                if (state != 5) {
                    ClientUtil.checkMemory();
                }
                // Moves the state set by start or activate into the first phase; any other state
                // is left alone.
                advanceState(1, 2);

                // cycle through the three background tasks
                switch (state) {
                    case 2:
                        storePages();
                        advanceState(2, 3);
                        break;
                    case 3:
                        evictStale();
                        advanceState(3, 4);
                        break;
                    case 4:
                        syncPages();
                        advanceState(4, 2);
                        break;
                }

                // When disabled, the stats refresh, the close check and the sleep are all skipped.
                if (state != 5) {
                    getMemoryStats();

                    if (stopped) {
                        break;
                    }

                    // isStopped means closed (state 6), which is separate from the stopped flag; a
                    // closed instance ends the thread with return.
                    if (isStopped()) {
                        return;
                    }

                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException _ex) {
                    }
                }

                if (stopped) {
                    break;
                }
            } catch (OutOfMemoryError _ee) {
                listener.handleOutOfMemory(_ee);
            } catch (Exception _ex) {
                listener.handleException(_ex);
            }
        }
    }

    /**
     * Registry changes wait for the whole group flush because the owner-class lock is held
     * throughout. Below a registry limit of 25 nothing is written. The flush time in milliseconds
     * is added to GameStats.uploadBytes, and a non-zero count from flush is passed to
     * mainStore.setMaxEntries.
     */
    private synchronized void storePages() {
        try {
            int _payload;

            synchronized (CacheRegistry.getOwnerClass()) {
                _payload = CacheRegistry.getLimit();

                if (_payload < 25) {
                    return;
                }

                GameStats.tiles++;
                long _up_upg = System.currentTimeMillis();
                int _pup_count = groupStore.flush();
                _up_upg = System.currentTimeMillis() - _up_upg;
                GameStats.uploadBytes += _up_upg;

                if (_pup_count != 0) {
                    mainStore.setMaxEntries(_pup_count);
                }
            }
        } catch (ClientException _guard_ex) {
            listener.handleException(_guard_ex);
        }
    }

    /**
     * Half is computed with a right shift, which is integer division; for a capacity of 101 the
     * threshold is 50.
     */
    private synchronized boolean isEvictionQueueHalf() {
        int _overall_records;
        if ((_overall_records = evictQueue.size()) >= Constants.EVICT_QUEUE_SIZE >> 1) {
            return true;
        }

        return false;
    }

    /**
     * A normal pass writes up to EVICT_BATCH_SIZE items. Once the queue holds at least half its
     * capacity, the limit becomes the whole current size, so the backlog drains in one pass.
     * Elapsed milliseconds, including the System.gc request, are added to GameStats.diskBytes.
     */
    private synchronized void evictStale() {
        try {
            int _overall_records;
            if ((_overall_records = evictQueue.size()) <= 0) {
                return;
            }

            int _limit = Constants.EVICT_BATCH_SIZE;
            if (isEvictionQueueHalf()) {
                _limit = _overall_records;
            }

            GameStats.downloads++;
            long _pup_save_upg = System.currentTimeMillis();
            flushCache(_limit);

            System.gc();

            _pup_save_upg = System.currentTimeMillis() - _pup_save_upg;
            GameStats.diskBytes += _pup_save_upg;
            return;
        } catch (OutOfMemoryError _ee) {
            listener.handleOutOfMemory(_ee);
            return;
        } catch (ClientException _guard_ex) {
            listener.handleException(_guard_ex);
        }
    }

    /**
     * Polls one item per loop and writes it to sessionStore according to its kind. An item of any
     * other kind, or a write returning 0, is removed without being counted. The loop ends when the
     * queue is empty or exactly _limit writes have succeeded: with _limit 3 and five queued items
     * where the second write returns 0, four items are polled and one stays queued. It also quits
     * on disable or close.
     */
    private synchronized int flushCache(int _limit)
            throws ClientException {
        int _tries = 0;
        int _transfer_count = 0;
        boolean _redeem_condition = false;

        while (!_redeem_condition) {
            if (state == 5) {
                break;
            }

            int _success = 0;

            Bounded _stv_item;
            if ((_stv_item = (Bounded) evictQueue.poll())
                    != null) {

                switch (_stv_item.getCount()) {
                    case 1:
                        _success = sessionStore.writeSession((PacketGroup) _stv_item);
                        break;
                    case 2:
                        _success = sessionStore.writePage((CachedRawPacket) _stv_item);
                        break;
                    case 3:
                        _success = sessionStore.writeProfile((InventoryList) _stv_item);
                        break;
                }
            }

            if (state == 5) {
                break;
            }
            if (_success != 0) {
                _transfer_count++;
            }

            boolean _ret_condition = (_transfer_count == _limit);
            _redeem_condition = evictQueue.isEmpty() | _ret_condition;

            if (isStopped()) {
                break;
            }
        }// end of while loop

        if (state == 5) {
            return 0;
        }

        // The session store is flushed once per batch rather than after each item, and only if
        // something was written.
        if (_transfer_count != 0) {
            _tries = _transfer_count;
            sessionStore.flushAll();
        }

        if (state == 5) {
            return 0;
        }

        // A store error is checked after the flush and reported as -124; the return value counts
        // successful writes and is 0 once disabled.
        if (sessionStore.hasError()) {
            throw new ClientException(-124);
        }

        return _tries;
    }//end flushCache()

    /**
     * Elapsed milliseconds of the page batch, including nothing after the gc call, are added to
     * GameStats.downloadBytes.
     */
    private synchronized void syncPages() {
        try {
            GameStats.uploads++;

            long _pup_upg = System.currentTimeMillis();
            writePages();
            _pup_upg = System.currentTimeMillis() - _pup_upg;
            GameStats.downloadBytes += _pup_upg;

            System.gc();
            return;
        } catch (OutOfMemoryError _ee) {
            listener.handleOutOfMemory(_ee);
            return;
        } catch (ClientException _guard_ex) {
            listener.handleException(_guard_ex);
        }
    }

    /**
     * Drains writeQueue into pageStore, and anything polled that is not a CachedPacket is dropped.
     * _rec counts packets written, while _nav_order sums the values pageStore.write returns; with
     * results 2, 3 and 1 the sum goes 2, 5, 6 while the count goes 1, 2, 3. Each cap in Constants
     * is compared against its own counter. The page store is flushed once per batch, an error
     * becomes -144, and the return is the packet count.
     */
    private synchronized int writePages() throws ClientException {
        int _transferID = 0;
        int _trigger = Constants.WRITE_BATCH_RECORDS;
        int _safe_count = Constants.WRITE_BATCH_SEGMENTS;
        int _rec = 0;
        int _nav_order = 0;
        boolean _switch = false;

        while (!_switch) {
            if (state == 5) {
                break;
            }

            int _success = 0;

            Bounded _pkt_promo;
            if ((_pkt_promo = (Bounded) writeQueue.poll()) != null) {
                if (_pkt_promo instanceof CachedPacket) {
                    CachedPacket _count_segments = (CachedPacket) _pkt_promo;
                    _success = pageStore.write(_count_segments);
                }
            }

            if (state == 5) {
                break;
            }
            if (_success != 0) {
                _nav_order += _success;
                _rec++;
            }

            // stop when the queue is empty or a batch limit is reached
            boolean _def_state = (_rec == _trigger);
            _def_state |= (_nav_order == _safe_count);
            _switch = writeQueue.isEmpty() | _def_state;

            if (isStopped()) {
                break;
            }
        }// end of while loop

        if (state == 5) {
            return 0;
        }

        if (_rec != 0) {
            _transferID = _rec;
            pageStore.flush();
        }

        if (state == 5) {
            return 0;
        }

        if (pageStore.hasError()) {
            throw new ClientException(-144);
        }

        return _transferID;
    }

    public final synchronized void setRecordLimit(int _num) {
        mainStore.setCapacity(_num);
    }

    public final synchronized void flushAll() {
        mainStore.clear();
    }

    /**
     * Used by clearStores type 0: resets the group store, evicts the main store, and empties both
     * queues together with their stores.
     */
    private synchronized void resetAll() {
        syncGroupStore();
        mainStore.evict();
        resetWriteQueue();
        resetEvictionQueue();
    }

    /**
     * The eviction queue and the session store are emptied together; the store reset is skipped
     * once closed.
     */
    private synchronized void resetEvictionQueue() {
        evictQueue.clear();
        syncSessionStore();
    }

    /**
     * The write queue and the page store are emptied together, in the same way as the eviction
     * side.
     */
    private synchronized void resetWriteQueue() {
        writeQueue.clear();
        syncPageStore();
    }

    /**
     * Calls RecordStores.delete for the group, session and page store names, ignoring the results,
     * and then trims the main store. It is reached from verifyAndLoad on an unexpected record
     * count and from setCapacity selector 2.
     */
    private synchronized void restoreAll() {
        hasGroupRecord();
        hasSessionRecord();
        hasPageRecord();
        mainStore.trim();
    }

    /**
     * Skipped once closed; a reset failure is swallowed, so callers get no sign of it. The session
     * and page variants below behave the same way.
     */
    private synchronized void syncGroupStore() {
        try {
            if (isStopped()) {
                return;
            }
            groupStore.reset();
            return;
        } catch (ClientException _ex) {
        }

        return;
    }

    private synchronized void syncSessionStore() {
        try {
            if (isStopped()) {
                return;
            }
            sessionStore.reset();
            return;
        } catch (ClientException _ex) {
        }

        return;
    }

    private synchronized void syncPageStore() {
        try {
            if (isStopped()) {
                return;
            }

            pageStore.reset();
            return;
        } catch (ClientException _ex) {
        }

        return;
    }

    /**
     * Calls RecordStores.delete on the group store's name and returns its result, which every
     * caller ignores; the page and session variants match.
     */
    private synchronized boolean hasGroupRecord() {
        return RecordStores.delete(
                "BiNuGS");
    }

    private synchronized boolean hasPageRecord() {
        boolean _exists = false;
        return _exists = RecordStores.delete("BiNuPS");
    }

    private synchronized boolean hasSessionRecord() {
        return RecordStores.delete(
                "BiNuSS");
    }

    public final void flushMain() {
        mainStore.flush();
    }

    public final boolean isMainReady() {
        return mainStore.isFull();
    }

    public final void resetMain() {
        mainStore.reset();
    }

    public final int[][] getMainCounters() {
        return mainStore.load();
    }

    public final void setMainCounters(int[][] _counts) {
        mainStore.store(_counts);
    }

    /**
     * Returns 0 both when closed and when the store throws, so 0 cannot tell an empty store from a
     * failure; the three getters below follow the same rule.
     */
    public final synchronized long getGroupSize() {
        try {
            if (isStopped()) {
                return 0L;
            }
            return groupStore.getSize();
        } catch (ClientException _ex) {
        }

        return 0L;
    }

    public final synchronized long getGroupFree() {
        try {
            if (isStopped()) {
                return 0L;
            }
            return groupStore.getFree();
        } catch (ClientException _ex) {
        }

        return 0L;
    }

    public final synchronized long getSessionSize() {
        try {
            if (isStopped()) {
                return 0L;
            }
            return sessionStore.getSize();
        } catch (ClientException _ex) {
        }

        return 0L;
    }

    public final synchronized long getSessionFree() {
        try {
            if (isStopped()) {
                return 0L;
            }
            return sessionStore.getFree();
        } catch (ClientException _ex) {
        }

        return 0L;
    }

    /**
     * True only after close; clearStores sets the worker's stopped flag while this stays false.
     */
    private boolean isStopped() {
        if (isClosed()) {
            return true;
        }

        return false;
    }

    /**
     * The page goes under its id with kind 0, and unlike storeBlock the result of put is not
     * checked.
     */
    public final synchronized void queuePage(CachedPacket pup) {
        if (state == 5) {
            return;
        }
        writeQueue.put(pup.id, 0,
                pup);
    }

    /**
     * Skips CacheRegistry and adds nothing to it; it looks only in the write queue and then in the
     * page store.
     */
    public final synchronized CachedPacket getPage(int id) {
        if (state == 5) {
            return null;
        }
        return loadPageFromStore(id);
    }

    /**
     * Looks in CacheRegistry, then through loadPageFromStore in the write queue and page store. A
     * page found there is added to the registry, so the next call is served from memory. Each call
     * wraps the packet in a new ImageDecoder. An id of -1 gives null, and so does an exception,
     * unless a packet was already found.
     */
    public final synchronized ImageDecoder getPageWrapper(int id) {
        if (isStopped()) {
            return null;
        }

        ImageDecoder _dc_shape_slice = null;

        if (state == 5) {
            return _dc_shape_slice;
        }

        CachedPacket _pup_data = null;

        if (id != -1) {
            try {
                _pup_data = CacheRegistry.getPacketById(id);

                if (isStopped()) {
                    return null;
                }

                if (_pup_data == null) {
                    if ((_pup_data = loadPageFromStore(id))
                            != null) {

                        if (isStopped()) {
                            return null;
                        }

                        _dc_shape_slice = new ImageDecoder(_pup_data);
                        CacheRegistry.addPacket(_pup_data);
                    }
                }
            } catch (Exception _ex) {
            }
        }

        // Covers a registry hit and the case where an exception left a found packet without a
        // decoder.
        if ((_pup_data != null) && (_dc_shape_slice == null)) {
            _dc_shape_slice = new ImageDecoder(_pup_data);
        }

        return _dc_shape_slice;
    }

    /**
     * Combines an incoming raw packet with the one already known under its id. With no existing
     * record, a whole packet is queued and a segment is dropped, since there is nothing to merge
     * it into. A whole packet replacing an existing one removes the old one from the raw registry
     * first. A segment is written into the existing data at its offset, and the updated record is
     * queued.
     */
    public final synchronized void mergeRecord(CachedRawPacket pup) {
        if (isStopped()) {
            return;
        }
        if (state == 5) {
            return;
        }

        CachedRawPacket _pkt_block;
        if ((_pkt_block = getRecord(pup.id))
                == null) {
            if (!pup.isSegment()) {
                queueRecord(pup);
                return;
            }
        } else {
            if (pup.isSegment()) {
                // copy the segment into the stored data, growing it if needed
                if (pup.offset < 0 || pup.data.length > Integer.MAX_VALUE - pup.offset) {
                    return;
                }
                // Stored length 10 with a segment at offset 8 of length 5 gives 13: a new
                // 13-element array takes the old ten values, then the segment over indices 8 to
                // 12, replacing old 8 and 9. An offset past the old end leaves the gap as zeros.
                int _size = pup.offset + pup.data.length;
                if (_pkt_block.data.length < _size) {
                    int[] _merged = new int[_size];
                    System.arraycopy(_pkt_block.data, 0, _merged, 0, _pkt_block.data.length);
                    System.arraycopy(pup.data, 0, _merged, pup.offset, pup.data.length);
                    _pkt_block.data = _merged;
                } else {
                    System.arraycopy(pup.data, 0, _pkt_block.data, pup.offset, pup.data.length);
                }
            } else {
                CacheRegistry.removePupRaw(_pkt_block.id);
                queueRecord(pup);
                return;
            }

            // When this record came from the queue or the store, getRecord has already added it to
            // the raw registry.
            queueRecord(_pkt_block);
        }
    }

    /**
     * The search order is the raw registry, then kind-2 items waiting in the eviction queue, then
     * sessionStore.readPage, so a queued item is returned before anything stored. A hit outside
     * the registry is added to it, and a queued copy stays in the queue. Store errors and any
     * other exception give null.
     */
    public final synchronized CachedRawPacket getRecord(int id) {
        if (isStopped()) {
            return null;
        }
        CachedRawPacket _entry = null;

        if (state == 5) {
            return _entry;
        }

        try {
            _entry = CacheRegistry.getPupRaw(id);

            if (isStopped()) {
                return null;
            }

            if (_entry == null) {
                Bounded _promo_record = findEvictionRecord(id, 2);

                if (isStopped()) {
                    return null;
                }

                if (_promo_record == null) {
                    try {
                        _promo_record = sessionStore.readPage(id);

                        if (isStopped()) {
                            return null;
                        }
                    } catch (ClientException _guard_ex) {
                    }
                }

                if (_promo_record != null) {
                    _entry = (CachedRawPacket) _promo_record;
                    CacheRegistry.addPupRaw(_entry);
                }
            }
        } catch (Exception _ex) {
        }

        return _entry;
    }

    /**
     * Uses the same chain with kind 3 and readProfile. Only an item taken from the eviction queue
     * has refresh() called on it, and whatever is found goes into the registry.
     */
    public final synchronized InventoryList getDataBlock(int _idnum) {
        if (isStopped()) {
            return null;
        }

        InventoryList _data_block = null;

        if (state == 5) {
            return _data_block;
        }

        try {
            _data_block = CacheRegistry.getMob(_idnum);

            if (isStopped()) {
                return null;
            }

            if (_data_block == null) {
                Bounded _qr_item_cycle = findEvictionRecord(_idnum, 3);

                if (isStopped()) {
                    return null;
                }

                if (_qr_item_cycle != null) {

                    _data_block = (InventoryList) _qr_item_cycle;
                    _data_block.refresh();
                } else {
                    try {
                        InventoryList _loaded = sessionStore.readProfile(_idnum);

                        if (isStopped()) {
                            return null;
                        }
                        if (_loaded != null) {
                            _data_block = _loaded;
                        }
                    } catch (ClientException _guard_ex) {
                    }
                }

                if (_data_block != null) {
                    CacheRegistry.addMob(_data_block);
                }
            }
        } catch (Exception _ex) {
        }

        return _data_block;
    }

    /**
     * Moves an entry from the registry to the eviction queue as kind 3. When put returns false and
     * _spool is set, the polled item is discarded unwritten and put is tried once more without
     * checking the result; without _spool the entry ends up in neither place.
     */
    public final synchronized void storeBlock(boolean _spool,
            InventoryList _tile_entry) {
        if (state == 5) {
            return;
        }

        synchronized (CacheRegistry.getOwnerClass()) {
            CacheRegistry.removeMob(_tile_entry.id);
        }

        // when the queue is full, drop the oldest entry if asked to
        boolean _confirm_exch = false;
        if (!(_confirm_exch
                = evictQueue.put(
                        _tile_entry.id,
                        3,
                        _tile_entry))) {
            if (_spool) {
                evictQueue.poll();
                evictQueue.put(
                        _tile_entry.id,
                        3,
                        _tile_entry);
            }
        }
    }

    /**
     * Moves the group out of the registry into the eviction queue, where flushCache writes it as a
     * session when its kind is 1.
     */
    public final synchronized void storeSession(PacketGroup _group) {
        if (state == 5) {
            return;
        }
        CacheRegistry.removeItem(
                _group);
        queueRecord(_group);
    }

    /**
     * Tries the registry, then kind-1 queue items, then sessionStore.readSession; any hit outside
     * the registry is added to it, and errors give null.
     */
    public final synchronized PacketGroup getSession(int _gid) {
        if (isStopped()) {
            return null;
        }
        PacketGroup _group = null;

        if (state == 5) {
            return _group;
        }

        try {
            _group = CacheRegistry.getItem(_gid);

            if (isStopped()) {
                return null;
            }

            if (_group == null) {
                Bounded _evictd_group = findEvictionRecord(_gid, 1);

                if (isStopped()) {
                    return null;
                }

                if (_evictd_group != null) {

                    _group = (PacketGroup) _evictd_group;
                } else {
                    try {
                        PacketGroup _loaded = sessionStore.readSession(_gid);

                        if (isStopped()) {
                            return null;
                        }

                        if (_loaded != null) {
                            _group = _loaded;
                        }
                    } catch (ClientException _guard_ex) {
                    }
                }

                if (_group != null) {
                    CacheRegistry.addItem(
                            _group);
                }
            }
        } catch (Exception _ex) {
        }

        return _group;
    }

    /**
     * The key and kind come from the item's getCapacity() and getCount(), the same pair
     * findEvictionRecord searches by and flushCache dispatches on; the result of put is not
     * checked.
     */
    private synchronized void queueRecord(Bounded _eviction_ready_item) {
        if (state == 5) {
            return;
        }
        evictQueue.put(
                _eviction_ready_item.getCapacity(),
                _eviction_ready_item.getCount(),
                _eviction_ready_item);
    }

    /**
     * Returns null for id -1, when disabled or closed, and on any exception. Otherwise a page
     * still waiting in the write queue is returned before the page store is read, and nothing is
     * added to the registry here.
     */
    private synchronized CachedPacket loadPageFromStore(int _nid) {
        if (isStopped()) {
            return null;
        }
        CachedPacket _musr_profile = null;

        if (state == 5 || _nid == -1) {
            return _musr_profile;
        }
        try {
            _musr_profile = (CachedPacket) findWriteRecord(_nid);

            if (isStopped()) {
                return null;
            }

            if (_musr_profile != null) {
                return _musr_profile;
            }

            try {
                _musr_profile = pageStore.read(_nid);

                if (isStopped()) {
                    return null;
                }

            } catch (ClientException _guard_ex) {
            }
        } catch (Exception _ex) {
        }

        return _musr_profile;
    }

    /**
     * Passes both key and kind to evictQueue.find and unwraps the value of the returned TimedRef,
     * giving null when find returns null.
     */
    private synchronized Bounded findEvictionRecord(
            int _hash_modulus, int _apply_restore) {

        Bounded _restoring_field = null;
        TimedRef _guard_invoke = null;

        if ((_guard_invoke = evictQueue.find(
                _hash_modulus, _apply_restore))
                != null) {

            _restoring_field = (Bounded) _guard_invoke.value;
        }

        return _restoring_field;
    }

    /**
     * Searched by key alone, since queuePage is the only caller that fills this queue and always
     * uses kind 0.
     */
    private synchronized Bounded findWriteRecord(int _locality_upd_dir) {
        Bounded _candidate = null;
        TimedRef _cycle_ref = null;

        if ((_cycle_ref = writeQueue.find(_locality_upd_dir))
                != null) {
            _candidate = (Bounded) _cycle_ref.value;
        }

        return _candidate;
    }
}// End of class

/*
 * Persists client cache data in four record stores and runs a background thread that writes queued
 * entries out to them. Writes go into one of two ring buffers: headers from storeItem go into
 * pendingQueue, bound for pointStore, and packets, records and index entries go into activeQueue,
 * keyed by key plus type 1, 2 or 3, bound for sessionStore. Keyed reads check the matching queue
 * and then the record store; all of them except getItem first try GlobalCache and add any hit from
 * the queue or store to it. The field state drives everything: 0 after init, 1 after start or
 * setReady, 2 to 4 as the worker's rotating phases, 5 when disabled and 6 once closed. The
 * expected call order is init, open, start, then reads and writes, then close.
 */
package net.belralia.platform.javame.storage;

import java.util.Date;

import net.belralia.client.CacheArrays;
import net.belralia.client.CacheIndex;
import net.belralia.client.CachedPacket;
import net.belralia.client.ClientConfig;
import net.belralia.client.PointWrapper;
import net.belralia.client.RingBuffer;
import net.belralia.client.Stats;
import net.belralia.client.TimedSlot;
import net.belralia.client.caching.CacheEntry;
import net.belralia.client.caching.CacheListener;
import net.belralia.client.caching.CacheStore;
import net.belralia.client.caching.GlobalCache;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PupHeader;
import net.belralia.client.comms.protocol.pup.PupRecord;
import net.belralia.shared.ClientException;

public class StorageSys implements Runnable, CacheStore {
   /**
    * Priority given to each new worker thread created in startThread.
    */
   private int priority;
   private CacheListener listener;
   private RmsStorage mainStore;
   private GroupStore groupStore;
   private PointStore pointStore;
   private PacketRecordStore sessionStore;
   /**
    * Holds PupHeader entries from storeItem until drainPendingQueue writes them to pointStore; its
    * capacity is ClientConfig.itemLimit.
    */
   private RingBuffer pendingQueue;
   /**
    * Holds packets (type 1), records (type 2) and index entries (type 3) until flushActive writes
    * them to sessionStore; its capacity is ClientConfig.idleSeconds, which isQueueHalfFull also
    * uses.
    */
   private RingBuffer activeQueue;
   /**
    * The running loop checks that it is still this thread, so once stopThread nulls the field, the
    * old thread leaves its loop on its next check even if the interrupt is missed.
    */
   private volatile Thread worker;
   private volatile boolean stopped;
   /**
    * Written from several threads and read by the worker without a lock, hence volatile; see the
    * overview for the value meanings.
    */
   private volatile int state;
   /**
    * Snapshot array of eight values: free and total heap, then count and size for the group,
    * session and point stores in that order.
    */
   private long[] memStats;
   
   /**
    * Initializes the storage system.
    * 
    * dbName - name passed to the main store
    * threadPriority - storage thread priority
    * maxSize - size limit passed to the main store
    * cacheListener - receives storage events
    */
   public final void init(String dbName, int threadPriority, long maxSize, CacheListener cacheListener) {
       priority = threadPriority;
       listener = cacheListener;
       mainStore = new RmsStorage(this, "BiNuMS", dbName, maxSize);
       groupStore = new GroupStore(this, ClientConfig.bufferSizeLarge, "BiNuGS");
       pointStore = new PointStore(this, ClientConfig.cacheSizeLarge, "BiNuPS");
       sessionStore = new PacketRecordStore(this, ClientConfig.tileCacheSize, "BiNuSS");
       memStats = new long[8];
       // Starting as stopped lets the first startThread call create the worker; state 0 makes
       // close a no-op until start has run.
       stopped = true;
       state = 0;
   }
   
   /**
    * Checks if this object is closed.
    */
   public final boolean isClosed() {
       boolean result = false;
       // State 6 is set only by close, so a disabled store (state 5) is not closed.
       if (state == 6) {
           result = true;
       }
       return result;
   }
   
   /**
    * Gets runtime memory statistics and record store counts and sizes.
    */
   public final synchronized long[] getMemoryStats() {
       // While disabled, the last snapshot is returned unchanged; the same array instance is
       // returned on every call, so the values a caller holds change on later calls.
       if (state != 5) {
           long freeMemory = Runtime.getRuntime().freeMemory();
           long totalMemory = Runtime.getRuntime().totalMemory();
           // Each store is refreshed before its public count and size fields are copied, so the
           // snapshot reflects the stores at call time.
           groupStore.refresh();
           sessionStore.refresh();
           pointStore.refresh();
           memStats[0] = freeMemory;
           memStats[1] = totalMemory;
           memStats[2] = groupStore.count;
           memStats[3] = groupStore.size;
           memStats[4] = sessionStore.count;
           memStats[5] = sessionStore.size;
           memStats[6] = pointStore.count;
           memStats[7] = pointStore.size;
       }
       return memStats;
   }
   
   /**
    * Returns the value of mainStore.getCreatedTime as is; this and the next few methods only
    * forward to mainStore.
    */
   public final long getMainStoreBytes() {
       return mainStore.getCreatedTime();
   }
   
   public final long getMainStoreFree() {
       return mainStore.getModifiedTime();
   }
   
   public final long getMainStoreTotal() {
       return mainStore.getExpiryTime();
   }
   
   public final int[] getMainStoreStats() {
       return mainStore.getIndexes();
   }
   
   public final void syncMainStore() {
       mainStore.touch();
   }
   
   /**
    * Opens the main store.
    */
   public final synchronized void open() throws ClientException {
       boolean opened;
       // A failed open raises code -9, the same code start uses when a record store fails to open.
       if (!(opened = mainStore.open())) {
           throw new ClientException(-9);
       }
       int mainType;
       // The main store's count is published as Stats.storageType; values 13 and 11 keep existing
       // data, and any other value runs flushAll.
       Stats.storageType = mainType = mainStore.getCount();
       int needsFlush = 1;
       if (mainType == 13 || mainType == 11) {
           needsFlush = 0;
       }
       if (needsFlush != 0) {
           flushAll();
       }
   }
   
   /**
    * Opens the record stores and starts the background thread.
    */
   public final void start() throws ClientException {
       // Both queues are rebuilt on every start, so anything queued before is discarded.
       pendingQueue = new RingBuffer(ClientConfig.itemLimit);
       activeQueue = new RingBuffer(ClientConfig.idleSeconds);
       boolean groupOk;
       // Stores open in the order group, point, session, and each one that opens notifies the
       // listener even if a later one fails.
       if (groupOk = groupStore.open()) {
           listener.onGroupReady();
       }
       boolean pointOk;
       if (pointOk = pointStore.open()) {
           listener.onPointReady();
       }
       boolean sessionOk;
       if (sessionOk = sessionStore.open()) {
           listener.onSessionReady();
       }
       // Only when all three stores open does the state become 1 and the worker start; otherwise
       // nothing is started and -9 is thrown.
       if (groupOk && pointOk && sessionOk) {
           state = 1;
           startThread();
           listener.onAllReady();
       }
       else {
           throw new ClientException(-9);
       }
   }
   
   /**
    * Pauses loop execution.
    */
   public final void disable() {
       // In state 5 the worker loop keeps sleeping but runs no phase, queue writes are ignored and
       // reads return null; setReady restores state 1.
       state = 5;
   }
   
   /**
    * Performs various cleanup tasks based on a mode.
    */
   public final synchronized void cleanup(int mode) {
       // The worker is stopped before the caches and queues are cleared and restarted afterwards;
       // on a closed store it stays stopped.
       stopThread();
       if (isClosed()) {
           return;
       }
       // Mode 0 resets the global cache and pools and flushes all three stores; 1 clears packets
       // and the point side; 2 clears slots and the session side; 3 does both 1 and 2; any other
       // mode only restarts the worker.
       switch (mode) {
       case 0:
           GlobalCache.resetAll();
           ObjectPools.clearPools();
           flushPointStoreAll();
           break;
       case 1:
           GlobalCache.clearPackets();
           flushPending();
           break;
       case 2:
           GlobalCache.clearAllSlots();
           flushSessionAndPending();
           break;
       case 3:
           GlobalCache.clearPackets();
           flushPending();
           GlobalCache.clearAllSlots();
           flushSessionAndPending();
           break;
       }
       startThread();
   }
   
   /**
    * Sets the state to ready.
    */
   public final synchronized void setReady() {
       state = 1;
   }
   
   /**
    * Closes the storage system and stops the messaging loop.
    */
   public final synchronized void close(boolean force) {
       // Close before start does nothing; otherwise state becomes 6 first, so concurrent calls
       // that check shouldAbort return early while the stores are being shut.
       if (state == 0) {}
       else {
           state = 6;
           try {
               stopThread();
               groupStore.reset();
               pointStore.reset();
               sessionStore.close(force);
               // The force flag is passed to sessionStore.close and also selects recordMiss over
               // recordEviction on the main store.
               if (force) {
                   mainStore.recordMiss();
               }
               else {
                   mainStore.recordEviction();
               }
           }
           catch (Exception ignored) {}
       }
   }
   
   /**
    * Closes the main store.
    */
   public final void compact() {
       mainStore.closeStore();
   }
   
   /**
    * Passes two range values to the main store.
    */
   public final void setRange(double min, double max) {
       mainStore.setRatio(min, max);
   }
   
   /**
    * Reads main storage stats.
    */
   public final long[] getStats() {
       return mainStore.getStatsPair();
   }
   
   /**
    * Receives main cache state events.
    */
   public final synchronized void handleEvent(int eventType, long elapsed) {
       // Event 2 runs flushAll, 3 handles only the session store, 4 only the point store, and any
       // other event runs flushAll only if the main store's last update is at least cacheExpiryMs
       // old.
       if (eventType == 2) {
           flushAll();
       }
       else if (eventType == 3) {
           deleteSessionStore();
       }
       else if (eventType == 4) {
           existsPointStore();
       }
       else {
           Date lastUpdated;
           long age;
           // For example, with cacheExpiryMs at 3600000 and a last update 7200000 ms ago, age
           // 7200000 is not below the limit, so flushAll runs; a null last-update date skips the
           // flush.
           if ((lastUpdated = mainStore.getLastUpdated()) != null && (age = new Date().getTime() - lastUpdated.getTime()) >= ClientConfig.cacheExpiryMs) {
               flushAll();
           }
       }
       // The elapsed value reaches setMaxSize for every event type, after any flush.
       mainStore.setMaxSize(elapsed);
   }
   
   private void startThread() {
       // The stopped check means repeated calls do not create a second worker.
       if (stopped) {
           worker = new Thread(this, "StorageThread");
           worker.setPriority(priority);
           stopped = false;
           worker.start();
       }
   }
   
   private void stopThread() {
       if (!stopped) {
           // Stopped is set before the interrupt so that the sleeping loop, when woken, sees it
           // and returns.
           stopped = true;
           try {
               worker.interrupt();
           }
           catch (Exception ignored) {}
           finally {
               worker = null;
           }
       }
   }
   
   /**
    * The main thread loop.
    */
   public void run() {
       // Each pass runs one phase and then sleeps 250 ms; phases rotate 2, 3, 4, so each phase
       // comes round about every 750 ms plus its own work time.
       while (!stopped && worker == Thread.currentThread()) {
           try {
               if (state != 5) {
                   // Runs on every pass unless disabled, whichever phase follows.
                   CacheArrays.trim();
               }
               // State 1, after start or setReady, enters the rotation at phase 2.
               if (state == 1) {
                   state = 2;
               }
               switch (state) {
               case 2:
                   processIdle();
                   state = 3;
                   break;
               case 3:
                   trimActive();
                   state = 4;
                   break;
               case 4:
                   drainPending();
                   state = 2;
                   break;
               }
               // Refreshes the memory snapshot on every pass.
               getMemoryStats();
               if (!stopped) {
                   // A closed store or a stop request ends the thread here rather than sleeping
                   // again.
                   if (!shouldAbort()) {
                       try {
                           Thread.sleep(250);
                       }
                       catch (InterruptedException ignored) {}
                       if (!stopped) {
                           continue;
                       }
                       return;
                   }
                   return;
               }
               return;
           }
           catch (OutOfMemoryError e) {
               // Errors, including running out of memory, are reported and the loop goes straight
               // to its next pass without sleeping.
               listener.onError(e);
           }
           catch (Exception e2) {
               listener.onError(e2);
           }
       }
   }
   
   /**
    * Drains the group store only when GlobalCache holds at least 25 raw entries; the GlobalCache
    * class lock is held throughout so the cache does not change meanwhile.
    */
   private synchronized void processIdle() {
       try {
           synchronized (GlobalCache.getSelfClass()) {
               int rawCount;
               if ((rawCount = GlobalCache.getRawCount()) >= 25) {
                   Stats.cycleCount++;
                   long startTime = System.currentTimeMillis();
                   int drained = groupStore.drain();
                   long removed = System.currentTimeMillis() - startTime;
                   Stats.cycleTime += removed;
                   // A nonzero drained count is passed to the main store's setMaxEntries; the time
                   // taken is added to Stats.cycleTime.
                   if (drained != 0) {
                       mainStore.setMaxEntries(drained);
                   }
               }
           }
       }
       catch (ClientException e) {
           listener.onError(e);
       }
   }
   
   private synchronized boolean isQueueHalfFull() {
       int size;
       // The threshold is half of idleSeconds, the activeQueue capacity, rounded down: with 41 the
       // queue counts as half full at 20 entries.
       if ((size = activeQueue.getSize()) >= ClientConfig.idleSeconds >> 1) {
           return true;
       }
       return false;
   }
   
   private synchronized void trimActive() {
       try {
           int size;
           if ((size = activeQueue.getSize()) > 0) {
               // Normally up to maxPlayers entries are written per pass; a queue at least half
               // full is written in full, as with capacity 40 and 25 queued, where the limit
               // becomes 25.
               int limit = ClientConfig.maxPlayers;
               if (isQueueHalfFull()) {
                   limit = size;
               }
               Stats.gcCount++;
               long startTime = System.currentTimeMillis();
               flushActive(limit);
               // Collection runs right after the writes, and its time is counted in Stats.gcTime.
               System.gc();
               long removed = System.currentTimeMillis() - startTime;
               Stats.gcTime += removed;
           }
       }
       catch (OutOfMemoryError e) {
           listener.onError(e);
       }
       catch (ClientException e2) {
           listener.onError(e2);
       }
   }
   
   /**
    * Removes entries one at a time and routes each by type to sessionStore; an entry of another
    * type, or one whose write returns 0, is removed without being counted.
    */
   private synchronized int flushActive(int limit) throws ClientException {
       int result = 0;
       int count = 0;
       boolean done = false;
       while (!done) {
           int written = 0;
           CacheEntry entry;
           if ((entry = (CacheEntry) activeQueue.remove()) != null) {
               switch (entry.type()) {
               case 1:
                   written = sessionStore.writePacket((CachedPacket) entry);
                   break;
               case 2:
                   written = sessionStore.writePage((PupRecord) entry);
                   break;
               case 3:
                   written = sessionStore.writeEntry((CacheIndex) entry);
                   break;
               }
           }
           if (written != 0) {
               ++count;
           }
           if (shouldAbort()) {
               break;
           }
           // The loop ends when the queue is empty, the count of successful writes reaches the
           // limit, or the store has been closed.
           done |= activeQueue.isEmpty() | count == limit;
       }
       // Session indexes are saved only when at least one write succeeded.
       if (count != 0) {
           result = count;
           sessionStore.saveIndexes();
       }
       // A failed session store raises -124 after the indexes are saved, even if some writes
       // succeeded.
       if (sessionStore.isFailed()) {
           throw new ClientException(-124);
       }
       return result;
   }
   
   private synchronized void drainPending() {
       try {
           Stats.drainCount++;
           long startTime = System.currentTimeMillis();
           // Pending headers are written first, then collection runs; only the drain itself is
           // timed into Stats.drainTime.
           drainPendingQueue();
           long removed = System.currentTimeMillis() - startTime;
           Stats.drainTime += removed;
           System.gc();
       }
       catch (OutOfMemoryError e) {
           listener.onError(e);
       }
       catch (ClientException e2) {
           listener.onError(e2);
       }
   }
   
   /**
    * Writes pending headers to pointStore, stopping when the queue is empty, retryCount headers
    * have been stored, the byte total equals spriteCacheSize, or the store is closed.
    */
   private synchronized int drainPendingQueue() throws ClientException {
       int result = 0;
       int limit = ClientConfig.retryCount;
       int limitBytes = ClientConfig.spriteCacheSize;
       int count = 0;
       int totalBytes = 0;
       boolean done = false;
       while (!done) {
           int payloadBytes = 0;
           CacheEntry entry;
           // Entries that are not PupHeader are removed without being stored.
           if ((entry = (CacheEntry) pendingQueue.remove()) != null && entry instanceof PupHeader) {
               PupHeader header = (PupHeader) entry;
               payloadBytes = pointStore.store(header);
           }
           if (payloadBytes != 0) {
               totalBytes += payloadBytes;
               ++count;
           }
           if (shouldAbort()) {
               break;
           }
           done |= pendingQueue.isEmpty() | count == limit | totalBytes == limitBytes;
       }
       if (count != 0) {
           result = count;
           // The point store is drained once after the batch rather than after each header, and an
           // over-limit store then raises -144.
           pointStore.drain();
       }
       if (pointStore.isOverLimit()) {
           throw new ClientException(-144);
       }
       return result;
   }
   
   public final synchronized void setListenerEntries(int pageSize) {
       mainStore.setPageSize(pageSize);
   }
   
   /**
    * Compacts the main record store.
    */
   public final synchronized void compactMainStore() {
       mainStore.compact();
   }
   
   /**
    * Used by cleanup mode 0: flushes the group store, marks the main store dirty, then clears and
    * flushes the point side and then the session side.
    */
   private synchronized void flushPointStoreAll() {
       flushGroupStore();
       mainStore.markDirty();
       flushPending();
       flushSessionAndPending();
   }
   
   private synchronized void flushSessionAndPending() {
       // Clearing the queue before the flush means entries still queued are discarded, not
       // written.
       activeQueue.clear();
       flushSessionStore();
       mainStore.recordMiss();
   }
   
   private synchronized void flushPending() {
       pendingQueue.clear();
       flushPointStore();
   }
   
   /**
    * The return values of the three calls are not used; the main store is marked reset after all
    * three.
    */
   private synchronized void flushAll() {
       existsGroupStore();
       deleteSessionStore();
       existsPointStore();
       mainStore.markReset();
   }
   
   /**
    * These flush helpers do nothing on a closed store and ignore ClientException, so the caller
    * cannot tell whether a flush happened.
    */
   private synchronized void flushGroupStore() {
       try {
           if (shouldAbort()) {
               return;
           }
           groupStore.flush();
       }
       catch (ClientException ignored) {}
   }
   
   private synchronized void flushSessionStore() {
       try {
           if (shouldAbort()) {
               return;
           }
           sessionStore.flush();
       }
       catch (ClientException ignored) {}
   }
   
   private synchronized void flushPointStore() {
       try {
           if (shouldAbort()) {
               return;
           }
           pointStore.flush();
       }
       catch (ClientException ignored) {}
   }
   
   private synchronized boolean existsGroupStore() {
       return StorageBase.loadClass("BiNuGS");
   }
   
   private synchronized boolean existsPointStore() {
       boolean loaded;
       return loaded = StorageBase.loadClass("BiNuPS");
   }
   
   /**
    * Besides the store-name call, this also records a miss on the main store.
    */
   private synchronized boolean deleteSessionStore() {
       boolean loaded = StorageBase.loadClass("BiNuSS");
       mainStore.recordMiss();
       return loaded;
   }
   
   public final void closeStore() {
       mainStore.persist();
   }
   
   public final boolean hasMainStore() {
       return mainStore.isValid();
   }
   
   public final void resetMainStore() {
       mainStore.resetCounters();
   }
   
   public final int[][] getMainStoreTable() {
       return mainStore.readIndex();
   }
   
   public final void setMainStoreTable(final int[][] array) {
       mainStore.writeIndex(array);
   }
   
   /**
    * Each of these counters returns 0 both on a closed store and when the store throws, so 0 alone
    * does not mean empty.
    */
   public final synchronized long getGroupStoreCount() {
       long result = 0L;
       try {
           if (shouldAbort()) {
               return 0L;
           }
           result = groupStore.getCount();
       }
       catch (ClientException ignored) {}
       return result;
   }
   
   public final synchronized long getGroupStoreFree() {
       long result = 0L;
       try {
           if (shouldAbort()) {
               return 0L;
           }
           result = groupStore.getBytes();
       }
       catch (ClientException ignored) {}
       return result;
   }
   
   public final synchronized long getSessionStoreCount() {
       long result = 0L;
       try {
           if (shouldAbort()) {
               return 0L;
           }
           result = sessionStore.getCount();
       }
       catch (ClientException ignored) {}
       return result;
   }
   
   public final synchronized long getSessionStoreFree() {
       long result = 0L;
       try {
           if (shouldAbort()) {
               return 0L;
           }
           result = sessionStore.getBytes();
       }
       catch (ClientException ignored) {}
       return result;
   }
   
   private boolean shouldAbort() {
       // Only state 6 aborts; a disabled store does not.
       if (isClosed()) {
           return true;
       }
       return false;
   }
   
   public final synchronized void storeItem(PupHeader header) {
       if (state != 5) {
           // Headers are queued under their own key with type 0 and later written by
           // drainPendingQueue; when disabled the header is ignored.
           pendingQueue.add(header.key, 0, header);
       }
   }
   
   public final synchronized PupHeader getItem(int key) {
       if (state != 5) {
           // Unlike getPointWrapper, this does not consult GlobalCache or add the result to it.
           return findPoint(key);
       }
       return null;
   }
   
   /**
    * Looks in GlobalCache first, then the pending queue and point store; a header found only in
    * the latter is added to GlobalCache, and key -1 yields null.
    */
   public final synchronized PointWrapper getPointWrapper(int key) {
       if (shouldAbort()) {
           return null;
       }
       PointWrapper wrapper = null;
       if (state != 5) {
           PupHeader header = null;
           if (key != -1) {
               try {
                   header = GlobalCache.findPacket(key);
                   if (shouldAbort()) {
                       return null;
                   }
                   if (header == null && (header = findPoint(key)) != null) {
                       if (shouldAbort()) {
                           return null;
                       }
                       wrapper = new PointWrapper(header);
                       GlobalCache.addPacket(header);
                   }
               }
               catch (Exception ex) {}
           }
           // Also covers a GlobalCache hit and the case where an exception came after a header was
           // found.
           if (header != null && wrapper == null) {
               wrapper = new PointWrapper(header);
           }
       }
       return wrapper;
   }
   
   /**
    * Merges a partial record into the stored one and queues the result; an unknown key is queued
    * as is only when its offset is 0, and is not stored when the offset is nonzero.
    */
   public final synchronized void storeRecord(PupRecord record) {
       if (shouldAbort()) {
           return;
       }
       if (state != 5) {
           PupRecord existing;
           if ((existing = getRecord(record.key)) == null) {
               boolean hasOffset;
               if (record.offset != 0) {
                   hasOffset = true;
               }
               else {
                   hasOffset = false;
               }
               if (!hasOffset) {
                   storeCached((CacheEntry) record);
                   return;
               }
           }
           else {
               PupRecord object;
               PupRecord record2 = object = existing;
               PupRecord record3 = record;
               // The merged array must reach offset plus incoming length: an existing length of 10
               // with offset 8 and 5 incoming values needs 13, so a 13-element array gets the old
               // 10 values and then the new ones at 8 to 12.
               int needed = record3.offset + record3.data.length;
               try {
                   if (record2.data.length < needed) {
                       int[] grown = new int[needed];
                       System.arraycopy(record2.data, 0, grown, 0, record2.data.length);
                       System.arraycopy(record3.data, 0, grown, record3.offset, record3.data.length);
                       record2.data = grown;
                   }
                   else {
                       // When the existing array is long enough, the incoming values overwrite it
                       // in place from the offset.
                       System.arraycopy(record3.data, 0, record2.data, record3.offset, record3.data.length);
                   }
               }
               catch (OutOfMemoryError e) {
                   OutOfMemoryError outOfMemoryError;
                   outOfMemoryError = e;
                   throw outOfMemoryError;
               }
               storeCached((CacheEntry) object);
           }
       }
   }
   
   /**
    * Looks in GlobalCache raw entries, then activeQueue type 2, then sessionStore.readPage; a
    * record from the queue or store is added to GlobalCache.
    */
   public final synchronized PupRecord getRecord(int key) {
       if (shouldAbort()) {
           return null;
       }
       PupRecord record = null;
       if (state != 5) {
           try {
               record = GlobalCache.findRaw(key);
               if (shouldAbort()) {
                   return null;
               }
               if (record == null) {
                   CacheEntry entry = lookup(key, 2);
                   if (shouldAbort()) {
                       return null;
                   }
                   if (entry == null) {
                       try {
                           entry = sessionStore.readPage(key);
                           if (shouldAbort()) {
                               return null;
                           }
                       }
                       catch (ClientException e) {}
                   }
                   if (entry != null) {
                       GlobalCache.addRaw(record = (PupRecord) entry);
                   }
               }
           }
           catch (Exception ex) {}
       }
       return record;
   }
   
   /**
    * Same lookup order as getRecord but for type 3 entries and the GlobalCache glyph entries.
    */
   public final synchronized CacheIndex getEntry(int key) {
       if (shouldAbort()) {
           return null;
       }
       CacheIndex index = null;
       if (state != 5) {
           try {
               index = GlobalCache.findGlyphEntry(key);
               if (shouldAbort()) {
                   return null;
               }
               if (index == null) {
                   CacheEntry entry = lookup(key, 3);
                   if (shouldAbort()) {
                       return null;
                   }
                   if (entry != null) {
                       (index = (CacheIndex) entry).getSize();
                   }
                   else {
                       try {
                           CacheIndex read = sessionStore.readEntry(key);
                           if (shouldAbort()) {
                               return null;
                           }
                           if (read != null) {
                               index = read;
                           }
                       }
                       catch (ClientException e) {}
                   }
                   if (index != null) {
                       GlobalCache.addGlyphEntry(index);
                   }
               }
           }
           catch (Exception ex) {}
       }
       return index;
   }
   
   /**
    * The GlobalCache copy is removed under the GlobalCache class lock so reads fall through to the
    * queued version.
    */
   public final synchronized void storeEntry(boolean retry, CacheIndex entry) {
       if (state != 5) {
           synchronized (GlobalCache.getSelfClass()) {
               GlobalCache.removeGlyphEntry(entry.key);
           }
           boolean added;
           // When the queue refuses the entry and retry is set, one queued entry is removed to
           // make room; that removed entry is not written to the session store.
           if (!(added = activeQueue.add(entry.key, 3, entry)) && retry) {
               activeQueue.remove();
               activeQueue.add(entry.key, 3, entry);
           }
       }
   }
   
   /**
    * Removes the packet from GlobalCache, then queues it under its own key and type.
    */
   public final synchronized void storeCached(CachedPacket packet) {
       if (state != 5) {
           GlobalCache.removeEntry(packet);
           storeCached((CacheEntry) packet);
       }
   }
   
   /**
    * Same lookup order as getRecord but for type 1 packets and the GlobalCache packet entries.
    */
   public final synchronized CachedPacket getGroup(int key) {
       if (shouldAbort()) {
           return null;
       }
       CachedPacket packet = null;
       if (state != 5) {
           try {
               packet = GlobalCache.getEntry(key);
               if (shouldAbort()) {
                   return null;
               }
               if (packet == null) {
                   CacheEntry entry = lookup(key, 1);
                   if (shouldAbort()) {
                       return null;
                   }
                   if (entry != null) {
                       packet = (CachedPacket) entry;
                   }
                   else {
                       try {
                           CachedPacket read = sessionStore.readPacket(key);
                           if (shouldAbort()) {
                               return null;
                           }
                           if (read != null) {
                               packet = read;
                           }
                       }
                       catch (ClientException e) {}
                   }
                   if (packet != null) {
                       GlobalCache.addEntry(packet);
                   }
               }
           }
           catch (Exception ex) {}
       }
       return packet;
   }
   
   private synchronized void storeCached(final CacheEntry entry) {
       if (state != 5) {
           // The result of add is not checked, so a refused entry is not reported.
           activeQueue.add(entry.key(), entry.type(), entry);
       }
   }
   
   /**
    * The pending queue is checked before the point store, so a header still waiting to be written
    * wins over the stored copy; key -1 yields null.
    */
   private synchronized PupHeader findPoint(int key) {
       if (shouldAbort()) {
           return null;
       }
       PupHeader header = null;
       if (state != 5 && key != -1) {
           try {
               header = (PupHeader) lookupPending(key);
               if (shouldAbort()) {
                   return null;
               }
               if (header != null) {
                   return header;
               }
               try {
                   header = pointStore.lookup(key);
                   if (shouldAbort()) {
                       return null;
                   }
               }
               catch (ClientException e) {}
           }
           catch (Exception ex) {}
       }
       return header;
   }
   
   private synchronized CacheEntry lookup(int key, int type) {
       CacheEntry entry = null;
       final TimedSlot slot;
       // Matches on both key and type because the active queue holds three kinds of entry that can
       // share a key.
       if ((slot = activeQueue.getByKeys(key, type)) != null) {
           entry = (CacheEntry) slot.payload;
       }
       return entry;
   }
   
   private synchronized CacheEntry lookupPending(int key) {
       CacheEntry entry = null;
       final TimedSlot slot;
       // Matches on key alone, since the pending queue holds headers queued with type 0.
       if ((slot = pendingQueue.getByKey(key)) != null) {
           entry = (CacheEntry) slot.payload;
       }
       return entry;
   }
}

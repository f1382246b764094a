/*
 * Keeps one cache entry in an RMS record store with three fixed records: record 1 holds the entry
 * itself, record 2 its counters, and record 3 the block data that callers pass in. Every read and
 * write goes through one 392-byte buffer wrapped by a single PacketReader, and most methods that
 * touch it are synchronized. The constructor opens or creates the store and throws code -9 if that
 * fails. After that, mutators change the in-memory entry, and most of them rewrite record 1
 * straight away through saveCache.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.RecordStore;

import net.belralia.client.PacketReader;
import net.belralia.client.caching.CacheEntry;
import net.belralia.client.caching.CacheStorage;
import net.belralia.shared.CacheException;

public final class RecordStoreCache extends RecordStoreBase implements CacheStorage{

    /**
     * In-memory copy of the cache state; the getters read it directly and saveRecords serializes
     * it into record 1.
     */
    private CacheEntry entry;
    private PacketReader writer;
    private byte[] buffer;
    private boolean reset;

    public RecordStoreCache(StorageSys sys, String rsName, String propFile, long overhead) throws CacheException {
        super(sys,0, rsName);
        entry = new CacheEntry(propFile, overhead);
        // All three records are read into and written from this buffer, so a record longer than
        // 392 bytes cannot be read back into it.
        buffer = new byte[392];
        // The writer wraps the same buffer, so encoding and decoding both act on the bytes that
        // getRecord last filled or that setRecord will send.
        writer = new PacketReader(buffer);
        // openStore catches its own exceptions and reports failure as false, and that false
        // becomes code -9 here.
        if (!openStore()) {
            throw new CacheException(-9);
        }
    }
    //
    // Check if the cache is ready for operations.
    // For RMS caches this is always true.
    //
    public final boolean isReady() {
        return true;
    }

    //
    // Check if the cache can be written to. An RMS store
    // is always write enabled.
    //
    public final boolean isWritable() {
        return true;
    }

    //
    // Try to open the storage.
    //
    public final void open() throws CacheException {
        if (!openStore()) {
            throw new CacheException(-9);
        }
    }

    //
    // If the storage was newly created this should return true.
    // A newly created storage is simply an empty storage.
    //
    public final boolean isReset() {
        // Set only when openStore deleted and rebuilt a store whose record 1 lacked the marker; a
        // store that was just created leaves it false.
        return reset;
    }

    /**
     * These getters forward to the in-memory entry without touching the record store, so they also
     * show changes that have not been saved yet.
     */
    public final long getSize() {
        return entry.getOffset();
    }

    public final long getLastAccess() {
        return entry.getTimestamp();
    }

    public final long getTotal() {
        return entry.getSourceSize();
    }

    public final int getCount() {
        return entry.getGeneration();
    }

    public final int getLimit() {
        return entry.getTotalSize();
    }

    public final boolean isFull() {
        return entry.isReady();
    }

    public final int getIndex() {
        return entry.getShift();
    }

    public final byte getFlag() {
        return entry.getKind();
    }

    public final int getLevel() {
        return entry.getFlagBits();
    }

    /**
     * setLevel, setIndex and putRecord change only the in-memory entry; the values reach record 1
     * on the next call that runs saveCache, such as flush or commit.
     */
    public final void setLevel(int level) {
        entry.setPendingCount(level);
    }


    public final synchronized void setIndex(int index) {
        entry.setShift(index);
    }

    public final synchronized void putRecord(long size, byte count, int index) {
        entry.setSource(size,count, index);
    }

    public final synchronized void flush() {
        try {
            // Any exception here is caught and dropped, so the caller cannot tell whether record 1
            // was rewritten.
            entry.markLoaded();
            saveCache();
        } catch (Exception e) {
        }

    }

    public final synchronized void commit(boolean force) {
        try {
            System.currentTimeMillis();
            entry.commitSize();
            saveCache();
            System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    public final synchronized void close() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final synchronized void storeEntry(int index) {
        try {
            entry.addExtra(index);
            saveCache();
        } catch (Exception e) {
        }
    }

    public final synchronized void sync() {
        try {
            entry.resetCounts();
            saveCache();
        } catch (Exception e) {
        }
    }

    public final synchronized void removeEntry(int delta) {
        try {
            entry.setGeneration(delta);
            saveCache();
        } catch (Exception e) {
        }
    }

    /**
     * Writes only the counters to record 2; record 1 is left as it is.
     */
    public final synchronized void saveState() {
        try {
            writeCounter(recordStore);
        } catch (Exception e) {
        }
    }

    public final synchronized void setRange(double x, double y) {
        try {
            entry.setBounds(x, y);
            saveCache();
        } catch (Exception e) {
        }
    }

    public final long[] getStats() {
        // The bounds come back as a two-element array, x first and then y.
        long[] lon = new long[]{entry.getBoundX(), entry.getBoundY()};
        return lon;
    }

    public final synchronized boolean writeRecords(int[][] buffer) {
        boolean ret = false;
        try {
            // The blocks are encoded into the shared buffer and stored as record 3; the method
            // returns false if either step throws.
            entry.writeBlocks(buffer, writer);
            recordStore.setRecord(3, this.buffer, 0, writer.getLength());
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    public final boolean isEmpty() {
        return entry.isDiscarded();
    }

    public final void clearAll() {
        entry.discard();
    }

    public final synchronized boolean readRecords(int[][] buffer) {
        boolean ret = false;
        try {
            writer.reset();
            // An empty record 3, as initRecords leaves it, reads as length 0; the caller's array
            // is then left untouched, yet the call still returns true.
            int len = recordStore.getRecord(3, this.buffer, 0);
            if (len > 0) {
                entry.readBlocks(buffer, writer);
            }
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    private boolean openStore() {
        boolean ret = false;
        try {
            reset = false;
            // One-element out parameter: when openOrCreateStore sets it, the store is initialised
            // as new instead of loaded.
            boolean[] flags = new boolean[1];
            recordStore = RecordStoreBase.openOrCreateStore(storeName, flags);
            if (flags[0]) {
                ret = initStore();
            } else {
                writer.reset();
                int len = recordStore.getRecord(1, this.buffer, 0);
                // The first int of record 1 is compared with a fixed marker; an empty record or
                // any other value means the content is not recognised.
                int prefix = writer.readInt();
                // A valid cache store starts record 1 with this marker
                if ((len != 0) && (prefix == 28031984)) {
                    // Try to load the cache
                    ret = loadRecords(recordStore);
                    // When record 2 is empty the counters are rewritten, but ret stays false, so
                    // the constructor or open still raises -9.
                    if (!ret) {
                        writeCounter(recordStore);
                    }
                } else {
                    // A store that is not recognised is closed, deleted and recreated empty, then
                    // initialised as if new.
                    reset = true;
                    recordStore.closeRecordStore();
                    RecordStoreBase.deleteStore(storeName);
                    recordStore = RecordStore.openRecordStore(storeName, true);
                    ret = initStore();
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    private boolean initStore () {
        boolean ret = false;
        // initRecords throws rather than returning false, so a failure leaves initStore by
        // exception and openStore catches it.
        initRecords(recordStore);
        writeCounter(recordStore);
        ret = true;
        return ret;
    }

    private void saveCache() throws Exception {
        saveRecords(recordStore);
    }

    private boolean initRecords(RecordStore rs) {
        boolean ret = false;
        try {
            // Three empty records are added in order; a fresh RMS store numbers records from 1, so
            // any other id fails with -109, which the catch below turns into -14.
            byte[] bytes = new byte[]{};
            int id = rs.addRecord(bytes, 0, bytes.length);
            if (id != 1) {
                throw new CacheException (-109);
            }
            id = rs.addRecord(bytes, 0, bytes.length);
            if (id != 2) {
                throw new CacheException (-109);
            }
            id = rs.addRecord(bytes, 0, bytes.length);
            if (id != 3) {
                throw new CacheException (-109);
            }
            saveRecords(rs);
            ret = true;
        } catch(Exception ex) {
            throw new CacheException(-14);
        }
        return ret;
    }

    private boolean loadRecords(RecordStore rs) throws Exception {
        boolean ret = false;
        try {
            writer.reset();
            // After the reset, record 1 is read again from its start so that entry.readFrom
            // decodes it through the rewound writer.
            rs.getRecord(1, buffer, 0);
            entry.readFrom(writer);
            // The result depends only on record 2: an empty counters record makes the load report
            // false.
            ret = readCounter(rs);
        } catch(Exception ex) {
            throw ex;
        }
        return ret;
    }

    private void saveRecords(RecordStore rs) throws Exception {
        try {
            entry.writeTo(writer);
            rs.setRecord(1, buffer, 0, writer.getLength());
        } catch(Exception ex) {
            throw ex;
        }
    }

    protected final void handleError (Exception ex) {
    }

    private boolean readCounter(RecordStore rs) throws Exception {
        boolean ret = false;
        try {
            writer.reset();
            int len = rs.getRecord(2, buffer, 0);
            if (len != 0) {
                entry.readCounters(writer);
                ret = true;
            }
        } catch(Exception ex) {
            throw ex;
        }
        return ret;
    }

    private void writeCounter(RecordStore rs) {
        try {
            entry.writeCounters(writer);
            rs.setRecord(2, buffer, 0, writer.getLength());
        } catch(Exception ex) {
            // Any failure, including an RMS one, becomes code -11 carrying the original message.
            throw new CacheException(-11,ex.getMessage());
        }
    }



}

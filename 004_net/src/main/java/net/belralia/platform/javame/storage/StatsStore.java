/*
 * Persists one CacheEntry in a record store with three fixed records: record 1 holds the entry's
 * main fields and must begin with a fixed marker int, record 2 holds its config, and record 3
 * holds an int table. The constructor opens or creates the store right away and throws -9 on
 * failure. Most mutating methods change the entry and then rewrite record 1 through persist, and
 * any exception there is swallowed. All three records pass through the same 392-byte buffer and
 * its writer, and most methods that use them are synchronized on the store.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.RecordStore;

import net.belralia.client.ByteBuffer;
import net.belralia.client.caching.CacheEntry;
import net.belralia.client.caching.CacheEntryData;
import net.belralia.shared.BufferException;

public final class StatsStore
extends StoreBase implements CacheEntryData {
    /**
     * The in-memory state; every getter reads from it, not from the store.
     */
    private CacheEntry entry;
    private ByteBuffer writer;
    private byte[] buffer;
    private boolean created;

    /**
     * Fails with code -9 when openOrCreate cannot open, load or rebuild the store.
     */
    public StatsStore(StorageSys storage, String name, String key, long startTime) throws BufferException {
        super(storage, 0, name);
        this.entry = new CacheEntry(key, startTime);
        this.buffer = new byte[392];
        this.writer = new ByteBuffer(this.buffer);
        if (!this.openOrCreate()) {
            throw new BufferException(-9);
        }
    }

    /**
     * The store is already opened by the constructor, so open and reset only report success.
     */
    public final boolean open() {
        return true;
    }

    public final boolean reset() {
        return true;
    }

    /**
     * Reopens the store the same way the constructor does, with the same -9 failure.
     */
    public final void load() throws BufferException {
        if (!this.openOrCreate()) {
            throw new BufferException(-9);
        }
    }

    /**
     * True only when openOrCreate last found an existing store with a bad marker or an empty first
     * record and rebuilt it.
     */
    public final boolean isReady() {
        return this.created;
    }

    public final long getChecksum() {
        return this.entry.getStartTime();
    }

    public final long getOffset() {
        return this.entry.getLastAccess();
    }

    public final long getLength() {
        return this.entry.getExpiry();
    }

    public final int getCount() {
        return this.entry.getCount();
    }

    public final int getFlags() {
        return this.entry.getSize();
    }

    public final boolean isCompressed() {
        return this.entry.isFlagged();
    }

    public final int getType() {
        return this.entry.getLevel();
    }

    public final byte getKind() {
        return this.entry.getKind();
    }

    public final int getSlot() {
        return this.entry.getSlot();
    }

    public final void evict(int value) {
        this.entry.setOffset(value);
    }

    public final synchronized void markUsed(int level) {
        this.entry.setLevel(level);
    }

    public final synchronized void store(long time, byte kind, int value) {
        this.entry.update(time, kind, value);
    }

    /**
     * Marks the entry dirty and rewrites record 1; failures are ignored.
     */
    public final synchronized void flush() {
        try {
            this.entry.markDirty();
            this.persist();
        }
        catch (Exception error) {
        }
    }

    /**
     * Commits the entry and rewrites record 1 but leaves the record store open; shutdown is what
     * closes it.
     */
    public final synchronized void close(boolean keepData) {
        try {
            System.currentTimeMillis();
            this.entry.commit();
            this.persist();
            System.currentTimeMillis();
        }
        catch (Exception error) {
        }
    }

    public final synchronized void shutdown() {
        try {
            this.recordStore.closeRecordStore();
        }
        catch (Exception error) {
        }
    }

    public final synchronized void setCount(int count) {
        try {
            this.entry.setCount(count);
            this.persist();
        }
        catch (Exception error) {
        }
    }

    public final synchronized void resetStats() {
        try {
            this.entry.reset();
            this.persist();
        }
        catch (Exception error) {
        }
    }

    public final synchronized void touch(int offset) {
        try {
            this.entry.addOffset(offset);
            this.persist();
        }
        catch (Exception error) {
        }
    }

    /**
     * Rewrites only the config in record 2 from the current entry.
     */
    public final synchronized void compact() {
        try {
            this.saveEntries(this.recordStore);
        }
        catch (Exception error) {
        }
    }

    public final synchronized void resize(double x, double y) {
        try {
            this.entry.setBounds(x, y);
            this.persist();
        }
        catch (Exception error) {
        }
    }

    public final long[] getKeys() {
        return new long[]{this.entry.getMinX(), this.entry.getMinY()};
    }

    /**
     * Writes the table into record 3 and returns whether that succeeded; any failure gives false.
     */
    public final boolean contains(int[][] table) {
        boolean saved = false;
        try {
            this.entry.writeTable(table, this.writer);
            this.recordStore.setRecord(3, this.buffer, 0, this.writer.getWritePos());
            saved = true;
        }
        catch (Exception error) {
        }
        return saved;
    }

    public final boolean isDirty() {
        return this.entry.isExpired();
    }

    public final void release() {
        this.entry.markExpired();
    }

    /**
     * Reads record 3 into the table; an empty record is still reported as success without reading
     * anything, and any exception gives false.
     */
    public final synchronized boolean matches(int[][] table) {
        boolean loaded = false;
        try {
            this.writer.reset();
            int length = this.recordStore.getRecord(3, this.buffer, 0);
            if (length > 0) {
                this.entry.readTable(table, this.writer);
            }
            loaded = true;
        }
        catch (Exception error) {
        }
        return loaded;
    }

    /**
     * StoreBase.openStore reports through isNew[0] whether the store was just made. A new store is
     * initialized. An existing one is reused only if record 1 is non-empty and begins with the
     * marker; otherwise it is deleted, recreated and initialized. Any exception makes the result
     * false.
     */
    private boolean openOrCreate() {
        boolean opened = false;
        try {
            this.created = false;
            boolean[] isNew = new boolean[1];
            this.recordStore = StoreBase.openStore(this.name, isNew);
            if (isNew[0]) {
                opened = this.initialize();
            } else {
                // Rewinding the writer makes readInt start at the first bytes of the record that
                // getRecord just put into buffer.
                this.writer.reset();
                int length = this.recordStore.getRecord(1, this.buffer, 0);
                int marker = this.writer.readInt();
                // A valid store starts with this marker value; otherwise it is rebuilt.
                if (length != 0 && marker == 28031984) {
                    opened = this.loadRecords(this.recordStore);
                    // An empty config record makes loadRecords return false; the config is then
                    // rewritten from the entry, and the method still returns false.
                    if (!opened) {
                        this.saveEntries(this.recordStore);
                    }
                } else {
                    this.created = true;
                    this.recordStore.closeRecordStore();
                    StoreBase.deleteStore(this.name);
                    this.recordStore = RecordStore.openRecordStore(this.name, true);
                    opened = this.initialize();
                }
            }
        }
        catch (Exception error) {
        }
        return opened;
    }

    /**
     * Returns true whenever both steps finish; their failures are thrown instead and caught by
     * openOrCreate.
     */
    private boolean initialize() {
        this.initRecords(this.recordStore);
        this.saveEntries(this.recordStore);
        return true;
    }

    /**
     * Exceptions are rethrown without being declared, so each public caller decides; all of them
     * currently ignore them.
     */
    private void persist() {
        try {
            this.saveRecords(this.recordStore);
        }
        catch (Exception error) {
            throw rethrow(error);
        }
    }

    /**
     * A new store must hand out ids 1, 2 and 3 for the three empty records. Any failure here,
     * including a wrong id, is replaced by BufferException -14, so the -109 codes never leave this
     * method.
     */
    private boolean initRecords(RecordStore recordStore) {
        boolean initialized = false;
        try {
            byte[] empty = new byte[]{};
            int recordId = recordStore.addRecord(empty, 0, empty.length);
            if (recordId != 1) {
                throw new BufferException(-109);
            }
            recordId = recordStore.addRecord(empty, 0, empty.length);
            if (recordId != 2) {
                throw new BufferException(-109);
            }
            recordId = recordStore.addRecord(empty, 0, empty.length);
            if (recordId != 3) {
                throw new BufferException(-109);
            }
            // Record 1 is filled from the entry right away.
            this.saveRecords(recordStore);
            initialized = true;
        }
        catch (Exception error) {
            throw rethrow(new BufferException(-14));
        }
        return initialized;
    }

    /**
     * Loads the entry's main fields from record 1, then its config from record 2; the result is
     * that of loadEntries.
     */
    private boolean loadRecords(RecordStore recordStore) {
        boolean loaded = false;
        try {
            this.writer.reset();
            recordStore.getRecord(1, this.buffer, 0);
            this.entry.readFrom(this.writer);
            loaded = this.loadEntries(recordStore);
        }
        catch (Exception error) {
            throw rethrow(error);
        }
        return loaded;
    }

    private void saveRecords(RecordStore recordStore) {
        try {
            this.entry.writeTo(this.writer);
            recordStore.setRecord(1, this.buffer, 0, this.writer.getWritePos());
        }
        catch (Exception error) {
            throw rethrow(error);
        }
    }

    /**
     * Does nothing, so errors passed here are dropped.
     */
    protected final void onError(Exception error) {
    }

    /**
     * Returns false when record 2 is empty, which makes openOrCreate write the config from the
     * entry.
     */
    private boolean loadEntries(RecordStore recordStore) {
        boolean loaded = false;
        try {
            this.writer.reset();
            int length = recordStore.getRecord(2, this.buffer, 0);
            if (length != 0) {
                this.entry.readConfig(this.writer);
                loaded = true;
            }
        }
        catch (Exception error) {
            throw rethrow(error);
        }
        return loaded;
    }

    private void saveEntries(RecordStore recordStore) {
        try {
            try {
                this.entry.writeConfig(this.writer);
                recordStore.setRecord(2, this.buffer, 0, this.writer.getWritePos());
            }
            catch (Exception error) {
                // Any failure becomes code -11 and keeps the original message.
                throw new BufferException(-11, error.getMessage());
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

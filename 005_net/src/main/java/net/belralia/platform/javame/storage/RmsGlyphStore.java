/*
 * Persists raw PUP packets from ResourceCache into an RMS record store and reloads them on open.
 * Record 1 is an index holding the count and ids of the data records, and each data record is a
 * serialized GlyphRecord of up to 50 packets. open either loads the index and every listed record
 * back into ResourceCache or builds a fresh store. isValid appends packets not yet marked ready to
 * the current record and starts new records as they fill, and clear rebuilds the store empty. One
 * 2048-byte buffer, wrapped by a PacketBuffer, is shared for reading and writing both the index
 * and the data records.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.PacketBuffer;
import net.belralia.client.caching.IndexStore;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.caching.ResourceCache;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class RmsGlyphStore extends BaseRecordStore implements IndexStore
{
    /**
     * Ids of the data records in creation order, mirrored into record 1 by writePending; it holds
     * at most 256.
     */
    private int[] pendingIds;
    private int pendingCount;
    /**
     * Slot of the last id in pendingIds, -1 when empty.
     */
    private int pendingTop;
    /**
     * Record currently being filled; writeRecord always writes to this id, and it starts at 2
     * because record 1 is the index.
     */
    private int recordId;
    private byte[] buffer;
    /**
     * Set when pendingIds gains an id not yet written to record 1.
     */
    private boolean dirty;
    private PacketBuffer writer;
    
    public RmsGlyphStore(final StorageSys system, final int limit, final String id) {
        super(system, limit, id);
        this.sys = system;
        this.name = id;
        this.limit = limit;
    }
    
    public final boolean open() {
        boolean result = false;
        try {
            this.resetState();
            // When sys.isOpen() is true, an existing store is deleted so that the branch below
            // builds a new one.
            if (BaseRecordStore.storeExists(this.name) && this.sys.isOpen()) {
                BaseRecordStore.deleteStore(this.name);
            }
            if (BaseRecordStore.storeExists(this.name)) {
                this.store = RecordStore.openRecordStore(this.name, false);
                try {
                    // loadStore either returns true or throws, so the recovery branch below runs
                    // only after loading has run out of memory.
                    result = this.loadStore(this.store);
                }
                catch (OutOfMemoryError oome) {
                    result = false;
                }
                if (!result) {
                    // The stored glyphs could not be loaded, so the store is recreated empty
                    this.recordId = 2;
                    this.pendingCount = 0;
                    this.pendingTop = -1;
                    this.dirty = false;
                    BaseRecordStore.closeStore(this.store);
                    BaseRecordStore.deleteStore(this.name);
                    // initStore requires the new store to hand out ids 1 and 2.
                    this.store = RecordStore.openRecordStore(this.name, true);
                    result = this.initStore(this.store);
                }
            }
            else {
                this.store = RecordStore.openRecordStore(this.name, true);
                result = this.initStore(this.store);
            }
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        return result;
    }
    
    public final boolean clear() {
        boolean result = false;
        try {
            // On abort nothing is deleted and false is returned.
            if (this.isAborted()) {
                return false;
            }
            this.resetState();
            BaseRecordStore.closeStore(this.store);
            BaseRecordStore.deleteStore(this.name);
            this.store = RecordStore.openRecordStore(this.name, true);
            result = this.initStore(this.store);
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        return result;
    }
    
    /**
     * The flag is ignored; the record store is always closed.
     */
    public final void setEnabled(final boolean enabled) {
        try {
            BaseRecordStore.closeStore(this.store);
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
    }
    
    public final int isValid() {
        int n = 0;
        try {
            // Nothing is persisted until ResourceCache reports ready; the result is the number of
            // packets written.
            if (ResourceCache.isReady()) {
                n = this.persistGlyphs(this.store);
            }
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        return n;
    }
    
    private void resetState() {
        // The buffers are allocated once and reused across open and clear; only the id list is
        // zeroed.
        if (this.buffer == null) {
            this.buffer = new byte[2048];
        }
        if (this.writer == null) {
            this.writer = new PacketBuffer(this.buffer);
        }
        if (this.pendingIds == null) {
            this.pendingIds = new int[256];
        }
        else {
            for (int i = 0; i < this.pendingIds.length; ++i) {
                this.pendingIds[i] = 0;
            }
        }
        this.pendingCount = 0;
        this.pendingTop = -1;
        this.dirty = false;
        this.recordId = 2;
    }
    
    private boolean isAborted() {
        if (this.sys.isAborted()) {
            return true;
        }
        return false;
    }
    
    /**
     * Appends each cached packet from index getTotal()+1 through getUsage() that is not yet ready
     * to the current record. It writes the record and opens a new one when needed, and writes
     * again at the final index. The result is how many packets were appended.
     */
    private int persistGlyphs(final RecordStore store) {
        int recordSize = 0;
        try {
            // RMS returns null for a record with no data, such as a freshly added one, so the
            // record then loads empty.
            final byte[] data = store.getRecord(this.recordId);
            GlyphRecord record = new GlyphRecord(this.recordId);
            record.load(data, (data != null) ? data.length : 0);
            if (this.isAborted()) {
                return 0;
            }
            final int start = ResourceCache.getTotal() + 1;
            int usage = ResourceCache.getUsage();
            if (this.isAborted()) {
                return 0;
            }
            // remaining is 0 for the record read from the store, so the first packet appended to
            // it always grows its exact-size data array.
            int remaining = 0;
            int lastDone = -1;
            // E.g. total 10 and usage 13 visit indices 11, 12 and 13; if start exceeds usage the
            // loop is skipped and evict receives -1.
            int i = start;
            while (i <= usage) {
                // A full record, or the last packet, gets written out and a new record started
                newRecord: {
                    // Full means at least 1024 data bytes or 50 entries; the last index also
                    // triggers a write here, before its own packet is appended.
                    if (record.dataLength < 1024 && i != usage) {
                        if (record.count != 50) {
                            break newRecord;
                        }
                    }
                    this.writeRecord(record, store);
                    // A new record is added only while the store has room and the run is not
                    // aborted; otherwise the loop stops with lastDone at the current index.
                    if (!this.isFull() && !this.isAborted()) {
                        final byte[] empty = new byte[0];
                        // recordId moves to the new record only after the old one has been
                        // written, since writeRecord always targets recordId.
                        this.recordId = store.addRecord(empty, 0, empty.length);
                        this.addPending(this.recordId);
                        (record = new GlyphRecord(this.recordId)).load(empty, 0);
                        // The fresh record gets a 1024-byte data area, so packets can be appended
                        // without immediate growth.
                        record.data = new byte[1024];
                        remaining = record.data.length - record.dataLength;
                    }
                    else {
                        lastDone = i;
                        break;
                    }
                }
                final PUPRawPacket pupRawPacket = ResourceCache.getRawPacket(i);
                if (pupRawPacket != null && !pupRawPacket.ready) {
                    final byte[] bytes = pupRawPacket.getBytes();
                    final ByteBuf buffer = PoolRegistry.acquireBuffer();
                    buffer.setBytes(bytes);
                    // The packet id is peeked from the raw bytes through a pooled ByteBuf that is
                    // released straight away.
                    final int packetId = buffer.peekBits(16, 4);
                    PoolRegistry.releaseBuffer(buffer);
                    if (this.isAborted()) {
                        break;
                    }
                    // Growth adds the larger of the packet size and 256 bytes. With 300 bytes
                    // used, none free and a 100-byte packet, data grows to 556 bytes, the packet
                    // lands at offset 300 and 156 bytes remain.
                    if (bytes.length > remaining) {
                        final int grow = (bytes.length > 256) ? bytes.length : 256;
                        final byte[] grown = new byte[record.dataLength + grow];
                        System.arraycopy(record.data, 0, grown, 0, record.dataLength);
                        record.data = grown;
                    }
                    final int dataLength = record.dataLength;
                    System.arraycopy(bytes, 0, record.data, dataLength, bytes.length);
                    record.dataLength += bytes.length;
                    remaining = record.data.length - record.dataLength;
                    record.addEntry(packetId, dataLength, bytes.length);
                    // Marking the packet ready keeps a later pass from storing it again.
                    pupRawPacket.ready = true;
                    ++recordSize;
                }
                // The final index always writes the current record, even if no packet was appended
                // for it.
                if (i == usage) {
                    this.writeRecord(record, store);
                }
                lastDone = i;
                ++i;
            }
            // lastDone is passed to ResourceCache.evict, and the index record is rewritten only if
            // new data records were added.
            ResourceCache.evict(lastDone);
            if (this.dirty) {
                this.writePending();
            }
            // A full store is reported as -106 after the packets that fit have been saved.
            if (this.isFull()) {
                throw new ProtocolException(-106);
            }
            return recordSize;
        }
        catch (ProtocolException pex) {
            PUPPacket.throwWithContext(pex, "GlyphStoreManager.persistGlyphs");
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        return recordSize;
    }
    
    /**
     * Serializes in the layout GlyphRecord.load reads: a header int of 4 + 12 * count + 4, the
     * count, the triples, then dataLength data bytes. E.g. 3 entries and 500 data bytes write a
     * header of 44 and 544 bytes in all into record recordId.
     */
    private void writeRecord(final GlyphRecord record, final RecordStore store) throws ProtocolException, RecordStoreException {
        try {
            this.writer.reset();
            this.writer.writeInt(4 + 12 * record.count + 4);
            this.writer.writeInt(record.count);
            for (int n = record.count * 3, i = 0; i < n; i += 3) {
                this.writer.writeInt(record.entries[i]);
                this.writer.writeInt(record.entries[i + 1]);
                this.writer.writeInt(record.entries[i + 2]);
            }
            this.writer.writeBytes(record.data, 0, record.dataLength);
        }
        catch (OutOfMemoryError oome) {
            throw oome;
        }
        catch (Exception ex) {
            // Any exception from the writer becomes code -101; OutOfMemoryError is rethrown
            // unchanged.
            throw new ProtocolException(-101, ex.getMessage());
        }
        store.setRecord(this.recordId, this.buffer, 0, this.writer.getWriteOffset());
    }
    
    /**
     * Registers a new data record id for the index; the 257th id fails with -105.
     */
    private void addPending(final int n) throws ProtocolException {
        if (this.pendingCount == 256) {
            throw new ProtocolException(-105);
        }
        this.pendingIds[++this.pendingTop] = n;
        ++this.pendingCount;
        this.dirty = true;
    }
    
    /**
     * Rewrites record 1 with the id count followed by each id. It reuses the shared buffer, so it
     * must not run while a data record is being serialized there.
     */
    private void writePending() {
        try {
            this.writer.reset();
            this.writer.writeInt(this.pendingCount);
            for (int i = 0; i < this.pendingCount; ++i) {
                this.writer.writeInt(this.pendingIds[i]);
            }
            this.store.setRecord(1, this.buffer, 0, this.writer.getWriteOffset());
            this.dirty = false;
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
    }
    
    /**
     * A new store must hand out ids 1 and 2. Record 1 becomes the index, and record 2, the value
     * recordId holds after a reset, is listed as the first data record and written into the index
     * at once.
     */
    private boolean initStore(final RecordStore store) {
        boolean result = false;
        try {
            final byte[] record = new byte[0];
            if (store.addRecord(record, 0, record.length) != 1) {
                throw new ProtocolException(-110);
            }
            result = true;
            if (store.addRecord(record, 0, record.length) != 2) {
                throw new ProtocolException(-111);
            }
            this.addPending(this.recordId);
            this.writePending();
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        return result;
    }
    
    /**
     * Reads the id list from record 1 and then each listed record through loadRecord. It leaves
     * recordId at the last id so new packets are appended to that record, and passes the total
     * packets restored to setCapacity.
     */
    private boolean loadStore(final RecordStore store) {
        boolean result = false;
        try {
            final int recordSize = store.getRecordSize(1);
            // An index larger than the shared buffer is not read at all; the store keeps no listed
            // records and this still counts as success.
            if (recordSize <= 2048) {
                this.writer.reset();
                store.getRecord(1, this.buffer, 0);
                // The writer reads back from the start of the buffer that getRecord just filled.
                this.pendingCount = this.writer.readInt();
                this.pendingTop = -1;
                for (int i = 0; i < this.pendingCount; ++i) {
                    this.pendingIds[++this.pendingTop] = this.writer.readInt();
                }
                int loaded = 0;
                for (int j = 0; j < this.pendingCount; ++j) {
                    // Each data record overwrites the buffer, and loadRecord copies what it needs
                    // before the next read.
                    this.writer.reset();
                    final int n = this.pendingIds[j];
                    loaded += this.loadRecord(this.buffer, n, store.getRecord(n, this.buffer, 0));
                    if (j == this.pendingCount - 1) {
                        this.recordId = n;
                    }
                }
                this.sys.setCapacity(loaded);
            }
            result = true;
        }
        catch (Exception ex) {
            this.handleError(ex);
        }
        return result;
    }
    
    /**
     * Turns each nonzero-size entry of one record back into a PUPRawPacket and puts it in
     * ResourceCache under its id. Each packet is marked ready because it is already stored.
     * Returns how many packets were restored.
     */
    private int loadRecord(final byte[] array, final int id, final int length) {
        int loaded = 0;
        try {
            final GlyphRecord record = new GlyphRecord(id);
            record.load(array, length);
            for (int i = record.count * 3, j = 0; j < i; j += 3) {
                final ByteBuf buffer = PoolRegistry.acquireBuffer();
                try {
                    final int packetId = record.entries[j];
                    final int offset = record.entries[j + 1];
                    final int size = record.entries[j + 2];
                    if (size != 0) {
                        final byte[] bytes = new byte[size];
                        System.arraycopy(record.data, offset, bytes, 0, size);
                        buffer.setBytes(bytes);
                        final PUPRawPacket packet = PUPRawPacket.make(buffer, bytes.length);
                        packet.ready = true;
                        ResourceCache.storePacket(packetId, packet);
                        ++loaded;
                    }
                }
                finally {
                    // The pooled buffer is returned even when making or storing the packet throws.
                    PoolRegistry.releaseBuffer(buffer);
                }
            }
        }
        catch (ProtocolException ex) {
            this.handleError(ex);
        }
        return loaded;
    }
    
    /**
     * RMS exception types are checked before their RecordStoreException parent, so each gets its
     * own code. Only the generic branch sets a message, so for RMS errors the shared object keeps
     * whatever message it already had.
     */
    protected final void handleError(final Exception ex) {
        if (ex instanceof ProtocolException) {
            throw sneakyThrow(ex);
        }
        final ProtocolException d = PoolRegistry.protocolError;
        int error;
        if (ex instanceof RecordStoreNotOpenException) {
            error = -103;
        }
        else if (ex instanceof RecordStoreFullException) {
            error = -105;
        }
        else if (ex instanceof InvalidRecordIDException) {
            error = -104;
        }
        else if (ex instanceof RecordStoreException) {
            error = -102;
        }
        else {
            error = -102;
            String message = ex.getMessage();
            if (message == null || message.trim().length() == 0) {
                message = "GlyphStoreException";
            }
            d.setMessage(message);
        }
        d.setCode(error);
        throw sneakyThrow(d);
    }
    
    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T)t;
    }
}

/*
 * Saves cached protocol packets to a record store and restores them into PacketCache on open.
 * Record 1 is an index: an int count followed by the int ids of the data records. Each data record
 * holds a count and (id, offset, length) int triples, followed by the packet bytes. open loads the
 * index and replays every stored packet into PacketCache, and recreates the store when loading
 * fails. countPackets then appends packets not yet stored, filling the current record and starting
 * new ones as records fill, and saves the index when records were added. Other errors become
 * ProtocolExceptions through handleError.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.ByteStream;
import net.belralia.client.caching.BufferPool;
import net.belralia.client.caching.PacketCache;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class GlyphStore extends AbstractRecordStore {
    /**
     * Id of the data record that new packets are appended to. It starts at 2, the first data
     * record.
     */
    private int currentRecordId;
    /**
     * Ids of the data records in creation order, at most 256. lastSlot is the index of the last
     * used cell and recordCount is the number of ids held.
     */
    private int[] recordIds;
    private int recordCount;
    private int lastSlot;
    /**
     * Set when a record id is added, and cleared once the index is written back to record 1.
     */
    private boolean dirty;
    /**
     * Shared 2048-byte scratch area. stream reads and writes it, and it carries both the index and
     * each data record's serialised form.
     */
    private byte[] buffer;
    private ByteStream stream;

    public GlyphStore(StorageSys storageSys, int maxSize, String storeName) {
        super(storageSys, maxSize, storeName);
    }

    public final boolean open() {
        boolean opened = false;

        try {
            // resetState must run first so that buffer, stream and recordIds exist before
            // loadIndex uses them.
            this.resetState();
            if (storeExists(this.storeName)) {
                this.recordStore = RecordStore.openRecordStore(this.storeName, false);

                try {
                    opened = this.loadIndex(this.recordStore);
                } catch (OutOfMemoryError e) {
                    // Silently handle OutOfMemoryError during index loading
                } catch (Exception e) {
                    // A damaged index is recreated below
                    opened = false;
                }

                // A failed load, including running out of memory, discards the whole store and
                // starts again with an empty index that lists data record 2.
                if (!opened) {
                    this.currentRecordId = 2;
                    this.recordCount = 0;
                    this.lastSlot = -1;
                    this.dirty = false;
                    closeStore(this.recordStore);
                    deleteStore(this.storeName);
                    this.recordStore = RecordStore.openRecordStore(this.storeName, true);
                    opened = this.initStore(this.recordStore);
                }
            } else {
                this.recordStore = RecordStore.openRecordStore(this.storeName, true);
                opened = this.initStore(this.recordStore);
            }
        } catch (Exception e) {
            this.handleError(e);
        }

        return opened;
    }

    public final boolean reset() {
        boolean recreated = false;

        try {
            // Returns false without touching the store once the storage system is closed.
            // Otherwise every stored packet is lost and the store is rebuilt empty.
            if (this.isClosed()) {
                return false;
            }

            this.resetState();
            closeStore(this.recordStore);
            deleteStore(this.storeName);
            this.recordStore = RecordStore.openRecordStore(this.storeName, true);
            recreated = this.initStore(this.recordStore);
        } catch (Exception e) {
            this.handleError(e);
        }

        return recreated;
    }

    public final void close() {
        try {
            closeStore(this.recordStore);
        } catch (Exception e) {
            this.handleError(e);
        }

    }

    public final int countPackets() {
        int stored = 0;

        try {
            // Writes only when PacketCache has packets, and returns how many packets were newly
            // stored by this call.
            if (PacketCache.hasPackets()) {
                stored = this.writePackets(this.recordStore);
            }
        } catch (Exception e) {
            this.handleError(e);
        }

        return stored;
    }

    private void resetState() {
        // Buffers are allocated once and reused across opens; only the record id table is cleared.
        if (this.buffer == null) {
            this.buffer = new byte[2048];
        }

        if (this.stream == null) {
            this.stream = new ByteStream(this.buffer);
        }

        if (this.recordIds == null) {
            this.recordIds = new int[256];
        } else {
            for(int idx = 0; idx < this.recordIds.length; ++idx) {
                this.recordIds[idx] = 0;
            }
        }

        this.recordCount = 0;
        this.lastSlot = -1;
        this.dirty = false;
        this.currentRecordId = 2;
    }

    private boolean isClosed() {
        if (this.storageSys.isClosed()) {
            return true;
        }
        return false;
    }

    private int writePackets(RecordStore store) {
        int packetCount = 0;

        try {
            // The current record is reloaded and parsed so that new packets are appended after
            // what it already holds.
            byte[] recordData = store.getRecord(this.currentRecordId);
            int recordLength = recordData != null ? recordData.length : 0;
            GlyphRecord record = new GlyphRecord(this.currentRecordId);
            record.parse(recordData, recordLength);

            if (this.isClosed()) {
                return 0;
            }

            // Only cache indexes after the last one recorded as stored are considered, up to the
            // newest in the cache.
            int packetId = PacketCache.getLastStoredIndex() + 1;
            int lastPacketId = PacketCache.getLastIndex();

            if (this.isClosed()) {
                return 0;
            }

            // Starts at 0, so the first packet appended to a reloaded record always takes the grow
            // path below.
            int remainingSpace = 0;
            int lastHandled = packetId - 1;

            for (int currentPacket = packetId; currentPacket <= lastPacketId; currentPacket++) {
                // Write out the current record and start a new one
                if (record.length >= 1024 || record.count == 50) {
                    this.writeRecordHeader(record, store);
                    // After a flush, writing stops once the store reaches its byte limit or the
                    // system closes. lastHandled then takes this packet's index, and the index
                    // record is still saved after the loop.
                    if (this.isFull() || this.isClosed()) {
                        lastHandled = currentPacket;
                        break;
                    }

                    // A new empty record is added only to obtain its id; it gets its bytes at the
                    // next flush. Adding the id marks the index dirty, and it throws -105 once 256
                    // records exist.
                    byte[] emptyData = new byte[0];
                    this.currentRecordId = store.addRecord(emptyData, 0, emptyData.length);
                    this.addRecordId(this.currentRecordId);
                    record = new GlyphRecord(this.currentRecordId);
                    record.parse(emptyData, 0);
                    // New records start with a 1024-byte data area, which matches the flush
                    // threshold, so remainingSpace becomes 1024.
                    record.data = new byte[1024];
                    remainingSpace = record.data.length - record.length;
                }

                PUPRawPacket packet = PacketCache.getPacket(currentPacket);
                // Missing packets and packets already stored, such as those replayed by open, are
                // skipped but still count as handled.
                if (packet != null && !packet.stored) {
                    byte[] packetBytes = packet.getBytes();
                    ByteBuf packetBuf = BufferPool.acquire();
                    packetBuf.setBytes(packetBytes);
                    // The id saved in the entry is a field read from the packet bytes by
                    // readField(16, 4). The pooled buffer goes back to the pool right after.
                    int glyphId = packetBuf.readField(16, 4);
                    BufferPool.release(packetBuf);

                    if (this.isClosed()) {
                        break;
                    }

                    // Growth copies the used bytes into an array larger by at least 256 bytes.
                    // With 300 bytes used and a 120-byte packet, the new array is 300 + 256 = 556,
                    // which leaves 136 bytes after the append.
                    if (packetBytes.length > remainingSpace) {
                        byte[] grown = new byte[record.length + Math.max(256, packetBytes.length)];
                        System.arraycopy(record.data, 0, grown, 0, record.length);
                        record.data = grown;
                    }

                    int offset = record.length;
                    System.arraycopy(packetBytes, 0, record.data, offset, packetBytes.length);
                    record.length += packetBytes.length;
                    remainingSpace = record.data.length - record.length;
                    record.addEntry(glyphId, offset, packetBytes.length);
                    packet.stored = true;
                    ++packetCount;
                }

                // The last packet in range forces a flush, so the record in progress is saved even
                // when it is not full.
                if (currentPacket == lastPacketId) {
                    this.writeRecordHeader(record, store);
                }

                lastHandled = currentPacket;
            }

            // Records progress so that the next call starts after lastHandled.
            PacketCache.setLastStoredIndex(lastHandled);
            if (this.dirty) {
                this.saveIndex();
            }

            // Reaching the limit after writing is reported as ProtocolException -106, which
            // handleError passes on unchanged.
            if (this.isFull()) {
                throw new ProtocolException(-106);
            }
        } catch (Exception e) {
            this.handleError(e);
        }

        return packetCount;
    }

    // Layout: total size, entry count, (id, offset, length) per entry, then the packet data
    private void writeRecordHeader(GlyphRecord record, RecordStore store) throws RecordStoreException, ProtocolException {
        try {
            this.stream.reset();
            // The first int is 4 + 12*count + 4, for example 44 for 3 entries. The packet bytes
            // follow the triples.
            this.stream.writeInt(4 + 3 * 4 * record.count + 4);
            this.stream.writeInt(record.count);

            for(int idx = 0; idx < 3 * record.count; idx += 3) {
                this.stream.writeInt(record.entries[idx]);
                this.stream.writeInt(record.entries[idx + 1]);
                this.stream.writeInt(record.entries[idx + 2]);
            }

            this.stream.writeBytes(record.data, 0, record.length);
        } catch (OutOfMemoryError e) {
            throw e;
        } catch (Exception e) {
            throw new ProtocolException(-101);
        }

        // The record is replaced with the bytes in buffer, so the header and data together must
        // fit in 2048 bytes.
        store.setRecord(this.currentRecordId, this.buffer, 0, this.stream.getLength());
    }

    private void addRecordId(int recordId) throws ProtocolException {
        if (this.recordCount == 256) {
            throw new ProtocolException(-105);
        }
        
        // The pre-increment keeps lastSlot pointing at the newest id.
        this.recordIds[++this.lastSlot] = recordId;
        ++this.recordCount;
        this.dirty = true;
    }

    private void saveIndex() {
        try {
            this.stream.reset();
            this.stream.writeInt(this.recordCount);
            
            for(int idx = 0; idx < this.recordCount; ++idx) {
                this.stream.writeInt(this.recordIds[idx]);
            }
            
            // The index is always record 1: an int count and then that many int ids, so 3 records
            // take 16 bytes. dirty is cleared only when the write succeeds.
            this.recordStore.setRecord(1, this.buffer, 0, this.stream.getLength());
            this.dirty = false;
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    private boolean initStore(RecordStore store) {
        boolean success = false;
        
        try {
            byte[] emptyData = new byte[0];
            
            // A freshly created store hands out ids from 1, so the index must get id 1 and the
            // first data record id 2. Any other id aborts with -110 or -111.
            int indexRecordId = store.addRecord(emptyData, 0, emptyData.length);
            if(indexRecordId != 1) {
                throw new ProtocolException(-110);
            }

            success = true;
            int firstDataRecordId = store.addRecord(emptyData, 0, emptyData.length);
            if(firstDataRecordId != 2) {
                throw new ProtocolException(-111);
            }
            
            // currentRecordId is 2 here, so the saved index lists the single data record 2.
            this.addRecordId(this.currentRecordId);
            this.saveIndex();
        } catch (Exception e) {
            this.handleError(e);
        }
        
        return success;
    }

    private boolean loadIndex(RecordStore store) {
        boolean loaded = false;
        
        try {
            int dataLen = 0;
            
            // The index is parsed only if it fits the 2048-byte buffer.
            if((dataLen = store.getRecordSize(1)) <= 2048) {
                // The stream is rewound before the record is copied into buffer, so parsing starts
                // at offset 0.
                this.stream.reset();
                store.getRecord(1, this.buffer, 0);
                
                this.recordCount = this.stream.readInt();
                this.lastSlot = -1;
                
                int idx;
                for(idx = 0; idx < this.recordCount; ++idx) {
                    this.recordIds[++this.lastSlot] = this.stream.readInt();
                }
                
                // Every listed record is replayed into PacketCache, and the last one becomes the
                // record that new packets are appended to.
                for(idx = 0; idx < this.recordCount; ++idx) {
                    this.stream.reset();
                    int recordId = this.recordIds[idx];
                    dataLen = store.getRecord(recordId, this.buffer, 0);
                    this.loadPackets(this.buffer, recordId, dataLen);
                    if(idx == this.recordCount - 1) {
                        this.currentRecordId = recordId;
                    }
                }
            }
            
            loaded = true;
        } catch (Exception e) {
            this.handleError(e);
        }
        
        return loaded;
    }

    private int loadPackets(byte[] recordData, int recordId, int dataLength) {
        int loadedPackets = 0;
        
        try {
            GlyphRecord record = new GlyphRecord(recordId);
            record.parse(recordData, dataLength);
            int entryEnd = record.count * 3;
            
            for(int idx = 0; idx < entryEnd; idx += 3) {
                int glyphId = record.entries[idx];
                int offset = record.entries[idx + 1];
                int length = record.entries[idx + 2];
                ByteBuf packetBuf = BufferPool.acquire();
                
                try {
                    // Zero-length entries are skipped. Each other entry's bytes are copied into a
                    // new array, rebuilt as a packet, marked stored so that writePackets will not
                    // write it again, and cached under the entry's id.
                    if(length != 0) {
                        byte[] packetBytes = new byte[length];
                        System.arraycopy(record.data, offset, packetBytes, 0, length);
                        packetBuf.setBytes(packetBytes);
                        PUPRawPacket packet = PUPRawPacket.fromBuffer(packetBuf, packetBytes.length);
                        packet.stored = true;
                        PacketCache.putPacket(glyphId, packet);
                        ++loadedPackets;
                    }
                } catch (ProtocolException e) {
                    throw e;
                } finally {
                    // The pooled buffer is returned whether the entry loads or throws.
                    BufferPool.release(packetBuf);
                }
            }
        } catch(ProtocolException e) {
            this.handleError(e);
        }
        
        return loadedPackets;
    }

    protected final void handleError(Exception e) {
        ProtocolException error;
        // ProtocolExceptions keep their own code. Every other exception is reported through the
        // shared BufferPool.storeError instance, with a code chosen by exception type.
        if (e instanceof ProtocolException) {
            throw sneakyThrow(e);
        }

        error = BufferPool.storeError;
        int code = -102;

        if(e instanceof RecordStoreNotOpenException) {
            code = -103;
        } else if(e instanceof RecordStoreFullException) {
            code = -105;
        } else if(e instanceof InvalidRecordIDException) {
            code = -104;
        } else if(e instanceof RecordStoreException) {
            code = -102;
        } else {
            // Only non-RecordStore exceptions set the message, using a fixed text when the message
            // is null or blank. For RecordStore exceptions the message the shared error already
            // holds is left unchanged.
            String message = null;
            if((message = e.getMessage()) == null || message.trim().length() == 0) {
                message = "GlyphStoreException";
            }
            error.setMessage(message);
        }

        error.setCode(code);
        throw sneakyThrow(error);
    }

    // Rethrows any exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked, so checked exceptions escape with no throws
        // clause. The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

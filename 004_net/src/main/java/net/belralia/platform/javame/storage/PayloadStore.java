/*
 * Stores serialized payload packets in one RMS record store and keeps an in-memory table that maps
 * each packet id to the record holding it. open() either reloads that table from an existing store
 * or creates a store whose first record is an empty one with id 1, the same id passed to
 * StoreBase.readPairs and writePairs. save() serializes a packet through PacketRouter into one
 * shared buffer and then overwrites or appends a record, and load() reads a record back into that
 * buffer and parses its header. Table changes reach the store only when flush() runs. Caught
 * exceptions leave as a BufferException through onError or are rethrown unchanged.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.ByteBuffer;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.HeaderCache;
import net.belralia.client.comms.PacketRouter;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.BufferException;

public final class PayloadStore
extends StoreBase implements HeaderCache {
    // Pairs of (packet id, record id) for the stored payloads.
    private short[] slots;
    /**
     * Byte area that slotWriter wraps, handed to StoreBase.readPairs and writePairs to serialize
     * the pair table.
     */
    private byte[] slotBytes;
    /**
     * Number of pairs in slots; saveEntry stops adding at 50, because 50 pairs use all 100 shorts.
     */
    private short slotCount;
    /**
     * Index of the last filled short in slots: -1 when empty, otherwise 2 * slotCount - 1, so a
     * new pair goes to lastSlot + 1 and lastSlot + 2.
     */
    private int lastSlot;
    private ByteBuffer slotWriter;
    /**
     * Single 25600-byte array that every save and load passes through; bufferWriter works over the
     * same array.
     */
    private byte[] buffer;
    private ByteBuffer bufferWriter;

    public PayloadStore(StorageSys storage, int storeIndex, String name) {
        super(storage, storeIndex, name);
    }

    /**
     * Returns true only if the store was opened or created and its table was loaded or started;
     * failures go to onError, which throws.
     */
    public final boolean open() {
        boolean opened = false;
        try {
            this.resetBuffers();
            // The existence check is made again below because the store may have been deleted here
            // when the storage asks for a reset, and then it must be created fresh.
            boolean exists = StoreBase.storeExists(this.name);
            if (exists) {
                if (this.storage.shouldReset()) {
                    StoreBase.deleteStore(this.name);
                }
            }
            if (StoreBase.storeExists(this.name)) {
                this.recordStore = RecordStore.openRecordStore(this.name, false);
                opened = this.loadRecords(this.recordStore);
            } else {
                this.recordStore = RecordStore.openRecordStore(this.name, true);
                opened = this.initRecords(this.recordStore);
            }
        }
        catch (Exception error) {
            this.onError(error);
        }
        return opened;
    }

    /**
     * Returns false and changes nothing while storage is disabled; otherwise it empties the table
     * and drops and recreates the store, so every saved payload is lost.
     */
    public final boolean reset() {
        boolean done = false;
        try {
            if (this.storage.isDisabled()) {
                return false;
            }
            this.resetBuffers();
            StoreBase.closeStore(this.recordStore);
            StoreBase.deleteStore(this.name);
            this.recordStore = RecordStore.openRecordStore(this.name, true);
            done = this.initRecords(this.recordStore);
        }
        catch (Exception error) {
            this.onError(error);
        }
        return done;
    }

    public final void close(boolean keepData) {
        try {
            StoreBase.closeStore(this.recordStore);
        }
        catch (Exception error) {
            this.onError(error);
        }
    }

    public final int save(PayloadPacket payloadPacket) {
        return this.saveEntry(this.recordStore, payloadPacket);
    }

    /**
     * Finds the record id in the table and returns null when the id is unknown or storage is
     * disabled; otherwise it builds a PayloadPacket for the id and lets PacketRouter fill it from
     * the buffer.
     */
    public final PayloadPacket load(int id) {
        try {
            PayloadPacket payloadPacket = null;
            try {
                int recordId = StoreBase.findPairValue(id, this.slots, this.slotCount);
                if (this.storage.isDisabled()) {
                    return null;
                }
                if (recordId != -1) {
                    this.recordStore.getRecord(recordId, this.buffer, 0);
                    payloadPacket = new PayloadPacket(id);
                    PacketRouter.readPacketHeader(this.bufferWriter, payloadPacket);
                }
            }
            catch (BufferException error) {
                throw error;
            }
            catch (Exception error) {
                this.onError(error);
            }
            return payloadPacket;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Allocates the arrays and writers once and after that only zeroes and rewinds them, so open
     * and reset reuse the same memory and leave the table empty.
     */
    private void resetBuffers() {
        if (this.buffer == null) {
            this.buffer = new byte[25600];
        }
        if (this.bufferWriter == null) {
            this.bufferWriter = new ByteBuffer(this.buffer);
        } else {
            this.bufferWriter.reset();
        }
        if (this.slots == null) {
            this.slots = new short[100];
        } else {
            int index = 0;
            while (index < this.slots.length) {
                this.slots[index] = 0;
                ++index;
            }
        }
        if (this.slotBytes == null) {
            this.slotBytes = new byte[200];
        } else {
            int index = 0;
            while (index < this.slotBytes.length) {
                this.slotBytes[index] = 0;
                ++index;
            }
        }
        if (this.slotWriter == null) {
            this.slotWriter = new ByteBuffer(this.slotBytes);
        } else {
            this.slotWriter.reset();
        }
        this.slotCount = 0;
        this.lastSlot = -1;
    }

    /**
     * Returns the number of bytes stored, or 0 when nothing was written. Example: id 7 is not yet
     * in a table of 3 pairs (lastSlot 5); addRecord returns r, slots[6] = 7, slots[7] = r,
     * lastSlot becomes 7 and slotCount 4.
     */
    private int saveEntry(RecordStore recordStore, PayloadPacket payloadPacket) {
        int saved = 0;
        try {
            int packetId = payloadPacket.packetId;
            int length = PacketRouter.writePacket(this.bufferWriter, payloadPacket);
            // A length of 0 means PacketRouter wrote nothing, so the store is left alone and 0 is
            // returned.
            if (length != 0) {
                int recordId = StoreBase.findPairValue(packetId, this.slots, this.slotCount);
                if (recordId != -1) {
                    recordStore.setRecord(recordId, this.buffer, 0, length);
                } else {
                    // The limit is checked before addRecord, so a full table never leaves behind a
                    // record it cannot point to.
                    if (this.slotCount == 50) {
                        throw new BufferException(-143);
                    }
                    recordId = recordStore.addRecord(this.buffer, 0, length);
                    // Both values are narrowed to short, the table's element type.
                    this.slots[++this.lastSlot] = (short)packetId;
                    this.slots[++this.lastSlot] = (short)recordId;
                    ++this.slotCount;
                }
                saved = length;
            }
        }
        catch (Exception error) {
            this.onError(error);
        }
        return saved;
    }

    /**
     * A new RMS store hands out record ids starting at 1; if the first empty record gets any other
     * id, code -145 is raised.
     */
    private boolean initRecords(RecordStore recordStore) {
        boolean created = false;
        try {
            byte[] empty = new byte[]{};
            int recordId = recordStore.addRecord(empty, 0, empty.length);
            if (recordId != 1) {
                throw new BufferException(-145);
            }
            created = true;
        }
        catch (Exception error) {
            this.onError(error);
        }
        return created;
    }

    public final void flush() {
        try {
            if (this.slotCount == 50) {
                throw new BufferException(-143);
            }
            StoreBase.writePairs(1, this.slotWriter, this.slotBytes, this.slots, this.slotCount, this.recordStore);
        }
        catch (Exception error) {
            this.onError(error);
        }
    }

    private boolean loadRecords(RecordStore recordStore) {
        boolean loaded = false;
        try {
            this.slotCount = StoreBase.readPairs(1, this.slotWriter, this.slotBytes, this.slots, recordStore);
            // Example: 4 pairs read gives lastSlot 7, so the next append writes slots[8] and
            // slots[9].
            this.lastSlot = this.slotCount * 2 - 1;
            loaded = true;
        }
        catch (Exception error) {
            this.onError(error);
        }
        return loaded;
    }

    /**
     * Always throws. A BufferException is passed on unchanged; any other error becomes the shared
     * CacheManager.protocolHandler with a code between -140 and -143.
     */
    protected final void onError(Exception error) {
        try {
            if (error instanceof BufferException) {
                throw (BufferException)error;
            }
            // The same static exception object is updated and thrown each time, not a new one.
            BufferException result = CacheManager.protocolHandler;
            int code = -140;
            // The RMS subclasses are tested before RecordStoreException, their common superclass;
            // otherwise they would all get the generic code -140.
            if (error instanceof RecordStoreNotOpenException) {
                code = -141;
            } else if (error instanceof RecordStoreFullException) {
                code = -143;
            } else if (error instanceof InvalidRecordIDException) {
                code = -142;
            } else if (error instanceof RecordStoreException) {
                code = -140;
            } else {
                // Only non-RMS errors set a message, and they fall back to a fixed text when their
                // own message is null or blank.
                String message = error.getMessage();
                if (message == null || message.trim().length() == 0) {
                    message = "PayloadStoreException";
                }
                result.setMessage(message);
            }
            result.setCode(code);
            throw result;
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

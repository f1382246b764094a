/*
 * Keeps one record per PupHeader, keyed by header id through an in-memory slot map of up to 49
 * (key, record id) pairs. Record 1 holds the map for the next open. saveRecord serialises a header
 * into a shared 25600-byte buffer and either overwrites the key's record or adds a new one;
 * loadRecord finds the record id and parses the record back. The map reaches record 1 only through
 * flushIndex, so that call must follow saves that add keys. handleError reports failures as
 * ProtocolExceptions carrying a code, and reset discards every stored record.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.ByteStream;
import net.belralia.client.comms.protocol.pup.PupHeader;
import net.belralia.shared.ProtocolException;
import net.belralia.client.caching.BufferPool;

public final class PayloadStore extends AbstractRecordStore {
    /**
     * Holds (key, record id) short pairs in cells 2i and 2i+1; its 100 cells fit 50 pairs.
     */
    private short[] slotMap;
    private byte[] indexBuffer;
    private short slotCount;
    /**
     * Index of the last used slotMap cell, or -1 when the map is empty.
     */
    private int lastSlot;
    private ByteStream indexStream;
    /**
     * 25600-byte buffer shared by reads and writes of single records; recordStream works over it.
     */
    private byte[] recordBuffer;
    private ByteStream recordStream;

    public PayloadStore(StorageSys storageSys, int maxSize, String storeName) {
        super(storageSys, maxSize, storeName);
    }

    public final boolean open() {
        boolean opened = false;

        try {
            this.initBuffers();
            if (storeExists(this.storeName)) {
                this.recordStore = RecordStore.openRecordStore(this.storeName, false);
                opened = this.loadIndex(this.recordStore);
            } else {
                this.recordStore = RecordStore.openRecordStore(this.storeName, true);
                opened = this.createFirstRecord(this.recordStore);
            }

            // Sizes are refreshed only after a successful open.
            if (opened) {
                this.updateSizes();
            }
        } catch (Exception e) {
            this.handleError(e);
        }

        return opened;
    }

    public final boolean reset() {
        boolean recreated = false;

        try {
            // Once the storage system is closed, reset does nothing and returns false. Otherwise
            // the memory index is cleared and the store is rebuilt with only an empty index
            // record.
            if (this.storageSys.isClosed()) {
                return false;
            }

            this.initBuffers();
            closeStore(this.recordStore);
            deleteStore(this.storeName);
            this.recordStore = RecordStore.openRecordStore(this.storeName, true);
            recreated = this.createFirstRecord(this.recordStore);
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

    public final int saveRecord(PupHeader header) {
        return this.writeRecord(this.recordStore, header);
    }

    public final PupHeader loadRecord(int key) {
        PupHeader header = null;

        try {
            int recordId = findSlot(key, this.slotMap, this.slotCount);
            // The closed check comes after the lookup, so a closed system returns null even for a
            // known key.
            if (this.storageSys.isClosed()) {
                return null;
            }

            if (recordId != -1) {
                int recordSize = this.recordStore.getRecordSize(recordId);
                // Records larger than the buffer are not read and give null.
                if (recordSize <= 25600) {
                    this.recordStream.reset();
                    this.recordStore.getRecord(recordId, this.recordBuffer, 0);
                    header = new PupHeader(key);
                    // Field order mirrors writeRecord: short id, byte type, byte flags and short
                    // length. When the flags carry the extension, two shorts and two longs come
                    // next, and the payload follows.
                    header.id = this.recordStream.readShort();
                    header.type = this.recordStream.readByte();
                    header.flags = this.recordStream.readByte();
                    header.length = this.recordStream.readShort();
                    if (PupHeader.hasExtension(header.flags)) {
                        header.width = this.recordStream.readShort();
                        header.height = this.recordStream.readShort();
                        header.startTime = this.recordStream.readLong();
                        header.endTime = this.recordStream.readLong();
                    }

                    byte[] payload = new byte[header.length];
                    this.recordStream.readBytes(payload, 0, payload.length);
                    header.payload = payload;
                }
            }
        } catch (ProtocolException e) {
            throw sneakyThrow(e);
        } catch (Exception e) {
            this.handleError(e);
        }

        return header;
    }

    private void initBuffers() {
        // Buffers are allocated once and reused. Clearing the map and counters leaves the
        // in-memory index empty until loadIndex fills it.
        if (this.recordBuffer == null) {
            this.recordBuffer = new byte[25600];
        }

        if (this.recordStream == null) {
            this.recordStream = new ByteStream(this.recordBuffer);
        } else {
            this.recordStream.reset();
        }

        if (this.slotMap == null) {
            this.slotMap = new short[100];
        } else {
            for(int idx = 0; idx < this.slotMap.length; ++idx) {
                this.slotMap[idx] = 0;
            }
        }

        if (this.indexBuffer == null) {
            this.indexBuffer = new byte[200];
        } else {
            for(int idx = 0; idx < this.indexBuffer.length; ++idx) {
                this.indexBuffer[idx] = 0;
            }
        }

        if (this.indexStream == null) {
            this.indexStream = new ByteStream(this.indexBuffer);
        } else {
            this.indexStream.reset();
        }

        this.slotCount = 0;
        this.lastSlot = -1;
    }

    private int writeRecord(RecordStore store, PupHeader header) {
        int written = 0;

        try {
            long size = header.getSize();
            int key = header.id;
            // Headers whose computed size exceeds the buffer are not written and give 0.
            if (size <= 25600L) {
                this.recordStream.reset();
                this.recordStream.writeShort(header.id);
                this.recordStream.writeByte((byte)header.type);
                this.recordStream.writeByte((byte)header.flags);
                this.recordStream.writeShort(header.length);
                if (PupHeader.hasExtension(header.flags)) {
                    this.recordStream.writeShort(header.width);
                    this.recordStream.writeShort(header.height);
                    this.recordStream.writeLong(header.startTime);
                    this.recordStream.writeLong(header.endTime);
                }

                this.recordStream.writeBytes(header.payload, 0, header.payload.length);
                int recordId;
                // No byte-limit check is made here. A full store surfaces as
                // RecordStoreFullException, which handleError turns into code -143.
                if ((recordId = findSlot(key, this.slotMap, this.slotCount)) != -1) {
                    store.setRecord(recordId, this.recordBuffer, 0, this.recordStream.getLength());
                } else {
                    // A 50th key is refused with -143, so the map never holds more than 49 pairs.
                    if (this.slotCount >= 49) {
                        throw new ProtocolException(-143);
                    }

                    int newRecordId = store.addRecord(this.recordBuffer, 0, this.recordStream.getLength());
                    // Keys and record ids are narrowed to short to fit the map.
                    this.slotMap[++this.lastSlot] = (short)key;
                    this.slotMap[++this.lastSlot] = (short)newRecordId;
                    ++this.slotCount;
                }

                // Returns the serialised length. For example, with the extension and a 100-byte
                // payload it is 6 + 20 + 100 = 126.
                written = this.recordStream.getLength();
            }
        } catch (Exception e) {
            this.handleError(e);
        }

        return written;
    }

    private boolean createFirstRecord(RecordStore store) {
        boolean created = false;

        try {
            byte[] emptyData = new byte[0];
            // A fresh store must give the index record id 1, or the call fails with -145.
            int indexRecordId = store.addRecord(emptyData, 0, emptyData.length);
            if (indexRecordId != 1) {
                throw new ProtocolException(-145);
            }

            created = true;
        } catch (Exception e) {
            this.handleError(e);
        }

        return created;
    }

    public final void flushIndex() {
        try {
            // Writes the in-memory map to record 1. 49 pairs take 2 + 49*4 = 198 bytes, which fits
            // the 200-byte index buffer.
            if (this.slotCount == 50) {
                throw new ProtocolException(-143);
            }

            this.writeIndex(1, this.indexStream, this.indexBuffer, this.slotMap, this.slotCount, this.recordStore);
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    private boolean loadIndex(RecordStore store) {
        boolean loaded = false;

        try {
            this.slotCount = this.readIndex(1, this.indexStream, this.indexBuffer, this.slotMap, store);
            // lastSlot is derived from the count: 3 slots give 5, so the next pair lands in cells
            // 6 and 7.
            this.lastSlot = 2 * this.slotCount - 1;
            loaded = true;
        } catch (Exception e) {
            this.handleError(e);
        }

        return loaded;
    }

    protected final void handleError(Exception e) {
        ProtocolException error;
        // ProtocolExceptions keep their own code. Every other exception is reported through the
        // shared BufferPool.storeError instance, with a code chosen by exception type.
        if (e instanceof ProtocolException) {
            throw sneakyThrow(e);
        } else {
            error = BufferPool.storeError;
            int code = -140;
            if (e instanceof RecordStoreNotOpenException) {
                code = -141;
            } else if (e instanceof RecordStoreFullException) {
                // Sizes are refreshed before a full-store error is raised, so lastSize and
                // lastSizeAvailable reflect the full state.
                this.updateSizes();
                code = -143;
            } else if (e instanceof InvalidRecordIDException) {
                code = -142;
            } else if (e instanceof RecordStoreException) {
                code = -140;
            } else {
                // Only non-RecordStore exceptions set the message, using a fixed text when the
                // message is null or blank.
                String message = null;
                if ((message = e.getMessage()) == null || message.trim().length() == 0) {
                    message = "PayloadStoreException";
                }

                error.setMessage(message);
            }

            error.setCode(code);
            throw sneakyThrow(error);
        }
    }

    // Rethrows any exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked, so checked exceptions escape with no throws
        // clause. The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

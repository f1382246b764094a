/*
 * Shared base for the MIDP record stores. It holds the open RecordStore, a byte limit and the
 * store name, and offers static helpers that open, close, delete and look up stores by name. Size
 * queries send any failure to the subclass's handleError, so each subclass decides whether an
 * error is thrown or absorbed. The index helpers write a slot map of (key, record id) short pairs
 * into one record and read it back, and findSlot does the lookup; subclasses keep that map in
 * memory and pass in their own buffers and streams.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import net.belralia.client.ByteStream;

public abstract class AbstractRecordStore {
    protected StorageSys storageSys;
    protected int maxSize;
    protected String storeName;
    protected RecordStore recordStore;
    /**
     * Snapshots of used and free bytes. They are refreshed only by updateSizes and stay 0 until
     * the first refresh.
     */
    public long lastSize = 0L;
    public long lastSizeAvailable = 0L;

    public AbstractRecordStore(StorageSys storageSys, int maxSize, String storeName) {
        this.storageSys = storageSys;
        this.storeName = storeName;
        this.maxSize = maxSize;
    }

    /**
     * Compares bytes in use against the byte limit given at construction, not against the
     * platform's free space. On error the result is false unless handleError throws.
     */
    public final boolean isFull() {
        boolean full = false;

        try {
            full = this.recordStore.getSize() >= this.maxSize;
        } catch (Exception e) {
            this.handleError(e);
        }

        return full;
    }

    public final long getSize() {
        long recordStoreSize = 0L;

        try {
            recordStoreSize = this.recordStore.getSize();
        } catch (Exception e) {
            this.handleError(e);
        }

        return recordStoreSize;
    }

    public final long getSizeAvailable() {
        long sizeAvailable = 0L;

        try {
            sizeAvailable = this.recordStore.getSizeAvailable();
        } catch (Exception e) {
            this.handleError(e);
        }

        return sizeAvailable;
    }

    /**
     * Does nothing while no store is open. The catch absorbs anything a subclass's handleError
     * throws from the size queries, so a refresh never passes an error on.
     */
    public final void updateSizes() {
        try {
            if (this.recordStore != null) {
                this.lastSize = getSize();
                this.lastSizeAvailable = getSizeAvailable();
            }
        } catch (Exception e) {
            // Silently ignore RecordStore errors when updating sizes
        }
    }

    protected abstract void handleError(Exception e);

    /**
     * Opens an existing store, or creates it when RecordStoreNotFoundException shows it is absent.
     * The first cell of the one-element array reports which happened, with true meaning newly
     * created; other RecordStoreExceptions reach the caller.
     */
    public static RecordStore openStore(String storeName, boolean[] firstTimeFlag) throws RecordStoreException {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(storeName, false);
            firstTimeFlag[0] = false;
        } catch (RecordStoreNotFoundException e) {
            store = RecordStore.openRecordStore(storeName, true);
            firstTimeFlag[0] = true;
        }

        return store;
    }

    /**
     * Returns true only when a non-null store closed without error; null input gives false.
     */
    public static boolean closeStore(RecordStore recordStore) {
        boolean closed = false;

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                closed = true;
            }
        } catch (Exception e) {
            // Silently ignore RecordStore close errors
        }

        return closed;
    }

    public static boolean deleteStore(String storeName) {
        boolean deleted = false;

        try {
            // The listing is checked first, so a missing store gives false rather than an
            // exception.
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
                deleted = true;
            }
        } catch (Exception e) {
            // Silently ignore RecordStore delete errors
        }

        return deleted;
    }

    public static boolean storeExists(String storeName) {
        boolean exists = false;

        // Scans every store name for an exact, case-sensitive match; a null listing or any error
        // gives false.
        try {
            String[] names = null;
            if ((names = RecordStore.listRecordStores()) != null) {
                for(int idx = 0; idx < names.length; ++idx) {
                    if (names[idx].compareTo(storeName) == 0) {
                        exists = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Silently ignore RecordStore list errors
        }

        return exists;
    }

    // The slot map holds (key, record id) pairs; returns the record id for the key or -1
    protected static int findSlot(int key, short[] slotMap, short slotCount) {
        short recordId = -1;
        // Each pair takes two array cells, so slotCount 2 scans cells 0 to 3. For example, map
        // {7,3,9,4} with key 9 returns 4. The first match wins, and a key outside short range can
        // never match.
        int entries = slotCount << 1;

        for(int idx = 0; idx < entries; idx += 2) {
            if (slotMap[idx] == key) {
                recordId = slotMap[idx + 1];
                break;
            }
        }

        return recordId;
    }

    /**
     * Writes the slot count and then each (key, record id) pair as shorts, so 3 slots take 2 + 3*4
     * = 14 bytes, and then overwrites record recordId. os must write into buffer, because buffer
     * is what gets stored.
     */
    protected final void writeIndex(int recordId, ByteStream os, byte[] buffer, short[] slotMap, short slotCount, RecordStore recordStore) {
        try {
            os.reset();
            os.writeShort(slotCount);
            int entries = slotCount << 1;

            for(int idx = 0; idx < entries; idx += 2) {
                os.writeShort(slotMap[idx]);
                os.writeShort(slotMap[idx + 1]);
            }

            recordStore.setRecord(recordId, buffer, 0, os.getLength());
        } catch (Exception e) {
            this.handleError(e);
        }

    }

    /**
     * Assumes is reads from buffer: the stream is rewound, the record is copied into buffer at
     * offset 0, and then the count and pairs are parsed. slotMap needs at least 2*count cells. If
     * handleError returns after a failure, the count read so far is returned.
     */
    protected final short readIndex(int recordId, ByteStream is, byte[] buffer, short[] slotMap, RecordStore store) {
        short slotCount = 0;

        try {
            is.reset();
            store.getRecord(recordId, buffer, 0);
            slotCount = is.readShort();
            int entries = slotCount << 1;

            for(int idx = 0; idx < entries; idx += 2) {
                slotMap[idx] = is.readShort();
                slotMap[idx + 1] = is.readShort();
            }
        } catch (Exception e) {
            this.handleError(e);
        }

        return slotCount;
    }
}

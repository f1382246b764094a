/*
 * Keeps decoded network objects in a MIDP record store, under three kinds keyed by id, and maps
 * each id to a record id through one in-memory EntryIndex per kind. Records 1 to 3 of the store
 * hold the serialized indexes for kinds 2, 1 and 3. Data records are appended after them. open
 * must run first: it either reloads the indexes or creates the three placeholders. saveRecord only
 * changes the in-memory index, so saveIndexes has to be called before the store is closed or new
 * entries are lost. Every failure is turned into a thrown BitReadException by handleError.
 */
package net.belralia.client.caching;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import app.render.SceneRenderer;
import net.belralia.client.BaseResponse;
import net.belralia.client.CompositePacket;
import net.belralia.client.MidletController;
import net.belralia.client.comms.protocol.pup.IntArrayPacket;
import net.belralia.shared.BitReadException;

public final class RecordCache extends AbstractRecordStore {
    /**
     * Index for kind 1 (getFile), persisted in record 2.
     */
    private EntryIndex fileIndex;
    /**
     * Index for kind 3 (getBlob), persisted in record 3.
     */
    private EntryIndex blobIndex;
    /**
     * Index for kind 2 (getPup), persisted in record 1.
     */
    private EntryIndex pupIndex;

    public RecordCache(final StorageSys sys, final int id, final String storeName) {
        super(sys, id, storeName);
    }

    public final boolean open() {
        boolean b = false;
        try {
            this.pupIndex = new EntryIndex();
            this.fileIndex = new EntryIndex();
            this.blobIndex = new EntryIndex();
            // An existing store is reloaded from its index records. A new store gets three empty
            // records, so that data records start at id 4.
            if (SceneRenderer.storeExists(this.name)) {
                this.recordStore = RecordStore.openRecordStore(this.name, false);
                b = this.loadIndexes(this.recordStore);
            } else {
                this.recordStore = RecordStore.openRecordStore(this.name, true);
                b = this.initStore(this.recordStore);
            }
        } catch (Exception ex) {
            this.handleError(ex);
        }
        return b;
    }

    public final boolean reset() {
        boolean b = false;
        try {
            // Once the midlet has finished, the store is left untouched and false is returned.
            if (isStopped()) {
                return false;
            }
            this.pupIndex.entries.removeAllElements();
            this.fileIndex.entries.removeAllElements();
            this.blobIndex.entries.removeAllElements();
            // The store is closed before it is deleted, then recreated empty with fresh
            // placeholders, so every cached record and index entry is dropped.
            SceneRenderer.closeStore(this.recordStore);
            SceneRenderer.deleteStore(this.name);
            this.recordStore = RecordStore.openRecordStore(this.name, true);
            this.initStore(this.recordStore);
            b = true;
        } catch (Exception ex) {
            this.handleError(ex);
        }
        return b;
    }

    /**
     * Passing true keeps the data on the device; passing false deletes the whole store after
     * closing it.
     */
    public final void close(final boolean b) {
        try {
            final long currentTimeMillis = System.currentTimeMillis();
            SceneRenderer.closeStore(this.recordStore);
            final long currentTimeMillis2 = System.currentTimeMillis();
            if (!b) {
                SceneRenderer.deleteStore(this.name);
            }
        } catch (Exception ex) {
            this.handleError(ex);
        }
    }

    public final IntArrayPacket getPup(final int n) {
        return (IntArrayPacket) this.loadRecord(n, 2, this.pupIndex);
    }

    public final CompositePacket getBlob(final int n) {
        return (CompositePacket) this.loadRecord(n, 3, this.blobIndex);
    }

    public final BaseResponse getFile(final int n) {
        return (BaseResponse) this.loadRecord(n, 1, this.fileIndex);
    }

    private static boolean isStopped() {
        return MidletController.isFinished();
    }

    /**
     * Looks up the record id for id n in the given index, reads the bytes and decodes them by kind
     * n2. An unknown id or a null record gives null.
     */
    private Cacheable loadRecord(final int n, final int n2, final EntryIndex entryIndex) {
        if (isStopped()) {
            return null;
        }
        Cacheable decodeIdList = null;
        try {
            final IndexEntry find = entryIndex.find(n);
            // The stop check runs again between the lookup, the read and the return, so a
            // finishing midlet always gets null instead of a half-used result.
            if (isStopped()) {
                return null;
            }
            if (find != null) {
                final byte[] record = this.recordStore.getRecord(find.recordId);
                if (record != null) {
                    // Kind codes: 1 decodes a file element, 2 fills an IntArrayPacket id list, 3
                    // builds a CompositePacket for id n.
                    switch (n2) {
                        case 1: {
                            decodeIdList = SceneRenderer.decodeElement(record);
                            break;
                        }
                        case 2: {
                            decodeIdList = new IntArrayPacket();
                            SceneRenderer.decodeIdList(record, (IntArrayPacket) decodeIdList);
                            break;
                        }
                        case 3: {
                            decodeIdList = new CompositePacket(n);
                            ((CompositePacket) decodeIdList).deserialize(record);
                            break;
                        }
                    }
                }
            }
            if (isStopped()) {
                return null;
            }
            return decodeIdList;
        } catch (Exception ex) {
            this.handleError(ex);
            return decodeIdList;
        }
    }

    public final int saveRecord(final Cacheable cacheable) {
        int n = 0;
        try {
            EntryIndex entryIndex = null;
            // getSize() returns the kind code, which picks the index. Any other code leaves
            // entryIndex null, and nothing is stored.
            switch (cacheable.getSize()) {
                case 1: {
                    entryIndex = this.fileIndex;
                    break;
                }
                case 2: {
                    entryIndex = this.pupIndex;
                    break;
                }
                case 3: {
                    entryIndex = this.blobIndex;
                    break;
                }
            }
            if (cacheable == null || entryIndex == null) {
                return 0;
            }
            final byte[] bytes = cacheable.getBytes();
            final IndexEntry find;
            // A known id overwrites its record in place; a new id is appended and registered in
            // the index. Saving the same id twice therefore keeps a single record.
            if ((find = entryIndex.find(cacheable.getId())) != null) {
                this.recordStore.setRecord(find.recordId, bytes, 0, bytes.length);
            } else {
                final int addRecord = this.recordStore.addRecord(bytes, 0, bytes.length);
                entryIndex.add(cacheable.getId(), addRecord, 0);
            }
            // Returns the number of bytes written, or 0 when nothing was stored.
            n = bytes.length;
        } catch (Exception ex) {
            this.handleError(ex);
        }
        return n;
    }

    /**
     * Must match the record numbers read back in loadIndexes: pup in 1, file in 2, blob in 3.
     */
    public final void saveIndexes() {
        try {
            final byte[] bytes = this.pupIndex.toBytes();
            this.recordStore.setRecord(1, bytes, 0, bytes.length);
            final byte[] bytes2 = this.fileIndex.toBytes();
            this.recordStore.setRecord(2, bytes2, 0, bytes2.length);
            final byte[] bytes3 = this.blobIndex.toBytes();
            this.recordStore.setRecord(3, bytes3, 0, bytes3.length);
        } catch (Exception ex) {
            this.handleError(ex);
        }
    }

    private boolean initStore(final RecordStore recordStore) {
        boolean b = false;
        try {
            final byte[] array = new byte[0];
            // In a freshly created store, RMS hands out ids from 1, so the three adds must get 1,
            // 2 and 3. Any other id means the store was not empty and is reported with a distinct
            // code.
            if (recordStore.addRecord(array, 0, array.length) != 1) {
                throw new BitReadException(-127);
            }
            if (recordStore.addRecord(array, 0, array.length) != 2) {
                throw new BitReadException(-129);
            }
            if (recordStore.addRecord(array, 0, array.length) != 3) {
                throw new BitReadException(-128);
            }
            b = true;
        } catch (Exception ex) {
            this.handleError(ex);
        }
        return b;
    }

    private boolean loadIndexes(final RecordStore recordStore) {
        boolean b = false;
        try {
            final byte[] array = recordStore.getRecord(1);
            this.pupIndex.load(array);
            final byte[] array2 = recordStore.getRecord(2);
            this.fileIndex.load(array2);
            final byte[] array3 = recordStore.getRecord(3);
            this.blobIndex.load(array3);
            b = true;
        } catch (BitReadException ex) {
            // Code -101 from an index load is reported as -126. Any other BitReadException passes
            // through unchanged.
            if (ex.getCode() == -101) {
                throw new BitReadException(-126);
            }
            throw ex;
        } catch (Exception ex2) {
            this.handleError(ex2);
        }
        return b;
    }

    @Override
    protected final void handleError(final Exception ex) {
        // handleError always throws. Callers' catch blocks therefore never reach their return, and
        // a failure surfaces as an exception rather than a false or null result.
        if (ex instanceof BitReadException) {
            throw (BitReadException) ex;
        }
        // A shared BitReadException instance is changed and thrown, so its code and message stay
        // as the last error left them.
        final BitReadException defaultError = StorageErrors.defaultError;
        int code = -120;
        // The specific RMS subclasses are tested before RecordStoreException; putting that general
        // check first would map them all to -120.
        if (ex instanceof RecordStoreNotOpenException) {
            code = -121;
        } else if (ex instanceof RecordStoreFullException) {
            code = -123;
        } else if (ex instanceof InvalidRecordIDException) {
            code = -122;
        } else if (ex instanceof RecordStoreException) {
            code = -120;
        } else {
            // Only non-RMS exceptions carry a message; a blank or missing one is replaced by a
            // fixed text.
            String message;
            if ((message = ex.getMessage()) == null || message.trim().length() == 0) {
                message = "SessionStoreException";
            }
            defaultError.setMessage(message);
        }
        defaultError.setCode(code);
        throw defaultError;
    }
}

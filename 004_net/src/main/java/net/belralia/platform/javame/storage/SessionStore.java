/*
 * Persists three kinds of item in one RMS record store: dictionary pages, packet bundles and PUP
 * segments. Each kind has its own in-memory table of (id, record id) pairs, limited to 512 pairs
 * in 1024 shorts. The tables are saved with StoreBase.writePairs under ids 1, 2 and 3, the same
 * ids as the three empty records that initRecords creates. Each save method serializes its object
 * by hand into one shared 2048-byte scratch buffer, checks it against that size, and then
 * overwrites the record already mapped to the id or appends a new record and pair. Each load
 * method reads the same layout back in the same order. Table changes reach the store only when
 * flush() runs, and close(false) deletes the whole store.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.ByteBuffer;
import net.belralia.client.NavigationController;
import net.belralia.client.PacketBundle;
import net.belralia.client.PupSegment;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.ItemCache;
import net.belralia.client.comms.PacketRouter;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BufferException;

public final class SessionStore
extends StoreBase
implements ItemCache {
    // Each index holds pairs of (id, record id) for its kind of entry.
    private short[] pageIndex;
    /**
     * Byte area that pageWriter wraps, used by StoreBase to serialize pageIndex; sessionBuffer and
     * eventBuffer serve sessionIndex and eventIndex the same way.
     */
    private byte[] pageBuffer;
    /**
     * Number of pairs in pageIndex, at most 512; the session and event counts follow the same
     * rule.
     */
    private short pageCount;
    /**
     * Index of the last filled short in pageIndex: -1 when empty, otherwise 2 * pageCount - 1;
     * sessionLast and eventLast are kept the same way.
     */
    private int pageLast;
    private ByteBuffer pageWriter;
    private short[] sessionIndex;
    private byte[] sessionBuffer;
    private short sessionCount;
    private int sessionLast;
    private ByteBuffer sessionWriter;
    private short[] eventIndex;
    private byte[] eventBuffer;
    private short eventCount;
    private int eventLast;
    private ByteBuffer eventWriter;
    /**
     * Shared 2048-byte buffer that every save and load passes through; scratchStream reads and
     * writes over this array.
     */
    private byte[] scratch;
    private ByteBuffer scratchStream;

    public SessionStore(StorageSys storage, int storeIndex, String name) {
        super(storage, storeIndex, name);
    }

    /**
     * Same flow as the other stores: if the storage asks for a reset, an existing store is
     * deleted; then the store is reopened and its three tables are loaded, or it is created with
     * three empty records.
     */
    public final boolean open() {
        boolean opened = false;
        try {
            this.resetBuffers();
            boolean exists = StoreBase.storeExists(this.name);
            if (exists) {
                if (this.storage.shouldReset()) {
                    StoreBase.deleteStore(this.name);
                }
            }
            // Existence is checked again because the store may have just been deleted.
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
     * Returns false and changes nothing once NavigationController reports it is closed; otherwise
     * it empties all three tables and drops and recreates the store, returning true when no
     * exception occurs.
     */
    public final boolean reset() {
        boolean done = false;
        try {
            if (NavigationController.isClosed()) {
                return false;
            }
            this.resetBuffers();
            StoreBase.closeStore(this.recordStore);
            StoreBase.deleteStore(this.name);
            this.recordStore = RecordStore.openRecordStore(this.name, true);
            this.initRecords(this.recordStore);
            done = true;
        }
        catch (Exception error) {
            this.onError(error);
        }
        return done;
    }

    /**
     * Closes the store and, when keepData is false, deletes it, so the next open() starts with
     * empty tables.
     */
    public final void close(boolean keepData) {
        try {
            StoreBase.closeStore(this.recordStore);
            if (!keepData) {
                StoreBase.deleteStore(this.name);
            }
        }
        catch (Exception error) {
            this.onError(error);
        }
    }

    /**
     * Returns null when the id has no record or storage is disabled; otherwise it rebuilds the
     * packet from the layout savePage writes: packetId, mode, count, then count shorts.
     */
    public final DictionaryPacket loadPage(int id) {
        DictionaryPacket dictionaryPacket = null;
        try {
            int recordId = StoreBase.findPairValue(id, this.pageIndex, this.pageCount);
            if (this.storage.isDisabled()) {
                return null;
            }
            if (recordId != -1) {
                this.recordStore.getRecord(recordId, this.scratch, 0);
                dictionaryPacket = new DictionaryPacket();
                // The stream is rewound after getRecord has filled the scratch array, so reading
                // starts at the record's first byte.
                this.scratchStream.reset();
                dictionaryPacket.packetId = this.scratchStream.readInt();
                dictionaryPacket.mode = this.scratchStream.readInt();
                int count = this.scratchStream.readInt();
                int[] values = new int[count];
                int index = 0;
                while (index < count) {
                    // Each value was written as a short and is widened back to int here, so only
                    // values in short range return unchanged.
                    values[index] = this.scratchStream.readShort();
                    ++index;
                }
                dictionaryPacket.values = values;
            }
        }
        catch (Exception error) {
            this.onError(error);
        }
        return dictionaryPacket;
    }

    /**
     * Looks up the bundle by its slot id and lets PacketRouter.readOutgoing rebuild it from the
     * scratch buffer; returns null when the id is unknown or storage is disabled.
     */
    public final PacketBundle loadSession(int id) {
        PacketBundle packetBundle = null;
        try {
            int recordId = StoreBase.findPairValue(id, this.sessionIndex, this.sessionCount);
            if (this.storage.isDisabled()) {
                return null;
            }
            if (recordId != -1) {
                this.recordStore.getRecord(recordId, this.scratch, 0);
                packetBundle = PacketRouter.readOutgoing(this.scratchStream);
            }
        }
        catch (Exception error) {
            this.onError(error);
        }
        return packetBundle;
    }

    /**
     * Returns null when the id is unknown, when storage is disabled, or when
     * PacketRouter.readIncoming reports that the segment could not be read.
     */
    public final PupSegment loadEvent(int id) {
        PupSegment pupSegment = null;
        try {
            int recordId = StoreBase.findPairValue(id, this.eventIndex, this.eventCount);
            if (this.storage.isDisabled()) {
                return null;
            }
            if (recordId != -1) {
                this.recordStore.getRecord(recordId, this.scratch, 0);
                pupSegment = new PupSegment(id);
                boolean read = PacketRouter.readIncoming(this.scratchStream, pupSegment);
                if (!read) {
                    pupSegment = null;
                }
            }
        }
        catch (Exception error) {
            this.onError(error);
        }
        return pupSegment;
    }

    /**
     * Allocates the scratch buffer and all three tables with their byte areas and writers once;
     * later calls only zero and rewind them, then set each count to 0 and each last index to -1.
     */
    private void resetBuffers() {
        if (this.scratch == null) {
            this.scratch = new byte[2048];
        }
        if (this.scratchStream == null) {
            this.scratchStream = new ByteBuffer(this.scratch);
        } else {
            this.scratchStream.reset();
        }
        if (this.pageIndex == null) {
            this.pageIndex = new short[1024];
        } else {
            int index = 0;
            while (index < this.pageIndex.length) {
                this.pageIndex[index] = 0;
                ++index;
            }
        }
        if (this.pageBuffer == null) {
            this.pageBuffer = new byte[2048];
        } else {
            int index = 0;
            while (index < this.pageBuffer.length) {
                this.pageBuffer[index] = 0;
                ++index;
            }
        }
        if (this.pageWriter == null) {
            this.pageWriter = new ByteBuffer(this.pageBuffer);
        } else {
            this.pageWriter.reset();
        }
        this.pageCount = 0;
        this.pageLast = -1;
        if (this.sessionIndex == null) {
            this.sessionIndex = new short[1024];
        } else {
            int index = 0;
            while (index < this.sessionIndex.length) {
                this.sessionIndex[index] = 0;
                ++index;
            }
        }
        if (this.sessionBuffer == null) {
            this.sessionBuffer = new byte[2048];
        } else {
            int index = 0;
            while (index < this.sessionBuffer.length) {
                this.sessionBuffer[index] = 0;
                ++index;
            }
        }
        if (this.sessionWriter == null) {
            this.sessionWriter = new ByteBuffer(this.sessionBuffer);
        } else {
            this.sessionWriter.reset();
        }
        this.sessionCount = 0;
        this.sessionLast = -1;
        if (this.eventIndex == null) {
            this.eventIndex = new short[1024];
        } else {
            int index = 0;
            while (index < this.eventIndex.length) {
                this.eventIndex[index] = 0;
                ++index;
            }
        }
        if (this.eventBuffer == null) {
            this.eventBuffer = new byte[2048];
        } else {
            int index = 0;
            while (index < this.eventBuffer.length) {
                this.eventBuffer[index] = 0;
                ++index;
            }
        }
        if (this.eventWriter == null) {
            this.eventWriter = new ByteBuffer(this.eventBuffer);
        } else {
            this.eventWriter.reset();
        }
        this.eventCount = 0;
        this.eventLast = -1;
    }

    /**
     * Returns the bytes stored, or 0 when the page is too large and nothing is written. The size
     * check counts 4 bytes for each of the three ints and 2 per value: 10 values give 12 + 20 = 32
     * bytes, and 1019 values give 2050, which exceeds 2048 and is skipped.
     */
    public final int savePage(DictionaryPacket dictionaryPacket) {
        int length = 0;
        try {
            int packetId = dictionaryPacket.packetId;
            this.scratchStream.reset();
            // The size is computed as a long, and the shift doubles the value count.
            long size = 12L + (dictionaryPacket.values.length << 1);
            if (size <= 2048L) {
                this.scratchStream.writeInt(dictionaryPacket.packetId);
                this.scratchStream.writeInt(dictionaryPacket.mode);
                int count = dictionaryPacket.values.length;
                this.scratchStream.writeInt(count);
                int index = 0;
                while (index < count) {
                    this.scratchStream.writeShort(dictionaryPacket.values[index]);
                    ++index;
                }
                length = this.scratchStream.getWritePos();
            }
            if (length != 0) {
                // An id already in the table overwrites its record in place; a new id appends a
                // record and a pair, unless 512 pairs are already stored.
                int recordId = StoreBase.findPairValue(packetId, this.pageIndex, this.pageCount);
                if (recordId != -1) {
                    this.recordStore.setRecord(recordId, this.scratch, 0, length);
                } else {
                    // The limit is checked before addRecord, so a full table never leaves an
                    // unindexed record in the store.
                    if (this.pageCount == 512) {
                        throw new BufferException(-123);
                    }
                    recordId = this.recordStore.addRecord(this.scratch, 0, length);
                    // Both the id and the record id are narrowed to short, the table's element
                    // type.
                    this.pageIndex[++this.pageLast] = (short)packetId;
                    this.pageIndex[++this.pageLast] = (short)recordId;
                    ++this.pageCount;
                }
            }
        }
        catch (Exception error) {
            this.onError(error);
        }
        return length;
    }

    /**
     * Keyed by the bundle's slot. Layout: int length and payload bytes; a boolean and, if true,
     * int length and bytes of the raw packet; the same for the alternate packet; then int packet
     * count followed by length and bytes for each packet.
     */
    public final int saveSession(PacketBundle packetBundle) {
        int length = 0;
        try {
            int slot = packetBundle.slot;
            this.scratchStream.reset();
            long size = packetBundle.totalSize();
            // The bound comes from packetBundle.totalSize(); a bundle over 2048 leaves length at
            // 0, so nothing is stored and 0 is returned.
            if (size <= 2048L) {
                byte[] data = packetBundle.getPayload();
                this.scratchStream.writeInt(data.length);
                this.scratchStream.writeBytes(data, 0, data.length);
                boolean present = packetBundle.hasRawPacket();
                this.scratchStream.writeBoolean(present);
                if (present) {
                    data = packetBundle.rawPacket.getData();
                    this.scratchStream.writeInt(data.length);
                    this.scratchStream.writeBytes(data, 0, data.length);
                }
                present = packetBundle.hasAltPacket();
                this.scratchStream.writeBoolean(present);
                if (present) {
                    data = packetBundle.altRawPacket.getData();
                    this.scratchStream.writeInt(data.length);
                    this.scratchStream.writeBytes(data, 0, data.length);
                }
                PUPRawPacket[] packets = packetBundle.getPackets();
                this.scratchStream.writeInt(packets.length);
                int index = 0;
                while (index < packets.length) {
                    data = packets[index].getData();
                    this.scratchStream.writeInt(data.length);
                    this.scratchStream.writeBytes(data, 0, data.length);
                    ++index;
                }
                length = this.scratchStream.getWritePos();
            }
            if (length != 0) {
                // Found ids overwrite their record and new ids append one, with the same 512-pair
                // limit as pages.
                int recordId = StoreBase.findPairValue(slot, this.sessionIndex, this.sessionCount);
                if (recordId != -1) {
                    this.recordStore.setRecord(recordId, this.scratch, 0, length);
                } else {
                    if (this.sessionCount == 512) {
                        throw new BufferException(-123);
                    }
                    recordId = this.recordStore.addRecord(this.scratch, 0, length);
                    this.sessionIndex[++this.sessionLast] = (short)slot;
                    this.sessionIndex[++this.sessionLast] = (short)recordId;
                    ++this.sessionCount;
                }
            }
        }
        catch (Exception error) {
            this.onError(error);
        }
        return length;
    }

    /**
     * Keyed by the segment's index field, while its slot is written as data. Layout: slot, flagD,
     * spill length and bytes, a present flag plus optional raw packet, a present flag plus
     * optional alternate packet, then flagA as one byte.
     */
    public final int saveEvent(PupSegment pupSegment) {
        int length = 0;
        try {
            int index = pupSegment.index;
            this.scratchStream.reset();
            // The size estimate starts at 8 plus the spill bytes, adds 5 plus the data length for
            // each present optional packet, then adds 1. Example: 100 spill bytes and a 50-byte
            // raw packet give 8 + 100 + 55 + 1 = 164, which is within 2048.
            long size = 8L + (long)pupSegment.spillPacket.getData().length;
            if (pupSegment.hasRawPacket()) {
                size += 5L + (long)pupSegment.rawPacket.getData().length;
            }
            if (pupSegment.hasAltPacket()) {
                size += 5L + (long)pupSegment.altRawPacket.getData().length;
            }
            // The final byte for flagA is added inside the condition, just before the estimate is
            // compared with the buffer size.
            if ((size += 1L) <= 2048L) {
                this.scratchStream.writeInt(pupSegment.slot);
                this.scratchStream.writeInt(pupSegment.flagD);
                byte[] data = pupSegment.spillPacket.getData();
                this.scratchStream.writeInt(data.length);
                this.scratchStream.writeBytes(data, 0, data.length);
                boolean present = pupSegment.hasRawPacket();
                this.scratchStream.writeBoolean(present);
                if (present) {
                    data = pupSegment.rawPacket.getData();
                    this.scratchStream.writeInt(data.length);
                    this.scratchStream.writeBytes(data, 0, data.length);
                }
                present = pupSegment.hasAltPacket();
                this.scratchStream.writeBoolean(present);
                if (present) {
                    data = pupSegment.altRawPacket.getData();
                    this.scratchStream.writeInt(data.length);
                    this.scratchStream.writeBytes(data, 0, data.length);
                }
                this.scratchStream.writeByte((byte)pupSegment.flagA);
                length = this.scratchStream.getWritePos();
            }
            if (length != 0) {
                int recordId = StoreBase.findPairValue(index, this.eventIndex, this.eventCount);
                if (recordId != -1) {
                    // getWritePos here equals length, so the record gets exactly the bytes just
                    // written.
                    this.recordStore.setRecord(recordId, this.scratch, 0, this.scratchStream.getWritePos());
                } else {
                    if (this.eventCount == 512) {
                        throw new BufferException(-123);
                    }
                    recordId = this.recordStore.addRecord(this.scratch, 0, this.scratchStream.getWritePos());
                    this.eventIndex[++this.eventLast] = (short)index;
                    this.eventIndex[++this.eventLast] = (short)recordId;
                    ++this.eventCount;
                }
            }
        }
        catch (Exception error) {
            this.onError(error);
        }
        return length;
    }

    /**
     * Raises -123 without writing anything if any table is at its 512-pair limit; otherwise it
     * writes the page, session and event tables under ids 1, 2 and 3.
     */
    public final void flush() {
        try {
            if (this.pageCount == 512) {
                throw new BufferException(-123);
            }
            if (this.sessionCount == 512) {
                throw new BufferException(-123);
            }
            if (this.eventCount == 512) {
                throw new BufferException(-123);
            }
            StoreBase.writePairs(1, this.pageWriter, this.pageBuffer, this.pageIndex, this.pageCount, this.recordStore);
            StoreBase.writePairs(2, this.sessionWriter, this.sessionBuffer, this.sessionIndex, this.sessionCount, this.recordStore);
            StoreBase.writePairs(3, this.eventWriter, this.eventBuffer, this.eventIndex, this.eventCount, this.recordStore);
        }
        catch (Exception error) {
            this.onError(error);
        }
    }

    /**
     * A new store must hand out ids 1, 2 and 3 in that order for the three empty records; each
     * mismatch gets its own code: -127, -129 or -128.
     */
    private boolean initRecords(RecordStore recordStore) {
        boolean created = false;
        try {
            byte[] empty = new byte[]{};
            int recordId = recordStore.addRecord(empty, 0, empty.length);
            if (recordId != 1) {
                throw new BufferException(-127);
            }
            recordId = recordStore.addRecord(empty, 0, empty.length);
            if (recordId != 2) {
                throw new BufferException(-129);
            }
            recordId = recordStore.addRecord(empty, 0, empty.length);
            if (recordId != 3) {
                throw new BufferException(-128);
            }
            created = true;
        }
        catch (Exception error) {
            this.onError(error);
        }
        return created;
    }

    /**
     * Reads the page, session and event tables in the order flush writes them and sets each last
     * index from its count.
     */
    private boolean loadRecords(RecordStore recordStore) {
        try {
            boolean loaded = false;
            try {
                this.pageCount = StoreBase.readPairs(1, this.pageWriter, this.pageBuffer, this.pageIndex, recordStore);
                this.pageLast = this.pageCount * 2 - 1;
                this.sessionCount = StoreBase.readPairs(2, this.sessionWriter, this.sessionBuffer, this.sessionIndex, recordStore);
                this.sessionLast = this.sessionCount * 2 - 1;
                this.eventCount = StoreBase.readPairs(3, this.eventWriter, this.eventBuffer, this.eventIndex, recordStore);
                this.eventLast = this.eventCount * 2 - 1;
                loaded = true;
            }
            catch (BufferException error) {
                // Code -101 from StoreBase is reported as -126; any other BufferException passes
                // through unchanged.
                if (error.getCode() == -101) {
                    throw new BufferException(-126);
                }
                throw error;
            }
            catch (Exception error) {
                this.onError(error);
            }
            return loaded;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Same mapping as the payload store, using codes -120 to -123; the RMS subclasses are tested
     * before RecordStoreException, their common superclass, and only non-RMS errors set a message.
     */
    protected final void onError(Exception error) {
        try {
            if (error instanceof BufferException) {
                throw (BufferException)error;
            }
            BufferException result = CacheManager.protocolHandler;
            int code = -120;
            if (error instanceof RecordStoreNotOpenException) {
                code = -121;
            } else if (error instanceof RecordStoreFullException) {
                code = -123;
            } else if (error instanceof InvalidRecordIDException) {
                code = -122;
            } else if (error instanceof RecordStoreException) {
                code = -120;
            } else {
                String message = error.getMessage();
                if (message == null || message.trim().length() == 0) {
                    message = "SessionStoreException";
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

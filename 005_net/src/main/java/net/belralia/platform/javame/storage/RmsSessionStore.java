/*
 * Caches dictionary packets, bundles and segments in a device record store, each kind keyed by an
 * int and found through an in-memory index of (key, record id) pairs. open() or clear() must run
 * first: they size the buffers and then either reload the three indexes from records 1 to 3 or
 * create a fresh store whose first three records are reserved and empty. The get methods look a
 * key up, read its record into one shared 2048-byte buffer and decode it, while the indexOf
 * methods encode into that buffer and update or append a record. isValid() writes the indexes
 * back, and every failure leaves through handleError as a ProtocolException.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.NavigationManager;
import net.belralia.client.PacketBuffer;
import net.belralia.client.PacketSegment;
import net.belralia.client.PupBundle;
import net.belralia.client.SegmentRouter;
import net.belralia.client.caching.PacketCache;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ProtocolException;

public final class RmsSessionStore extends BaseRecordStore implements PacketCache {

    // Each index holds (key, record id) pairs; records 1 to 3 persist the three indexes.
    private short[] dictionaryIndex;

    /**
     * Scratch bytes for encoding or decoding the dictionary index when it is saved to or loaded
     * from record 1.
     */
    private byte[] dictionaryIndexData;

    /**
     * Number of pairs in dictionaryIndex; at 512 the 1024-slot array is full and new keys are
     * refused.
     */
    private short dictionaryCount;

    /**
     * Slot of the last written index value, -1 when empty, so n pairs end at slot 2n - 1.
     */
    private int dictionaryTop;

    private PacketBuffer dictionaryIndexBuffer;

    /**
     * Bundle index, with the same pair layout and 512-pair limit as the dictionary index; it is
     * persisted in record 2.
     */
    private short[] bundleIndex;

    private byte[] bundleIndexData;

    private short bundleCount;

    private int bundleTop;

    private PacketBuffer bundleIndexBuffer;

    /**
     * Segment index, with the same pair layout and 512-pair limit; it is persisted in record 3.
     */
    private short[] segmentIndex;

    private byte[] segmentIndexData;

    private short segmentCount;

    private int segmentTop;

    private PacketBuffer segmentIndexBuffer;

    /**
     * Single record image shared by every read and write, so each call overwrites whatever the
     * previous call left there.
     */
    private byte[] recordData;

    /**
     * Wraps recordData; it is reset before each encode or decode, so both start at offset 0.
     */
    private PacketBuffer recordBuffer;

    public RmsSessionStore(StorageSys sys, int record, String name) {
        super(sys, record, name);
    }

    /**
     * Returns true or throws: loadIndexes and writeSentinels either succeed or end in handleError,
     * which always throws.
     */
    public final boolean open() {
        boolean ok = false;
        try {
            resetBuffers();
            // When sys reports open, an existing store is deleted, so the check below finds
            // nothing and a fresh store is created instead of reloading the old one.
            if (RmsSessionStore.storeExists(name) && sys.isOpen()) {
                RmsSessionStore.deleteStore(name);
            }
            if (RmsSessionStore.storeExists(name)) {
                store = RecordStore.openRecordStore(name, false);
                ok = loadIndexes(store);
            } else {
                store = RecordStore.openRecordStore(name, true);
                // A new store gets three empty records first so that ids 1 to 3 stay reserved for
                // the saved indexes.
                ok = writeSentinels(store);
            }
        } catch (Exception ex) {
            handleError(ex);
        }
        return ok;
    }

    /**
     * Returns false only when navigation is stopping; otherwise it empties the indexes, recreates
     * the store and reserves records 1 to 3 again, or throws.
     */
    public final boolean clear() {
        boolean ok = false;
        try {
            if (NavigationManager.isStopping()) {
                return false;
            }
            // Indexes are emptied before the store is dropped so that no stale pair points into
            // the recreated store.
            resetBuffers();
            RmsSessionStore.closeStore(store);
            RmsSessionStore.deleteStore(name);
            store = RecordStore.openRecordStore(name, true);
            writeSentinels(store);
            ok = true;
        } catch (Exception ex) {
            handleError(ex);
        }
        return ok;
    }

    /**
     * Closes the store; when disable is false the store is also deleted, so its contents are gone
     * on the next open.
     */
    public final void setEnabled(boolean disable) {
        try {
            RmsSessionStore.closeStore(store);
            if (!disable) {
                RmsSessionStore.deleteStore(name);
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Returns null when the sequence has no index entry or when sys reports an abort; the value
     * from lookupIndex is used directly as the record id, with -1 meaning no entry.
     */
    public final DictionaryPacket getPacket(int id) {
        DictionaryPacket dict = null;
        try {
            int index = RmsSessionStore.lookupIndex(id, dictionaryIndex, dictionaryCount);
            if (sys.isAborted()) {
                return null;
            }
            if (index != -1) {
                // The record is read into the shared recordData, which recordBuffer wraps, so
                // readPacket decodes exactly these bytes.
                store.getRecord(index, recordData, 0);
                dict = new DictionaryPacket();
                readPacket(dict, recordBuffer);
            }
        } catch (Exception ex) {
            handleError(ex);
        }
        return dict;
    }

    /**
     * Same lookup as getPacket, keyed by pupId in the bundle index; decoding is left to
     * SegmentRouter.readBundle.
     */
    public final PupBundle getEntry(int id) {
        PupBundle bundle = null;
        try {
            int index = RmsSessionStore.lookupIndex(id, bundleIndex, bundleCount);
            if (sys.isAborted()) {
                return null;
            }
            if (index != -1) {
                store.getRecord(index, recordData, 0);
                bundle = SegmentRouter.readBundle(recordBuffer);
            }
        } catch (Exception ex) {
            handleError(ex);
        }
        return bundle;
    }

    public final PacketSegment getRecord(int id) {
        PacketSegment segment = null;
        try {
            int index = RmsSessionStore.lookupIndex(id, segmentIndex, segmentCount);
            if (sys.isAborted()) {
                return null;
            }
            if (index != -1) {
                store.getRecord(index, recordData, 0);
                // The segment is created with the requested key, and the result falls back to null
                // when readSegment reports that the record could not be decoded into it.
                segment = new PacketSegment(id);
                boolean ok = SegmentRouter.readSegment(recordBuffer, segment);
                if (!ok) {
                    segment = null;
                }
            }
        } catch (Exception ex) {
            handleError(ex);
        }
        return segment;
    }

    /**
     * Allocates the buffers on first use and zeroes them afterwards, leaving every index empty
     * with top at -1 so the next pair lands in slots 0 and 1.
     */
    private void resetBuffers() {
        if (recordData == null) {
            recordData = new byte[2048];
        }
        if (recordBuffer == null) {
            recordBuffer = new PacketBuffer(recordData);
        } else {
            recordBuffer.reset();
        }
        if (dictionaryIndex == null) {
            // 1024 shorts hold 512 (key, record id) pairs, the limit the indexOf methods enforce.
            dictionaryIndex = new short[1024];
        } else {
            for (int i = 0; i < dictionaryIndex.length; i++) {
                dictionaryIndex[i] = 0;
            }
        }
        if (dictionaryIndexData == null) {
            dictionaryIndexData = new byte[2048];
        } else {
            for (int i = 0; i < dictionaryIndexData.length; i++) {
                dictionaryIndexData[i] = 0;
            }
        }
        if (dictionaryIndexBuffer == null) {
            dictionaryIndexBuffer = new PacketBuffer(dictionaryIndexData);
        } else {
            dictionaryIndexBuffer.reset();
        }
        dictionaryCount = 0;
        dictionaryTop = -1;

        if (segmentIndex == null) {
            segmentIndex = new short[1024];
        } else {
            for (int i = 0; i < segmentIndex.length; i++) {
                segmentIndex[i] = 0;
            }
        }
        if (segmentIndexData == null) {
            segmentIndexData = new byte[2048];
        } else {
            for (int i = 0; i < segmentIndexData.length; i++) {
                segmentIndexData[i] = 0;
            }
        }
        if (segmentIndexBuffer == null) {
            segmentIndexBuffer = new PacketBuffer(segmentIndexData);
        } else {
            segmentIndexBuffer.reset();
        }
        segmentCount = 0;
        segmentTop = -1;

        if (bundleIndex == null) {
            bundleIndex = new short[1024];
        } else {
            for (int i = 0; i < bundleIndex.length; i++) {
                bundleIndex[i] = 0;
            }
        }
        if (bundleIndexData == null) {
            bundleIndexData = new byte[2048];
        } else {
            for (int i = 0; i < bundleIndexData.length; i++) {
                bundleIndexData[i] = 0;
            }
        }
        if (bundleIndexBuffer == null) {
            bundleIndexBuffer = new PacketBuffer(bundleIndexData);
        } else {
            bundleIndexBuffer.reset();
        }
        bundleCount = 0;
        bundleTop = -1;
    }

    /**
     * Stores a packet under its sequence and returns the encoded size, or 0 when it does not fit
     * one record and nothing is stored. An existing key has its record overwritten in place; a new
     * key gets a new record and a pair appended to the index.
     */
    public final int indexOfPacket(DictionaryPacket packet) {
        int written = 0;
        try {
            int id = packet.sequence;
            int size = writePacket(packet, recordBuffer);

            if (size != 0) {
                int si = RmsSessionStore.lookupIndex(id, dictionaryIndex, dictionaryCount);
                if (si != -1) {
                    store.setRecord(si, recordData, 0, size);
                } else {
                    // With 512 pairs all 1024 slots are used, so a new key is refused before any
                    // record is added.
                    if (dictionaryCount == 512) {
                        throw new ProtocolException(-123);
                    }
                    int ri = store.addRecord(recordData, 0, size);
                    // Key and record id are narrowed to short, keeping their low 16 bits. With top
                    // at 3 (two pairs) they go to slots 4 and 5, and top ends at 5.
                    dictionaryIndex[++dictionaryTop] = (short) id;
                    dictionaryIndex[++dictionaryTop] = (short) ri;
                    dictionaryCount++;
                }
                written = size;
            }
        } catch (Exception ex) {
            handleError(ex);
        }
        return written;
    }

    /**
     * Same update-or-append flow as indexOfPacket, keyed by pupId in the bundle index.
     */
    public final int indexOfEntry(PupBundle bundle) {
        int written = 0;
        try {
            int id = bundle.pupId;

            int size = writeEntry(bundle, recordBuffer);
            if (size != 0) {
                int si = RmsSessionStore.lookupIndex(id, bundleIndex, bundleCount);
                if (si != -1) {
                    store.setRecord(si, recordData, 0, size);
                } else {
                    if (bundleCount == 512) {
                        throw new ProtocolException(-123);
                    }
                    int ri = store.addRecord(recordData, 0, size);
                    bundleIndex[++bundleTop] = (short) id;
                    bundleIndex[++bundleTop] = (short) ri;
                    bundleCount++;
                }
                written = size;
            }
        } catch (Exception ex) {
            handleError(ex);
        }
        return written;
    }

    /**
     * Same flow for segments; the stored length is the buffer's write offset, which equals the
     * size writeRecord returned.
     */
    public final int indexOfRecord(PacketSegment segment) {
        int written = 0;
        try {
            int id = segment.pupId;

            int size = writeRecord(segment, recordBuffer);
            if (size != 0) {
                int si = RmsSessionStore.lookupIndex(id, segmentIndex, segmentCount);
                if (si != -1) {
                    store.setRecord(si, recordData, 0, recordBuffer.getWriteOffset());
                } else {
                    if (segmentCount == 512) {
                        throw new ProtocolException(-123);
                    }
                    int ri = store.addRecord(recordData, 0, recordBuffer.getWriteOffset());
                    segmentIndex[++segmentTop] = (short) id;
                    segmentIndex[++segmentTop] = (short) ri;
                    segmentCount++;
                }
                written = size;
            }
        } catch (Exception ex) {
            handleError(ex);
        }
        return written;
    }

    /**
     * Refuses to save if any index holds 512 pairs, then writes the three indexes to their
     * reserved records 1, 2 and 3, the same ids loadIndexes reads from.
     */
    public final void isValid() {
        try {
            if (dictionaryCount == 512) {
                throw new ProtocolException(-123);
            }
            if (bundleCount == 512) {
                throw new ProtocolException(-123);
            }
            if (segmentCount == 512) {
                throw new ProtocolException(-123);
            }
            saveIndex(1, dictionaryIndexBuffer, dictionaryIndexData, dictionaryIndex, dictionaryCount, store);
            saveIndex(2, bundleIndexBuffer, bundleIndexData, bundleIndex, bundleCount, store);
            saveIndex(3, segmentIndexBuffer, segmentIndexData, segmentIndex, segmentCount, store);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Layout mirrors writePacket: sequence, startIndex and word count as ints, then one short per
     * word; a count of 0 yields an empty words array.
     */
    private static void readPacket(DictionaryPacket packet, PacketBuffer buffer) {
        buffer.reset();
        packet.sequence = buffer.readInt();
        packet.startIndex = buffer.readInt();
        int count = buffer.readInt();
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = buffer.readShort();
        }
        packet.words = values;
    }

    // Returns the number of bytes written, or 0 when the packet does not fit into a record.
    private static int writePacket(DictionaryPacket packet, PacketBuffer buffer) {
        int size = 0;
        buffer.reset();
        // The estimate counts 12 bytes of header and 2 per word: 1018 words give 12 + 2036 = 2048
        // and fit, while 1019 words give 2050 and the method returns 0.
        long estimate = 12L + (packet.words.length << 1);
        if (estimate <= 2048L) {
            buffer.writeInt(packet.sequence);
            buffer.writeInt(packet.startIndex);
            int length = packet.words.length;
            buffer.writeInt(length);
            for (int i = 0; i < length; i++) {
                buffer.writeShort(packet.words[i]);
            }
            size = buffer.getWriteOffset();
        }
        return size;
    }

    /**
     * Returns 0 without writing when computeLength exceeds 2048. Layout is the body length and
     * bytes, a flag plus length-prefixed bytes for each optional packet, then the packet count and
     * each packet length-prefixed.
     */
    private static int writeEntry(PupBundle bundle, PacketBuffer buffer) {
        int size = 0;
        buffer.reset();
        if (bundle.computeLength() <= 2048L) {
            byte[] body = bundle.getData();
            buffer.writeInt(body.length);
            buffer.writeBytes(body, 0, body.length);
            boolean hasFirst = bundle.hasSecondaryPacket();
            buffer.writeBoolean(hasFirst);
            if (hasFirst) {
                byte[] bytes = bundle.secondaryPacket.getBytes();
                buffer.writeInt(bytes.length);
                buffer.writeBytes(bytes, 0, bytes.length);
            }
            boolean hasSecond = bundle.hasTertiaryPacket();
            buffer.writeBoolean(hasSecond);
            if (hasSecond) {
                byte[] bytes = bundle.tertiaryPacket.getBytes();
                buffer.writeInt(bytes.length);
                buffer.writeBytes(bytes, 0, bytes.length);
            }
            PUPRawPacket[] packets = bundle.getPackets();
            buffer.writeInt(packets.length);
            for (int i = 0; i < packets.length; i++) {
                byte[] bytes = packets[i].getBytes();
                buffer.writeInt(bytes.length);
                buffer.writeBytes(bytes, 0, bytes.length);
            }
            size = buffer.getWriteOffset();
        }
        return size;
    }

    /**
     * Layout is pupId, sequence, the length-prefixed body, a flag plus optional length-prefixed
     * bytes for the secondary and tertiary packets, and the segment index as a final byte; returns
     * 0 when the estimate exceeds 2048.
     */
    private static int writeRecord(PacketSegment segment, PacketBuffer buffer) {
        int size = 0;
        buffer.reset();
        long estimate = 8L + segment.packet.getBytes().length;
        if (segment.hasSecondaryPacket()) {
            estimate = estimate + 5L + segment.secondaryPacket.getBytes().length;
        }
        if (segment.hasTertiaryPacket()) {
            estimate = estimate + 5L + segment.tertiaryPacket.getBytes().length;
        }
        estimate = estimate + 1L;
        if (estimate <= 2048L) {
            buffer.writeInt(segment.pupId);
            buffer.writeInt(segment.sequence);
            byte[] body = segment.packet.getBytes();
            buffer.writeInt(body.length);
            buffer.writeBytes(body, 0, body.length);
            boolean hasFirst = segment.hasSecondaryPacket();
            buffer.writeBoolean(hasFirst);
            if (hasFirst) {
                byte[] bytes = segment.secondaryPacket.getBytes();
                buffer.writeInt(bytes.length);
                buffer.writeBytes(bytes, 0, bytes.length);
            }
            boolean hasSecond = segment.hasTertiaryPacket();
            buffer.writeBoolean(hasSecond);
            if (hasSecond) {
                byte[] bytes = segment.tertiaryPacket.getBytes();
                buffer.writeInt(bytes.length);
                buffer.writeBytes(bytes, 0, bytes.length);
            }
            // segmentIndex is narrowed to one byte, keeping only its low 8 bits.
            buffer.writeByte((byte) segment.segmentIndex);
            size = buffer.getWriteOffset();
        }
        return size;
    }

    /**
     * On an empty store each addRecord must yield the next id, 1 then 2 then 3; any other id
     * throws, so the reserved index records sit at fixed ids.
     */
    private boolean writeSentinels(RecordStore db) {
        boolean ok = false;
        try {
            byte[] empty = new byte[0];
            int id = db.addRecord(empty, 0, empty.length);
            if (id != 1) {
                throw new ProtocolException(-127);
            }
            id = db.addRecord(empty, 0, empty.length);
            if (id != 2) {
                throw new ProtocolException(-129);
            }
            id = db.addRecord(empty, 0, empty.length);
            if (id != 3) {
                throw new ProtocolException(-128);
            }
            ok = true;
        } catch (Exception ex) {
            handleError(ex);
        }
        return ok;
    }

    /**
     * Relies on resetBuffers having allocated the index arrays and buffers. Each top is derived
     * from its loaded count, so 4 pairs give top 7 and the next pair lands in slots 8 and 9.
     */
    private boolean loadIndexes(RecordStore db) {
        boolean ok = false;
        try {
            dictionaryCount = loadIndex(1, dictionaryIndexBuffer, dictionaryIndexData, dictionaryIndex, db);
            dictionaryTop = 2 * dictionaryCount - 1;
            bundleCount = loadIndex(2, bundleIndexBuffer, bundleIndexData, bundleIndex, db);
            bundleTop = 2 * bundleCount - 1;
            segmentCount = loadIndex(3, segmentIndexBuffer, segmentIndexData, segmentIndex, db);
            segmentTop = 2 * segmentCount - 1;
            ok = true;
        } catch (ProtocolException ex) {
            // Code -101 from loading is reported as -126; other protocol errors pass through
            // unchanged.
            if (ex.getCode() == -101) {
                throw new ProtocolException(-126);
            }
            throw ex;
        } catch (Exception ex) {
            handleError(ex);
        }
        return ok;
    }

    /**
     * Always throws. ProtocolExceptions pass through; anything else is mapped to a code by type,
     * with the more specific record store exceptions tested before their RecordStoreException
     * parent.
     */
    @Override
    protected final void handleError(Exception ex) {

        if (ex instanceof ProtocolException) {
            throw (ProtocolException) ex;
        }
        // One pooled instance is reused, so its code is overwritten on each call; only exceptions
        // outside the record store family set its message, falling back to a fixed text when
        // theirs is null or blank.
        ProtocolException se = PoolRegistry.protocolError;
        int code;
        if (ex instanceof RecordStoreNotOpenException) {
            code = -121;
        } else if (ex instanceof RecordStoreFullException) {
            code = -123;
        } else if (ex instanceof InvalidRecordIDException) {
            code = -122;
        } else if (ex instanceof RecordStoreException) {
            code = -120;
        } else {
            code = -120;
            String msg = ex.getMessage();
            if (msg == null || msg.trim().length() == 0) {
                msg = "SessionStoreException";
            }
            se.setMessage(msg);
        }
        se.setCode(code);
        throw se;
    }
}

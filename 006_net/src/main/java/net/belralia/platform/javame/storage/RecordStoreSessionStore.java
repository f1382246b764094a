/*
 * Keeps session data in an RMS store: meta packets, queued action requests and cache entries are
 * each serialized into their own record, and three in-memory tables map an item id to the record
 * that holds it. Records 1 to 3 are reserved for those tables. They are created empty on a new
 * store and read back by loadIndexes on open. The save methods change the tables only in memory,
 * and clearAll writes them to records 1 to 3. A 2048-byte scratch buffer with one PacketReader is
 * shared by every item read and write. Failures go through handleError, which always throws a
 * CacheException.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.ActionRequest;
import net.belralia.client.CacheEntry2;
import net.belralia.client.ErrorHandler;
import net.belralia.client.PacketReader;
import net.belralia.client.QueuedRequest;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.caching.PacketCache;
import net.belralia.client.comms.PacketHandler;
import net.belralia.client.comms.protocol.pup.PUPPacket2;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.CacheException;

public final class RecordStoreSessionStore extends RecordStoreBase implements PacketCache {
    //
    // Pairs of shorts mapping a meta packet ID to its record ID
    //
    private short[]  metaIndex;
    /**
     * Bytes and writer for index record 1, used by readIndex and writeIndex and not for item data.
     */
    private byte[] metaData;
    /**
     * Number of id/record pairs in metaIndex, at most 512; metaLast is the slot of the last short
     * written, which is 2*metaCount-1, or -1 when the table is empty.
     */
    private short metaCount;
    private int metaLast;
    private PacketReader metaWriter;
    //
    // Pairs of shorts mapping a packet request ID to its record ID
    //
    private short[]  packetIndex;
    private byte[] packetData;
    private short packetCount;
    private int packetLast;
    private PacketReader packetWriter;
    //
    // Pairs of shorts mapping an entity ID to its record ID
    //
    private short[]  entityIndex;
    private byte[] entityData;
    private short entityCount;
    private int entityLast;
    private PacketReader entityWriter;
    //
    // Scratch buffers and state shared among all sub-records
    //
    private byte[] readBuffer;
    /**
     * The buffer holds one item record at a time; readWriter wraps it for encoding before
     * addRecord or setRecord and for decoding after getRecord.
     */
    private PacketReader readWriter;

    public RecordStoreSessionStore(StorageSys sys, int aid, String account) {
        super(sys,aid, account);
    }

    public final boolean open() {
        boolean ret = false;
        try {
            initBuffers();
            // When the storage system requires a reset, an existing store is deleted first, so the
            // next branch creates a fresh one.
            if (RecordStoreBase.storeExists(storeName) && (storageSys.isResetRequired())) {
                RecordStoreBase.deleteStore(storeName);
            }
            if (RecordStoreBase.storeExists(storeName)) {
                recordStore = RecordStore.openRecordStore(storeName, false);
                ret = loadIndexes(recordStore);
            } else {
                recordStore = RecordStore.openRecordStore(storeName, true);
                ret = createRecords(recordStore);
            }
        } catch(Exception ex) {
            // handleError always throws, so a failure never reaches the return below with false.
            handleError(ex);
        }
        return ret;
    }

    public final boolean reset() {
        boolean ret = false;
        try {
            // While the error handler is locked, the store is left untouched and the call reports
            // false.
            if (ErrorHandler.isLocked()) {
                return false;
            }
            // The tables are emptied first so that they match the empty store rebuilt below.
            initBuffers();
            RecordStoreBase.closeStore(recordStore);
            RecordStoreBase.deleteStore(storeName);
            recordStore = RecordStore.openRecordStore(storeName, true);
            createRecords(recordStore);
            ret = true;
        } catch(Exception ex) {
            handleError(ex);
        }
        return ret;
    }

    public final void close(boolean reset) {
        try {
            RecordStoreBase.closeStore(recordStore);
            // With reset false the store is deleted after closing; with reset true its records are
            // kept for the next open.
            if (!reset) {
                RecordStoreBase.deleteStore(storeName);
            }
        } catch(Exception ex) {
            handleError(ex);
        }
    }

    public final PUPPacket2 getRawPacket(int id) {
        PUPPacket2 packet = null;
        try {
            // The lookup runs before the cancellation check; once cancelled, no record is read and
            // null is returned.
            int rid = RecordStoreBase.findRecordId(id, metaIndex, metaCount);
            if (storageSys.isCancelled()) {
                return null;
            }
            if (rid != -1) {
                recordStore.getRecord(rid, readBuffer,0);
                int[] idList;
                readWriter.reset();
                packet = new PUPPacket2();
                PUPPacket2 t = packet;
                PacketReader reader = readWriter;
                // Decoding mirrors saveMeta: id and kind as ints, then the id count and that many
                // shorts, widened back to ints.
                t.id = reader.readInt();
                t.kind  = reader.readInt();
                int length = reader.readInt();
                idList = new int[length];
                for (int i = 0; i < length; i++) {
                    idList[i] = reader.readShort();
                }
                t.ids  = idList;

            }
        } catch(Exception ex) {
            handleError(ex);
        }
        return packet;
    }

    public final ActionRequest getPage(int id) {
        ActionRequest request = null;
        try {
            int rid = RecordStoreBase.findRecordId(id, packetIndex, packetCount);
            if (storageSys.isCancelled()) {
                return null;
            }
            if (rid != -1) {
                recordStore.getRecord(rid, readBuffer,0);
                // PacketHandler decodes the response from the shared readWriter, which wraps the
                // buffer just filled.
                request = PacketHandler.readResponse(readWriter);
            }
        } catch(Exception ex) {
            handleError(ex);
        }
        return request;
    }

    public final CacheEntry2 getSlot(int id) {
        CacheEntry2 slot = null;
        try {
            int rid = RecordStoreBase.findRecordId(id, entityIndex, entityCount);
            if (storageSys.isCancelled()) {
                return null;
            }
            if (rid != -1) {
                recordStore.getRecord(rid, readBuffer, 0);
                slot = new CacheEntry2(id);
                // The slot is built with the requested id and filled by PacketHandler; if the read
                // reports failure, null is returned instead of a partial slot.
                if (!PacketHandler.readRequest(readWriter, slot)) {
                    slot = null;
                }
            }
        } catch(Exception ex) {
            handleError(ex);
        }
        return slot;
    }


    /**
     * Buffers are allocated once; on later calls the index and data arrays are zeroed and the
     * writers rewound, so open and reset can reuse them.
     */
    private void initBuffers() {
        //
        // Allocate enough space for any permutation
        //
        if (readBuffer == null) {
            readBuffer = new byte[2048];
        }
        if (readWriter == null) {
            readWriter = new PacketReader(readBuffer);
        } else {
            readWriter.reset();
        }
        //
        // Re-create the buffers used for Meta Packets
        //
        if (metaIndex == null) {
            // 1024 shorts hold up to 512 id/record pairs, the limit the save methods enforce.
            metaIndex = new short[1024];
        } else {
            for (int i=0; i<metaIndex.length; i++) {
                metaIndex[i]=0;
            }
        }
        if (metaData == null) {
            metaData = new byte[2048];
        } else {
            for (int i=0; i<metaData.length; i++) {
                metaData[i]=0;
            }
        }
        if (metaWriter == null) {
            metaWriter = new PacketReader(metaData);
        } else {
            metaWriter.reset();
        }
        metaCount = 0;
        // Starting at -1 lets the pre-increment in the save methods put the first pair at slots 0
        // and 1.
        metaLast = -1;
        //
        // Re-create the buffers used for Main Data packets
        //
        if (packetIndex == null) {
            packetIndex = new short[1024];
        } else {
            for (int i=0; i<packetIndex.length; i++) {
                packetIndex[i]=0;
            }
        }
        if (packetData == null) {
            packetData = new byte[2048];
        } else {
            for (int i=0; i<packetData.length; i++) {
                packetData[i]=0;
            }
        }
        if (packetWriter == null) {
            packetWriter = new PacketReader(packetData);
        } else {
            packetWriter.reset();
        }

        packetCount = 0;
        packetLast = -1;
        //
        // Re-create the buffers used for Entity data
        //
        if (entityIndex == null) {
            entityIndex = new short[1024];
        } else {
            for (int i=0; i<entityIndex.length; i++) {
                entityIndex[i] = 0;
            }
        }
        if (entityData == null) {
            entityData = new byte[2048];
        } else {
            for (int i=0; i<entityData.length; i++) {
                entityData[i] = 0;
            }
        }
        if (entityWriter == null) {
            entityWriter = new PacketReader(entityData);
        } else {
            entityWriter.reset();
        }

        entityCount = 0;
        entityLast = -1;
    }

    public final int saveMeta(PUPPacket2 packet) {
        int length= 0;
        try {
            int id = packet.id;
            PUPPacket2 t = packet;
            PacketReader writer = readWriter;
            writer.reset();
            // Three 4-byte ints (id, kind, count) plus 2 bytes per short id; for 5 ids that is 12
            // + 10 = 22 bytes.
            long size = 12 + (t.ids.length << 1);
            if (size <= 2048L) {
                writer.writeInt(t.id);
                writer.writeInt(t.kind);
                int ii,length1 = t.ids.length;
                writer.writeInt(length1);
                for (ii = 0; ii < length1; ii++) {
                    writer.writeShort(t.ids[ii]);
                }
                // A packet over 2048 bytes leaves length at 0, so nothing is stored and the caller
                // gets 0.
                length = writer.getLength();
            }
            if (length != 0) {
                // An id already in the table has its record overwritten in place; otherwise a new
                // record is added and its pair appended.
                int rid = RecordStoreBase.findRecordId(id, metaIndex, metaCount);
                if (rid != -1) {
                    recordStore.setRecord(rid, readBuffer, 0, length);
                } else {
                    // With 512 pairs the 1024-short table is full, so -123 is raised instead of
                    // adding a record.
                    if (metaCount == 512) {
                        throw new CacheException(-123);
                    } else {
                        rid = recordStore.addRecord(readBuffer, 0, length);
                        // Both the item id and the RMS record id are narrowed to short, so each
                        // must fit in 16 bits to be found again; the new pair lives only in memory
                        // until clearAll writes the table to record 1.
                        metaIndex[++metaLast] = (short)id;
                        metaIndex[++metaLast] = (short)rid;
                        ++metaCount;
                    }
                }
            }
        } catch(Exception ex) {
            handleError(ex);
        }
        return length;
    }

    public final int savePacket(ActionRequest queued) {
        int length= 0;
        try {
            int id = queued.id;
            ActionRequest t = queued;
            PacketReader writer = readWriter;
            writer.reset();
            // The request reports its own encoded size; anything over 2048 bytes is skipped and 0
            // is returned.
            long size = t.getSize();
            if (size <= 2048L) {
                // Layout: key length and bytes, a flag plus length and bytes for the optional
                // header, the same for the optional trailer, then the packet count and each
                // packet's length and bytes.
                byte[] key = t.getKey();
                writer.writeInt(key.length);
                writer.writeBytes(key, 0, key.length);
                if (t.hasHeader()) {
                    writer.writeBoolean(true);
                    key = t.header.toBytes();
                    writer.writeInt(key.length);
                    writer.writeBytes(key, 0, key.length);
                } else {
                    writer.writeBoolean(false);
                }

                if (t.hasTrailer()) {
                    writer.writeBoolean(true);
                    key = t.trailer.toBytes();
                    writer.writeInt(key.length);
                    writer.writeBytes(key, 0, key.length);
                } else {
                    writer.writeBoolean(false);
                }

                PUPRawPacket[] list = t.getPackets();
                writer.writeInt(list.length);
                for(int i = 0; i < list.length; i++) {
                    key = list[i].toBytes();
                    writer.writeInt(key.length);
                    writer.writeBytes(key, 0, key.length);
                }
                length = writer.getLength();
            }
            if (length != 0) {
                int rid = RecordStoreBase.findRecordId(id, packetIndex, packetCount);
                if (rid != -1) {
                    recordStore.setRecord(rid, readBuffer, 0, length);
                } else {
                    if (packetCount == 512) {
                        throw new CacheException(-123);
                    } else {
                        rid = recordStore.addRecord(readBuffer, 0, length);
                        packetIndex[++packetLast] = (short)id;
                        packetIndex[++packetLast] = (short)rid;
                        ++packetCount;
                    }
                }
            }
        } catch(Exception ex) {
            handleError(ex);
        }
        return length;
    }

    public final int saveEntity(CacheEntry2 request) {
        int length= 0;
        try {
            int id = request.id;

            CacheEntry2 t = request;
            PacketReader writer = readWriter;
            writer.reset();
            QueuedRequest q = t;
            // The size is estimated before writing: 8 plus the body bytes, 5 plus the bytes of
            // each header or trailer present, plus 1 for the state byte; a 100-byte body with a
            // 10-byte header gives 8 + 100 + 15 + 1 = 124.
            long size = 8 + t.body.toBytes().length;
            if (q.hasHeader()) {
                byte[] extra = q.header.toBytes();
                size += 4 + 1 + extra.length;
            }
            if (q.hasTrailer()) {
                byte[] extra = q.trailer.toBytes();
                size += 4 + + 1+ extra.length;

            }
            ++size;
            // check for the maximum size
            if (size <= 2048L) {
                // Layout: category, version, body length and bytes, then header and trailer each
                // as a flag plus optional length and bytes, then the state as one byte.
                writer.writeInt(t.category);
                writer.writeInt(t.version);
                byte[] data = t.body.toBytes();
                writer.writeInt(data.length);
                writer.writeBytes(data, 0, data.length);

                if (t.hasHeader()) {
                    writer.writeBoolean(true);
                    data = t.header.toBytes();
                    writer.writeInt(data.length);
                    writer.writeBytes(data, 0, data.length);
                } else {
                    writer.writeBoolean(false);
                }

                if (t.hasTrailer()) {
                    writer.writeBoolean(true);
                    data = t.trailer.toBytes();
                    writer.writeInt(data.length);
                    writer.writeBytes(data, 0, data.length);

                } else {
                    writer.writeBoolean(false);
                }
                writer.writeByte((byte)t.state);
                length = writer.getLength();
            }
            if (length != 0) {
                int rid = RecordStoreBase.findRecordId(id, entityIndex, entityCount);
                if (rid != -1) {
                        // readWriter.getLength() equals length here, because both come from the
                        // same writer with nothing written in between.
                        recordStore.setRecord(rid, readBuffer, 0, readWriter.getLength());
                } else {
                    if (entityCount == 512) {
                        throw new CacheException(-123);
                    } else {
                        rid = recordStore.addRecord(readBuffer, 0, readWriter.getLength());
                        entityIndex[++entityLast] = (short)id;
                        entityIndex[++entityLast] = (short)rid;
                        ++entityCount;
                    }
                }
            }

        } catch(Exception ex) {
            handleError(ex);
        }
        return length;
    }

    public final void clearAll() {
        try {
            // While any table holds 512 pairs, -123 is raised through handleError before any index
            // record is rewritten.
            if (metaCount == 512) {
                throw new CacheException(-123);
            }
            if (packetCount == 512) {
                throw new CacheException(-123);
            }
            if (entityCount == 512) {
                throw new CacheException(-123);
            }
            // Each table goes to its reserved record, meta to 1, packets to 2 and entities to 3,
            // through its own data buffer and writer.
            writeIndex(1, metaWriter,  metaData, metaIndex, metaCount , recordStore);
            writeIndex(2, packetWriter, packetData, packetIndex, packetCount , recordStore);
            writeIndex(3, entityWriter,  entityData, entityIndex, entityCount,  recordStore);
        } catch(Exception ex) {
            handleError(ex);
         }
    }

    private boolean createRecords(RecordStore rs) {
        boolean ret = false;
        try {
            byte[] bytes = new byte[]{};
            // Each record id is checked with its own error code, so the code shows which reserved
            // record did not get its expected id.
            int id = rs.addRecord(bytes, 0, bytes.length);
            if (id != 1) {
                throw new CacheException(-127);
            }
            id = rs.addRecord(bytes, 0, bytes.length);
            if (id != 2) {
                throw new CacheException(-129);
            }
            id = rs.addRecord(bytes, 0, bytes.length);
            if (id != 3) {
                throw new CacheException(-128);
            }
            ret = true;
        } catch(Exception ex) {
            handleError(ex);
        }
        return ret;
    }

    private boolean loadIndexes(RecordStore rs) {
        boolean ret = false;
        try {
            metaCount = readIndex(1, metaWriter, metaData, metaIndex, rs);
            // The last used slot follows from the pair count: 3 pairs give 5, so the next pair
            // goes to slots 6 and 7.
            metaLast = 2 * metaCount - 1;
            packetCount = readIndex(2,packetWriter,packetData, packetIndex,rs);
            packetLast = 2 * packetCount - 1;
            entityCount = readIndex(3,entityWriter,  entityData, entityIndex, rs);
            entityLast = 2 * entityCount - 1;

            ret = true;
        } catch(CacheException cex) {
            // Code -101 from readIndex is reported as -126; other cache errors pass through
            // unchanged.
            if (cex.getCode() == -101) {
                cex = new CacheException(-126);
            }
            throw cex;
        } catch(Exception ex) {
            handleError(ex);
        }
        return ret;
    }

    protected final void handleError(Exception ex) {
        if (ex instanceof CacheException) {
            throw (CacheException)ex;
        }
        // One pooled CacheException is reused and thrown, so each call overwrites its code and
        // message.
        CacheException cex = ObjectPools.sharedError;
        int code = -120;
        // The specific RMS exceptions are tested before RecordStoreException because MIDP declares
        // them as its subclasses; testing the general type first would hide their codes.
        if (ex instanceof RecordStoreNotOpenException) {
            code = -121;
        } else if (ex instanceof RecordStoreFullException) {
            code = -123;
        } else if (ex instanceof InvalidRecordIDException) {
            code = -122;
        } else if (ex instanceof RecordStoreException) {
            code = -120;
        } else {
            // Only exceptions from outside RMS set a message, using a fixed text when their own is
            // null or blank.
            String message = ex.getMessage();
            if (message == null || message.trim().length() == 0) {
                message = "SessionStoreException";
            }
            cex.setMessage(message);
        }
        cex.setCode(code);
        throw cex;
    }
}

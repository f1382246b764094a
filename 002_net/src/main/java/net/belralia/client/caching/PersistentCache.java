/*
 * Persists raw packets from the j cache into an RMS record store and reloads them at startup.
 * Record 1 holds the list of block record ids, and records from 2 on hold blocks, each a
 * RecordBlock of packed packet bytes plus an index of packet id, position and length. open either
 * reads that list and feeds every stored packet back into j, or recreates the store with an empty
 * block 2. countEntries then appends packets j has not yet saved to the current block, starting a
 * new record once a block passes 1024 bytes. recordId names the block being filled, and failures
 * leave as a BitReadException through handleError.
 */
package net.belralia.client.caching;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import app.render.SceneRenderer;
import net.belralia.client.MidletController;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BitReadException;
import net.belralia.shared.ByteBuf;

public final class PersistentCache extends AbstractRecordStore
{
    /**
     * Id of the block record that new packets go into. It starts at 2, the first block made by
     * initStore, and moves to the last listed id after loading or to each newly added record.
     */
    private int recordId;
    /**
     * Ids of all block records in order, as stored in record 1; its dirty flag decides whether
     * loadEntries rewrites that record.
     */
    private IntList recordIds;

    public PersistentCache(StorageSys storage, int maxSize, String name)
    {
        super(storage, maxSize, name);

        this.storage = storage;
        this.name = name;
        this.maxSize = maxSize;
    }

    public final boolean open()
    {
        boolean status = false;

        try
        {
            // Both fields are reset here, so calling open again starts from block 2 and an empty
            // list.
            recordId = 2;

            recordIds = new IntList();

            if (SceneRenderer.storeExists(name))
            {
                recordStore = RecordStore.openRecordStore(name, false);

                try
                {
                    // readIndex either returns true or throws through handleError, so false
                    // reaches the rebuild below only when an OutOfMemoryError is caught here.
                    status = readIndex(recordStore);
                }
                catch (OutOfMemoryError e)
                {
                }

                if (!status)
                {
                    // The unreadable store is dropped and rebuilt empty, losing its cached
                    // packets, and the in-memory list is cleared to match.
                    recordId = 2;

                    recordIds.size = 0;

                    SceneRenderer.closeStore(recordStore);
                    SceneRenderer.deleteStore(name);
                    recordStore = RecordStore.openRecordStore(name, true);
                    status = initStore(recordStore);
                }
            }
            else
            {
                recordStore = RecordStore.openRecordStore(name, true);
                status = initStore(recordStore);
            }
        }
        catch (Exception e)
        {
            handleError(e);
        }
        return status;
    }

    public final boolean reset()
    {
        boolean status = false;

        try
        {
            // Once the midlet is finished, the store is left untouched and false is returned.
            if (isAborted())
            {
                return false;
            }

            recordIds.size = 0;
            recordId = 2;

            // Close, then delete, so that opening with create set gives a fresh store whose first
            // two record ids are 1 and 2, as initStore requires.
            SceneRenderer.closeStore(recordStore);
            SceneRenderer.deleteStore(name);

            recordStore = RecordStore.openRecordStore(name, true);
            status = initStore(recordStore);
        }
        catch (Exception e)
        {
            handleError(e);
        }
        return status;
    }

    public final void close()
    {
        try
        {
            // With the list dropped, open must run again before countEntries or reset, which both
            // use it.
            recordIds = null;

            System.currentTimeMillis();

            SceneRenderer.closeStore(recordStore);

            System.currentTimeMillis();
        }
        catch (Exception e)
        {
            handleError(e);
        }
    }

    public final int countEntries()
    {
        int count = 0;
        try
        {
            // Saving runs only when j.isFull() is true, which is GlyphCache.hasPackets();
            // otherwise 0 is returned without touching the store.
            if (j.isFull())
            {
                count = loadEntries(recordStore);
            }
        }
        catch (Exception e)
        {
            handleError(e);
        }
        return count;
    }

    /**
     * True once MidletController reports the midlet finished. loadEntries checks it between steps
     * so a shutdown stops the save early.
     */
    private static boolean isAborted()
    {
        boolean aborted = false;

        if (MidletController.isFinished())
        {
            aborted = true;
        }

        return aborted;
    }

    /**
     * Appends every unsaved packet between j's first and last index to the current block, writes
     * the blocks back and returns how many packets were added.
     */
    private int loadEntries(RecordStore recordStore)
    {
        int added = 0;

        try
        {
            RecordBlock block = new RecordBlock();
            // The current block is reloaded from the store, so its data buffer is exactly its used
            // length and has no spare room.
            block.fromBytes(recordStore.getRecord(recordId));
            if (isAborted())
            {
                return 0;
            }

            EntryIndex index = block.index;

            index.entries.size();

            // The range runs from one past j.getCapacity(), GlyphCache's first index, up to and
            // including j.getUsedCount(), its last index. For example, first 10 and last 14 visits
            // ids 11 to 14. An empty range leaves lastId at -1.
            int start = j.getCapacity() + 1;

            int end = j.getUsedCount();

            if (isAborted())
            {
                return 0;
            }

            int lastId = -1;
            // spare starts at 0, so the first packet appended to a reloaded block always grows its
            // buffer.
            int spare = 0;
            for (int entryId = start; entryId <= end; entryId++)
            {
                // Once a block holds 1024 bytes or more, it is flushed and filling moves to a new
                // record. The check runs before each packet, so a block can pass 1024 by one
                // packet's bytes.
                if (block.length >= 1024)
                {
                    writeBlock(block, recordStore);

                    // this.isFull() is the byte-budget test from AbstractRecordStore, not
                    // j.isFull(). On a full store or shutdown the loop stops with lastId at the id
                    // not yet processed.
                    if (this.isFull() || isAborted())
                    {
                        lastId = entryId;
                        break;
                    }

                    // An empty record reserves the next id, which goes into recordIds so record 1
                    // will list it. The new block gets a 1024-byte buffer that is all spare.
                    byte[] entry = new byte[0];
                    recordId = recordStore.addRecord(entry, 0, entry.length);
                    recordIds.add(recordId);
                    block = new RecordBlock();
                    block.fromBytes(entry);
                    block.data = new byte[1024];
                    spare = block.data.length - block.length;
                }

                // get next packet
                PUPRawPacket packet = j.getRawPacket(entryId);
                if (packet != null)
                {
                    // Only packets with isValid unset are copied, and the flag is set afterwards
                    // so a later call skips them.
                    if (!packet.isValid)
                    {
                        byte[] data = packet.getBytes();

                        ByteBuf bb = CacheRegistry.getByteBuf();
                        bb.setData(data);
                        // The packet id is read from the packet's own bytes with peekBits(16, 4)
                        // and stored in the block index, so parseBlock can hand it back to
                        // j.putRawPacket.
                        int packetId = bb.peekBits(16, 4);
                        CacheRegistry.releaseByteBuf(bb);

                        if (isAborted())
                        {
                            break;
                        }

                        int indexPosition;
                        // Growth example: length 1000 in a 1024 buffer leaves spare 24. A 100-byte
                        // packet makes a 1356-byte buffer (1000 + 100 + 256); after the copy,
                        // length is 1100 and spare is 256.
                        if (data.length > spare)
                        {
                            byte[] extra = new byte[block.length + data.length + 256];
                            System.arraycopy(block.data, 0, extra, 0, block.length);
                            block.data = extra;
                        }

                        indexPosition = block.length;

                        System.arraycopy(data, 0, block.data, indexPosition, data.length);
                        block.length += data.length;
                        spare = block.data.length - block.length;

                        // The index records the packet id together with the position and length of
                        // its bytes in data.
                        block.index.add(packetId, indexPosition, data.length);
                        packet.isValid = true;
                        added++;
                    }
                }

                // The last id flushes the block even when it is under 1024 bytes, so the partly
                // filled block is saved.
                if (entryId == end)
                {
                    writeBlock(block, recordStore);
                }
                lastId = entryId;
            }

            // Moves j's first index to the last id handled, so the next call starts after it.
            j.removeEntry(lastId);

            // Record 1 is rewritten only when new block records were added.
            if (recordIds.isDirty())
            {
                final byte[] indexData = recordIds.toBytes();
                recordStore.setRecord(1, indexData, 0, indexData.length);
                recordIds.clearDirty(false);
            }

            // A full store is reported as code -106 only after the blocks and the index are saved;
            // handleError passes this exception on unchanged.
            if (isFull())
            {
                throw new BitReadException(-106);
            }
        }
        catch (Exception e)
        {
            handleError(e);
        }

        return added;
    }

    /**
     * Replaces the whole current block record with the serialized index and the used data bytes.
     */
    private void writeBlock(RecordBlock block, RecordStore recordStore)
    {
        byte[] data = block.toBytes();
        final RecordStore rs = recordStore;
        rs.setRecord(recordId, data, 0, data.length);
    }

    /**
     * Builds a fresh layout: two empty records that must get ids 1 and 2 (otherwise codes -110 or
     * -111), then lists block 2 and writes the list to record 1. status becomes true once record 1
     * exists, but a later failure still throws through handleError.
     */
    private boolean initStore(RecordStore recordStore)
    {
        boolean status = false;

        try
        {
            final byte[] data = new byte[]{};
            int result;
            result = recordStore.addRecord(data, 0, data.length);

            if (result != 1)
            {
                throw new BitReadException(-110);
            }

            status = true;

            result = recordStore.addRecord(data, 0, data.length);
            if (result != 2)
            {
                throw new BitReadException(-111);
            }

            recordIds.add(result);

            final byte[] index = recordIds.toBytes();
            final RecordStore rs = recordStore;
            rs.setRecord(1, index, 0, index.length);
            recordIds.clearDirty(false);
        }
        catch (Exception e)
        {
            handleError(e);
        }
        return status;
    }

    /**
     * Reads record 1 as a count followed by that many ints into recordIds, then loads every listed
     * block. A null or empty record 1 leaves the list as it is and still loads. A malformed list
     * becomes code -100.
     */
    private boolean readIndex(RecordStore recordStore)
    {
        boolean status = false;

        try
        {
            final byte[] bytes = recordStore.getRecord(1);
            IntList recordIds = this.recordIds;
            if (bytes != null && bytes.length > 0)
            {
                DataInputStream dis = null;
                try
                {
                    ByteArrayInputStream bais;
                    bais = new ByteArrayInputStream(bytes);
                    dis = new DataInputStream(bais);

                    recordIds.size = dis.readInt();
                    for (int i = 0; i < recordIds.size; i++)
                    {
                        recordIds.values[i] = dis.readInt();
                    }
                }
                catch (Exception e)
                {
                    throw new BitReadException(-100);
                }
                finally
                {
                    try
                    {
                        dis.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }

            loadIndexedRecords(recordStore);
            status = true;
        }
        catch (Exception e)
        {
            handleError(e);
        }
        return status;
    }

    /**
     * Feeds every listed block's packets into j and returns how many were loaded. recordId ends on
     * the last listed id, so new packets go into that block; an empty list leaves it at 2.
     */
    private int loadIndexedRecords(RecordStore recordStore)
    {
        int count = 0;
        try
        {

            IntList ids = recordIds;

            int size;
            size = ids.size;

            for (int i = 0; i < size; i++)
            {
                int id = ids.values[i];
                final byte[] bytes;
                bytes = recordStore.getRecord(id);
                count += parseBlock(bytes);
                if (i == size - 1)
                {
                    recordId = id;
                }
            }
        }
        catch (Exception e)
        {
            handleError(e);
        }
        return count;
    }

    /**
     * For each index entry, copies entry.offset bytes starting at position entry.recordId out of
     * the block data. It parses them as a PUPRawPacket with isValid set, so loadEntries won't
     * write it again, and stores it in j under the entry's packet id. Null bytes yield 0.
     */
    private int parseBlock(byte[] bytes)
    {
        int count = 0;

        try
        {
            if (bytes != null)
            {
                RecordBlock block;
                block = new RecordBlock();
                block.fromBytes(bytes);
                EntryIndex index = block.index;

                for (Enumeration e = index.entries.elements(); e.hasMoreElements();)
                {
                    IndexEntry entry = (IndexEntry)e.nextElement();
                    // The ByteBuf is released in finally, so a parse failure still returns it to
                    // its pool.
                    ByteBuf bb = CacheRegistry.getByteBuf();
                    try
                    {
                        byte[] data = new byte[entry.offset];
                        System.arraycopy(block.data, entry.recordId, data, 0, entry.offset);
                        bb.setData(data);

                        PUPRawPacket raw = PUPRawPacket.parse(bb, data.length);
                        raw.isValid = true;

                        j.putRawPacket(entry.packetId, raw);
                        count++;
                    }
                    finally
                    {
                        CacheRegistry.releaseByteBuf(bb);
                    }
                }
            }
        }
        catch (BitReadException e)
        {
            handleError(e);
        }
        return count;
    }

    /**
     * Never returns normally. A BitReadException is rethrown as is, and anything else is mapped
     * onto the shared CacheRegistry.glyphStoreException with a code: -103 for store not open, -105
     * for store full, -104 for a bad record id, and -102 for other record store errors and
     * everything else.
     */
    protected final void handleError(Exception e)
    {
        BitReadException mE;

        if (e instanceof BitReadException)
        {
            mE = (BitReadException)e;
            throw mE;
        }

        mE = CacheRegistry.glyphStoreException;

        int code;
        if (e instanceof RecordStoreNotOpenException)
        {
            code = -103;
        }
        else if (e instanceof RecordStoreFullException)
        {
            code = -105;
        }
        else if (e instanceof InvalidRecordIDException)
        {
            code = -104;
        }
        else if (e instanceof RecordStoreException)
        {
            code = -102;
        }
        else
        {
            // Only failures outside the RMS exception types set a message, with a fixed text when
            // theirs is null or blank; RMS errors keep whatever message the shared instance last
            // held.
            code = -102;

            String msg = e.getMessage();
            if (msg == null || msg.trim().length() == 0)
            {
                msg = "GlyphStoreException";
            }
            mE.setMessage(msg);
        }
        mE.setCode(code);
        throw mE;
    }
}

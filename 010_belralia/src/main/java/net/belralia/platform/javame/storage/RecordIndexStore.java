/*
 * Stores pages, notices and channel records as separate RMS records and finds them through three
 * in-memory tables. Each table maps an object id to an RMS record ID. Records 1, 2 and 3 are
 * reserved for the page, notice and channel tables; openStore loads them and saveIndexes writes
 * them back. Each write method serializes into a shared 2048-byte scratch buffer, then updates the
 * existing record or appends a new one and records its ID in the table. Each read method looks up
 * the ID, loads the record into the same buffer and rebuilds the object in the order it was
 * written. Every failure passes through handleError, which always throws.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.ByteStream;
import net.belralia.client.ChannelRecord;
import net.belralia.client.GameClient;
import net.belralia.client.Notice;
import net.belralia.client.PageFactory;
import net.belralia.client.PacketHolder;
import net.belralia.client.caching.BufferPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PageInfo;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class RecordIndexStore
    extends AbstractRecordStore
{
    /**
     * Holds (id, record ID) pairs in consecutive slots: 1024 shorts give room for 512 pairs.
     * pageLast is the slot of the last stored value (-1 when empty) and pageCount is the number of
     * pairs. The list and packet tables use the same layout.
     */
    private short pageIndex[];
    /**
     * Buffer that pageWriter wraps, used when the page table is read from or written to record 1.
     */
    private byte pageData[];
    private short pageCount;
    private int pageLast;
    private ByteStream pageWriter;
    private short listIndex[];
    private byte listData[];
    private short listCount;
    private int listLast;
    private ByteStream listWriter;
    private short packetIndex[];
    private byte packetData[];
    private short packetCount;
    private int packetLast;
    private ByteStream packetWriter;
    /**
     * Every record read and write shares this buffer, which is why each payload is limited to 2048
     * bytes.
     */
    private byte scratch[];
    private ByteStream scratchWriter;

    public RecordIndexStore(StorageSys rsManager, int storeId, String serverURL)
    {
        super(rsManager, storeId, serverURL);
    }

    /**
     * When the store exists it is opened without create and the three tables are loaded from
     * records 1–3. Otherwise it is created and the three empty table records are added. The tables
     * are cleared first in both cases.
     */
    public final boolean openStore()
    {
        boolean opened = false;
        try
        {
            resetTables();
            if (AbstractRecordStore.storeExists(storeName))
            {
                recordStore = RecordStore.openRecordStore(storeName, false);
                opened = readIndexes(recordStore);
            }
            else
            {
                recordStore = RecordStore.openRecordStore(storeName, true);
                opened = writeInitial(recordStore);
            }
        }
        catch (Exception e1)
        {
            // handleError always throws, so a failure leaves as an exception and never reaches the
            // false return.
            handleError(e1);
        }
        return opened;
    }

    /**
     * Clears the tables, deletes the store and creates a new one with empty records 1–3. It does
     * nothing and returns false once the client has terminated.
     */
    public final boolean reset()
    {
        boolean ok = false;
        try
        {
            if (GameClient.isTerminated())
            {
                return false;
            }
            resetTables();
            AbstractRecordStore.closeStore(recordStore);
            AbstractRecordStore.deleteStore(storeName);
            recordStore = RecordStore.openRecordStore(storeName, true);
            // The result is not checked, because writeInitial reports failure by throwing through
            // handleError.
            writeInitial(recordStore);
            ok = true;
        }
        catch (Exception e1)
        {
            handleError(e1);
        }
        return ok;
    }

    /**
     * Closes the store and, on request, deletes it by name. Both steps report errors through
     * handleError.
     */
    public final void close(boolean deleteStore)
    {
        try
        {
            AbstractRecordStore.closeStore(recordStore);
            if (deleteStore)
            {
                AbstractRecordStore.deleteStore(storeName);
            }
        }
        catch (Exception e)
        {
            handleError(e);
        }
    }

    /**
     * Record layout: int id, int version, int count, then count shorts. This matches what
     * writePage writes.
     */
    public final PageInfo readPage(int recordId)
    {
        PageInfo page = null;
        try
        {
            // The lookup runs before the closed check. A -1 result means the id is not in the
            // table, and null is returned; a record larger than 2048 bytes is skipped and also
            // gives null.
            int idx = AbstractRecordStore.findSlot(recordId, pageIndex, pageCount);
            if (storage.isClosed())
            {
                return null;
            }
            if (idx != -1)
            {
                int size = recordStore.getRecordSize(idx);
                if (size <= 2048)
                {
                    scratchWriter.reset();
                    byte[] data = scratch;
                    recordStore.getRecord(idx, data, 0);
                    page = new PageInfo();
                    page.id = scratchWriter.readInt();
                    int version = scratchWriter.readInt();
                    page.version = version;
                    int len = scratchWriter.readInt();
                    int values[] = new int[len];
                    for (int i1 = 0; i1 < len; i1++)
                    {
                        values[i1] = scratchWriter.readShort();
                    }
                    page.values = values;
                }
            }
        }
        catch (Exception e1)
        {
            handleError(e1);
        }
        return page;
    }

    /**
     * Record layout: int length and the main packet bytes; a boolean and, if true, an int length
     * and the first extra packet; the same for the second extra; then an int packet count and, for
     * each packet, an int length and its bytes.
     */
    public final Notice readEntry(int noticeId)
    {
        Notice notice = null;
        // The pooled buffer goes back to the pool in finally on every path, including the early
        // null return when storage is closed.
        ByteBuf bb = BufferPool.acquire();
        try
        {
            int idx = AbstractRecordStore.findSlot(noticeId, listIndex, listCount);
            if (storage.isClosed())
            {
                return null;
            }
            if (idx != -1)
            {
                int size = recordStore.getRecordSize(idx);
                if (size <= 2048)
                {
                    scratchWriter.reset();
                    byte[] data = scratch;
                    recordStore.getRecord(idx, data, 0);
                    int length = scratchWriter.readInt();
                    byte arr[] = new byte[length];
                    scratchWriter.readBytes(arr, 0, arr.length);
                    bb.setData(arr);
                    // Each packet is copied into its own array before parsing, so the objects
                    // built here do not depend on scratch once the next record is read.
                    PUPRawPacket pup = PUPRawPacket.fromBuffer(bb, length);
                    bb.reset();
                    boolean hasFirstExtra = false;
                    PUPRawPacket firstExtra = null;
                    hasFirstExtra = scratchWriter.readBoolean();
                    if (hasFirstExtra)
                    {
                        int len2 = scratchWriter.readInt();
                        byte data2[] = new byte[len2];
                        scratchWriter.readBytes(data2, 0, data2.length);
                        bb.setData(data2);
                        firstExtra = PUPRawPacket.fromBuffer(bb, len2);
                    }
                    boolean hasSecondExtra = false;
                    PUPRawPacket secondExtra = null;
                    hasSecondExtra = scratchWriter.readBoolean();
                    if (hasSecondExtra)
                    {
                        int len3 = scratchWriter.readInt();
                        byte data3[] = new byte[len3];
                        scratchWriter.readBytes(data3, 0, len3);
                        bb.setData(data3);
                        secondExtra = PUPRawPacket.fromBuffer(bb, len3);
                    }
                    // The notice is built from the main packet alone; the extras are attached only
                    // when their flags were set.
                    notice = PageFactory.createNotice(pup);
                    if (hasFirstExtra)
                    {
                        notice.firstExtra = firstExtra;
                    }
                    if (hasSecondExtra)
                    {
                        notice.secondExtra = secondExtra;
                    }
                    int count = scratchWriter.readInt();
                    // The packet array is sized from the stored count before filling, so the loop
                    // writes indexes 0 to count-1.
                    notice.allocatePackets(count);
                    for (int i2 = 0; i2 < count; i2++)
                    {
                        int len4 = scratchWriter.readInt();
                        byte data4[] = new byte[len4];
                        scratchWriter.readBytes(data4, 0, data4.length);
                        bb.setData(data4);
                        notice.getPackets()[i2] = PUPRawPacket.fromBuffer(bb, len4);
                        bb.reset();
                    }
                }
            }
        }
        catch (Exception e1)
        {
            handleError(e1);
        }
        finally
        {
            BufferPool.release(bb);
        }
        return notice;
    }

    /**
     * Same layout as a notice up to the second extra, preceded by an int sequence and followed by
     * one state byte instead of a packet list.
     */
    public final ChannelRecord readRecord(int chanId)
    {
        ChannelRecord record = null;
        ByteBuf bb = BufferPool.acquire();
        try
        {
            int idx = AbstractRecordStore.findSlot(chanId, packetIndex, packetCount);
            if (storage.isClosed())
            {
                return null;
            }
            if (idx != -1)
            {
                int size = recordStore.getRecordSize(idx);
                if (size <= 2048)
                {
                    scratchWriter.reset();
                    byte[] data = scratch;
                    recordStore.getRecord(idx, data, 0);
                    record = new ChannelRecord(chanId);
                    int sequence = scratchWriter.readInt();
                    record.sequence = sequence;
                    int len = scratchWriter.readInt();
                    byte data1[] = new byte[len];
                    scratchWriter.readBytes(data1, 0, data1.length);
                    bb.setData(data1);
                    PUPRawPacket pup = PUPRawPacket.fromBuffer(bb, len);
                    bb.reset();
                    boolean hasFirstExtra = false;
                    PUPRawPacket firstExtra = null;
                    hasFirstExtra = scratchWriter.readBoolean();
                    if (hasFirstExtra)
                    {
                        int len2 = scratchWriter.readInt();
                        byte data2[] = new byte[len2];
                        scratchWriter.readBytes(data2, 0, data2.length);
                        bb.setData(data2);
                        firstExtra = PUPRawPacket.fromBuffer(bb, len2);
                    }
                    boolean hasSecondExtra = false;
                    PUPRawPacket secondExtra = null;
                    hasSecondExtra = scratchWriter.readBoolean();
                    if (hasSecondExtra)
                    {
                        int len3 = scratchWriter.readInt();
                        byte data3[] = new byte[len3];
                        scratchWriter.readBytes(data3, 0, len3);
                        bb.setData(data3);
                        secondExtra = PUPRawPacket.fromBuffer(bb, len3);
                    }
                    // The state byte is read last, matching writeRecord, which writes it after
                    // both extras.
                    record.state = scratchWriter.readByte();
                    record.setPackets(pup, firstExtra, secondExtra);
                }
            }
        }
        catch (Exception e)
        {
            handleError(e);
        }
        finally
        {
            BufferPool.release(bb);
        }
        return record;
    }

    /**
     * The arrays are allocated on the first call. Later calls zero them in place, so the
     * ByteStream wrappers built over them stay attached to the same arrays.
     */
    private void resetTables()
    {
        if (scratch == null)
        {
            scratch = new byte[2048];
        }

        if (scratchWriter == null)
        {
            scratchWriter = new ByteStream(scratch);
        }
        else
        {
            scratchWriter.reset();
        }

        if (pageIndex == null)
        {
            pageIndex = new short[1024];
        }
        else
        {
            for (int i = 0; i < pageIndex.length; i++)
            {
                int j = 0;
                pageIndex[i] = (short)j;
            }

        }
        if (pageData == null)
        {
            pageData = new byte[2048];
        }
        else
        {
            for (int k = 0; k < pageData.length; k++)
            {
                int l = 0;
                pageData[k] = (byte)l;
            }

        }
        if (pageWriter == null)
        {
            pageWriter = new ByteStream(pageData);
        }
        else
        {
            pageWriter.reset();
        }
        // With pageLast at -1, the first insert's pre-increments put the id in slot 0 and the
        // record ID in slot 1.
        pageCount = 0;
        pageLast = -1;

        if (listIndex == null)
        {
            listIndex = new short[1024];
        }
        else
        {
            for (int m = 0; m < listIndex.length; m++)
            {
                int n = 0;
                listIndex[m] = (short)n;
            }

        }
        if (listData == null)
        {
            listData = new byte[2048];
        }
        else
        {
            for (int i1 = 0; i1 < listData.length; i1++)
            {
                int j1 = 0;
                listData[i1] = (byte)j1;
            }

        }
        if (listWriter == null)
        {
            listWriter = new ByteStream(listData);
        }
        else
        {
            listWriter.reset();
        }
        listCount = 0;
        listLast = -1;

        if (packetIndex == null)
        {
            packetIndex = new short[1024];
        }
        else
        {
            for (int k1 = 0; k1 < packetIndex.length; k1++)
            {
                int i = 0;
                packetIndex[k1] = (short)i;
            }

        }
        if (packetData == null)
        {
            packetData = new byte[2048];
        }
        else
        {
            for (int j = 0; j < packetData.length; j++)
            {
                int l = 0;
                packetData[j] = (byte)l;
            }

        }
        if (packetWriter == null)
        {
            packetWriter = new ByteStream(packetData);
        }
        else
        {
            packetWriter.reset();
        }
        packetCount = 0;
        packetLast = -1;
    }

    /**
     * Returns the number of bytes written, or 0 when the page is too large. Errors throw through
     * handleError.
     */
    public final int writePage(PageInfo page)
    {
        int result = 0;
        try
        {
            // Three 4-byte ints plus 2 bytes per value. For example, 100 values give 12 + 200 =
            // 212 bytes, well under the 2048 limit; 1019 values give 2050, and the page is
            // skipped.
            long size = 12L + (page.values.length << 1);
            int id = page.id;
            if (size <= 2048L)
            {
                scratchWriter.reset();
                scratchWriter.writeInt(page.id);
                scratchWriter.writeInt(page.version);
                int len = page.values.length;
                scratchWriter.writeInt(len);
                for (int i = 0; i < len; i++)
                {
                    scratchWriter.writeShort(page.values[i]);
                }

                // A known id overwrites its existing record in place. A new id appends a record
                // and adds a pair to the table.
                int idx = AbstractRecordStore.findSlot(id, pageIndex, pageCount);
                if (idx != -1)
                {
                    byte[] data = scratch;
                    recordStore.setRecord(idx, data, 0, scratchWriter.getLength());
                }
                else
                {
                    // 512 pairs fill the 1024-slot table, so one more insert is refused with -123,
                    // the same code used for a full store.
                    if (pageCount == 512)
                    {
                        throw new ProtocolException(-123);
                    }
                    byte[] data = scratch;
                    int index = recordStore.addRecord(data, 0, scratchWriter.getLength());
                    // Pre-increment keeps pageLast on the record-ID slot, ready for the next pair
                    // two slots on.
                    pageIndex[++pageLast] = (short)id;
                    pageIndex[++pageLast] = (short)index;
                    pageCount++;
                }
                result = scratchWriter.getLength();
            }
        }
        catch (Exception e)
        {
            handleError(e);
        }
        return result;
    }

    public final int writeEntry(Notice notice)
    {
        int result = 0;
        try
        {
            // The size comes from the notice itself, and a notice over 2048 bytes is skipped with
            // a result of 0.
            long size = notice.getSize();
            int id = notice.id;
            if (size <= 2048L)
            {
                scratchWriter.reset();
                byte arr[] = notice.getPacketBytes();
                scratchWriter.writeInt(arr.length);
                scratchWriter.writeBytes(arr, 0, arr.length);
                // Single-element arrays hold each flag, which is written before the optional
                // payload so readEntry knows whether to read it.
                boolean hasFirstExtra[] = new boolean[1];
                boolean hasSecondExtra[] = new boolean[1];
                hasFirstExtra[0] = notice.hasFirstExtra();
                scratchWriter.writeBoolean(hasFirstExtra[0]);
                if (hasFirstExtra[0])
                {
                    byte data[] = notice.firstExtra.getBytes();
                    scratchWriter.writeInt(data.length);
                    scratchWriter.writeBytes(data, 0, data.length);
                }
                hasSecondExtra[0] = notice.hasSecondExtra();
                scratchWriter.writeBoolean(hasSecondExtra[0]);
                if (hasSecondExtra[0])
                {
                    byte data[] = notice.secondExtra.getBytes();
                    scratchWriter.writeInt(data.length);
                    scratchWriter.writeBytes(data, 0, data.length);
                }
                PUPRawPacket packets[] = notice.getPackets();
                scratchWriter.writeInt(packets.length);
                for (int i = 0; i < packets.length; i++)
                {
                    byte data[] = packets[i].getBytes();
                    scratchWriter.writeInt(data.length);
                    scratchWriter.writeBytes(data, 0, data.length);
                }

                int idx = AbstractRecordStore.findSlot(id, listIndex, listCount);
                if (idx != -1)
                {
                    byte[] data = scratch;
                    recordStore.setRecord(idx, data, 0, scratchWriter.getLength());
                }
                else
                {
                    if (listCount == 512)
                    {
                        throw new ProtocolException(-123);
                    }
                    byte[] data = scratch;
                    int index = recordStore.addRecord(data, 0, scratchWriter.getLength());
                    listIndex[++listLast] = (short)id;
                    listIndex[++listLast] = (short)index;
                    listCount++;
                }
                result = scratchWriter.getLength();
            }
        }
        catch (Exception e)
        {
            handleError(e);
        }
        return result;
    }

    public final int writeRecord(ChannelRecord record)
    {
        int result = 0;
        try
        {
            PacketHolder holder = record;
            // Estimate: 8 bytes for the sequence and length ints, plus the packet bytes. Each
            // present extra adds 5 plus its bytes, and one more byte counts the state. For
            // example, a 100-byte packet with one 20-byte extra gives 8 + 100 + 25 + 1 = 134.
            long size = 8L + record.packet.getBytes().length;
            if (holder.hasFirstExtra())
            {
                size += 5L + holder.firstExtra.getBytes().length;
            }
            if (holder.hasSecondExtra())
            {
                size += 5L + holder.secondExtra.getBytes().length;
            }
            size++;
            int id = record.id;
            if (size <= 2048L)
            {
                scratchWriter.reset();
                scratchWriter.writeInt(record.sequence);
                byte arr[] = record.packet.getBytes();
                scratchWriter.writeInt(arr.length);
                scratchWriter.writeBytes(arr, 0, arr.length);
                boolean hasFirstExtra = record.hasFirstExtra();
                scratchWriter.writeBoolean(hasFirstExtra);
                if (hasFirstExtra)
                {
                    byte data[] = record.firstExtra.getBytes();
                    scratchWriter.writeInt(data.length);
                    scratchWriter.writeBytes(data, 0, data.length);
                }
                boolean hasSecondExtra = record.hasSecondExtra();
                scratchWriter.writeBoolean(hasSecondExtra);
                if (hasSecondExtra)
                {
                    byte data[] = record.secondExtra.getBytes();
                    scratchWriter.writeInt(data.length);
                    scratchWriter.writeBytes(data, 0, data.length);
                }
                scratchWriter.writeByte((byte)record.state);
                int idx = AbstractRecordStore.findSlot(id, packetIndex, packetCount);
                if (idx != -1)
                {
                    byte[] data = scratch;
                    recordStore.setRecord(idx, data, 0, scratchWriter.getLength());
                }
                else
                {
                    if (packetCount == 512)
                    {
                        throw new ProtocolException(-123);
                    }
                    byte[] data = scratch;
                    int index = recordStore.addRecord(data, 0, scratchWriter.getLength());
                    packetIndex[++packetLast] = (short)id;
                    packetIndex[++packetLast] = (short)index;
                    packetCount++;
                }
                result = scratchWriter.getLength();
            }
        }
        catch (Exception e)
        {
            handleError(e);
        }
        return result;
    }

    /**
     * Writes the three tables back to records 1–3. If any table has reached 512 pairs it stops
     * with -123 before writing anything.
     */
    public final void saveIndexes()
    {
        try
        {
            if (pageCount == 512)
            {
                throw new ProtocolException(-123);
            }
            if (listCount == 512)
            {
                throw new ProtocolException(-123);
            }
            if (packetCount == 512)
            {
                throw new ProtocolException(-123);
            }
            RecordStore rs = recordStore;
            // Each table goes to its fixed record, matching the order readIndexes loads them.
            writeIndex(1, pageWriter, pageData, pageIndex, pageCount, rs);
            writeIndex(2, listWriter, listData, listIndex, listCount, rs);
            writeIndex(3, packetWriter, packetData, packetIndex, packetCount, rs);
        }
        catch (Exception e)
        {
            handleError(e);
        }
    }

    /**
     * A new store numbers records from 1, so the three empty table records must get IDs 1, 2 and
     * 3. Each mismatch has its own code, and handleError rethrows it unchanged.
     */
    private boolean writeInitial(RecordStore rs)
    {
        boolean written = false;
        try
        {
            byte[] empty = new byte[0];    
            int idx1 = rs.addRecord(empty, 0, empty.length);
            if (idx1 != 1)
            {
                throw new ProtocolException(-127);
            }
            int idx2 = rs.addRecord(empty, 0, empty.length);
            if (idx2 != 2)
            {
                throw new ProtocolException(-129);
            }
            int idx3 = rs.addRecord(empty, 0, empty.length);
            if (idx3 != 3)
            {
                throw new ProtocolException(-128);
            }
            written = true;
        }
        catch (Exception e)
        {
            handleError(e);
        }
        return written;
    }

    private boolean readIndexes(RecordStore rs)
        throws ProtocolException
    {
        boolean success = false;
        try
        {
            pageCount = readIndex(1, pageWriter, pageData, pageIndex, rs);
            // Each pair uses two slots, so count 3 puts the last value at slot 5, and the next
            // insert writes slots 6 and 7.
            pageLast = 2 * pageCount - 1;
            listCount = readIndex(2, listWriter, listData, listIndex, rs);
            listLast = 2 * listCount - 1;
            packetCount = readIndex(3, packetWriter, packetData, packetIndex, rs);
            packetLast = 2 * packetCount - 1;
            success = true;
        }
        catch (ProtocolException ee)
        {
            // Code -101 from reading a table is reported as -126; any other ProtocolException
            // passes through unchanged.
            if (ee.getCode() == -101)
            {
                throw new ProtocolException(-126);
            }
            throw ee;
        }
        catch (Exception ea)
        {
            handleError(ea);
        }
        return success;
    }

    /**
     * Turns every failure into a thrown ProtocolException; there is no path on which it returns.
     */
    protected final void handleError(Exception e)
    {
        if (e instanceof ProtocolException)
        {
            throw RecordIndexStore.<RuntimeException>sneakyThrow(e);
        }
        // The one shared error object is reused, so only its code and, for non-RMS exceptions, its
        // message change from call to call.
        ProtocolException error = BufferPool.sharedError;
        int errorCode = -120;
        // The three specific RMS exceptions subclass RecordStoreException, so they must be tested
        // before it or they would all map to -120.
        if (e instanceof RecordStoreNotOpenException)
        {
            errorCode = -121;
        }
        else if (e instanceof RecordStoreFullException)
        {
            // Sizes are refreshed before a full store is reported as -123.
            updateSizes();
            errorCode = -123;
        }
        else if (e instanceof InvalidRecordIDException)
        {
            errorCode = -122;
        }
        else if (e instanceof RecordStoreException)
        {
            errorCode = -120;
        }
        else
        {
            errorCode = -120;
            String errorMsg = e.getMessage();
            // An exception with no message, or only whitespace, gets a fixed message so the error
            // is never blank.
            if (errorMsg == null || errorMsg.trim().length() == 0)
            {
                errorMsg = "SessionStoreException";
            }
            error.setMessage(errorMsg);
        }
        error.setCode(errorCode);
        throw RecordIndexStore.<RuntimeException>sneakyThrow(error);
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
        throws T
    {
        // The cast to T is erased and never checked, so the checked exception leaves the method
        // without being declared. Callers write throw in front of the call so the compiler treats
        // that branch as ending there.
        throw (T)thrown;
    }

}

/*
 * Keeps a small cache header in a three-record RMS store and mirrors a CacheState object that
 * holds the values in memory. Record 1 holds the index written by CacheState.writeIndex, record 2
 * the extra data from writeExtra, and record 3 the key table from writeKeys. Every read and write
 * goes through one 392-byte buffer that the writer stream wraps. Mutators first change the cache
 * and then rewrite record 1 under the object lock. The getters read the cache without locking.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.RecordStore;

import net.belralia.client.ByteStream;
import net.belralia.client.caching.CacheState;
import net.belralia.shared.ProtocolException;

public final class HeaderStore
    extends AbstractRecordStore
{
    /**
     * Getters read this in-memory state and mutators change it; the store only catches up when
     * persist or a record write runs afterwards.
     */
    private CacheState cache;
    private ByteStream writer;
    private byte[] header;

    public HeaderStore(StorageSys rsManager, String storeName, String serverURL, long accountKey)
        throws ProtocolException
    {
        super(rsManager, 0, storeName);
        cache = new CacheState(serverURL, accountKey);
        // The writer stream wraps this one buffer, so each of records 1–3 must fit in 392 bytes;
        // RMS getRecord throws if a stored record is larger than the buffer.
        header = new byte[392];
        writer = new ByteStream(header);
        // open swallows its own exceptions, so any kind of open failure reaches the caller as code
        // -9.
        if (!open())
        {
            throw new ProtocolException(-9);
        }
    }

    /**
     * Runs the full open sequence again. This reassigns recordStore and may delete and recreate
     * the store; a failure throws -9 as in the constructor.
     */
    public final void verify()
        throws ProtocolException
    {
        if (!open())
        {
            throw new ProtocolException(-9);
        }
    }

    public final long getCreated()
    {
        return cache.getCreated();
    }

    public final long getUpdated()
    {
        return cache.getUpdated();
    }

    public final long getExpires()
    {
        return cache.getExpires();
    }

    public final int getCount()
    {
        return cache.getCount();
    }

    public final int getSize2()
    {
        return cache.getSize2();
    }

    public final boolean isDirty()
    {
        return cache.isDirty();
    }

    public final int getCapacity()
    {
        return cache.getCapacity();
    }

    public final byte getFlags()
    {
        return cache.getFlags();
    }

    public final synchronized void setMode(int capacity)
    {
        cache.setMode(capacity);
    }

    public final synchronized void setEntry(long cookieId, byte mode)
    {
        cache.setEntry(cookieId, mode);
    }

    /**
     * Each synchronized mutator follows this pattern: update cache, then persist rewrites record
     * 1. Exceptions are swallowed, so a failed write leaves the change only in memory.
     */
    public final synchronized void save()
    {
        try
        {
            cache.save();
            persist();
        }
        catch (Exception e)
        {
        }
    }

    public final synchronized void commit()
    {
        try
        {
            System.currentTimeMillis();
            cache.commit();
            persist();
            System.currentTimeMillis();
        }
        catch (Exception e)
        {
        }
    }

    public final synchronized void close()
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch (Exception e1)
        {
        }
    }

    public final synchronized void setLimit(int limit)
    {
        try
        {
            cache.setLimit(limit);
            persist();
        }
        catch (Exception e)
        {
        }
    }

    public final synchronized void sync()
    {
        try
        {
            cache.sync();
            persist();
        }
        catch (Exception e)
        {
        }
    }

    public final synchronized void reset()
    {
        try
        {
            cache.reset();
            persist();
        }
        catch (Exception e)
        {
        }
    }

    public final synchronized void setCount(int datasetCount)
    {
        try
        {
            cache.setCount(datasetCount);
            persist();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Closes nothing: it rewrites record 2 from the cache, ignores any failure and leaves the
     * record store open.
     */
    public final synchronized void closeQuietly()
    {
        try
        {
            writeHeaderRecord(recordStore);
        }
        catch (Exception e1)
        {
        }
    }

    public final synchronized void setRange(double start, double end)
    {
        try
        {
            cache.setRange(start, end);
            persist();
        }
        catch (Exception e)
        {
        }
    }

    public final long[] getStamps()
    {
        return new long[]{cache.getStartStamp(), cache.getEndStamp()};
    }

    /**
     * Serializes the keys through writer into the shared buffer and replaces record 3 with the
     * first getLength() bytes. It returns false only when an exception occurs.
     */
    public final boolean store(int[][] keys)
    {
        boolean saved = false;
        try
        {
            cache.writeKeys(keys, writer);
            byte[] buffer = header;
            recordStore.setRecord(3, buffer, 0, writer.getLength());
            saved = true;
        }
        catch (Exception e)
        {
        }
        return saved;
    }

    public final boolean hasEntries()
    {
        return cache.hasEntries();
    }

    public final void rebuild()
    {
        cache.rebuild();
    }

    /**
     * Parses the keys only when record 3 holds bytes. An empty record leaves keys unchanged but
     * still returns true; only an exception gives false.
     */
    public final synchronized boolean load(int[][] keys)
    {
        boolean loaded = false;
        try
        {
            writer.reset();
            byte[] data = header;
            int read = recordStore.getRecord(3, data, 0);
            if (read > 0)
            {
                cache.readKeys(keys, writer);
            }
            loaded = true;
        }
        catch (Exception e)
        {
        }
        return loaded;
    }

    private boolean open()
    {
        boolean opened = false;
        try
        {
            // One-element array used as an out-parameter; openStore sets it when the store was
            // just created.
            boolean freshStore[] = new boolean[1];
            recordStore = AbstractRecordStore.openStore(storeName, freshStore);
            if (freshStore[0])
            {
                opened = initialize();
            }
            else
            {
                writer.reset();
                byte[] data = header;
                int read = recordStore.getRecord(1, data, 0);
                int magic = writer.readInt();
                // An empty or unrecognised first record means the store is recreated
                if (read == 0 || magic != 28031981)
                {
                    // RMS cannot delete an open store, so it is closed first. Reopening with
                    // create=true gives a new store whose records start again at ID 1.
                    recordStore.closeRecordStore();
                    AbstractRecordStore.deleteStore(storeName);
                    recordStore = RecordStore.openRecordStore(storeName, true);
                    opened = initialize();
                }
                else
                {
                    // readRecords returns false when record 2 is empty. Record 2 is then written
                    // from the cache, but opened stays false, so the constructor or verify reports
                    // -9.
                    opened = readRecords(recordStore);
                    if (!opened)
                    {
                        writeHeaderRecord(recordStore);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return opened;
    }

    /**
     * Lays out records 1–3 in a new store and fills records 1 and 2 from the current cache. A
     * failure arrives as a ProtocolException rather than a false return.
     */
    private boolean initialize()
        throws ProtocolException
    {
        RecordStore rs = recordStore;
        writeInitialRecords(rs);
        writeHeaderRecord(rs);
        return true;
    }

    private void persist()
        throws Exception
    {
        RecordStore rs = recordStore;
        try
        {
            writeIndex(rs);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * RMS numbers records from 1 in a new store, so the three empty records must receive IDs 1, 2
     * and 3. The catch below also catches the -109 thrown here, so every failure leaves as -14.
     */
    private boolean writeInitialRecords(RecordStore rs)
        throws ProtocolException
    {
        try
        {
            byte[] empty = new byte[0];

            int idx1 = rs.addRecord(empty, 0, empty.length);
            if (idx1 != 1)
            {
                throw new ProtocolException(-109);
            }

            int idx2 = rs.addRecord(empty, 0, empty.length);
            if (idx2 != 2)
            {
                throw new ProtocolException(-109);
            }

            int idx3 = rs.addRecord(empty, 0, empty.length);
            if (idx3 != 3)
            {
                throw new ProtocolException(-109);
            }

            writeIndex(rs);
            return true;
        }
        catch (Exception e)
        {
            throw new ProtocolException(-14);
        }
    }

    /**
     * Loads the index from record 1 into the cache, then returns whether record 2 also held data.
     */
    private boolean readRecords(RecordStore rs)
        throws Exception
    {
        try
        {
            writer.reset();
            byte[] data = header;
            int idx1 = rs.getRecord(1, data, 0);
            ByteStream bs = writer;
            cache.readIndex(bs);
            return readExtra(rs);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Serializes the cache index through writer and replaces record 1 with the first getLength()
     * bytes.
     */
    private void writeIndex(RecordStore rs)
        throws Exception
    {
        try
        {
            ByteStream bs = writer;
            cache.writeIndex(bs);
            byte[] data = header;
            rs.setRecord(1, data, 0, writer.getLength());
        }
        catch (Exception e)
        {
            throw e;
        }        
    }

    /**
     * Overrides the base-class hook with no action; this class handles failures through its own
     * return values and catch blocks.
     */
    protected final void handleError(Exception e)
    {
    }

    private boolean readExtra(RecordStore rs)
        throws Exception
    {
        boolean extra = false;
        try
        {
            writer.reset();
            byte[] data = header;
            // getRecord returns the number of bytes copied. The record is empty (0 bytes) just
            // after initialization, and then the cache is left alone and false is returned.
            int key = rs.getRecord(2, data, 0);
            if (key != 0)
            {
                ByteStream bs = writer;
                cache.readExtra(bs);
                extra = true;
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        return extra;
    }

    private void writeHeaderRecord(RecordStore rs)
        throws ProtocolException
    {
        try
        {
            ByteStream bs = writer;
            cache.writeExtra(bs);
            byte[] data = header;
            rs.setRecord(2, data, 0, writer.getLength());
        }
        catch (Exception e)
        {
            // Any failure is rewrapped as code -11, keeping the original exception's message.
            throw new ProtocolException(-11, e.getMessage());
        }
    }
}

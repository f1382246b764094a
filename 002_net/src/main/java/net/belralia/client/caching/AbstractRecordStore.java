/*
 * Wraps an RMS RecordStore with a byte budget. Subclasses open recordStore and supply handleError,
 * and the final size queries here read the store and send any failure to that hook.
 */
package net.belralia.client.caching;

import javax.microedition.rms.RecordStore;

public abstract class AbstractRecordStore
{
    protected StorageSys storage;
    protected int maxSize;
    protected String name;
    protected RecordStore recordStore;

    public AbstractRecordStore(StorageSys storage, int maxSize, String name)
    {
        this.storage = storage;
        this.name = name;
        this.maxSize = maxSize;
    }

    public final boolean isFull()
    {
        boolean status = false;
        try
        {
            // Full means the store's current size in bytes has reached maxSize. If recordStore was
            // never opened, the NullPointerException also goes to handleError.
            status = recordStore.getSize() >= maxSize;
        }
        catch (Exception e)
        {
            handleError(e);
        }
        return status;
    }

    public final long getUsedBytes()
    {
        long bytes = 0;
        try
        {
            bytes = recordStore.getSize();
        }
        catch (Exception e)
        {
            handleError(e);
        }
        return bytes;
    }

    public final long getAvailableBytes()
    {
        long bytes = 0;
        try
        {
            bytes = recordStore.getSizeAvailable();
        }
        catch (Exception e)
        {
            handleError(e);
        }
        return bytes;
    }

    /**
     * Called for every failure in the queries above; if it returns instead of throwing, the caller
     * gets false or 0.
     */
    protected abstract void handleError(Exception e);

}

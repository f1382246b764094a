/*
 * Base for the record store wrappers: it keeps the owning StorageSys, the store name, a byte limit
 * and the open RecordStore, and gives size checks plus static helpers to open, close, delete and
 * look up stores by name. writePairs and readPairs serialize a short-pair table, a count followed
 * by key and value pairs, which findPairValue searches. Failures in the instance methods go to the
 * subclass's onError.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import net.belralia.client.ByteBuffer;
import net.belralia.client.caching.CacheControl;

public abstract class StoreBase implements CacheControl
{
    public StoreBase(final StorageSys storage, final int totalLimit, final String recordStoreName)
    {
        super();
        this.storage = storage;
        this.name = recordStoreName;
        this.limit = totalLimit;
    }

    public final boolean isFull() {
        boolean flag = false;
        try {
            // A store not yet opened reports size 0, so it counts as full only when limit is 0 or
            // less.
            flag = getSize() >= (long) limit;
        }
        catch (Exception e)
        {
            onError(e);
        }
        return flag;
    }

    public final long getSize(){
        long l = 0L;
        try {
            if (recordStore != null)
                l = recordStore.getSize();
        }
        catch (Exception e)
        {
            onError(e);
        }
        return l;
    }

    public final long getAvailableSize() {
        long l = 0L;
        try {
            if (recordStore != null)
                l = recordStore.getSizeAvailable();
        }
        catch (Exception e)
        {
            onError(e);
        }
        return l;
    }

    protected abstract void onError(Exception exception);

    /**
     * created[0] tells the caller whether the store is new: false when an existing one opened,
     * true when the not-found case created it; the array needs at least one slot.
     */
    public static RecordStore openStore(String recordStoreName, boolean created[]) throws RecordStoreException
    {
        RecordStore recordstore;
        try {
            recordstore = RecordStore.openRecordStore(recordStoreName, false);
            created[0] = false;
        }
        catch (RecordStoreNotFoundException e)
        {
            recordstore = RecordStore.openRecordStore(recordStoreName, true);
            created[0] = true;
        }
        return recordstore;
    }

    /**
     * Close errors are swallowed, and the result is true only when a non-null store closed without
     * throwing.
     */
    public static boolean closeStore(RecordStore recordstore)
    {
        boolean flag = false;
        try
        {
            if (recordstore != null)
            {
                recordstore.closeRecordStore();
                flag = true;
            }
        }
        catch (Exception exception) { }
        return flag;
    }

    /**
     * Returns false both when no store has this name and when deletion throws.
     */
    public static boolean deleteStore(String recordStoreName) {
        boolean deletedStore = false;
        try {
            boolean storeExists = storeExists(recordStoreName);
            if (storeExists)
            {
                RecordStore.deleteRecordStore(recordStoreName);
                deletedStore = true;
           }
        }
        catch (Exception e) { }
        return deletedStore;
    }

    public static boolean storeExists(String recordStoreName){
        String storeArray[];
        boolean exists = false;
        try
        {
            storeArray = RecordStore.listRecordStores();
            // listRecordStores gives null when no stores exist, which leaves exists false.
            if (storeArray != null)
                for (int i = 0; i < storeArray.length; i++)
                    if (storeArray[i].compareTo(recordStoreName) == 0)
                        return true;
        }
        catch (Exception e) {
        }
        return exists;
    }

    /**
     * Linear scan of the first pairCount pairs; returns the value paired with the first matching
     * key, or -1, e.g. pairs {7,3,9,4} with count 2 and key 9 give 4.
     */
    protected static int findPairValue(int valueAtFirstPos, short pairs[], short pairCount){
    	final int iEnd = pairCount<<1;
    	short idx = -1;
    	for (int i=0; i<iEnd; i+=2)
    		if (pairs[i] == valueAtFirstPos) {
    			idx = pairs[i+1];
    			break;
    		}
    	return idx;
    }

    protected final void writePairs(int recordId, ByteBuffer writer, byte buffer[], short pairs[], short pairCount, RecordStore recordStore){
    	try
    	{
    		ByteBuffer pbuf = writer;
    		byte[] buf = buffer;
    		short[] pairbuf = pairs;
    		short iPairCount = pairCount;
    		RecordStore recStore = recordStore;
    		pbuf.reset();
        	// Record layout is a short count and then count pairs of shorts, e.g. 2 pairs take 2 +
        	// 8 = 10 bytes.
        	pbuf.writeShort(iPairCount);
        	final int iEnd = iPairCount*2;
        	for (int i=0; i<iEnd; i+=2) {
        		pbuf.writeShort(pairbuf[i]);
        		pbuf.writeShort(pairbuf[i+1]);
        	}
        	recStore.setRecord(recordId,buf,0,pbuf.getWritePos());
    	}
    	catch (Exception e)
    	{
    		onError(e);
    	}
    }

    protected final short readPairs(int recordId, ByteBuffer writer, byte buffer[], short pairs[], RecordStore recordStore){
    	short pairCount = 0;
    	try
    	{
    		ByteBuffer pbuf = writer;
    		byte[] buf = buffer;
    		short[] pairbuf = pairs;
    		RecordStore recStore = recordStore;
    		// writer must wrap buffer: resetting it and then loading the record into buffer makes
    		// readShort start at the record's first byte; pairs needs room for twice the stored
    		// count.
    		pbuf.reset();
    		recStore.getRecord(recordId,buf,0);
    		pairCount = pbuf.readShort();
        	final int iEnd = pairCount*2;
        	for (int i=0; i<iEnd; i+=2) {
        		pairbuf[i] = pbuf.readShort();
        		pairbuf[i+1] = pbuf.readShort();
        	}
    	}
    	catch (Exception e)
    	{
    		onError(e);
    	}
    	return pairCount;
    }

    protected StorageSys        	storage;
    protected int        		limit;
    protected String        		name;
    protected RecordStore       recordStore;
}

/*
 * Shared base for the record stores. It holds the open RMS store, its name, the StorageSys and a
 * byte limit, and it offers static helpers to open, close, delete and find stores by name.
 * Subclasses supply handleError, and every instance method here sends the exceptions it catches to
 * it. The index helpers treat a short array as pairs of message id and record id: saveIndex writes
 * the count and then the pairs into one record, loadIndex reads them back in the same order, and
 * lookupIndex searches them.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import net.belralia.client.PacketBuffer;
import net.belralia.client.caching.CacheStatus;

public abstract class BaseRecordStore implements CacheStatus
{ 
    /**
     * Null until a subclass opens it; getStoreSize treats null as size zero.
     */
    protected RecordStore store;
    
    protected String name;
    
    protected StorageSys sys;
    
    /**
     * Size threshold in bytes that isFull compares against RecordStore.getSize().
     */
    protected int limit;
        
    public BaseRecordStore(StorageSys sys, int limit, String name)
    {
        this.sys = sys;
        
        this.name = name;
        
        this.limit = limit;
    }
             
	public final boolean isFull()
    {
		boolean ok = false;
        
        try
        {
		    long size = getStoreSize();   
            // The store counts as full once its byte size reaches the limit; for example, limit
            // 4096 and size 4096 gives true.
            ok = (size >= limit);
		}
        catch (Exception err)
        {
            handleError(err);
        }
          
        return ok;
    }
    
    private long getStoreSize()
    {
        long size = 0;  
        
        try
        {    
            if (store != null)
            {
                size = store.getSize();
            }
        }    
        catch (Exception err) 
        {
            handleError(err);
        } 
        
        return size;
    }
    
    protected abstract void handleError(Exception err); 

    /****************************************************
    *   Static functions
    ****************************************************/
    
    public static RecordStore openStore(String name, boolean[] newStore) throws RecordStoreException
    {    	
    	// An existing store is tried first, and only RecordStoreNotFoundException leads to
    	// creation. newStore[0] reports which path ran, so callers pass a one-element array. Other
    	// RMS errors propagate to the caller.
    	RecordStore store = null;
    	
    	try
    	{
    		store = RecordStore.openRecordStore(name, false); //Open non-authmode store
        
        	newStore[0] = false;
    	}
        catch (RecordStoreNotFoundException err)
    	{
    		store = RecordStore.openRecordStore(name, true); //Create non-authmode store
        	
            newStore[0] = true;
    	}
    	
    	return store;
    }
    
    public static boolean closeStore(RecordStore store)
    {    
        boolean ok = false;
        
        try
        {
	    	// A null store yields false, and any failure while closing is swallowed and also
	    	// yields false.
	    	if (store != null)
	        {
				store.closeRecordStore();
	        
                ok = true;
	    	}
        }
        catch (Exception err) {}
        
        return ok;
    }
    
    public static boolean deleteStore(String name)
    {       
        boolean ok = false;
        
        try
        {
	    	// Only a listed store is deleted, so a missing name never counts as success.
	    	if (storeExists(name))
	    	{   
		        RecordStore.deleteRecordStore(name);
                
                ok = true;
	    	} 
        }
    	catch (Exception err) {}
        
        return ok;
    }
    
    public static boolean storeExists(String name)
    {
    	String[] list = null;
    	
        boolean exists = false;
        
        try
        {
        	// listRecordStores returns null when the suite has no stores, so the loop is skipped
        	// and the result stays false.
        	if ((list = RecordStore.listRecordStores()) != null)
        	{ 
	            for (int i = 0; i < list.length; i++)
	            {
	                if (list[i].compareTo(name) == 0)
	                {
	                	exists = true;
	                	
	                	break;
	                }
	            }
        	}
		}
        catch (Exception err) {}

        return exists;
    }
    
    protected static int lookupIndex(int id, short[] index, short count)
    {	
    	// Scans count pairs of index. For example, index {7,3,9,4} with count 2 and id 9 matches
    	// at i=2 and returns 4. Returns -1 when no pair has the id.
    	short recordId = -1;
    
    	for (int i = 0, n = (count << 1); i < n; i+= 2) 
    	{
    		if (index[i] == id)
    		{
    			recordId = index[i + 1];
    			
    			break;
    		}
    	}
        
    	return recordId;
    }
    
    protected final void saveIndex(int storeId, PacketBuffer writer, byte[] buffer, short[] index, short count, RecordStore store)
    {
        try
        {
    	    // The record bytes are taken from buffer up to the writer's offset, so the writer must
    	    // write into buffer. Resetting first makes that length cover this index alone: 2 bytes
    	    // for count plus 4 per pair.
    	    writer.reset();
    	
    	    writer.writeShort(count);

    	    for (int i = 0, n = (count << 1); i < n; i+= 2) 
    	    {
    		    writer.writeShort(index[i]);

    		    writer.writeShort(index[i + 1]);
    	    }
    	
    	    store.setRecord(storeId, buffer, 0, writer.getWriteOffset());
        }
    	catch (Exception err)
    	{
    		handleError(err);
    	}
    }
    
    protected final short loadIndex(int storeId, PacketBuffer reader, byte[] buffer, short[] index, RecordStore store)
    {
    	short indexLen = 0;
        
    	try
    	{
            // Resetting first puts the reader at the start of buffer, where getRecord copies the
            // record. index needs room for 2 * indexLen shorts.
            reader.reset();
            
    	    store.getRecord(storeId, buffer, 0);
    	
    	    indexLen =  reader.readShort();
    	
    	    for (int i = 0, n = (indexLen << 1); i < n; i+= 2) 
    	    {
    		    index[i] = reader.readShort();
    		
    		    index[i + 1] = reader.readShort();
    	    }
    	}
    	catch (Exception err)
    	{
            handleError(err);
    	}
    	
    	return indexLen;
    }

}

/*
 * Persists the state of one CacheEntry in an RMS store laid out as three fixed records: record 1
 * holds the entry state (writeTo/readFrom), record 2 its settings (writeSettings/readSettings) and
 * record 3 its counts (writeCounts/readCounts). open() creates or validates the store. Most
 * setters change the CacheEntry in memory and then rewrite record 1 at once. All serialization
 * uses one 392-byte buffer and stream. Nearly every public method swallows its exceptions, so
 * failures show only as false or null returns, or as state that never reached the store.
 */
package net.belralia.platform.javame.storage;

import java.util.Date;

import javax.microedition.rms.RecordStore;

import net.belralia.client.PacketBuffer;
import net.belralia.client.caching.CacheEntry;
import net.belralia.shared.ClientException;

public final class RmsStorage extends StorageBase
{
	private CacheEntry cache;
	private PacketBuffer stream;
	private byte[] buffer;  	   
	/**
	 * The folder argument goes to StorageBase as the store name that open uses, while storeName
	 * and creationTime go only to the CacheEntry.
	 */
	public RmsStorage(StorageSys sys, String folder, String storeName, long creationTime)
	{
		super(sys, 0, folder);
		this.cache = new CacheEntry(storeName, creationTime);
		
		this.buffer = new byte[392];
        this.stream = new PacketBuffer(buffer);
	}
	
    /**
     * When openStore sets the flag, the three records are created and the settings written.
     * Otherwise record 1 is checked; if it is empty or lacks the marker, the store is closed,
     * deleted, recreated and initialized. With a valid marker, loadRecords restores the entry. If
     * record 2 is empty, loadRecords returns false, the settings are written, and open still
     * returns false. Any exception also gives false.
     */
    public final boolean open()
    {
    	boolean result = false;
    	try 
    	{
            boolean[] validRef = new boolean[1];
            this.recordStore = openStore(this.storeName, validRef);        
            
            if (validRef[0])
            {
                result = this.initialize();
            }
            else
            {
            	//load last release configuration                
                this.stream.reset(); 
                int size = this.recordStore.getRecord(1, this.buffer, 0);                
                int version = stream.readInt();
                // record 1 must start with the store format marker
                if (size != 0 && version == 28031976) 
                {
                    result = this.loadRecords(this.recordStore);                    
                	if (!result)
                    	this.writeStats(this.recordStore);
                }                
                else
                {   
                	this.recordStore.closeRecordStore();
                    deleteStore(this.storeName); //clean up now
                    this.recordStore = RecordStore.openRecordStore(this.storeName, true);
                	result = this.initialize();
                }
            }
        }
        catch (Exception e) 
        {        	                         
        } 
        return result;
    }	
	
    /**
     * Reserves records 1 to 3 and writes the settings into record 2; returns true, since failures
     * are thrown as ClientException instead.
     */
    private boolean initialize() throws ClientException
    {
    	boolean result = true;
    	initRecords(this.recordStore);
        this.writeStats(this.recordStore);  
        return result;
    }
   
	/**
	 * The getters read only the in-memory CacheEntry, never the store, each returning the
	 * CacheEntry value named in its body.
	 */
	public final long getCreatedTime()
	{
		return cache.getLastAccess();
	}
	
	public final long getModifiedTime()
	{
		return cache.getCreated();
	}
	
	public final long getExpiryTime()
	{
		return cache.getSize();
	}
	
	public final int getCount()
	{
		return cache.getState();
	}
	
	public final Date getLastUpdated()
	{
		return cache.getDate();
	}
	
	public final boolean isValid()
	{
		return cache.isClosed();
	}
	
	public final void resetCounters()
	{
		cache.close();
	}	
	
	/**
	 * Takes the status array before flushing record 1; a failed flush is ignored and the array is
	 * still returned.
	 */
	public final int[] getIndexes()
	{
		int[] indexes;   
	    indexes = cache.getStatus();
	    try 
	    {
	       	this.flushRecords();
	    } 
	    catch (Exception e) 
	    {            	                    
	    }   
	    return indexes;
	}

	/**
	 * Like the other synchronized setters below, changes the CacheEntry first and then rewrites
	 * record 1. A failed write is swallowed, so memory and store can differ until the next
	 * successful flush.
	 */
	public final synchronized void setPageSize(int size) 
	{
		try 
		{
			this.cache.setState(size);
	    	this.flushRecords();
        } 
    	catch (Exception e) 
    	{            	                    
        }  				
	}

	public final synchronized void closeStore() 
	{ 
		try 
		{
			this.recordStore.closeRecordStore();
    	} 
    	catch (Exception e) 
    	{            	                    
        }     			        
	}	

    public final synchronized void markDirty()
    {
    	try 
    	{
    		this.cache.resetAndMark();
           	this.flushRecords();
        } 
    	catch (Exception e) 
    	{            	                    
        }       	            		    
    }
    
    public final synchronized void recordHit() 
    {
    	try 
    	{
    		this.cache.resetCounters(); 
	    	this.flushRecords();    	            
        } 
    	catch (Exception e) 
    	{            	                    
        }       	        
    }    
    
    public final synchronized void recordMiss() 
    {
    	try 
    	{
    		this.cache.markFlag();
	    	this.flushRecords();	            
        } 
    	catch (Exception e) 
    	{            	                    
        }       	            		    
    }

    public final synchronized void recordEviction() 
    {
    	try 
    	{
    		this.cache.clearFlag();
	    	this.flushRecords();	            
        } 
    	catch (Exception e) 
    	{            	                    
        }       	           		    
    } 
    
	public final synchronized void setMaxSize(final long size) 
	{
    	try 
    	{    		
	    	this.cache.setTime(size);	    	
	    	this.flushRecords();	    	            
        } 
    	catch (Exception e) 
    	{            	                    
        } 
	}

	public final synchronized void compact() 
	{
    	try 
    	{
		    this.cache.markDirty();    		
			this.flushRecords();	
        } 
    	catch (Exception e) 
    	{            	                    
        }  
	}

	public final synchronized void setMaxEntries(final int size) 
	{
		try 
		{
		    this.cache.addCount(size);
		    this.flushRecords();
	    } 
		catch (Exception e) 
		{            	                    
	    } 
	}
	
	/**
	 * Counts a hit in memory only; it reaches record 1 with the next flush done by another method.
	 */
	public final synchronized void touch()
	{    	
		this.cache.incrementHits();
	}
	
	/**
	 * Rewrites record 2 (the settings), not record 1.
	 */
	public final synchronized void persist() 
	{
		try 
		{
			this.writeStats(this.recordStore);
        } 
    	catch (Exception e) 
    	{            	                    
        } 
	}

	public final synchronized void setRatio(double recordSetNum, double totalUsed) 
	{
    	try 
    	{
		    this.cache.setCoords(recordSetNum, totalUsed);
	        this.flushRecords();
        } 
    	catch (Exception e) 
    	{            	                    
        }
	}

	/**
	 * Returns a new two-element array with the X coordinate at index 0 and Y at index 1.
	 */
	public final long[] getStatsPair() 
	{
		long[] pair = new long[2];
        pair[0] = cache.getCoordX();
        pair[1] = cache.getCoordY();
        return pair;
	}	
	
	/**
	 * Serializes the count table through the shared stream and replaces record 3 with the bytes
	 * written.
	 */
	public final void writeIndex(int[][] indexes) 
	{
		try 
		{
	        cache.writeCounts(indexes, this.stream);
	        this.recordStore.setRecord(3, this.buffer, 0, this.stream.getWritePos());
        } 
    	catch (Exception e) 
    	{            	                    
        } 
	}

	/**
	 * Returns null when record 3 is empty, as it is right after initRecords, or when reading
	 * fails.
	 */
	public final synchronized int[][] readIndex() 
	{
		int[][] indexes = null;
		try 
		{
	        int recordSize = 0;
	        this.stream.reset();
	        if ((recordSize = this.recordStore.getRecord(3, this.buffer, 0)) > 0) 
	        {
	        	indexes = cache.readCounts(this.stream);
	        }
	        
        } 
    	catch (Exception e) 
    	{   
    		indexes = null;
        }        		
		return indexes;
	}

	/**
	 * Writes record 1 and lets any exception reach the caller; the public setters swallow it
	 * there.
	 */
	private void flushRecords() throws Exception
	{
		try 
		{
        	this.saveRecords(this.recordStore);
        } 
    	catch (Exception e) 
    	{            	                    
    		throw e;
        } 
	}	
	
    /**
     * The three empty records must get IDs 1, 2 and 3 in order, because all later code addresses
     * them by those numbers. Record 1 is then filled with the current entry state. Any failure
     * here, including the -109 checks, is reported as ClientException -14.
     */
    private boolean initRecords(RecordStore recordStore) throws ClientException
    {
    	boolean result = true;
    	try
        {
            byte[] defaultState = new byte[0];
            int recordId;
            
            if ((recordId = recordStore.addRecord(defaultState, 0, defaultState.length)) != 1)
            {
            	throw new ClientException(-109); 
            }
            
            if ((recordId = recordStore.addRecord(defaultState, 0, defaultState.length)) != 2)
            { 
                 throw new ClientException(-109); 
            }
            
            if ((recordId = recordStore.addRecord(defaultState, 0, defaultState.length)) != 3)
            {                  
            	throw new ClientException(-109); 
            }           
                        
            this.saveRecords(recordStore);
        }
        catch (final Exception e)        
        {        	                 
        	throw new ClientException(-14); 
        }        
        return result;
    }	
	
    /**
     * Reads record 1 from offset 0, so readFrom sees the record from its first int. The return
     * value says whether record 2 held settings.
     */
    private boolean loadRecords(final RecordStore recordStore) throws Exception
    {
        boolean exists = false;
        try 
        {
        	this.stream.reset();
        	recordStore.getRecord(1, this.buffer, 0);        	        	      	        		        		
	        this.cache.readFrom(this.stream);
	        exists = this.hasRecord(recordStore);
        } 
        catch (final Exception e) 
        {        	                  
        	throw e;
        }
        return exists;
    }
	
    /**
     * An empty record 2 returns false without touching the entry's settings.
     */
    private boolean hasRecord(final RecordStore recordStore) throws Exception
    {
        boolean exists = false;
        try {
            this.stream.reset();
            int size = recordStore.getRecord(2, this.buffer, 0);
            if (size != 0) {
                this.cache.readSettings(this.stream);
                exists = true;
            }
        }
        catch (final Exception e) {
throw e;
        }
        return exists;
    }  
    
	private void saveRecords(final RecordStore recordStore) throws Exception
	{
		try 
	    {
	        this.cache.writeTo(this.stream);	                
	        recordStore.setRecord(1, this.buffer, 0, this.stream.getWritePos());            
	    }
	    catch (final Exception e) 
	    {
	    	throw e;
	    }
	}  
	
    /**
     * Any failure is rethrown as ClientException -11 carrying the original message.
     */
    private void writeStats(final RecordStore recordStore) throws ClientException
    {		
		try 
		{
            this.cache.writeSettings(this.stream);				
			recordStore.setRecord(2, this.buffer, 0, this.stream.getWritePos());	
		}	
		catch (Exception e)
		{
		    throw new ClientException(-11, e.getMessage());
		}
    }
	
  
	/**
	 * Empty: each method here handles its errors in its own catch block instead.
	 */
	protected final void onError(Exception e)
	{	    
    }
	
}

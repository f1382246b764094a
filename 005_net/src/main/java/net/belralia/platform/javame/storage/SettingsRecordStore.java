/*
 * Stores one CacheEntry of settings in a small RMS store and exposes its fields through the
 * CacheHandler getters and setters. The constructor and load read the stored record. They discard
 * and recreate the store when no usable record is found, when the record is shorter than 4 bytes,
 * or when it lacks the expected leading marker int. setState, unload and setEnabled write the
 * entry back at once through saveState, either to record 1 or, for stores in the legacy layout, as
 * a replacement for the newest record. Those mutators are synchronized and saveState is called
 * only from them, so writes through the shared buffer do not interleave.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import net.belralia.client.PacketBuffer;
import net.belralia.client.caching.CacheEntry;
import net.belralia.client.caching.CacheHandler;
import net.belralia.shared.ProtocolException;

public final class SettingsRecordStore extends BaseRecordStore implements CacheHandler
{
    private CacheEntry settings;
    
    /**
     * A 100-byte buffer used for both reading and writing the settings record, so a serialised
     * entry must fit in it.
     */
    private byte[] buffer;
    
    /**
     * Set when the last load found the stored record unusable and started a new store; isValid
     * reports it.
     */
    private boolean dirty;
    
    /**
     * 1 when the store has records but no record 1, in which case the settings live in the newest
     * record.
     */
    private int legacyLayout;
            
    public SettingsRecordStore(StorageSys sys, String name, String settingsName, long key) throws ProtocolException
    {
        super(sys, 0, name);
        
        settings = new CacheEntry(settingsName, key);
        
        buffer = new byte[100];
        
        legacyLayout = 0;
        
        // A failed open or read becomes ProtocolException -9.
        if (!loadOrCreate())
        {
            throw new ProtocolException(-9);
        }
    }
    
    public final void load() throws ProtocolException
    {
        if (!loadOrCreate())
        {
            throw new ProtocolException(-9);
        }
    }
    
    public final boolean open()
    {
        return true;
    }
    
    public final boolean clear()
    {
        return true;
    }
    
    public final boolean isValid()
    {
        // true means the earlier settings were discarded as corrupt.
        return dirty;
    }
     
    /**
     * Each getter returns a CacheEntry value directly, under a different name from the CacheEntry
     * method it calls, so check the mapping before changing one side.
     */
    public final long getTimestamp()
    {
        return settings.getOffset();
    }
    
    public final long getSize()
    {
        return settings.getSize();
    }

    public final long getLastAccess()
    {
        return settings.getCreated();
    }
    
    public final int getPriority()
    {
        return settings.getTotal();
    }
    
    public final boolean isLocked()
    {
        return settings.isDone();
    }
    
    public final byte getFlags()
    {
        return settings.getKind();
    }
    
    public final int getIndex()
    {
        return settings.getLength();
    }
     
    public final void setCount(int count)
    {
        settings.setFlags(count);
    }
    
    public synchronized final void setLimit(int limit)
    {
        settings.setPriority(limit);
    }
    
    public synchronized final void setState(long timestamp, byte flags, int index)
    {
		try
		{ 
			settings.setLocation(timestamp, flags, index);
			
            // Saves immediately; a failed save is swallowed and the in-memory entry stays changed.
            saveState();
		}
		catch (Exception err) {}
    }
    
    public synchronized final void unload()
    {
		try
		{ 
			settings.markComplete();
			
            saveState();
		}
		catch (Exception err) {}
    }
    
    public synchronized final void setEnabled(boolean enable)
    {
		try
		{ 
			settings.commit();
			
            saveState();
		}
		catch (Exception err) {}
    }
    
    public synchronized final void reset()
    {
		try
		{ 
			// Closes the store without saving first; later saves then fail and are swallowed by
			// their callers.
			store.closeRecordStore();
		}
		catch (Exception err) {}
    }
    
    public synchronized final void setTimeout(int timeout)
    {
        settings.setBaseCount(timeout);
    }
    
    public synchronized final void flush()
    {
        settings.resetCounts();
    }
    
    public synchronized final void setBudget(int segmentSize)
    {
        settings.addExtra(segmentSize);
    }
    
    /****************************************************
    *   Private methods
    ****************************************************/
    
    private boolean loadOrCreate()
    {
    	PacketBuffer reader = null;
    	
		boolean ok = false;
	
		try
		{			
            // Cleared on each load so that dirty describes only the current load.
            dirty = false;
        
			boolean[] newStore = new boolean[1];
		
			store = BaseRecordStore.openStore(name, newStore);
		
			// A newly created store has no record yet. The settings keep their constructed values,
			// and the first save adds record 1.
			if (newStore [0])
			{           
				ok = true;
			}
			else
			{   
				int readLen = 0;

				boolean corrupt = false;

                try
				{
			    	if ((readLen = store.getRecord(1, buffer, 0)) == 0)
			    	{
				    	corrupt = true;
			    	}
                }
                catch (InvalidRecordIDException err)
                {
                    // A missing record 1 with other records present marks the legacy layout; an
                    // empty store counts as corrupt.
                    if (store.getNumRecords() != 0)
    				{
    				    legacyLayout = 1;
                    }
                    else
                	{
                		corrupt = true;
                	}
                }
            
                if (legacyLayout == 1)
                {
                    // RMS does not reuse record ids, so the newest record is one below
                    // getNextRecordID(); for example, next id 6 reads record 5.
                    int id = (store.getNextRecordID() - 1);
                    
                    try
    				{
                        if ((readLen = store.getRecord(id, buffer, 0)) == 0)
    			    	{
    				    	corrupt = true;
    			    	}
                    }
                    catch (InvalidRecordIDException err)
                    {
                        corrupt = true;
                    }
                }
			
			    reader = new PacketBuffer(buffer);
			
			    if (!corrupt)
			    {
    				// Fewer than 4 bytes leaves no room for the marker int.
    				if (readLen < 4)
    				{
    				    corrupt = true;
    				}
    				else
    				{
    				    int dat = reader.readInt();
    				
    				    if (dat != 28031984)
    				    {
    					    corrupt = true;
    				    }
    				}
    			}
                
    			if (corrupt)
    			{
    				dirty = true;
				
					// RMS will not delete an open store, so it is closed first. The reopened store
					// is empty, so the next save adds a new record.
					store.closeRecordStore();
					
					BaseRecordStore.deleteStore(name);
					
					store = RecordStore.openRecordStore(name, true);
				
    				ok = true;
    			}
    			else
    			{
    			    // The reader is already past the marker int when settings reads its fields.
    			    settings.read(reader);
				
    				ok = true;
    			}
            }
		}
		catch (Exception err) {}
		
        // Any exception before this point leaves ok false, which the constructor and load turn
        // into ProtocolException -9.
        return ok;
    }
    
    private void saveState() throws Exception
    {
        PacketBuffer writer = null;
        
        try
        {
    	    writer = new PacketBuffer(buffer);

    	    settings.write(writer);
        
            if (legacyLayout == 1)
            {
                // Legacy stores replace their newest record: it is deleted, ignoring any failure,
                // and the new bytes are appended as a fresh record.
                int id = (store.getNextRecordID() - 1);
            
                try
				{
                    store.deleteRecord(id);
                }
                catch (Exception err) {}
            
                    store.addRecord(buffer, 0, writer.getWriteOffset());
            }
            else
            {
                // Otherwise record 1 is overwritten, or it is created while the store is still
                // empty, since the first record added to a new store gets id 1.
                if (store.getNumRecords() == 0)
                {
				    store.addRecord(buffer, 0, writer.getWriteOffset());
			    }
			    else
			    {
				    store.setRecord(1, buffer, 0, writer.getWriteOffset());
                }
            }
        }
        catch (Exception err)
        {
            throw err;
        }
    }

    /****************************************************
    *   Error handler
    ****************************************************/
    
    protected final void handleError(Exception err) {}

}

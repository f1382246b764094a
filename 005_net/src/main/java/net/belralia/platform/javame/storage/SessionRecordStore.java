/*
 * Holds a session's dictionary packets, bundles and segments in three in-memory hashtables keyed
 * by their numeric ids; nothing is written to RMS. open must run before the other methods, since
 * it creates the tables, and clear empties them. The indexOf methods store or replace an object
 * under its id and enforce a cap on distinct ids, while the get methods return the stored object
 * or null. Every caught failure leaves through handleError as a ProtocolException.
 */
package net.belralia.platform.javame.storage;

import java.util.Hashtable;

import net.belralia.client.PacketSegment;
import net.belralia.client.PupBundle;
import net.belralia.client.caching.PacketCache;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.shared.ProtocolException;

public final class SessionRecordStore extends BaseRecordStore implements PacketCache 
{
    /**
     * PacketSegments keyed by pupId, at most 100 keys.
     */
    private Hashtable segments;

    /**
     * DictionaryPackets keyed by sequence, at most 20 keys.
     */
    private Hashtable packets;

    /**
     * PupBundles keyed by pupId, at most 500 keys.
     */
    private Hashtable bundles;
    
    public SessionRecordStore(StorageSys sys, int limit, String name)
    {
        super(sys, limit, name);
    }
    
    public final boolean open()
    {  
        boolean ok = false;
        
    	try
    	{
            // The initial capacities match the caps checked on insert.
            packets = new Hashtable(20);
        
            bundles = new Hashtable(500);
        
        	segments = new Hashtable(100);
        	
        	ok = true;
    	}
    	catch (Exception err)
    	{
            handleError(err);
    	}
    	
    	return ok;
    }
    
    public final boolean clear()
    {
        boolean ok = false;
        
        try
        {
            // Before open the tables are null, and the resulting NullPointerException becomes code
            // -120 in handleError.
            packets.clear();
    	    bundles.clear();
    	    segments.clear();
            
            ok = true;
        }    
    	catch (Exception err) 
		{ 
		    handleError(err);
		} 
        
        return ok;
    }
    
    public final void setEnabled(boolean enable) {}
    
    public final DictionaryPacket getPacket(int id)
    {
        DictionaryPacket packet = null;
        
        try
    	{
    		Integer key = new Integer(id);
    		
    		if (packets.containsKey(key))
            {
                packet = (DictionaryPacket)packets.get(key); 
            }
    	}
    	catch (Exception err) 
    	{
            handleError(err);
    	}
        
        return packet;
    }
    
	public final PupBundle getEntry(int id)
    {
    	PupBundle entry = null;
    	
        try
    	{
    		Integer key = new Integer(id);
    		
    		if (bundles.containsKey(key))
            {
                entry = (PupBundle)bundles.get(key);;
            }
    	}
    	catch (Exception err) 
    	{
            handleError(err);
    	}
        
        return entry;
    }
    
    public final PacketSegment getRecord(int id)
    {
    	PacketSegment record = null;
    	
        try
    	{
    		Integer key = new Integer(id);
    		
    		if (segments.containsKey(key))
            {
                record = (PacketSegment)segments.get(key);
                
                // Each segment found has refreshPacket called on it before it is returned.
                record.refreshPacket();
            }
    	}
    	catch (Exception err) 
    	{
            handleError(err);
    	}
        
        return record;
    }
    
    public final int indexOfPacket(DictionaryPacket packet)
	{
		try
		{
			Integer key = new Integer(packet.sequence);
			
			// Replacing an existing key is allowed even at the cap; only a new key beyond 20
			// entries raises -123.
			if (packets.containsKey(key))
			{
				packets.put(key, packet);
			}
			else
			{
                if (packets.size() == 20)
    	        {
                    throw new ProtocolException(-123);
    	        }
                
				packets.put(key, packet);
			}
        }
		catch (Exception err) 
		{ 
			handleError(err);
		} 
        
    	// Always returns 0; no stored position is reported.
    	return 0;
    }
    
	public final int indexOfEntry(PupBundle entry)
	{
		try
		{
			Integer key = new Integer(entry.pupId);
			
			if (bundles.containsKey(key))
			{
				bundles.put(key, entry);
			}
			else
			{
                // Same cap rule, with 500 entries.
                if (bundles.size() == 500)
                {
                    throw new ProtocolException(-123);
                }
                
				bundles.put(key, entry);
			}
        }
		catch (Exception err) 
		{ 
			handleError(err);
		} 
        
    	return 0;
    }
    
    public final int indexOfRecord(PacketSegment segment)
    {        
        try
		{
			Integer key = new Integer(segment.pupId);
			
			if (segments.containsKey(key))
			{
				segments.put(key, segment);
			}
			else
			{
                // Same cap rule, with 100 entries.
                if (segments.size() == 100)
                {
                    throw new ProtocolException(-123);
                }
                
				segments.put(key, segment);
			}
        }
		catch (Exception err) 
		{ 
			handleError(err);
		} 

    	return 0;
    }
    
   public final void isValid() {}
    
    
    /****************************************************
    *   Error handler
    ****************************************************/
    
    
    protected final void handleError(Exception err)
	{
		if (err instanceof ProtocolException)
        {
            throw (ProtocolException)err;
        }
        
		// Other exceptions fill in and throw the shared protocolError with code -120 and the
		// exception's message, or a fixed name when that message is blank.
		ProtocolException err2 = PoolRegistry.protocolError;
		 
		String desc = err.getMessage();
  
        if (desc == null || desc.trim().length() == 0)     
        {
            desc = "SessionStoreException"; 
        } 
			    
        int reason = -120;
	
		err2.setMessage(desc);
	
		err2.setCode(reason);

		throw err2;
	}

}

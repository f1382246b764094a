/*
 * Stores payload packets in an RMS store and keeps record 1 for a table mapping each packet's
 * sequence number to the record that holds its bytes. open either reuses a store and loads that
 * table, or starts a new store with an empty placeholder record. storePayload serialises a packet
 * through the shared buffer and adds or overwrites its record, and loadPayload looks the id up and
 * parses the record back. isValid writes the in-memory table to record 1, so entries added since
 * the last call exist only in memory until then. handleError always rethrows errors as
 * ProtocolException.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.PacketBuffer;
import net.belralia.client.SegmentRouter;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.caching.RecordStore2;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

public final class PayloadRecordStore extends BaseRecordStore implements RecordStore2
{  
    /**
     * Shared 25 KB scratch buffer used for both writing and reading payload records; writer wraps
     * it.
     */
    private byte[] buffer;
    
    private PacketBuffer writer;
    
    /**
     * Id/record-id pairs, two shorts per entry. count entries are in use, and writePos is the last
     * filled slot, or -1 when the table is empty.
     */
    private short[] index;
    
    private byte[] indexBuffer;
    
    private PacketBuffer indexWriter;
        
    private short count;
    
    private int writePos;
         
    public PayloadRecordStore(StorageSys sys, int limit, String name)
    {
        super(sys, limit, name); 
    }
    
    public final boolean open()
    {
    	boolean ok = false;
        
        try
    	{
            resetBuffers();
            
            // When sys reports open, an existing store is deleted so the session starts empty; the
            // next check then finds no store and creates one.
            if (storeExists(name) && sys.isOpen())
    		{
    			BaseRecordStore.deleteStore(name);
    		}
    		
    		if (storeExists(name))
    		{
    			store =  RecordStore.openRecordStore(name, false);
    		    
                ok = readIndex(store);
    		}
    		else
    		{
    			store =  RecordStore.openRecordStore(name, true);
    		
    			// A new store gets the empty record first, so record id 1 belongs to the index
    			// table.
    			ok = addEmptyRecord(store);
            }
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
            // Once sys is aborted, returns false without touching the store.
            if (sys.isAborted())
            {
                return false;
            }
            
            resetBuffers();
        	
    		// RMS refuses to delete a store that is still open, so it is closed first, then
    		// deleted and recreated with a fresh placeholder record.
    		BaseRecordStore.closeStore(store);
    		
    		BaseRecordStore.deleteStore(name);
    	
    		store =  RecordStore.openRecordStore(name, true);
        
    		ok = addEmptyRecord(store);
        }
        catch (Exception err) 
		{    
		    handleError(err);
		}
        
        return ok;
    }
    
    public final void setEnabled(boolean enable)
    {    
        try
    	{
    	    // Only closes the store; enable is ignored and the in-memory index is kept.
    	    BaseRecordStore.closeStore(store);
    	}
    	catch (Exception err) 
    	{    
    	    handleError(err);
    	}
    }
    
    public final int storePayload(PayloadPacket message)
    {
    	return writeMessage(store, message);
    }
    
    public final PayloadPacket loadPayload(int id)
    {
		PayloadPacket message = null;
	
		try
		{
            int recordId = BaseRecordStore.lookupIndex(id, index, count);
		
            if (sys.isAborted())
            {
                return null;
            }
			
            // An unknown id returns null. Otherwise the record is copied into buffer and parsed
            // through writer, which wraps the same buffer.
            if (recordId != -1)
			{		    
	   			store.getRecord(recordId, buffer, 0);
			
			    message = new PayloadPacket(id);
			
			    SegmentRouter.readPayload(writer, message);
			}
		}
		catch (ProtocolException err)
		{
			// A ProtocolException from parsing passes through unchanged; other errors are
			// converted by handleError.
			throw err;
		}
		catch (Exception err)
		{
			handleError(err);
		}

		return message;
	}
    
    /****************************************************
    *   Private methods
    ****************************************************/
    
    private void resetBuffers()
    {    
        if (buffer == null)
        {
            // Allocated once and reused; later calls clear the arrays in place and reset the
            // writers.
            buffer = new byte[25 * 1024];
        }
        
        if (writer == null)
        {
            writer = new PacketBuffer(buffer);
        }
        else
        {
            writer.reset();
        }
        
        if (index == null)
        {
            index = new short[100];
        }
        else 
        {
        	for (int i = 0; i < index.length; i++) 
        	{
        	   index[i] = 0; 
        	}
        }
        
        if (indexBuffer == null)
        {
            indexBuffer = new byte[200];
        }
        else 
        {
        	for (int i = 0; i < indexBuffer.length; i++) 
        	{
        	   indexBuffer[i] = 0; 
        	}
        }
        
        if (indexWriter == null)
        {
            indexWriter = new PacketBuffer(indexBuffer);
        }
        else
        {
            indexWriter.reset();
        }
        
        count = 0;
        
        // Set to -1 so the first insert at ++writePos lands at index[0].
        writePos = -1;
    }
    
    private int writeMessage(RecordStore store, PayloadPacket message)
    {
    	int writeLen = 0;
	
		try
		{            
            int msgId = message.sequence;

            // writePayload returns the number of bytes it wrote into buffer; zero means nothing is
            // stored, and 0 is returned.
            if ((writeLen = SegmentRouter.writePayload(writer, message)) != 0)
            {                    
    			int recordId = BaseRecordStore.lookupIndex(msgId, index, count);
    			
                // A sequence that is already indexed overwrites its record in place, so repeated
                // writes do not grow the table.
                if (recordId != -1)
    			{ 			
    				store.setRecord(recordId, buffer, 0, writeLen);
    			}
    			else
    			{
                    // 50 entries fill the 100-slot index, so a new id beyond that raises -143.
                    if (count == 50)
                    {
                        throw new ProtocolException(-143);
                    }
                    
    				int storeId = store.addRecord(buffer, 0, writeLen);
				
        			// Both ids are narrowed to short. For example, with writePos 1 the pair goes
        			// into slots 2 and 3.
        			index[++writePos] = (short)msgId;
				
        			index[++writePos] = (short)storeId;
				
    				count++;
    			}
            }
		}
		catch (Exception err) 
		{
			handleError(err);
		}

		return writeLen;
	}
    
    private boolean addEmptyRecord(RecordStore store)
	{
		boolean ok = false;

		try
		{
			byte[] test = new byte[0];
			
			int storeId = store.addRecord(test, 0, test.length);
			
			// In a fresh store the first added record must get id 1, because the index is read
			// from and written to record 1; any other id raises -145.
			if (storeId != 1)
			{
				throw new ProtocolException(-145);
			}
		
			ok = true;
		}
		catch (Exception err)
		{
			handleError(err);
		}

		return ok;
	}
    
    public final void isValid()
    {
        try
        {
            // At 50 entries the index is not saved, and -143 is raised instead.
            if (count == 50)
            {
                throw new ProtocolException(-143);
            }
    
            saveIndex(1, indexWriter, indexBuffer, index, count, store);
        }
        catch (Exception err)
        {
            handleError(err);
        }
    }
    
    private boolean readIndex(RecordStore records)
    {
        boolean ok = false;
        
        try
        {
            count = loadIndex(1, indexWriter, indexBuffer, index, records);
            
            // Appends continue after the loaded entries: 3 entries give writePos 5, so the next
            // pair lands in slots 6 and 7.
            writePos = (count << 1) - 1;
            
            ok = true;
        }
        catch (Exception err)
        {
            handleError(err);
        }
    
        return ok;
    }
   
    /****************************************************
    *   Error handler
    ****************************************************/
    
    protected final void handleError(Exception err)
    {
    	ProtocolException err2 = null;
        
    	if (err instanceof ProtocolException)
        {
            // Errors that are already ProtocolExceptions pass through unchanged.
            throw (ProtocolException)err;
        }
        
    	// The shared PoolRegistry.protocolError instance is filled in and thrown; only non-RMS
    	// errors change its message.
    	err2 = PoolRegistry.protocolError;
        
    	int reason = 0;

    	// RMS errors map to codes: not open gives -141, full gives -143, a bad record id gives
    	// -142, and any other RMS failure gives -140. The subclass checks come before their
    	// RecordStoreException parent so they are not masked.
    	if (err instanceof RecordStoreNotOpenException)
    	{
            reason = -141;
    	}
    	else if (err instanceof RecordStoreFullException)
    	{
    		reason = -143;
    	}
    	else if (err instanceof InvalidRecordIDException)
    	{
    		reason = -142;
    	}

    	else if (err instanceof RecordStoreException)
    	{
    		reason = -140;
    	}
    	else 
    	{
            reason = -140;
            
            String desc = err.getMessage();
  
            // A blank message falls back to a fixed name.
            if (desc == null || desc.trim().length() == 0)     
            {
                desc = "PayloadStoreException"; 
            } 
			    
            err2.setMessage(desc);
    	}
	
    	err2.setCode(reason);

    	throw err2;
    }
}

/*
 * Stores packet headers in a record store, one record per item, with record 1 holding a table that
 * maps item ids to record numbers. The table lives in memory as pairs of shorts (id, record
 * number) for up to 50 items, and open either loads it from record 1 or creates that empty record.
 * saveItem adds or overwrites item records and extends the table in memory only, so savePairs must
 * run before the store is reopened or the new items cannot be found. loadItem looks an id up in
 * the table and parses the header from the shared buffer.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.ByteBuffer;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.HeaderCache;
import net.belralia.client.comms.PacketRouter;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.BufferException;

public final class LtsStore extends StoreBase implements HeaderCache
{
	/**
	 * 100 shorts hold 50 pairs; an id sits at an even index and its record number right after it.
	 */
	private short[] pairs; 	// pairs are mapped as index[item ID,value]
    private byte[] pairBuffer;
    private short pairCount; // count of pairs in R/S - updated at load and save
	/**
	 * Index of the last used slot in pairs, so the next pair goes to lastPairIndex + 1 and + 2.
	 */
	private int lastPairIndex;

    private ByteBuffer pairWriter;

    private byte[] buffer; // common read-write buffer
	private ByteBuffer writer;

    public LtsStore(final StorageSys manager, final int limit, final String recordStoreName)
    {
        super(manager, limit, recordStoreName);
    }

	public final boolean open()
	{
		boolean ok = false;
	    try
	    {
	        initBuffers();
	    	if ( storeExists(super.name) && storage.isComplete()) deleteStore(super.name);

    	    if ( storeExists(super.name) )
    	    {
    	        super.recordStore = RecordStore.openRecordStore(super.name,false);
    	        ok = loadIndex(super.recordStore);
    	    }
    	    else
    	    {
    	        super.recordStore = RecordStore.openRecordStore(super.name,true);
                ok = initStore(super.recordStore);
    	    }
	    }
	    catch (Exception e)
	    {
	        onError(e);
	    }
		return ok;
	}

	public final void close(boolean recover) {
        try
        {
            closeStore(super.recordStore);
        }
        catch ( Exception e )
        {
            onError(e);
        }
    }

	public final int  saveItem(PayloadPacket item) {
		return writeItem(super.recordStore,item);
	}

	public final PayloadPacket loadItem(int id) {
		PayloadPacket packet = null;
		try {
			// An id missing from the table gives -1, and then null is returned without reading the
			// store.
			int pairValue = StoreBase.findPairValue(id,pairs,pairCount);
			if (storage.isAborted()) return null;
			if (pairValue == -1) return null;
			// writer wraps buffer, so the header parser reads the record just loaded.
			super.recordStore.getRecord(pairValue,buffer,0);
			packet = new PayloadPacket(id);
			PacketRouter.readPacketHeader(writer,packet);
		}
    	catch (BufferException bexc) {
    		throw bexc;
    	}
    	catch (Exception e) {
    		onError(e);
    	}
    	return packet;
	}

    private void initBuffers()
    {
    	if ( buffer == null )
    		buffer = new byte[25600];

    	if ( writer == null )
    		writer = new ByteBuffer(buffer);
    	else
    		writer.reset();

    	if ( pairs == null )
    		pairs = new short[100];
    	else
    		for (int i=0; i< pairs.length; i++)	pairs[i] = 0;

    	if ( pairBuffer == null )
    		pairBuffer = new byte[200];
    	else
    		for (int i=0; i< pairBuffer.length; i++)	pairBuffer[i] = 0;

    	if ( this.pairWriter == null )
    		pairWriter = new ByteBuffer(pairBuffer);
    	else
    		pairWriter.reset();

    	pairCount 	= 0;
        lastPairIndex  	= -1;
    }

    private int writeItem(RecordStore recordStore, PayloadPacket item) {
    	int bytes = 0;
    	try {
    		int id = item.packetId;
    		bytes = PacketRouter.writePacket(writer,item);
    		// A packet that serializes to 0 bytes is neither written nor added to the table.
    		if (bytes == 0)
    			return bytes;
    		int valueToStore = StoreBase.findPairValue(id,pairs,pairCount);
    		// A known id overwrites its existing record, so the table does not grow for
    		// duplicates.
    		if (valueToStore != -1) {
    			recordStore.setRecord(valueToStore,buffer,0,bytes);
    		}
    		else {
	    		if (pairCount == 50) throw new BufferException(-163);
	    		int recordNum = recordStore.addRecord(buffer,0,bytes);
	    		// Ids and record numbers are stored as shorts in the table.
	    		pairs[++lastPairIndex] = (short)id;
	    		pairs[++lastPairIndex] = (short)recordNum;
	    		pairCount++;
    		}
    	}
    	catch (Exception e) {
    		onError(e);
    	}
    	return bytes;
    }

    private boolean initStore(RecordStore recordStore)
	{
        boolean ok = false;
        try
        {
    		// can go wrong if store was corrupted
    		byte[] buffer = new byte[0];
            // Record 1 is reserved for the pair table; the new store must give it id 1.
            int rez = recordStore.addRecord(buffer,0,buffer.length);
            if ( rez == 1 )
            {
                ok = true;
            }
            else throw new BufferException(-164);
        }
    	catch (Exception e)
    	{
    	    onError(e);
    	}
    	return ok;
    }

	public final void savePairs() {
		try
		{
			// savePairs refuses to write when the table holds 50 pairs; at 49 pairs the record is
			// 2 + 49 * 4 = 198 bytes, within the 200-byte pairBuffer.
			if (pairCount == 50)
				throw new BufferException(-163);
			writePairs(1,pairWriter,pairBuffer,pairs,pairCount,super.recordStore);
		}
    	catch (Exception e)
    	{
    	    onError(e);
    	}
	}

    private boolean loadIndex(RecordStore recordStore) {
    	boolean ok = false;
        try
        {
        	pairCount = readPairs(1,pairWriter,pairBuffer,pairs,recordStore);
        	// Points at the last used slot so appends continue after the loaded pairs, e.g. 3
        	// pairs give 5 and the next pair lands at 6 and 7.
        	lastPairIndex = (pairCount*2) - 1;
        	ok = true;
        }
        catch (Exception e)
    	{
    	    onError(e);
    	}
    	return ok;
	}

	public final boolean reset()
    {
        boolean ok = false;
        try
        {
        	// An aborted storage run skips the reset and reports false.
        	if ( storage.isAborted() ) return false;

            initBuffers	();

            closeStore(super.recordStore);

            deleteStore		(super.name);

            super.recordStore = RecordStore.openRecordStore(super.name,true);

            ok = initStore(super.recordStore);
        }
        catch (Exception e)
        {
            onError(e);
        }
        return ok;
    }

	/**
	 * Always throws, mapping record store exceptions to codes in the same way as GlyphStore but
	 * from -160 to -163.
	 */
	protected final void onError(Exception e1) {
    	if ( e1 instanceof BufferException ) throw (BufferException)e1;

        BufferException e = CacheManager.protocolHandler;

        int i = -160;

        if( e1 instanceof RecordStoreNotOpenException )
            i = -161;
        else
        if( e1 instanceof RecordStoreFullException )
            i = -163;
        else
        if( e1 instanceof InvalidRecordIDException )
           i = -162;
        else
        if( e1 instanceof RecordStoreException )
            i = -160;
        else
        {
        	String msg = e1.getMessage();
        	if ( msg == null || msg.trim().length() == 0 )
        		msg = "LTSStoreException";
        	e.setMessage(msg);
        }
        e.setCode(i);
        throw e;
    }
}

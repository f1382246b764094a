/*
 * Persists cached glyph packets into a record store and restores them into CacheTable on open.
 * Record 1 holds an index, which is a count followed by data record ids, and each data record from
 * 2 on holds one serialized GlyphBlock. open must run first: it sets up the buffers and then
 * either reads the index and every listed block, or creates records 1 and 2. After that, count
 * writes new, not-yet-valid cache packets into the last data record, adding records as blocks
 * fill, but only when CacheTable reports full. All reads and writes go through one 2048-byte
 * buffer wrapped by writer, so operations must not overlap.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.ByteBuffer;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.CacheTable;
import net.belralia.client.caching.CountedCache;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class GlyphStore extends StoreBase
implements CountedCache
{
    /**
     * New glyphs are appended to the block in this record; readIndex points it at the last listed
     * record.
     */
    private int				recordId; // ID of data R/S to write to - set to index of last data record
    private int[] 			recordIds; // internal index to list of data R/S common
    private int 			recordCount; // count of number of data R/S processed
    private int 			lastIndex; // index of the last used entry in recordIds
    /**
     * Set by addRecordId and cleared by writeIndex, so record 1 is rewritten only after new data
     * records were added.
     */
    private boolean 		dirty; // store array no longer matches whats on disk

    private byte[] 			buffer; // common read-write buffer
    private ByteBuffer 		writer;

    public GlyphStore(final StorageSys manager, final int limit, final String recordStoreName)
    {
        super(manager, limit, recordStoreName);
    }

    public final boolean open()
    {
	    boolean ok = false;
	    try
	    {
	        initBuffers();
	    	// A leftover store is discarded when storage reports complete, so it is rebuilt from
	    	// scratch below.
	    	if ( storeExists(super.name) && storage.isComplete())
	            deleteStore(super.name);

    	    if ( storeExists(super.name) )
    	    {
    	        super.recordStore = RecordStore.openRecordStore(super.name,false);

    	        try {
    	        	ok = readIndex(super.recordStore);
    	        }
    	        catch (OutOfMemoryError oom)
    	        {
    	        	// sorry no resources to read index
    	        }

    	        // A failed or out-of-memory index read resets the index fields and tries to build
    	        // a new index in the reopened store.
    	        if ( !ok )
    	        {
    	            recordId = 2;
	                recordCount = 0;
	                lastIndex = -1;
            		dirty = false;

	                closeStore(super.recordStore);

	                storeExists(super.name);
	                super.recordStore = RecordStore.openRecordStore(super.name,true);

                    ok = initStore  (super.recordStore);
    	        }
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

    public final boolean reset()
    {
        boolean ok = false;
        try
        {
        	// An aborted storage run skips the reset entirely and reports false.
        	if ( isAborted() ) return false;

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


    public final void close(boolean recover)
    {
        try
        {
            closeStore(super.recordStore);
        }
        catch ( Exception e )
        {
            onError(e);
        }
    }

    public final int count()
    {
		int count = 0;
		try
		{
			// Nothing is written until the cache table is full; the result is the number of glyphs
			// persisted in this pass.
			if ( CacheTable.isFull() )
			{
				count = persistGlyphs(super.recordStore);
			}
		}
		catch (Exception e)
		{
		    onError(e);
		}
		return count;
	}


    /**
     * Keeps existing arrays across calls and only zeroes them, so open and reset reuse the same
     * buffer and writer.
     */
    private void initBuffers()
    {
    	if ( buffer == null )
    		buffer = new byte [2048];

    	if ( writer == null )
    		writer = new ByteBuffer(buffer);

    	if ( recordIds == null )
    		recordIds = new int[256];
    	else
    	{
    		for (int i=0; i< recordIds.length; i++)
    			recordIds[i] = 0;
    	}

        recordCount     = 0;
        lastIndex  	 	= -1;
        dirty 			= false;
        // Record 1 is the index, so data records start at 2.
        recordId 	 	= 2; // start record index
    }

    private boolean isAborted() {
    	if (super.storage.isAborted()) return true;
    	return false;
    }

    /**
     * <p>
	 * Updates glyph store with updated/new glyphs from cache
	 * -----------------------------------------------------
	 * For each glyph in cache not already serialized
	 *		Create new block
	 * 		For each glyph in cache not already serialized
	 * 			Store glyph in glyph blob with mapping
	 * 			If still more space and still glyphs to process
	 * 				Continue
	 * 			if no more space or no more glyphs to process
	 * 				Store glyph block in R/S
	 * 				break
     * </p>
	 */
    private int persistGlyphs(RecordStore recordStore)
    {
		int newGlyphs = 0;
        try
        {
        	// retrieve active block

        	GlyphBlock current;
        	// The block already stored at recordId is loaded so new glyphs continue filling it
        	// rather than starting a new record.
        	byte[] data = recordStore.getRecord(recordId);
        	current = new GlyphBlock(recordId);
        	current.deserialize(data,(data!=null)?data.length:0);

        	int remainingBytes = 0;

        	if ( isAborted() ) return 0;

    		// Ids up to countEntries are treated as already handled; the range runs to
    		// countPackets inclusive, e.g. 10 entries and 14 packets give ids 11 to 14.
    		int startPacketId 		= CacheTable.countEntries() + 1;
    		int lastPacketIdPlus1= CacheTable.countPackets();
    		int ourLastPktId		= -1; // stays at -1 when no packet was processed

    		if ( isAborted() ) return 0;

        	// Before each id, a block holding at least 1024 data bytes or 50 entries is written
        	// out and replaced by an empty one in a new record.
        	for(int glyphId = startPacketId; glyphId <= lastPacketIdPlus1; glyphId++ )
        	{
        		// conditions to write current block
        		if (	current.dataLength >= 1024							 // block is full
        				|| current.entryCount == 50 )							 // or block has max entry count (50)
        		{

        			writeBlock(current, recordStore);

        			// When the store reaches its limit or the run is aborted, the loop stops at
        			// this id without writing a new block.
        			if (isFull() || isAborted() )
        			{
        				ourLastPktId = glyphId;
        				break;
        			}

    				byte[] empty = new byte[0];
    				// recordId must name the new record before the next writeBlock, because
    				// writeBlock always targets the recordId field.
    				recordId = recordStore.addRecord(empty,0,empty.length);
    				this.addRecordId(recordId);
    				current = new GlyphBlock(recordId);
    				current.deserialize(empty,0);
    				// A fresh 1024-byte data array gives room for packets without growing at once;
    				// remainingBytes is recomputed from it.
    				current.data = new byte[1024];
        			remainingBytes = current.data.length - current.dataLength;
        		}

        		// prepare candidate for serialization

        		PUPRawPacket packet = CacheTable.getPacket(glyphId);
        		// Only packets with valid false are copied, so each cached packet is written once.
        		if (packet != null && !packet.valid )
        		{
        			byte[] dataFromRuntime = packet.getData();
        			ByteBuf bbuf;
        			bbuf = CacheManager.getByteBuf();
        			bbuf.setData(dataFromRuntime);
        			// The entry key is the id peeked from the packet bytes, not glyphId, and
        			// restoreBlock later stores the packet under this key.
        			int pktId = bbuf.peekBits(16,4); // fast peek to packet id
        			CacheManager.setByteBuf(bbuf);
        			if (isAborted())
        				break;
               		// remainingBytes starts at 0, so the first packet added to a block loaded from
               		// disk always grows it: with dataLength 1000 and a 300-byte packet the new
               		// array is 1556 bytes, leaving 256 free after the copy.
               		if (dataFromRuntime.length > remainingBytes)
               		{
               			// growth strategy - allocate a further 1/4 chunk above dataLength size
               			byte[] newData = new byte[current.dataLength + dataFromRuntime.length + 256];
               			System.arraycopy(current.data,0,newData,0,current.dataLength);
               			current.data = newData;
               		}
        			int offset = current.dataLength;
           			System.arraycopy(dataFromRuntime,0,current.data,offset,dataFromRuntime.length);
           			current.dataLength += dataFromRuntime.length;
           			remainingBytes = current.data.length -  current.dataLength;
           			current.addEntry(pktId,offset,dataFromRuntime.length);
           			packet.valid = true;
           			newGlyphs++;
        		}

				// always store last block
        		if (glyphId == lastPacketIdPlus1) {
        			writeBlock(current, recordStore);
        		}

    			ourLastPktId = glyphId;

        	}

    		// ourLastPktId is the last id the loop reached, including the id where a full or
    		// aborted store stopped it, or -1 when the range was empty.
    		CacheTable.removeEntry(ourLastPktId);

    		if (dirty) writeIndex();

    		// The full check comes after the index is saved, and its BufferException reaches
    		// onError, which rethrows it.
    		if ( isFull() )
        		throw new BufferException(-106);

    	}
        catch (BufferException e)
        {
        	// Code -3 is replaced by a new exception with code -48 and the method name; any other
        	// BufferException is rethrown through onError.
        	if (e.getCode() == -3)
        		throw new BufferException(-48,
         		"GlyphStoreManager.persistGlyphs");
        	onError(e);
        }
        catch (Exception e)
        {
            onError(e);
        }
        return newGlyphs;
	}

    private void writeBlock(GlyphBlock block, RecordStore recordStore) throws RecordStoreException
    {
        ByteBuffer buf = writer;
        GlyphBlock globblock = block;

        try
        {
            buf.reset();
            final int iEntryCount = globblock.entryCount;
            // The first int counts the header bytes, namely the size int, the count int and 12
            // bytes per entry, e.g. 3 entries give 4 + 36 + 4 = 44; deserialize skips it and takes
            // the data length from the record size instead.
            buf.writeInt(4+ iEntryCount*12 + 4);
            buf.writeInt(iEntryCount);
            final int[] values = globblock.values;
            final int iMax = iEntryCount*3;

            // prepare mapping and blob for write      --------------------------------------------------
            for (int i=0; i<iMax; i+=3)
            {
                buf.writeInt(values[i]);
                buf.writeInt(values[i+1]);
                buf.writeInt(values[i+2]);
            }

            buf.writeBytes(globblock.data, 0, globblock.dataLength);

            // ---------------------------------------------------------------------------------------------
        }
        catch (OutOfMemoryError oom)
        {
        	throw oom;
        }
        catch (Exception e)
        {
            throw new BufferException(-101);
        }
        // The block is written to the record named by the recordId field, not to an id held by the
        // block.
        recordStore.setRecord(recordId,buffer,0,writer.getWritePos());
	}

    private void addRecordId(int id) throws BufferException
    {
        // recordIds has 256 slots, so the 257th data record is refused.
        if ( recordCount == 256 ) throw new BufferException(-105);
        recordIds[++lastIndex] = id;
        recordCount++;
        dirty = true;
    }

    /**
     * The index is written as a count int followed by one int per data record id, into record 1
     * through the shared buffer.
     */
    private void writeIndex()
    {
        try
        {
            writer.reset();
            writer.writeInt(recordCount);
            for (int i=0; i< recordCount; i++)
                writer.writeInt(recordIds[i]);
            recordStore.setRecord(1,buffer,0,writer.getWritePos());
            dirty = false;
        }
        catch (Exception e)
        {
            onError(e);
        }
    }

    private boolean initStore(RecordStore recordStore)
    {
        boolean ok = false;
        try
        {
        	// this can go wrong if store was corrupted
    		byte[] empty = new byte[0];
            // In a fresh store the first record gets id 1 and the second gets id 2; any other id
            // means records already exist, and a BufferException is raised.
            int newIndexRecordId = recordStore.addRecord(empty,0,empty.length);

            if ( newIndexRecordId == 1 )
            {
                ok = true;
            }
            else throw new BufferException(-110);

            newIndexRecordId = recordStore.addRecord(empty,0,empty.length);
            if ( newIndexRecordId == 2 )
            {
                ok = true;
            }
            else throw new BufferException(-111);

            // recordId is 2 after initBuffers, so the new index lists exactly one data record,
            // record 2.
            addRecordId(recordId);
            writeIndex();
        }
        catch (Exception e)
        {
            onError(e);
        }
        return ok;
    }

    /**
     * Restore glyph store contents from R/S
     */
    private boolean readIndex(RecordStore recordStore) {
        boolean ok = false;
        try
        {
        	int rid = 1; // index is always at record 1
        	int indexrSize = recordStore.getRecordSize(rid);

        	// an index larger than the common buffer is skipped
        	if (indexrSize <= 2048)
        	{
	        	// writer wraps buffer, so resetting it and then loading the record into buffer
	        	// lets readInt parse the record from its start.
	        	writer.reset();
	        	recordStore.getRecord(rid,buffer,0);

	            recordCount = writer.readInt();
	            lastIndex = -1;

	            for(int i=0; i<recordCount; i++)
	                recordIds[++lastIndex] = writer.readInt();

	            int glyphId = 0;
	            int totalGlyphs = 0;
	            int size = 0;

	            for(int i=0; i<recordCount; i++)
	            {
	            	// Each block overwrites buffer; the ids were already copied into recordIds, so
	            	// the index bytes are no longer needed.
	            	writer.reset();
	                glyphId = recordIds[i];
	                size = recordStore.getRecord(glyphId,buffer,0);
	                totalGlyphs += this.restoreBlock(buffer,glyphId,size);
	                // The last listed record becomes the write target, so persistGlyphs keeps
	                // filling the most recent block.
	                if (i == recordCount - 1) recordId = glyphId;
	            }

	            storage.setCapacity(totalGlyphs);
        	}
            // ok is true even when an oversized index is skipped, leaving recordCount at 0 from
            // initBuffers.
            ok = true;
        }
        catch (Exception e)
        {
            onError(e);
        }
    	return ok;
    }

    /**
     * Deserializes a glyph block read from the R/S and stores each of its
     * non-empty entries as a packet in the cache table.
     *
     * @param idx record id of the block
     */
    private int restoreBlock(byte[] recordBytes, int idx, int size) {
    	int totalGlyphs = 0;
        try
        {
	    	GlyphBlock local = new GlyphBlock(idx);
	    	local.deserialize(recordBytes,size);
	        final int entryCount = local.entryCount;
	        final int iMax = entryCount*3;
	        final int[] values = local.values;
	        int packetId	= 0;
	        int offset	= 0;
	        int length	= 0;

	        for (int index=0; index<iMax; index+=3)
	        {
	            ByteBuf buf = CacheManager.getByteBuf();
	            try
	            {
		            packetId	= values[index];
		        	offset	= values[index+1];
		        	length	= values[index+2];
		        	// continue still runs the finally block, so the borrowed ByteBuf is returned
		        	// for skipped entries too.
		        	if(length == 0) continue; // skip empty entries
		            byte packetBytes[] = new byte[length];
		            System.arraycopy(local.data, offset, packetBytes, 0, length);
		        	buf.setData(packetBytes);
		        	PUPRawPacket packet = PUPRawPacket.make(buf,packetBytes.length);
		        	// Restored packets are marked valid so persistGlyphs does not write them back
		        	// a second time.
		        	packet.valid = true;
		        	CacheTable.storePacket(packetId, packet);
		        	totalGlyphs++;
	            }
	            finally {
	            	CacheManager.setByteBuf(buf);
	            }
            }
        }
        catch (BufferException e)
        {
        	onError(e);
        }
        return totalGlyphs;
	}

    protected final void onError(Exception e1)
    {
    	// onError never returns normally: a BufferException is rethrown as is, and anything else
    	// fills in and throws the shared handler instance from CacheManager.
    	if ( e1 instanceof BufferException ) throw (BufferException)e1;

        BufferException e = CacheManager.protocolHandler;

        int i = -102;

        // The RecordStoreException subclasses are tested before the base class so each gets its
        // own code; other exceptions keep -102 and pass on their message.
        if( e1 instanceof RecordStoreNotOpenException )
            i = -103;
        else
        if( e1 instanceof RecordStoreFullException )
            i = -105;
        else
        if( e1 instanceof InvalidRecordIDException )
           i = -104;
        else
        if( e1 instanceof RecordStoreException )
            i = -102;
        else
        {
        	String msg = e1.getMessage();
        	if ( msg == null || msg.trim().length() == 0 )
        		msg = "GlyphStoreException";
        	e.setMessage(msg);
        }
        e.setCode(i);
        throw e;
    }
}

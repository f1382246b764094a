/*
 * Keeps three kinds of cached data (page records, packet groups and index entries) in one RMS
 * record store, each kind with its own in-memory key table that maps an id to the record holding
 * it. open() allocates the tables, then either loads them from an existing store or, for a new
 * store, reserves record IDs 1 to 3. The same numbers 1 to 3 name the index parts that saveIndexes
 * writes and loadIndexes reads back. Every record read and write goes through the single 2048-byte
 * recordBuffer and its recordStream, so two calls running at once would overwrite each other's
 * bytes. Errors funnel through onError, which always throws.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.CacheArrays;
import net.belralia.client.CacheIndex;
import net.belralia.client.CachedPacket;
import net.belralia.client.ClientController;
import net.belralia.client.PacketBuffer;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupRecord;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;

public final class PacketRecordStore extends StorageBase
{
	/**
	 * Flat table of (id, record ID) pairs, both cast to short: slot 2n holds the key and slot 2n+1
	 * the record ID of the nth entry, so the 512 slots hold 256 pairs. pageLast is the index of
	 * the last used slot (-1 when empty), and pageCount is the number of pairs.
	 */
	private short[] pageKeys;
	/**
	 * Backing bytes and stream used to serialize this table as index part 1 in saveIndexes and
	 * loadIndexes.
	 */
	private byte[] pageBuffer;
	private short pageCount;
	private int pageLast;
	private PacketBuffer pageStream;

	/**
	 * Same layout and rules as the page fields, for packet groups, stored as index part 2.
	 */
	private short[] packetKeys;
	private byte[] packetBuffer;
	private short packetCount;
	private int packetLast;
	private PacketBuffer packetStream;

	/**
	 * Same layout and rules again, for index entries, stored as index part 3.
	 */
	private short[] metaKeys;
	private byte[] metaBuffer;
	private short metaCount;
	private int metaLast;
	private PacketBuffer metaStream;

	/**
	 * Scratch space for a single record. Its 2048 bytes match the size limit that every read and
	 * write checks, so any record that passes the check fits.
	 */
	private byte[] recordBuffer;
	private PacketBuffer recordStream;	

	public PacketRecordStore(StorageSys sys, int size, String storeName)
	{
		super(sys, size, storeName);
	}

    /**
     * Tables and buffers are allocated only once and reused if open runs again. Counts, last slots
     * and table streams are reset every time before the store is loaded, so loadIndexes always
     * fills empty tables. Returns the result of loadIndexes or createRecords. A failure leaves
     * through onError as a thrown exception, not as a false return.
     */
    public final boolean open()
    {
    	boolean result = false;
    	try
    	{
    		//PAGE RECORDS
    		if (this.pageKeys == null)
			{
				this.pageKeys = new short[256 * 2];
			}

			if (this.pageBuffer == null)
			{
				this.pageBuffer = new byte[4 * 256];
			}

			this.pageStream = new PacketBuffer(pageBuffer);
			this.pageCount = 0;
			this.pageLast = -1;

			//PACKET RECORDS
			if (this.packetKeys == null)
			{
				this.packetKeys = new short[256 * 2];
			}

			if (this.packetBuffer == null)
			{
				this.packetBuffer = new byte[4 * 256];
			}

			this.packetStream = new PacketBuffer(packetBuffer);
			this.packetCount = 0;
			this.packetLast = -1;

			//META RECORDS
			if (this.metaKeys == null)
			{
				this.metaKeys = new short[256 * 2];
			}

			if (this.metaBuffer == null)
			{
				this.metaBuffer = new byte[4 * 256];
			}

			this.metaStream = new PacketBuffer(metaBuffer);
			this.metaCount = 0;
			this.metaLast = -1;

			//RECORD BUFFER
			if (this.recordBuffer == null)
			{
				this.recordBuffer = new byte[8 * 256];
			}

			// recordStream wraps recordBuffer itself, so the bytes that getRecord copies into
			// recordBuffer are exactly what the stream then reads.
			if (this.recordStream == null)
			{
				this.recordStream = new PacketBuffer(recordBuffer);
			}

			// An existing store is opened without create and its tables are loaded; otherwise a
			// new store is created and its first three records are reserved.
			if (this.storeExists(this.storeName))
			{
				this.recordStore = RecordStore.openRecordStore(this.storeName, false);
				result = this.loadIndexes(this.recordStore);
			}
			else
			{
				this.recordStore = RecordStore.openRecordStore(this.storeName, true);
				result = this.createRecords(this.recordStore);
			}
		}
		catch (Exception e)
        {
			this.onError(e);
        }
        return result;
    }

    /**
     * Returns false without doing anything while the client controller reports it is running.
     * Otherwise it empties all three tables, then closes, deletes and recreates the store with the
     * three reserved records, so every cached page, packet group and entry is lost.
     */
    public final boolean reset()    
    {
    	boolean result = false;
    	try 
    	{    		
    		if (ClientController.isRunning())    		
    		{
    			return false;
    		}
    		
    		this.pageStream.reset();
			this.pageCount = 0;
			this.pageLast = -1;
			
			this.packetStream.reset();
			this.packetCount = 0;
			this.packetLast = -1;
			
			this.metaStream.reset();
			this.metaCount = 0;
			this.metaLast = -1;
			
			this.recordStream.reset();						
			StorageBase.closeStore(this.recordStore);
			StorageBase.deleteStore(this.storeName);
			
			this.recordStore = RecordStore.openRecordStore(this.storeName, true);	
			this.createRecords(this.recordStore);
	        result = true;
        } 
    	catch (Exception e) 
    	{            	                 
    		this.onError(e);
        }       
    	return result;
    }
	
    /**
     * With purge set, the store is deleted after closing. The in-memory tables are kept here; a
     * later open resets them.
     */
    public final void close(boolean purge)
    {
    	try 
    	{    		
    		long start = System.currentTimeMillis();
    		StorageBase.closeStore(this.recordStore);
    		long end = System.currentTimeMillis();
    		if (purge)    		
        	{
        		StorageBase.deleteStore(this.storeName);
        	}       		
        } 
    	catch (Exception e) 
    	{            	                    
    		this.onError(e);
        }     	    	
    }	

    /**
     * Looks the key up in the page table, then reads the record it maps to. Returns null when the
     * system is aborted (checked after the lookup), when the key is absent, or when the stored
     * record is larger than recordBuffer. Layout read: int key, int type, int count, then count
     * shorts widened into record.values.
     */
    public final PupRecord readPage(int key) 
    {
        PupRecord record = null;
        try 
        {        	
        	int index = StorageBase.findIndex(key, this.pageKeys, this.pageCount);
        	if (this.sys.isAborted())
        	{
        		return null;
        	}
        	
        	if (index == -1) 
        	{
        		return null;
        	}
        	
        	int size = this.recordStore.getRecordSize(index);
        	if (size > 2048)
        	{
        		return null;
        	}        	
        	
            // Rewinds to offset 0 because getRecord copies the record to the start of
            // recordBuffer.
            this.recordStream.reset();
        	this.recordStore.getRecord(index, this.recordBuffer, 0);
 	        
            record = new PupRecord();
            record.key = this.recordStream.readInt();
            record.type = this.recordStream.readInt();

            int valSize = this.recordStream.readInt();

            int[] shorts = new int[valSize];
            for (int i = 0; i < valSize; i++)
	 	    {
            	shorts[i] = this.recordStream.readShort();
	 	    } 
            record.values = shorts;            
        }        
        catch (Exception e) 
        {       	                   
    		this.onError(e);
        }
                
        return record;
    } 
    
    /**
     * Record layout, mirroring writePacket: int length plus bytes of the primary packet; a boolean
     * flag, then length plus bytes only if a second packet is present; the same for a third; then
     * an int count followed by that many length-prefixed packets. Each part is copied into a fresh
     * array and parsed through one pooled ByteBuf.
     */
    public final CachedPacket readPacket(int key) 
    {
        CachedPacket result = null;
        // The pooled buffer is released in finally, so it goes back to the pool on the early null
        // returns and on errors too.
        ByteBuf buffer = ObjectPools.obtainByteBuf();
        try
        {
        	int index = StorageBase.findIndex(key, this.packetKeys, this.packetCount);
        	if (this.sys.isAborted())
        	{
        		return null;
        	}
        	
        	if (index == -1) 
        	{
        		return null;
        	}
        	
        	int size = this.recordStore.getRecordSize(index);
        	if (size > 2048)
        	{
        		return null;
        	}

        	this.recordStream.reset();
       		this.recordStore.getRecord(index, this.recordBuffer, 0);
        	
       		//primary
  		    int firstLen = this.recordStream.readInt();
  		    byte[] firstBytes = new byte[firstLen];
  		    this.recordStream.readBytes(firstBytes, 0, firstBytes.length);
  		    buffer.setData(firstBytes);
  		    PUPRawPacket primary = PUPRawPacket.parse(buffer, firstLen);    
  		    buffer.clear(); 

  		    //scnd
  		    PUPRawPacket seconds = null;
  		    boolean hasSeconds = this.recordStream.readBoolean();
  		    if (hasSeconds)
  		    {
	            int secLen = this.recordStream.readInt();
	            byte[] secbbuff = new byte[secLen];
	            this.recordStream.readBytes(secbbuff, 0, secbbuff.length);
	            buffer.setData(secbbuff); 
	            seconds = PUPRawPacket.parse(buffer, secLen);	            	            
  		    }

  		    //thrds
  		    PUPRawPacket thirds = null;
            boolean hasThirds = this.recordStream.readBoolean();
            if (hasThirds)
            {
                int thrdLen = this.recordStream.readInt();
                byte[] thrdbuff = new byte[thrdLen];
                this.recordStream.readBytes(thrdbuff, 0, thrdbuff.length);
                buffer.setData(thrdbuff);
                thirds = PUPRawPacket.parse(buffer, thrdLen);
            }

            // The group is built from the primary packet; the second and third are attached only
            // if their flags were set.
            result = CacheArrays.newPacket(primary);

            if (hasSeconds)
	        {
	        	result.secondPacket = seconds;
	        }            

            if (hasThirds)
            {
            	result.thirdPacket = thirds;
            }
  		      		    		        	             
            // allocatePackets sizes the group's array before the loop fills slots 0 to
            // countSize-1; a count of 0 leaves it empty.
            int countSize = this.recordStream.readInt();
            result.allocatePackets(countSize);
            for (int p = 0; p < countSize; p++)
  		    {
            	int pLen = this.recordStream.readInt();
            	byte[] pBuff = new byte[pLen];
  	            this.recordStream.readBytes(pBuff, 0, pBuff.length);
  	            buffer.setData(pBuff);  		            
                result.getPackets()[p] = PUPRawPacket.parse(buffer, pLen);
                buffer.clear();
  		    }   		    
        } 
        catch (Exception e) 
        {
            this.onError(e);
        }
        finally
        {
        	ObjectPools.releaseByteBuf(buffer);
        }         
        return result;
    }     
    
    /**
     * Uses the same lookup and null rules as readPage, on the entry table. Layout read: int
     * pageIndex, the primary packet as length plus bytes, a flag and optional second packet, a
     * flag and optional third packet, then one byte for kind, matching the order writeEntry uses.
     */
    public final CacheIndex readEntry(int entryID) 
    {
        CacheIndex keys = null;
        ByteBuf buffer = ObjectPools.obtainByteBuf();
        try 
        {        	
        	int index = StorageBase.findIndex(entryID, this.metaKeys, this.metaCount);        			
        	if (this.sys.isAborted())
        	{
        		return null;
        	}
        	
        	if (index == -1) 
        	{
        		return null;
        	}
        	        	
        	int size = this.recordStore.getRecordSize(index);
        	if (size > 2048)
        	{
        		return null;
        	}        	        	
        	
        	this.recordStream.reset();        	
        	this.recordStore.getRecord(index, this.recordBuffer, 0);                	        	        	
        	keys = new CacheIndex(entryID);
            keys.pageIndex = this.recordStream.readInt();
            
		    int firstLen = this.recordStream.readInt();
		    byte[] firstBytes = new byte[firstLen];
		    this.recordStream.readBytes(firstBytes, 0, firstBytes.length);
		    buffer.setData(firstBytes);
		    PUPRawPacket primary = PUPRawPacket.parse(buffer, firstLen);    
		    buffer.clear(); 
		    
		    //scnd
		    PUPRawPacket seconds = null;
		    boolean hasSeconds = this.recordStream.readBoolean();
		    if (hasSeconds)
		    {
	            int secLen = this.recordStream.readInt();
	            byte[] secbbuff = new byte[secLen];
	            this.recordStream.readBytes(secbbuff, 0, secbbuff.length);
	            buffer.setData(secbbuff);  
	            seconds = PUPRawPacket.parse(buffer, secLen);            
		    }
		    
		    //thrds
		    PUPRawPacket thirds = null;
            boolean hasThirds = this.recordStream.readBoolean();
            if (hasThirds)
            {
                int thrdLen = this.recordStream.readInt();
                byte[] thrdbuff = new byte[thrdLen];
                this.recordStream.readBytes(thrdbuff, 0, thrdbuff.length);
                buffer.setData(thrdbuff);
                thirds = PUPRawPacket.parse(buffer, thrdLen);
            }               
            
            keys.kind = this.recordStream.readByte();            
            keys.setPackets(primary, seconds, thirds);
        } 
        catch (Exception e) 
        {        	                   
            this.onError(e);
        }
        finally
        {
        	ObjectPools.releaseByteBuf(buffer);
        }
        return keys;
    } 
    
    /**
     * Serializes the page into recordBuffer and stores it, returning the number of bytes written.
     * Returns 0, storing nothing, when the estimated size exceeds 2048. Example: 100 values give
     * 12 + 200 = 212 bytes, so at most (2048 - 12) / 2 = 1018 values fit.
     */
    public final int writePage(PupRecord page) 
    {        		
        int result = 0;
        try 
        {             	
        	long recordSize = 12 + (page.values.length << 1);
        	int id = page.key;
        	if (recordSize <= 2048) 
        	{
	            this.recordStream.reset();
	            this.recordStream.writeInt(page.key);
	            this.recordStream.writeInt(page.type);

	            int size = page.values.length;
	            this.recordStream.writeInt(size);
	            for (int i = 0; i < size; i++) 
	            {
	            	this.recordStream.writeShort(page.values[i]);
	            }
        	    
	        	// An id already in the table has its record overwritten in place; a new id appends
	        	// a record and a table pair.
	        	int index = StorageBase.findIndex(id, this.pageKeys, this.pageCount);
	        	if (index != -1)
	        	{
	        		this.recordStore.setRecord(index, this.recordBuffer, 0, this.recordStream.getWritePos());
	        	}
	        	else
	        	{
	        		// New ids are refused once 255 pairs exist, using the same -123 code that
	        		// onError uses for a full store; this keeps the count below the 256 that
	        		// saveIndexes rejects.
	        		if (this.pageCount >= 255) {
	                    throw new ClientException(-123); 
		            }
	
	        		int pos = this.recordStore.addRecord(this.recordBuffer, 0, this.recordStream.getWritePos());
	        		// Both id and record ID are cast to short, so only their low 16 bits are kept;
	        		// pageLast advances twice per pair.
	        		this.pageKeys[++this.pageLast] = (short)id;
	        		this.pageKeys[++this.pageLast] = (short)pos;
	        		this.pageCount++;	            
	        	}
         					
				result = this.recordStream.getWritePos();        		      			        			            
            }            
        } 
        catch (Exception e) 
        {        	         
			this.onError(e);
		}	        		        
        return result;
    }      
    
    /**
     * Writes a packet group in the layout readPacket expects and returns the bytes written, or 0
     * when packets.getSize() is over 2048. Updating an existing key and the 255-entry limit work
     * as in writePage.
     */
    public final int writePacket(CachedPacket packets) 
    {    	    
        int result = 0;
        try 
        {             	        	        	
        	long recordSize = packets.getSize();
        	int id = packets.key;
        	if (recordSize <= 2048) 
        	{
        		this.recordStream.reset();
        		byte[] firstBytes = packets.getPrimaryBytes();
  			    this.recordStream.writeInt(firstBytes.length);
  			    this.recordStream.writeBytes(firstBytes, 0, firstBytes.length);
  			    
  			    boolean hasSeconds = packets.hasSecondPacket();
  			    this.recordStream.writeBoolean(hasSeconds);
  			    if (hasSeconds)
  			    {
  			    	byte[] secondBytes = packets.secondPacket.toBytes();
            		this.recordStream.writeInt(secondBytes.length);
            		this.recordStream.writeBytes(secondBytes, 0, secondBytes.length);
  			    }
  			    
  			    boolean hasThirds = packets.hasThirdPacket();
                this.recordStream.writeBoolean(hasThirds);
                if (hasThirds)
                {
                	byte[] thirdBytes = packets.thirdPacket.toBytes();
                    this.recordStream.writeInt(thirdBytes.length);
                    this.recordStream.writeBytes(thirdBytes, 0, thirdBytes.length);                	
                }
                
              	// Each array element goes in as its own length plus bytes, after the count, so
              	// readPacket learns the array length before reading elements.
              	PUPRawPacket[] objects = packets.getPackets();
  			    int arrayLength = objects.length;
  			    this.recordStream.writeInt(arrayLength);
  			    for (int i = 0; i < arrayLength; i++) 
  			    {
  			    	PUPRawPacket obj = objects[i];
  			    	byte[] arrayBytes = obj.toBytes();
  		    	    this.recordStream.writeInt(arrayBytes.length);
  		    	    this.recordStream.writeBytes(arrayBytes, 0, arrayBytes.length);  		    	    
  			    }
        	    
	        	int index = StorageBase.findIndex(id, this.packetKeys, this.packetCount);
	        	
	        	if (index != -1) 
	        	{
	        		this.recordStore.setRecord(index, this.recordBuffer, 0, this.recordStream.getWritePos());
	        	}
	        	else
	        	{
	        		if (this.packetCount >= 255) 
	        		{
	        			throw new ClientException(-123);
		            }	        		
	        		int pos = this.recordStore.addRecord(this.recordBuffer, 0, this.recordStream.getWritePos());
	        		this.packetKeys[++this.packetLast] = (short)id;
	        		this.packetKeys[++this.packetLast] = (short)pos;
	        		this.packetCount++;	            
	        	}        			        			             
				result = this.recordStream.getWritePos();				
            }
        }
        catch (Exception e) 
        {        	                   
			this.onError(e);
		}
        
        return result;
    }  
    
    /**
     * Estimates the size before writing: 4 bytes for pageIndex, 4 for the primary length plus the
     * primary bytes, 5 for each optional packet present plus its bytes, and 1 for kind. Example: a
     * 100-byte primary and a 50-byte second give 8 + 100 + 55 + 1 = 164. Over 2048, nothing is
     * written and 0 is returned; otherwise the bytes written are returned.
     */
    public final int writeEntry(CacheIndex entryID) 
    {        	            
        int result = 0;
        try 
        {                	        	
        	long recordSize = 8;
        	recordSize += entryID.packet.toBytes().length;
        	if (entryID.hasSecondPacket())
        	{
        		recordSize += 5 + entryID.secondPacket.toBytes().length;
        	}
        	
        	if (entryID.hasThirdPacket())
        	{
        		recordSize += 5 + entryID.thirdPacket.toBytes().length;
        	}        	        	        	
        	
        	recordSize += 1;
        	
        	int id = entryID.key;
        	
        	if (recordSize <= 2048) 
        	{
        		this.recordStream.reset();
        	    this.recordStream.writeInt(entryID.pageIndex);
        	    byte[] firstBytes = entryID.packet.toBytes();
  			    this.recordStream.writeInt(firstBytes.length);
  			    this.recordStream.writeBytes(firstBytes, 0, firstBytes.length);

  			    boolean hasSeconds = entryID.hasSecondPacket();
  			    this.recordStream.writeBoolean(hasSeconds);
  			    if (hasSeconds)
  			    {
  			    	byte[] secondBytes = entryID.secondPacket.toBytes();
            		this.recordStream.writeInt(secondBytes.length);
            		this.recordStream.writeBytes(secondBytes, 0, secondBytes.length);
  			    }
  			    
  			    boolean hasThirds = entryID.hasThirdPacket();
                this.recordStream.writeBoolean(hasThirds);
                if (hasThirds)
                {
                	byte[] thirdBytes = entryID.thirdPacket.toBytes();
                    this.recordStream.writeInt(thirdBytes.length);
                    this.recordStream.writeBytes(thirdBytes, 0, thirdBytes.length);                	
                }
                	  			    	      			    
  			    this.recordStream.writeByte((byte) entryID.kind);

	        	// Same update-or-append step and 255-entry limit as writePage, applied to the
	        	// entry table.
	        	int index = StorageBase.findIndex(id, this.metaKeys, this.metaCount);
	        	if (index != -1)
	        	{
	        		this.recordStore.setRecord(index, this.recordBuffer, 0, this.recordStream.getWritePos());
	        	}
	        	else 
	        	{
	        		if (this.metaCount >= 255) 
	        		{
	                    throw new ClientException(-123); 
		            }	
	        		int pos = this.recordStore.addRecord(this.recordBuffer, 0, this.recordStream.getWritePos());
	        		this.metaKeys[++this.metaLast] = (short)id;
	        		this.metaKeys[++this.metaLast] = (short)pos;
	        		this.metaCount++;	            
	        	}        			        			             
				result = this.recordStream.getWritePos();				
            }            
        } 
        catch (Exception e) 
        {        	                            
			this.onError(e);                        
		}        	            	        
        return result;
    }
    
    /**
     * Writes the three tables as index parts 1 to 3, the part numbers loadIndexes reads back. A
     * count of exactly 256 in any table is rejected with -123 before any part is written.
     */
    public final void saveIndexes() 
    {
    	try 
    	{
    		if (this.pageCount == 256) {
                throw new ClientException(-123); 
            }
    		
    		if (this.packetCount == 256) {
                throw new ClientException(-123); 
            }    		
    		
    		if (this.metaCount == 256) {
                throw new ClientException(-123); 
            }
    		
    		writeIndexPart(1, this.pageStream, this.pageBuffer, this.pageKeys, this.pageCount, this.recordStore);
            writeIndexPart(2, this.packetStream, this.packetBuffer, this.packetKeys, this.packetCount, this.recordStore);
            writeIndexPart(3, this.metaStream, this.metaBuffer, this.metaKeys, this.metaCount, this.recordStore);
        }
    	catch (Exception e) 
    	{
    		this.onError(e);
    	}    	    
    }      
	
    /**
     * Adds three empty records, which must receive record IDs 1, 2 and 3 in that order. A
     * different ID fails with a code specific to that slot. Data records added later therefore get
     * IDs from 4 up.
     */
    private boolean createRecords(RecordStore recordStore)
    {
    	boolean result = false;
    	try
    	{    	    
    		byte[] def = new byte[0];

    		int pos;
    		if ((pos = recordStore.addRecord(def, 0, def.length)) != 1)
    		{                  
    			throw new ClientException(-127); 
    		}
    		
    		if ((pos = recordStore.addRecord(def, 0, def.length)) != 2)
    		{                  
    			throw new ClientException(-129); 
    		}    		
    		
    		if ((pos = recordStore.addRecord(def, 0, def.length)) != 3)
    		{                  
    			throw new ClientException(-128); 
    		}    		
    		    		
    		result = true;    		    		    		
        } 
    	catch (Exception e) 
    	{                
			this.onError(e);
        }    	       	    
    	return result;
    }
    
    /**
     * Fills the three tables from index parts 1 to 3 and stores the count each part returns. A
     * ClientException coded -101 from readIndexPart is rethrown as -126, other ClientExceptions
     * pass through unchanged, and all other exceptions go to onError.
     */
    private boolean loadIndexes(RecordStore recordStore) throws ClientException
    {
    	boolean result = false;
    	try 
    	{
    		//CACHED PAGES
    		this.pageCount = readIndexPart(1, 
    								       this.pageStream, 
    								       this.pageBuffer, 
    								       this.pageKeys, 
    								       recordStore);
    		
    		//CACHED PACKETS
    		this.packetCount = readIndexPart(2, 
			                                 this.packetStream, 
			                                 this.packetBuffer, 
			                                 this.packetKeys, 
			                                 recordStore);
	
    		//CACHED META DATA
    		this.metaCount = readIndexPart(3, 
			                               this.metaStream, 
			                               this.metaBuffer, 
			                               this.metaKeys, 
			                               recordStore);    		        		
    		
    		result = true;	
	    }
    	catch (ClientException ce)
	    {
    		if (ce.getCode() == -101)
    		{    			
    			throw new ClientException(-126);
    		}
    		throw ce;
	    }
    	catch (Exception e) 
    	{                
    		this.onError(e);
    	}
    	return result;
    }
        
	/**
	 * Never returns normally. A ClientException is rethrown as is; anything else is mapped to a
	 * code on the shared ObjectPools.bufferFactory instance, which is then thrown, so its code is
	 * overwritten on every call. The RMS subclasses are tested before RecordStoreException because
	 * they extend it; otherwise each would fall into the generic -120. A full store also triggers
	 * compactStore before the throw. Only non-RMS exceptions set a message, with a default when
	 * theirs is null or blank.
	 */
	protected final void onError(Exception e)
	{    	
		ClientException err = ObjectPools.bufferFactory;
		if (e instanceof ClientException)
		{
			// Writing throw before the call tells the compiler this path ends here, even though
			// rethrow itself does the throwing.
			throw PacketRecordStore.<RuntimeException>rethrow(e);
		}
		else
		{
			int errorType = -120;
			if (e instanceof RecordStoreNotOpenException)
			{
				errorType = -121;
			}
			else if (e instanceof RecordStoreFullException)
			{
				errorType = -123;
				this.compactStore();
			}
			else if (e instanceof InvalidRecordIDException)
			{
				errorType = -122;
			}
			else if (e instanceof RecordStoreException)
			{
				errorType = -120;
			}
			else
			{
				String message =  e.getMessage();
	            if (message == null || message.trim().length() == 0)
	            {
	                message = "SessionStoreException";
	            }            
	            err.setMessage(message);
			}
			err.setCode(errorType);
		}					
		throw PacketRecordStore.<RuntimeException>rethrow(err);
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is unchecked and erased, so any Throwable is thrown unchanged; T is inferred as
		// RuntimeException at the call sites, so no throws clause is needed.
		throw (T) thrown;
	}
}

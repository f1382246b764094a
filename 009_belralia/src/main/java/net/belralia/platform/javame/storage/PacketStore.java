/*
 * Caches three kinds of packet data in one MIDP record store: page packets as CachedRawPacket,
 * session groups as PacketGroup and profile lists as InventoryList. Each kind keeps an in-memory
 * index of (key, record id) short pairs, and each written item gets its own record. Records 1 to 3
 * are reserved at creation for that section's saved index. open must run first to allocate the
 * arrays and then either load the saved indexes or create the reserved records; the write methods
 * add or overwrite item records through the index, and flushAll hands the indexes back to their
 * reserved records. Every item read and write shares one 2048-byte buffer and its stream, and any
 * failure is turned into a ClientException by onError and thrown.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.belralia.client.ClientUtil;
import net.belralia.client.GameClient;
import net.belralia.client.InventoryList;
import net.belralia.client.PacketBuffer;
import net.belralia.client.PacketEntry;
import net.belralia.client.PacketGroup;
import net.belralia.client.caching.PoolManager;
import net.belralia.client.comms.protocol.pup.CachedRawPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;

public final class PacketStore extends AbstractStore {
	
	/**
	 * Upper bound in bytes on one serialized item and the size of the shared buffer; items whose
	 * record or estimated size is larger are skipped, not split.
	 */
	private static final int DATABUFFER = 2048;
    /**
     * Maximum entries per section index; each index array holds twice this many shorts because
     * every entry takes a key slot followed by a record-id slot.
     */
    private static final int DESCRIPTORS = 256;
    /**
     * Record ids of the reserved index records; initRecords checks that a new store hands out
     * exactly these ids to its first three records.
     */
    private static final int IDXPAGE = 1;
    private static final int IDXSESSION = 2;
    private static final int IDXPROFILE = 3;
    
    // page descriptor array
    private short[] pageIndex;
    /**
     * Raw bytes of the page index, read and written through pageStream by loadSection and
     * saveSection; 1024 bytes are allocated on the first open.
     */
    private byte[] pageData;
    private short pageCount;
    /**
     * Position of the last filled slot in pageIndex; starting at -1 lets the two pre-increments of
     * an add put the first key at 0 and its record id at 1.
     */
    private int pageLast;
    private PacketBuffer pageStream;
    
    // session descriptor array
    private short[] sessionIndex;
    /**
     * Same role as pageData, for the session index.
     */
    private byte[] sessionData;
    private short sessionCount;
    private int sessionLast;
    private PacketBuffer sessionStream;
    
    // profile descriptor array
    private short[] profileIndex;
    /**
     * Same role as pageData, for the profile index.
     */
    private byte[] profileData;
    private short profileCount;
    private int profileLast;
    private PacketBuffer profileStream;
    
    // common buffers
    private byte[] buffer;
    /**
     * Stream over buffer used by every item read and write; each operation resets it first, so its
     * write position after serializing equals the record length.
     */
    private PacketBuffer bufferStream;
    
    public PacketStore(StorageSys sys, 
    	int type, String name) 
    {
    	super(sys, type, name);
    }
    
    public final boolean open() {
    	boolean ok = false; 
    	try {
            // Arrays are allocated only on the first open and reused after that, while streams,
            // counts and last positions are rebuilt on every open, so a reopened store starts with
            // an empty index until loadRecords fills it.
            if (pageIndex == null) {
            	pageIndex = new short[DESCRIPTORS << 1];
            }
    	    if (pageData == null) {
                pageData = new byte[1024];
            }	    
            pageStream = new PacketBuffer(pageData);
            pageCount = 0;
            pageLast = -1;
    	    if (sessionIndex == null) {
                sessionIndex = new short[DESCRIPTORS << 1];
            }
            if (sessionData == null) {
                sessionData = new byte[1024];
            }
            sessionStream = new PacketBuffer(sessionData);
            sessionCount = 0;
            sessionLast = -1;
    	    if (profileIndex == null) {
                profileIndex = new short[DESCRIPTORS << 1];
            }
            if (profileData == null) {
                profileData = new byte[1024];
            }
            profileStream = new PacketBuffer(profileData);
            profileCount = 0;
            profileLast = -1;
            if (buffer == null) {
                buffer = new byte[DATABUFFER];
            }
            if (bufferStream == null) {
                bufferStream = new PacketBuffer(buffer);
            }
    	    // An existing store has its section indexes loaded; a new one is created and receives
    	    // its three empty reserved records.
    	    if (exists(storeName)) {
                recordStore = RecordStore.
                    openRecordStore(storeName, false);          
                ok = loadRecords(recordStore);
    	    } else {
                recordStore = RecordStore.
                    openRecordStore(storeName, true);        
                ok = initRecords(recordStore);
    	    }
    	} catch (Exception e) {
    	    // onError always throws, so a failure leaves open by exception and ok is returned only
    	    // on the normal path.
    	    onError(e);
    	}
    	return ok;
    }
    
    public final boolean reset() { 
    	boolean ok = false;
    	try {
    		// Nothing is cleared and false is returned while the client is stopped.
    		if (GameClient.isStopped()) {
    			return false;
    		}
    		// Counts and positions are zeroed before the store is dropped; the index arrays keep
    		// their old shorts, which later adds overwrite.
    		this.pageStream.reset();
    		this.pageCount = 0;
    		this.pageLast = -1;
    		this.sessionStream.reset();
    		this.sessionCount = 0;
    		this.sessionLast = -1;
    		this.profileStream.reset();
    		this.profileCount = 0;
    		this.profileLast = -1;
    		this.bufferStream.reset();
            // The store is closed, deleted and recreated empty, so every cached item is discarded
            // and the reserved records are added again.
            closeStore(recordStore);	
    		AbstractStore.deleteStore(storeName);
            recordStore = RecordStore.
                openRecordStore(storeName, true);
            initRecords(recordStore);
            ok = true;
    	} catch (Exception e) {
    		onError(e);	
    	}
    	return ok;
    }
    
    public final void close(boolean delete) {
    	try {
            long start = System.currentTimeMillis();
            closeStore(recordStore);
            long end = System.currentTimeMillis();
            // With delete set, the record store itself is removed after closing, so the next open
            // creates a new one.
            if (delete) {
                deleteStore(storeName);
            }
    	} catch (Exception e) {
    		onError(e);
    	}
    }
    
    public final CachedRawPacket readPage(int packetId) {
    	CachedRawPacket packet = null;
    	try {
    		// findSlot looks the key up in the page index; its result is used directly as a record
    		// id, with -1 meaning the key is not cached.
    		int result = findSlot(packetId, 
    		    this.pageIndex, this.pageCount);
    		// A closed storage system yields null even when the key was found.
    		if (sys.isClosed()) {
                return null;
            }
    		if (result == -1) {
    			return null;
    		} else {
    			// check if we have enough reading buffer
    			if (this.recordStore.getRecordSize(result) <= DATABUFFER) {
                    // Records over 2048 bytes are skipped and null is returned; otherwise the
                    // record is copied to the start of buffer and parsed in writePage's layout:
                    // id, extra, value count, then one short per value.
                    bufferStream.reset();
                    recordStore.getRecord(result, buffer, 0);
            		packet = new CachedRawPacket();
            		packet.id = bufferStream.readInt();
            		packet.extra = bufferStream.readInt();
                    int len = bufferStream.readInt();
                    int[] array = new int[len];
                    for (int i = 0; i < len; i++) {
                    	array[i] = bufferStream.readShort();
                    }
                    packet.values = array;
    			}
    		}
    	} catch (Exception e) {
    		onError(e);
    	}
    	return packet;
    } 
    
    public final PacketGroup readSession(int packetId) {
    	PacketGroup packet = null;
    	// A pooled ByteBuf is borrowed for parsing and handed back in the finally block on every
    	// path, including the early null returns.
    	ByteBuf buf = PoolManager.getByteBuf();
    	try {
            int result = findSlot(packetId, 
    		    sessionIndex, sessionCount);
            if (sys.isClosed()) {
                return null;
            }
            if (result == -1) {
               return null;
            } else {
            	// check if we have enough reading buffer
                if (this.recordStore.getRecordSize(result) <= DATABUFFER) {
                	// Record layout, matching writeSession: primary length and bytes, a secondary
                	// flag with optional length and bytes, a tertiary flag likewise, then a count
                	// followed by that many length-prefixed packets.
                	bufferStream.reset();
                    recordStore.getRecord(result, buffer, 0);
               
                    int len = bufferStream.readInt();
                    byte[] payload = new byte[len];
                    bufferStream.readBytes(payload, 0, payload.length);         
                    // Each raw byte block is wrapped in the pooled buffer and parsed by
                    // PUPRawPacket.fromBuffer using its stored length.
                    buf.setData(payload);
                    PUPRawPacket primary = 
            		    PUPRawPacket.fromBuffer(buf, len);
                    buf.clear();
                    
                    PUPRawPacket secondary = null;
                    boolean hasSecondary = bufferStream.readBoolean();
                    if (hasSecondary) {
                        len = bufferStream.readInt();
                        payload = new byte[len];
                        bufferStream.readBytes(payload, 0, payload.length); 
                        buf.setData(payload);
                        secondary = PUPRawPacket.fromBuffer(buf, len);
                    }
                    PUPRawPacket tertiary = null;
                    boolean hasTertiary = bufferStream.readBoolean();
                    if (hasTertiary) {
                        len = bufferStream.readInt();
                        payload = new byte[len];
                        bufferStream.readBytes(payload, 0, len);
                        buf.setData(payload);
                        tertiary = PUPRawPacket.fromBuffer(buf, len);
                    }
                    // The group is built from the primary packet, and the optional packets are
                    // attached only when their flags were set.
                    packet = ClientUtil.createMessage(primary);
                    if (hasSecondary) {
                    	packet.secondaryPacket = secondary;
                    }
                    if (hasTertiary) {
                        packet.tertiaryPacket = tertiary;
                    }
            		
        		    // setCapacity runs before the loop, which stores each parsed packet into
        		    // getPackets() by position.
        		    final int count = bufferStream.readInt();
        		    packet.setCapacity(count);
        		    for (int i = 0; i < count; i++) {
                        len = bufferStream.readInt();
                        payload = new byte[len];
                        bufferStream.readBytes(payload, 0, payload.length); 
                        buf.setData(payload);
                        packet.getPackets()[i] = 
                        	PUPRawPacket.fromBuffer(buf, len);
                        buf.clear();
                    }
                }
            }
    	} catch (Exception e) {
    		onError(e);
    	} finally {
    		PoolManager.recycleByteBuf(buf);
    	}
    	return packet;
    }

    public final InventoryList readProfile(int packetId) {
      	InventoryList packet = null;
    	ByteBuf buf = PoolManager.getByteBuf();
    	try {
            int result = findSlot(packetId, 
                profileIndex, profileCount);
            if (sys.isClosed()) {
                return null;
            }
            if (result == -1) {
               return null;
            } else {
            	// check if we have enough reading buffer
                if (this.recordStore.getRecordSize(result) <= DATABUFFER) {
                	bufferStream.reset();
                    recordStore.getRecord(result, buffer, 0);
                    // Layout, matching writeProfile: priority int, primary, optional secondary and
                    // tertiary as in readSession, then one index byte; the list takes the
                    // requested key as its id.
                    packet = new InventoryList(packetId);
                    packet.priority = bufferStream.readInt();
                    int len = bufferStream.readInt();
                    byte[] payload = new byte[len];
                    bufferStream.readBytes(payload, 0, payload.length);         
                    buf.setData(payload);
                    PUPRawPacket primary = 
                    	PUPRawPacket.fromBuffer(buf, len);
                    buf.clear();
                    
                    PUPRawPacket secondary = null;
                    boolean hasSecondary = bufferStream.readBoolean();
                    if (hasSecondary) {
                        len = bufferStream.readInt();
                        payload = new byte[len];
                        bufferStream.readBytes(payload, 0, payload.length); 
                        buf.setData(payload);
                        secondary = PUPRawPacket.fromBuffer(buf, len);
                    }
                    PUPRawPacket tertiary = null;
                    boolean hasTertiary = bufferStream.readBoolean();
                    if (hasTertiary) {
                        len = bufferStream.readInt();
                        payload = new byte[len];
                        bufferStream.readBytes(payload, 0, len);
                        buf.setData(payload);
                        tertiary = PUPRawPacket.fromBuffer(buf, len);
                    }
                    // The index byte comes last because writeProfile writes it after the optional
                    // packets.
                    packet.index = bufferStream.readByte();
                    packet.setPackets(primary, secondary, tertiary);
                }
            }
    	} catch (Exception e) {
    		onError(e);
    	} finally {
    		PoolManager.recycleByteBuf(buf);
    	}
    	return packet;   	
    }
    
    public final int writePage(CachedRawPacket packet) {
    	int size = 0;
    	try {
    		// compute the cached message size
    		long start = 12L + (packet.values.length << 1);
    		
    		// start estimates the record as three ints (12 bytes) plus two bytes per value; 100
    		// values give 12 + 200 = 212 bytes, and more than 1018 values pass 2048, so nothing is
    		// written and 0 is returned.
    		int key = packet.id;
    		
            if (start <= DATABUFFER) {
                // write and record the data bytes and fields
                bufferStream.reset();
                // Record layout read back by readPage.
                bufferStream.writeInt(packet.id);
                bufferStream.writeInt(packet.extra);
                final int len = 
                    packet.values.length;
                bufferStream.writeInt(len);
                for (int i = 0; i < len; i++) {
                    bufferStream.writeShort(packet.values[i]);
                }
                // An existing key overwrites its record in place; a new key needs a free index
                // entry.
                int index = 
                    findSlot(key, pageIndex, this.pageCount);
                if (index != -1) {
                    // update existing record
                    recordStore.setRecord(index, buffer, 
                        0, bufferStream.getWritePos());
                } else {
                	// With 256 entries in use a new page cannot be indexed, so -123 is thrown and
                	// onError passes it on without touching the store.
                	if (pageCount == DESCRIPTORS) {
                        // cache out of descriptor numbers 
                        throw new ClientException(-123);
                	} else {
                        // create a new record
                	    int i = recordStore.addRecord(buffer, 0, 
                            bufferStream.getWritePos());
                        // register a new cache descriptor 
                        // (update id and record id)
                        pageIndex[++pageLast] = (short)key;
                        // The key and the new record id are appended as two consecutive shorts,
                        // keeping the pair layout that findSlot searches.
                        pageIndex[++pageLast] = (short)i;
                        pageCount++; // increase count	
                	}
                }
                // The returned size is the number of bytes stored in the record.
                size = bufferStream.getWritePos();
            }
    	} catch (Exception e) {
    		onError(e);
    	}
    	return size;
    }
    
    public final int writeSession(PacketGroup packet) {
    	int size = 0;
    	try {
    		// compute the cached message size
    		long start = packet.computeLength(); 
    		
            // computeLength supplies the size estimate; when it passes 2048 bytes nothing is
            // written and 0 is returned.
            int key = packet.packetId;
    		
            if (start <= DATABUFFER) {
            	bufferStream.reset();
    
            	// Serialized in the order readSession expects: primary payload, secondary flag and
            	// bytes, tertiary flag and bytes, then the count and each length-prefixed packet.
            	byte[] b = packet.getPayload();
            	bufferStream.writeInt(b.length);
            	bufferStream.writeBytes(b, 0, b.length);
            	
            	boolean secondary = 
            		packet.hasSecondary();
            	bufferStream.writeBoolean(secondary);
            	if (secondary) {
            		b = packet.secondaryPacket.toBytes();
            		bufferStream.writeInt(b.length);
            		bufferStream.writeBytes(b, 0, b.length);
            	}
            	boolean tertiary = 
            		packet.hasTertiary();
            	bufferStream.writeBoolean(tertiary);
            	if (tertiary) {
            		b = packet.tertiaryPacket.toBytes();
            		bufferStream.writeInt(b.length);
            		bufferStream.writeBytes(b, 0, b.length);
            	} 
               
            	PUPRawPacket[] packets =
            	    packet.getPackets();
            	bufferStream.writeInt(packets.length);
            	for (int i = 0; i < packets.length; i++) {
            		b = packets[i].toBytes();
                	bufferStream.writeInt(b.length);
                	bufferStream.writeBytes(b, 0, b.length);
            	}
                // Same update-or-add logic as writePage, against the session index and its
                // 256-entry limit.
                int index = 
                    findSlot(key, sessionIndex, sessionCount);
                if (index != -1) {
                    // update existing record
                    recordStore.setRecord(index, buffer, 
                        0, bufferStream.getWritePos());
                } else {
                    if (sessionCount == DESCRIPTORS) {
                        // cache out of descriptor numbers 
                        throw new ClientException(-123);
                    } else {
                    	// create a new record
                        int i = recordStore.addRecord(buffer, 0, 
                            bufferStream.getWritePos());
                        // register a new cache descriptor 
                        // (update id and record id)
                        sessionIndex[++sessionLast] = (short)key;
                        sessionIndex[++sessionLast] = (short)i;
                        sessionCount++; // increase count	
                    }
                }
                size = bufferStream.getWritePos();
            }
    	} catch (Exception e) {
    		onError(e);
    	}
    	return size;    	
    }
    
    public final int writeProfile(InventoryList packet) {
    	int size = 0;
    	try {
            PacketEntry option = packet;
    		// compute the cached message size
    		long start = 4L + 4L + packet.primaryPacket.toBytes().length;
    		// The estimate counts four bytes for priority, four for the primary length plus the
    		// primary bytes, a length int, a flag byte and the bytes of each present optional
    		// packet, then one byte for the index; a 100-byte primary with 50- and 20-byte
    		// optionals gives 108 + 55 + 25 + 1 = 189.
    		if (option.hasSecondary()) {
    		    start += 4 + 1 + packet.secondaryPacket.toBytes().length;
    		}
    		if (option.hasTertiary()) {
    			start += 4 + 1 + packet.tertiaryPacket.toBytes().length;
    		}
    		start += 1;
    		
            int key = packet.packetId;
            if (start <= DATABUFFER) {
            	bufferStream.reset();
            
            	bufferStream.writeInt(packet.priority);

            	byte[] b = packet.primaryPacket.toBytes();
            	bufferStream.writeInt(b.length);
            	bufferStream.writeBytes(b, 0, b.length);
            
            	boolean secondary = 
            		packet.hasSecondary();
            	bufferStream.writeBoolean(secondary);
            	if (secondary) {
            		b = packet.secondaryPacket.toBytes();
            		bufferStream.writeInt(b.length);
            		bufferStream.writeBytes(b, 0, b.length);
            	}
            	boolean tertiary = 
            		packet.hasTertiary();
            	bufferStream.writeBoolean(tertiary);
            	if (tertiary) {
            		b = packet.tertiaryPacket.toBytes();
            		bufferStream.writeInt(b.length);
            		bufferStream.writeBytes(b, 0, b.length);
            	} 
            	// The index is narrowed to one byte, matching the single readByte in readProfile.
            	bufferStream.writeByte((byte)packet.index);
                // Same update-or-add logic as writePage, against the profile index and its
                // 256-entry limit.
                int index = 
                    findSlot(key, profileIndex, profileCount);
                if (index != -1) {
                    // update existing record
                    recordStore.setRecord(index, buffer, 
                        0, bufferStream.getWritePos());
                } else {
                    if (profileCount == DESCRIPTORS) {
                        // cache out of descriptor numbers 
                        throw new ClientException(-123);
                    } else {
                    	// create a new record
                        int i = recordStore.addRecord(buffer, 0, 
                            bufferStream.getWritePos());
                        // register a new cache descriptor 
                        // (update id and record id)
                        profileIndex[++profileLast] = (short)key;
                        profileIndex[++profileLast] = (short)i;
                        profileCount++; // increase count	
                    }
                }
                size = bufferStream.getWritePos();
            }
    	} catch (Exception e) {
    		onError(e);
    	}
    	return size;
    }
    
    public final void flushAll() {
    	try {
            // All three counts are checked before any section is saved, so one section at its
            // 256-entry limit stops every save with -123.
            if (pageCount == DESCRIPTORS) {
            	// cache out of descriptor numbers 
    		    throw new ClientException(-123);
            }
            if (sessionCount == DESCRIPTORS) {
            	// cache out of descriptor numbers 
    		    throw new ClientException(-123);
            }
            if (profileCount == DESCRIPTORS) {
            	// cache out of descriptor numbers 
    		    throw new ClientException(-123);
            }
            // Each index is handed to saveSection with its reserved record number: 1 for pages, 2
            // for sessions, 3 for profiles.
            saveSection(IDXPAGE, pageStream, // write page section
                pageData, pageIndex, pageCount, recordStore);	
            saveSection(IDXSESSION, sessionStream, // write session section
                sessionData, sessionIndex, sessionCount, recordStore);
            saveSection(IDXPROFILE, profileStream, // write profile section
                profileData, profileIndex, profileCount, recordStore);
    	} catch (Exception e) {
    		onError(e);
    	}    	
    }
        
    private boolean initRecords(RecordStore recordStore) {
        boolean ok = false;
    	try {
    	    // Three empty records are added to the new store; since record ids in a new RMS store
    	    // start at 1 they must come back as 1, 2 and 3, and a mismatch throws a distinct code
    	    // for the page, session or profile record.
    	    byte[] b = new byte[0];
            int index = recordStore.addRecord(b, 0, b.length);
            if (index != IDXPAGE) {
                throw new ClientException(-127);
            }
            int sessions = recordStore.addRecord(b, 0, b.length);
            if (sessions != IDXSESSION) {
                throw new ClientException(-129);
            }
            int profiles = recordStore.addRecord(b, 0, b.length);
            if (profiles != IDXPROFILE) {
                throw new ClientException(-128);
            }
            ok = true;
    	}  catch (Exception e) {
    		onError(e);
    	}    	
    	return ok;
    }
    
	private boolean loadRecords(RecordStore recordStore) throws ClientException {
		boolean ok = false;
		try {
			// Each loadSection call fills a section's data and index arrays from its reserved
			// record, and its return value becomes that section's count.
			pageCount = 
			    loadSection(IDXPAGE, pageStream, 
       		        pageData, pageIndex, recordStore);
            sessionCount = 
                loadSection(IDXSESSION, sessionStream, 
                    sessionData, sessionIndex, recordStore);
	        profileCount = 
	            loadSection(IDXPROFILE, profileStream, 
	                profileData, profileIndex, recordStore);
	        ok = true;				
		} catch (ClientException rse) {
			// Error -101 from loading is reported as -126; any other ClientException passes
			// through unchanged, and other exceptions go through onError.
			if (rse.getCode() == -101) {
			    throw new ClientException(-126);
			}
			throw rse;
		} catch (Exception ce) {
            onError(ce);
		}
		return ok;
	}
	
	protected final void onError(Exception e) {
		ClientException error = null;
		try {
			// A ClientException is thrown again as it is; other exceptions are mapped onto the
			// single shared PoolManager.sharedError, so each mapped failure overwrites its code
			// and message.
			if (e instanceof ClientException) {
			    error = (ClientException)e;
			    throw (ClientException)e;
			} 
			error = PoolManager.sharedError;
			if (e instanceof RecordStoreNotOpenException) {
			    error.setCode(-121); // store not open
			} else if (e instanceof RecordStoreFullException) {
				// For a full store, freeSpace runs before the code is set.
				freeSpace();
			    error.setCode(-123); // store full
			} else if (e instanceof InvalidRecordIDException) {
			    error.setCode(-122); // invalid record
			} else if (e instanceof RecordStoreException) {
			    // general record store exception
			    error.setCode(-120);
			} else {
				error.setCode(-120);
				// Non-store exceptions keep their message, with a fixed text used when the message
				// is null or blank.
				String msg = e.getMessage();
				if (msg == null || msg.trim().length() == 0) {
                    msg = "SessionStoreException";
				}
				error.setMessage(msg);
			}
            // The final catch sends every thrown exception, mapped or not, through rethrow, so
            // onError never returns normally.
            throw error;
		} catch (Exception ce) {
		    throw rethrow(ce);
		}
	}

	// throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so the original throwable is thrown as it is; the
		// RuntimeException return type only lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}

/*
 * Keeps a PersistentState in a three-record store: record 1 holds the state written by save,
 * record 2 its settings written by writeIndex, and record 3 an int matrix. open formats a newly
 * created store; otherwise it checks for a marker int at the start of record 1, rebuilding the
 * store when that is missing and loading state and settings when it is present. Accessors read the
 * in-memory state directly, while the synchronized setters change it and then rewrite record 1.
 * Every serialization goes through one 392-byte buffer and its stream, and most methods swallow
 * failures.
 */
package net.belralia.platform.javame.storage;

import javax.microedition.rms.RecordStore;

import net.belralia.client.PacketBuffer;
import net.belralia.client.caching.PersistentState;
import net.belralia.shared.ClientException;

public final class RecordStoreCache extends AbstractStore {
	
    private PersistentState cache;
    private PacketBuffer stream;
    private byte[] buffer;

    public RecordStoreCache(StorageSys sys,
        String folder, String name, long amount)
    {
        // name and amount only configure the in-memory state; folder is what reaches the
        // superclass.
        super(sys, 0, folder);
        cache = new PersistentState(name, amount);
        // Every record read here must fit these 392 bytes, since getRecord throws on a longer
        // record and the callers swallow that.
        buffer = new byte[392];
        stream = new PacketBuffer(buffer);
    }

    public final boolean open() {
        boolean ok = false;
        try {
            boolean[] news = new boolean[1];
        	// openStore fills news; when news[0] is set the store is formatted instead of read.
        	recordStore = AbstractStore.openStore(storeName, news);
            if (news[0]) {
                ok = formatStore();
            } else {
        	    stream.reset();
                int size = recordStore.getRecord(1, 
                    buffer, 0);
                int code = stream.readInt();
                // Record 1 must be non-empty and start with the marker int; otherwise the store is
                // closed, deleted, recreated and formatted, discarding its contents.
                if (size == 0 || code != 28031977) {
                	recordStore.closeRecordStore();
                    AbstractStore.deleteStore(storeName);
                    recordStore = RecordStore.
                        openRecordStore(storeName, true); 
                    ok = formatStore();
                } else {
                	// When record 2 holds no settings, loadRecords returns false and the current
                	// settings are written there; open still returns false in that case.
                	if (!(ok = loadRecords(recordStore))) {
                		// write index to store
                	    writeIndex(recordStore);
                	}
                }
            }
        } catch (Exception e) {
        }
        // Any exception leaves ok false.
        return ok;
    }

    private boolean formatStore() throws ClientException {
        // initRecords also saves the state into record 1 and writeIndex fills record 2, so both
        // hold data after formatting.
        initRecords(recordStore);
        writeIndex(recordStore);
        return true;
    }

    /**
     * These accessors read only the in-memory state and never touch the record store.
     */
    public final long getUsedBytes() {
        return this.cache.getLastSeen();
    }

    public final long getFreeBytes() {
        return this.cache.getCreated();
    }

    public final long getCapacity() {
        return this.cache.getId();
    }

    public final int getCount() {
        return this.cache.getCount();
    }

    public final boolean isFull() {
        return this.cache.isDirty();
    }

    public final void reset() {
        this.cache.markDirty();
    }

    public final int getLimit() {
        return this.cache.getSlotCount();
    }

    public final boolean isEmpty() {
        return this.cache.isFlagged();
    }

    /**
     * Each synchronized setter updates the state and then rewrites record 1 through save; a failed
     * save is swallowed, leaving the change in memory only.
     */
    public final synchronized void setLimit(long value) {
    	try {
            cache.setLastSeen(value);
            save();
    	} catch (Exception e) {
    	}
    }
    
    /**
     * clear only marks the state and does not save; compact commits the pending change and then
     * saves.
     */
    public final synchronized void clear() {   
        cache.markPending();
    }

    public final synchronized void compact() {
    	try {
            long start = System.currentTimeMillis();
            this.cache.commitPending();
            this.save();
            long end = System.currentTimeMillis();
    	} catch (Exception e) {
    	}
    }
        
    public final synchronized void close() {
        try {
                recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final synchronized void setCapacity(int value) {
        try {
            cache.setCount(value);
            save();
        } catch (Exception e) {

        }
    }

    public final synchronized void trim() {
        try {
            cache.clearCounter();
            save();
        } catch (Exception e) {
        }
    }

    public final synchronized void evict() {
        try {
            cache.resetCounter();
            save();
        } catch (Exception e) {
        }
    }

    public final synchronized void setMaxEntries(int value) {
        try {
            cache.addCounter(value);
            save();
        } catch (Exception e) {
        }
    }

    public final synchronized void flush() {
        try {
            // Only record 2, the settings, is rewritten here; the setters are what save record 1.
            writeIndex(recordStore);
        } catch (Exception e) {
        }
    }

    public final synchronized void setRange(double posX, double posY) {
        try {
            cache.setPosition(posX, posY);
            save();
        } catch (Exception e) {
        }
    }

    public final long[] getStats() {
        return new long[] { cache.getPosX(),
        	cache.getPosY() };
    }

    public final void store(int[][] matrix) {
        try {
            // The matrix is serialized through the shared stream into record 3; failures are
            // ignored.
            cache.saveMatrix(matrix, stream);
            recordStore.setRecord(3, buffer, 0, stream.getWritePos());
        } catch (Exception e) {
            
        }
    }

    public final synchronized int[][] load() {
        int[][] matrix = null;
        try {
            stream.reset();
        	// Returns null when record 3 is empty or reading fails.
        	int act = recordStore.getRecord(3, buffer, 0);
        	if (act > 0) {
        		matrix = cache.loadMatrix(stream);
        	}
        } catch (Exception e) {
           matrix = null;  
        }
        return matrix;
    }

    private void save() throws Exception {
        try {
            // Persists the state to record 1 and passes any failure on to the caller.
            saveRecords(recordStore);
        } catch (Exception e) {
        	Exception t = e;
        	throw t;
        }
    }
    
    private boolean initRecords(RecordStore recordStore) throws ClientException {
		try {
            byte[] b = new byte[0];
            // A new store must hand out ids 1, 2 and 3 to the three empty records; any failure, an
            // unexpected id included, is reported as -14.
            int index = recordStore.addRecord(b, 0, b.length);
            if (index != 1) {
                throw new ClientException(-109);
            }
            int routes = recordStore.addRecord(b, 0, b.length);
            if (routes != 2) {
                throw new ClientException(-109);
            }
            
            int matrix = recordStore.addRecord(b, 0, b.length);
            if (matrix != 3) {
                throw new ClientException(-109);
            }
            this.saveRecords(recordStore);
            return true;
		} catch (Exception e) {
			throw new ClientException(-14);    			
		}
    }
    
    private boolean loadRecords(RecordStore recordStore) throws Exception {
    	try {
        	// The stream is reset so cache.load reads record 1 from its first byte; the result
        	// then depends on whether record 2 holds settings.
        	stream.reset();
        	recordStore.getRecord(1, buffer, 0);
            this.cache.load(stream);
            return hasIndex(recordStore);            
    	} catch (Exception e) {
    		Exception t = e;
    		throw t;
    	}
    }
    
    private void saveRecords(RecordStore recordStore) throws Exception {
        try {
        	cache.save(stream);
        	recordStore.setRecord(1, buffer, 0, 
                stream.getWritePos());
        } catch (Exception e) {
        	Exception t = e;
        	throw t;
        }
    }

    /**
     * Errors passed here are ignored.
     */
    protected final void onError(Exception e) {
    }

    private boolean hasIndex(RecordStore recordStore) throws Exception {
        boolean ok = false;
        try {
            stream.reset();
            // A zero-length record 2 means no settings were saved, so false is returned without
            // calling loadSettings.
            int index = recordStore.getRecord(2, buffer, 0);
            if (index != 0) {
                this.cache.loadSettings(stream);
                ok = true;
            }
            return ok;
        } catch (Exception e) {
        	Exception t = e;
        	throw t;
        }
    }
    
    private void writeIndex(RecordStore recordStore) throws ClientException {
        try {
            cache.saveSettings(stream);
            recordStore.setRecord(2, buffer, 0, 
                stream.getWritePos());
        } catch (Exception e) {
        	// Any failure becomes ClientException -11 carrying the original message.
        	ClientException error = 
        		new ClientException(-11, e.getMessage());
            throw error;
        }        
    }
}

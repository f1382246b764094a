/*
 * Builds the set of stores the cache manager works with and deletes their RMS stores by name. load
 * first calls init, then creates the settings store and the long-term payload store in every case.
 * When isBrowser is set it picks NullGlyphStore, SessionRecordStore and MemoryPayloadStore, and
 * otherwise RmsGlyphStore, RmsSessionStore and PayloadRecordStore.
 */
package net.belralia.platform.javame.storage;

import net.belralia.client.GameConfig;
import net.belralia.client.Session;
import net.belralia.client.caching.CacheListener;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.CacheManager2;
import net.belralia.shared.ProtocolException;

public class StorageSys extends CacheManager2 implements CacheManager
{
    public final void load(final String party, final boolean isBrowser, final int priority, final long timestamp, final CacheListener listener, final Session session) throws ProtocolException {
        this.init(isBrowser, priority, session, listener);
        this.pageStore = new SettingsRecordStore(this, "BiNuMS", party, timestamp);
        // The glyph, session, payload and long-term store names used here are the ones the delete
        // methods below remove.
        this.recordStore = new RmsPayloadStore(this, GameConfig.maxCacheBytes, "BiNuPSLTS");
        if (isBrowser) {
            this.indexStore = new NullGlyphStore(this, GameConfig.chunkSize, "BiNuGS");
            this.blockStore = new SessionRecordStore(this, GameConfig.logLimitBytes, "BiNuSS");
            this.messageStore = new MemoryPayloadStore(this, GameConfig.writeBufferBytes, "BiNuPS");
        }
        else {
            this.indexStore = new RmsGlyphStore(this, GameConfig.chunkSize, "BiNuGS");
            this.blockStore = new RmsSessionStore(this, GameConfig.logLimitBytes, "BiNuSS");
            this.messageStore = new PayloadRecordStore(this, GameConfig.writeBufferBytes, "BiNuPS");
        }
    }
    
    /**
     * Reports only whether the session store exists in RMS.
     */
    public final boolean isWritable() {
        return BaseRecordStore.storeExists("BiNuSS");
    }
    
    /**
     * In waitMode each of these deletes reports success without deleting anything; the long-term
     * payload store is deleted regardless.
     */
    protected final boolean deleteGlyphStore() {
        if (this.waitMode) {
            return true;
        }
        return BaseRecordStore.deleteStore("BiNuGS");
    }
    
    protected final boolean deleteSessionStore() {
        if (this.waitMode) {
            return true;
        }
        return BaseRecordStore.deleteStore("BiNuSS");
    }
    
    protected final boolean deletePayloadStore() {
        if (this.waitMode) {
            return true;
        }
        return BaseRecordStore.deleteStore("BiNuPS");
    }
    
    protected final boolean deleteLongTermPayloadStore() {
        return BaseRecordStore.deleteStore("BiNuPSLTS");
    }
}

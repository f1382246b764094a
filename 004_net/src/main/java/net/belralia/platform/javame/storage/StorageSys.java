/*
 * Sets up the caching layer and then the five record stores it uses, each under its own record
 * store name and, except the stats store, with a size limit taken from ConfigSettings.
 * hasSystemStore only checks that the session store's record store exists. The other has and check
 * methods delete the record store used by the glyph, session, payload or LTS store, returning
 * whether a deletion took place.
 */
package net.belralia.platform.javame.storage;

import net.belralia.client.ConfigSettings;
import net.belralia.client.NavigationService;
import net.belralia.client.caching.CacheManager2;
import net.belralia.client.caching.ErrorListener;
import net.belralia.client.caching.GameState;
import net.belralia.shared.BufferException;

public class StorageSys extends CacheManager2 implements GameState{
	
    public final void open(String str, int i, long l,
		ErrorListener errorListener, NavigationService navigationService)
	throws BufferException{
	    // The base class is set up before the stores are created, since each store is passed this
	    // manager.
	    super.init(i, navigationService, errorListener);

	    storage 		= new StatsStore 			(this, "BiNuMS", str, l);
	    primaryStore 	= new GlyphStore			(this, ConfigSettings.maxMemory, 		"BiNuGS");
	    secondaryStore 	= new SessionStore			(this, ConfigSettings.quotaBytes, 	"BiNuSS");
	    tertiaryStore 	= new PayloadStore			(this, ConfigSettings.storageLimit, 	"BiNuPS");
	    pendingStore 	= new LtsStore				(this, ConfigSettings.maxHeap, 	"BiNuPSLTS");
    }

    public final boolean hasSystemStore(){
    	return StoreBase.storeExists("BiNuSS");
    }

    protected final boolean hasGlyphStore(){
    	return StoreBase.deleteStore("BiNuGS");
    }

    protected final boolean checkSystemStore(){
    	return StoreBase.deleteStore("BiNuSS");
    }

    protected final boolean hasPersistentStore(){
    	return StoreBase.deleteStore("BiNuPS");
    }
	
    protected final boolean hasLtsStore() {
    	return StoreBase.deleteStore("BiNuPSLTS");
    }
    	
}

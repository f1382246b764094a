/*
 * Callbacks a cache reports to: start and end of work, out-of-memory, cache errors and other
 * exceptions.
 */
package net.belralia.client.caching;

import net.belralia.shared.ClientException;

public interface CacheListener {

    void onStart();

    void onOutOfMemory(OutOfMemoryError ome);

    void onCacheError(ClientException ce);

    void onException(Exception ce);

    void onEnd();

}

/*
 * Callbacks reporting the begin and end of a cache operation, plus its memory, protocol or general
 * errors.
 */
package net.belralia.client.caching;

import net.belralia.shared.ProtocolException;

public interface CacheListener {
    void onBegin();

    void onOutOfMemory2(OutOfMemoryError error);

    void onError(ProtocolException error);

    void onException2(Exception exception);

    void onEnd();
}

/*
 * Callbacks a cache uses to report load start and end, a full or cleared cache, and out-of-memory,
 * client and general errors.
 */
package net.belralia.client.caching;

import net.belralia.shared.ClientException;

//An object to handle caching exceptions

public interface ErrorListener {
    void onLoadStart();

    void onLoadEnd();

    void onCacheFull();

    void onCacheClear();

    void handleOutOfMemory(OutOfMemoryError error);

    void handleClientError(ClientException error);

    void handleException(Exception error);
}

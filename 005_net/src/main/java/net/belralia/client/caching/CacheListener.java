package net.belralia.client.caching;

import net.belralia.shared.ProtocolException;

public interface CacheListener {
    void onBegin();

    void onOutOfMemory(OutOfMemoryError error);

    void onError(ProtocolException error);

    void onException(Exception exception);

    void onEnd();
}

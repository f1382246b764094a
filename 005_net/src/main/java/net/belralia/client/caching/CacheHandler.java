/*
 * Declares what a cache handler offers: queries for validity, size, timestamps, priority, lock,
 * flags and index, one combined state setter, loading and unloading, and setters for limits and
 * timing.
 */
package net.belralia.client.caching;

import net.belralia.shared.ProtocolException;

public interface CacheHandler {
    boolean isValid();

    long getTimestamp();

    long getSize();

    long getLastAccess();

    int getPriority();

    boolean isLocked();

    byte getFlags();

    int getIndex();

    void setState(long timestamp, byte flags, int index);

    /**
     * Loading is the only operation here declared to throw ProtocolException.
     */
    void load() throws ProtocolException;

    void unload();

    void setLimit(int limit);

    void setCount(int count);

    void setBudget(int budget);

    void flush();

    void reset();

    void setTimeout(int millis);

    void setEnabled(boolean enabled);
}

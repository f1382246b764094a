/*
 * Minimal open, full, clear and enable controls shared by cache types; PacketCache extends it.
 */
package net.belralia.client.caching;

public interface CacheStatus {
    boolean open();

    boolean isFull();

    boolean clear();

    void setEnabled(boolean enabled);
}

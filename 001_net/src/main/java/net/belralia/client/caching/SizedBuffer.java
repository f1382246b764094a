/*
 * Exposes a buffer's total capacity and its current used length.
 */
package net.belralia.client.caching;

public interface SizedBuffer {
    public abstract int getCapacity();

    public abstract int getLength();
}

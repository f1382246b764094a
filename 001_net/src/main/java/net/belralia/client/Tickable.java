/*
 * Declares one no-argument tick() method for implementers to supply.
 */
package net.belralia.client;

public interface Tickable
{
    public void tick();
}

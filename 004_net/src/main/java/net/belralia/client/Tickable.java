/*
 * Declares a single tick method for objects driven by repeated calls.
 */
package net.belralia.client;

public interface Tickable
{
   void tick();
}

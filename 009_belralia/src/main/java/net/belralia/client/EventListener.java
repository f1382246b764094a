/*
 * A single-method callback that receives a LocationResult.
 */
package net.belralia.client;

public interface EventListener {

    void onEvent(LocationResult result);
}

package net.belralia.client;

/**
 * A single-method callback invoked with no arguments.
 */
public interface TickCallback {

	void onTick();
}

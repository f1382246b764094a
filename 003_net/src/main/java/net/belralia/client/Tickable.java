/*
 * Single-method hook that implementers use to handle onReset.
 */
package net.belralia.client;

public interface Tickable {
	void onReset();
}

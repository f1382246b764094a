/*
 * Reports an object's current size and maximum size as ints.
 */
package net.belralia.client.caching;

public interface Measurable {
	public int getSize();

	public int getMaxSize();
}

package net.belralia.client.caching;

/**
 * Status and space figures for a cache; locked() reports whether it can be used, and setLocked()
 * changes that.
 */
public interface CacheControl {
	/**
	 * Return state of cache, enabled means it is working
	 */

	public boolean enabled();
	
	/**
	 * Return the total amount of space being managed.
	 */

	public long getTotalBytes();
	
	/**
	 * Return the amount of byte space currently being used by the cache.
	 */

	public long getUsedBytes();

	/**
	 * Return true if the cache is empty.
	 */

	public boolean isEmpty();
	
	/**
	 * Return true if the cache is currently in a
	 * locked mode and cannot be used.
	 */

	public boolean locked();
	
	/**
	 * Set the locked status of the cache.
	 */

	public void setLocked(boolean locked);
}

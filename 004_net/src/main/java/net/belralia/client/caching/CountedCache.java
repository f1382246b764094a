package net.belralia.client.caching;

public interface CountedCache extends CacheControl {
	public int count();
}

package net.belralia.client.caching;

public interface IndexStore extends CacheStatus {
	public int isValid();
}

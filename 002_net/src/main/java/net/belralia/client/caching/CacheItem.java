package net.belralia.client.caching;

public interface CacheItem
{
    abstract int getId();
    abstract int getType();
}

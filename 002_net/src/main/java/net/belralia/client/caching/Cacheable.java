package net.belralia.client.caching;

import net.belralia.shared.BitReadException;

public interface Cacheable
{
    abstract int getId();
    abstract int getSize();
    abstract byte[] getBytes() throws BitReadException;
}

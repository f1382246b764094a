package net.belralia.client.caching;

//Something with a capacity and a count

public interface Bounded {
    /**
     * Maximum number of entries; getCount gives how many are held now.
     */
    int getCapacity();

    int getCount();
}

package net.belralia.client.caching;

public interface CacheStatus {
    boolean isEmpty();

    boolean isFlushing();

    boolean isDirty();

    void setEnabled(boolean enabled);
}

package net.belralia.client;

/**
 * A single callback with no arguments and no result.
 */
public interface Refreshable {

    void refresh2();

}

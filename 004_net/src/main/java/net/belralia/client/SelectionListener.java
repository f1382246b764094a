/*
 * Receives one callback when a position listener is selected.
 */
package net.belralia.client;

public interface SelectionListener
{
    public void onSelect(PositionListener selection);
}

/*
 * Single-method callback that receives a PositionListener through onEvent.
 */
package net.belralia.client;

public interface PacketVisitor {
	void onEvent(PositionListener listener);
}

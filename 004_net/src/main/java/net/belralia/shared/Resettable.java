/*
 * Lets ByteBuf and other implementers be emptied for reuse.
 */
package net.belralia.shared;

public interface Resettable {
	public void reset();
}

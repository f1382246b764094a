/*
 * Callback interface with start and stop notices and separate handlers for memory errors, buffer
 * errors and other exceptions.
 */
package net.belralia.client.caching;

import net.belralia.shared.BufferException;

public interface ErrorListener {
	public void starting();

	public void memoryError(OutOfMemoryError e);

	public void bufferError(BufferException e);

	public void exceptionError(Exception e);

	public void stopping();
}

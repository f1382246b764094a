/*
 * Holds a reusable byte buffer whose used length can be smaller than its array. ensureCapacity
 * replaces the array only when more room is needed, without copying old bytes, and reset empties
 * it without freeing anything.
 */
package net.belralia.client.caching;

import net.belralia.client.ConfigSettings;
import net.belralia.shared.Resettable;

public class ByteArray implements Resettable {
	public byte[] data;
	public int length;
	
	public ByteArray() {
		this(ConfigSettings.thumbnailCount);
	}
	
	public ByteArray(int maxLength) {
		super();
		
		this.length = 0;
		
		try {
			this.data = new byte[maxLength];
		} catch (OutOfMemoryError e) {
			throw e;
		}
	}
	
	public final void ensureCapacity(int newLength) {
		try {
			if (newLength > this.data.length) {
				this.data = new byte[newLength];
			}
		} catch (OutOfMemoryError e) {
			throw e;
		}
		this.length = newLength;
	}

	public final void reset() {
		this.length = 0;
	}
}

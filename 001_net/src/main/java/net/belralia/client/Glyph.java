/*
 * Holds one glyph bitmap as a width-by-height int array with placement offsets, keyed by its code.
 * load fills it from a packet and sizes its own array. copyFrom duplicates another glyph with a
 * mask ORed into every element, takes its array from CacheRegistry, and marks it pooled so that
 * clear hands the array back.
 */
package net.belralia.client;

import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.caching.UberIntArray;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.shared.Parsable;

public class Glyph implements Parsable {
	
	private int code;
	public int glyphId;
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;
	public UberIntArray data;
	private boolean pooled;
	
	public Glyph() {
		
	}

	public final int getKey() {
		return code;
	}

	/**
	 * Estimate of 24 bytes plus four per int, so 100 entries give 424.
	 */
	public final long getMemorySize() {
		return data == null ? 24 : 24 + 4 * data.length;
	}

	public final void load(PUPGlyphPacket redirectedPacket) {
		try {
		pooled = false;
		glyphId = redirectedPacket.glyphId;
		code = redirectedPacket.code;
		offsetX = redirectedPacket.offsetX;
		offsetY = redirectedPacket.offsetY;
		width = redirectedPacket.width;
		height = redirectedPacket.height;
		// The long product rejects sizes whose pixel count would overflow an int.
		if (width < 0 || height < 0 || (long) width * height > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Invalid glyph dimensions");
		}
		int dataSize = width * height;
		if (data == null) {
			data = new UberIntArray(dataSize);
		}
		
		data.setCapacity(dataSize);
		}
		catch (OutOfMemoryError error) {
			throw error;
		}
	}

	public final void copyFrom(Glyph source, int mask) {
		pooled = true;
		this.glyphId = source.glyphId;
		this.code = source.code;
		this.offsetX = source.offsetX;
		this.offsetY = source.offsetY;
		this.width = source.width;
		this.height = source.height;
		int length = source.data.length;
		if (data == null) {
			data = CacheRegistry.obtainUberIntArray();
		}
		
		data.setCapacity(length);

		for (int i = 0; i < source.data.length; i++) {
			data.set(i, source.data.get(i) | mask);
	    }
	}

	public final void clear() {
		glyphId = -1;
		code = 0;
		offsetX = 0;
		offsetY = 0;
		width = 0;
		height = 0;
		// Only arrays taken from CacheRegistry by copyFrom are returned to it.
		if (pooled) {
			CacheRegistry.releaseUberIntArray(data);
		}
		
		data = null;
	}
}

/*
 * Keeps one glyph's metrics and pixel array for pooled reuse. load fills it from a glyph packet,
 * copyFrom clones another glyph while OR-ing a mask into every pixel, and reset clears it,
 * returning pool-obtained arrays.
 */
package net.belralia.client;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.caching.UberIntArray;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.shared.Resettable;

public class Glyph implements Resettable {
	private boolean shared;
	private int advance;
	public int index;
	public int bearingX;
	public int bearingY;
	public int width;
	public int height;
	public UberIntArray bitmap;

	public final int getAdvance() {
		return this.advance;
	}

	/**
	 * Counts 6 words of fields plus one per pixel, at 4 bytes each: (6 + size) << 2, so 10 pixels
	 * give 64 bytes.
	 */
	public final long getMemorySize() {
		if (this.bitmap == null) {
			return 6L << 2;
		} else {
			return 6L + this.bitmap.size << 2;
		}
	}

	public final void load(PUPGlyphPacket packet) {
		try {
			this.shared = false;
			this.index = packet.sequence;
			this.advance = packet.charCode;
			this.bearingX = packet.ascent;
			this.bearingY = packet.descent;
			this.width = packet.width;
			this.height = packet.height;
			int count = this.width * this.height;
			// An existing array is reused and resized to width*height, so an 8 by 12 glyph needs
			// 96 entries.
			if (this.bitmap == null) {
				this.bitmap = new UberIntArray(count);
			}

			this.bitmap.setCapacity(count);
		} catch (OutOfMemoryError error) {
			throw error;
		}
	}

	public final void copyFrom(Glyph glyph, int mask) {
		this.shared = true;
		this.index = glyph.index;
		this.advance = glyph.advance;
		this.bearingX = glyph.bearingX;
		this.bearingY = glyph.bearingY;
		this.width = glyph.width;
		this.height = glyph.height;
		int size = glyph.bitmap.size;
		if (this.bitmap == null) {
			this.bitmap = PoolRegistry.obtainIntArray();
		}

		this.bitmap.setCapacity(size);

		for (int i = 0; i < glyph.bitmap.size; i++) {
			// Example: pixel 0x00FF0000 with mask 0xFF000000 becomes 0xFFFF0000.
			this.bitmap.set(i, glyph.bitmap.get(i) | mask);
		}
	}

	@Override
	public final void reset() {
		this.index = -1;
		this.advance = 0;
		this.bearingX = 0;
		this.bearingY = 0;
		this.width = 0;
		this.height = 0;
		// Only copies hand their array back to the pool; a loaded array is just dropped.
		if (this.shared) {
			PoolRegistry.releaseIntArray(this.bitmap);
		}

		this.bitmap = null;
	}
}

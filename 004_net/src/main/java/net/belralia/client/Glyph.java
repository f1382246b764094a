package net.belralia.client;

import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.UberIntArray;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.shared.Resettable;

/**
 * Holds the metrics and pixel values of a single glyph.
 */
public class Glyph implements Resettable {

	// Whether the pixel array was taken from the cache manager by copyFrom;
	// if so it is returned to the cache manager on reset.
	private boolean shared; 

	// The glyph's id
	public int index;

	// The glyph's tracking code
	private int handle;

	// The glyph's x offset in the current row
	public int left;

	// The glyphs y offset for the current row
	public int top;

	// The glyph's width
	public int width;

	// The glyph's height
	public int height;
	
	// The glyph's pixel values.  This should have a length of width * height.
	public UberIntArray pixels;
	
	/**
	 * Returns the handle of this glyph
	 * 
	 * @return the handle
	 */
	public final int getHandle() {
		return this.handle;
	}
	
	/**
	 * Returns this glyph's memory size, in bytes
	 * 
	 * @return the approx. memory size of this glyph
	 */
	public final long getMemorySize() {
		// The estimate is 24 bytes of fields plus 4 per pixel slot. For example, a 10x12 glyph
		// gives 24 + 4*120 = 504.
		if (this.pixels == null) {
			return 24L;
		}
		// 24 bytes of fields plus four bytes per pixel
		return 24 + 4 * this.pixels.size;
	}
	
	/**
	 * Loads the metrics from a glyph packet and sizes the pixel array.
	 * 
	 * @param packet the packet
	 */
	public final void loadFromPacket(PUPGlyphPacket packet) {
		// The pixel array here is allocated directly, not taken from CacheManager, so reset will
		// not hand it back.
		this.shared = false;
        this.index = packet.packetId;
		this.handle = packet.baseline;
		this.left = packet.xOffset;
		this.top = packet.yOffset;
		this.width = packet.width;
		this.height = packet.height;
        
		// Must match width * height, as the pixels field requires.
		int length = this.width * this.height;
		
		// Any existing array is reused and resized instead of reallocated.
		if (this.pixels == null) {
			this.pixels = new UberIntArray(length);
		}
		this.pixels.setLength(length);
	}
	
	/**
     * Initializes internal fields with those from the supplied glyph,
     * combining each pixel with the given color.
     * 
     * @param source
     * @param color
     */
    public final void copyFrom(final Glyph source, final int color) {
        // Marked shared so that reset returns the array to CacheManager.
        this.shared = true;
        this.index = source.index;
        this.handle = source.handle;
        this.left = source.left;
        this.top = source.top;
        this.width = source.width;
        this.height = source.height;
        
        // source.pixels must be non-null. The copy takes its length from source.pixels.size, not
        // from width * height.
        int length = source.pixels.size;
		if (this.pixels == null) {
			this.pixels = CacheManager.getUberIntArray();
		}
		this.pixels.setLength(length);

		// set the color
		for(int i=0; i < source.pixels.size; i++) {
			// Every bit set in color is set in every copied pixel, and the source pixels are
			// unchanged.
			this.pixels.set(i, source.pixels.get(i) | color);
		}
    }
	
	/**
	 * reset implementation
	 */
	public final void reset() {
        // index -1 marks an empty glyph. Pixels are always dropped, and only shared arrays go back
        // to the cache.
        this.index = -1;
		this.handle = 0;
		this.left = 0;
		this.top = 0;
		this.width = 0;
		this.height = 0;
		
		if (this.shared) {
			CacheManager.setUberIntArray(this.pixels);
		}
		this.pixels = null;
	}
}

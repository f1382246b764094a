/*
 * Holds one glyph's index, metrics and pixel array. A glyph is filled from a PUPTxtImgPacket, or
 * copied from another glyph with extra bits ORed into each pixel. owned records whether pixels
 * came from the CacheRegistry pool, so reset returns only pooled arrays.
 */
package net.belralia.client;

import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.caching.UberIntArray;
import net.belralia.client.comms.protocol.pup.PUPTxtImgPacket;
import net.belralia.shared.Resettable;

public class Glyph implements Resettable {
    /**
     * True only after copyFrom, which takes its pixel array from the pool.
     */
    private boolean owned;
    private int width;
    public int index;
    public int bearingX;
    public int bearingY;
    public int cols;
    public int rows;
    public UberIntArray pixels;

    public final int getWidth() {
        return this.width;
    }

    public final long getByteSize() {
        // Estimates 24 bytes plus four per pixel; 10 pixels give 64.
        return this.pixels == null ? 24L : (long) (
                (this.pixels.length << 2) + 24);
    }

    public final void load(PUPTxtImgPacket packet) {
        this.owned = false;
        this.index = packet.id;
        // Packet fields map across as named: format becomes width, paletteSize becomes bearingX
        // and offset becomes bearingY.
        this.width = packet.format;
        this.bearingX = packet.paletteSize;
        this.bearingY = packet.offset;
        this.cols = packet.width;
        this.rows = packet.height;
        int size = this.cols * this.rows;
        // An existing pixels array is reused and resized to cols times rows rather than replaced.
        if (this.pixels == null) {
            this.pixels = new UberIntArray(size);
        }
        this.pixels.resize(size);
    }

    public final void copyFrom(Glyph source, int brightness) {
        this.owned = true;
        this.index = source.index;
        this.width = source.width;
        this.bearingX = source.bearingX;
        this.bearingY = source.bearingY;
        this.cols = source.cols;
        this.rows = source.rows;

        // source.pixels must be set; its length, not cols times rows, sizes the copy.
        int size = source.pixels.length;

        if (this.pixels == null) {
            this.pixels = CacheRegistry.getUberIntArray();
        }

        this.pixels.resize(size);
        for (int i = 0; i < source.pixels.length; i++) {
            // brightness is ORed into every pixel, so 0x0F with 0x30 gives 0x3F.
            this.pixels.set(i, source.pixels.get(i) | brightness);
        }
    }

    public final void reset() {
        this.index = -1;
        this.width = 0;
        this.bearingX = 0;
        this.bearingY = 0;
        this.cols = 0;
        this.rows = 0;
        // Arrays made by load are dropped rather than returned to the pool.
        if (this.owned) {
            CacheRegistry.releaseUberIntArray(this.pixels);
        }
        this.pixels = null;
    }
}

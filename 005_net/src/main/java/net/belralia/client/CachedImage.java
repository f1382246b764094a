package net.belralia.client;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * Client-side image received via the PUP protocol.
 *
 * <p>The image data is kept as received until {@link #inflate()} decodes it;
 * {@code pixels} is only populated after a successful inflate.</p>
 */
public final class CachedImage {
    
    /** Identifier from the packet. */
    public int  imageId;
    
    /** Image width, in pixels. */
    public int  width;

    /** Image height, in pixels. */
    public int height;
    
    // selects 3 rather than 2 bits per colour channel when decoding
    private boolean interlaced;
    
    // whether each pixel carries an extra lookup value
    private boolean hasAlpha;
    
    // the format; only format 0 is decoded
    private int format;
    
    // the data as received
    public byte[] data;
    
    // the pixels; only valid if 'inflated'
    public int[] pixels;
    
    /**
     * Set only after a full decode, so a failed or thrown inflate leaves this false and can be
     * retried.
     */
    private boolean inflated;

    //-----------------------------------------

    /**
     * Builds an image from its packet.
     *
     * @param origImage The packet describing the image.
     */
    public CachedImage (PayloadPacket origImage) {
        this.imageId = origImage.sequence;
        
        this.width   = origImage.detailX;
        this.height  = origImage.detailY;
        
        this.interlaced  = origImage.hasTrailer;
        this.hasAlpha    = origImage.hasPadding;
        
        // Determine the format
        switch (origImage.payloadType) {
            // Other payload types leave format at its default of 0, so they are handled as format
            // 0.
            case 0: this.format = 0; break;
            case 1: this.format = 1; break;
            case 2: this.format = 2; break;
        }
        
        // Keep the packet's data
        this.data = origImage.payload;
    }
    
    //-----------------------------------------

    /** Returns whether this image uses format 0, whose data is decompressed before decoding. */
    public final boolean isUncompressed() {
        return format == 0;
    }
    
    //-----------------------------------------

    /** Returns whether this image has been inflated. */
    public final boolean isInflated() {
        return inflated;
    }
    
    //-----------------------------------------

    /**
     * Decodes the image into {@link #pixels}.  Only format 0 images that
     * are not yet inflated are decoded.
     *
     * @return <code>true</code> if the image was inflated by this call,
     *         <code>false</code> otherwise.
     * @throws ProtocolException if decoding fails
     */
    public final boolean inflate() throws ProtocolException {
        boolean res = false;
        
        // Returns false without doing anything once inflated or for formats other than 0.
        if (! inflated && this.format == 0) {
            // The pooled buffer goes back in the finally block on every path, including the errors
            // that are rethrown.
            ByteBuf scratch = PoolRegistry.acquireBuffer();
            
            try {
                long millis = System.currentTimeMillis();
                // Only format 0 reaches this line, so the data is always passed through
                // decompressData().
                byte[] decompressed = (isUncompressed() ? decompressData() : this.data);

                // A null result means decompression failed; the size check runs before width *
                // height is allocated, so the decode cannot read past the data.
                if (decompressed != null && hasValidSize(decompressed.length)) {
                    MemoryStats.inflateCount++;
                    this.pixels = new int [width * height];
                    
                    scratch.setBytes(decompressed);
                    this.decode (scratch);
                    
                    millis = System.currentTimeMillis() - millis;
                    MemoryStats.inflateTimeMillis += millis;
                    
                    inflated = true;
                    
                    res = true;
                } else {
                    MemoryStats.inflateFailures++;
                }
                
            } catch (OutOfMemoryError oome) {
                // Out-of-memory is counted and swallowed, and the method returns false.
                MemoryStats.outOfMemoryCount++;
                MemoryStats.inflateFailures++;
            } catch (ProtocolException sce) {
                MemoryStats.inflateFailures++;
                
                // Counted as a failure here, then passed on to the caller.
                throw sce;
            } finally {
                PoolRegistry.releaseBuffer(scratch);
            }
        }

        return res;
    }
    
    //-----------------------------------------

    /**
     * Returns whether the image dimensions are non-negative, fit in an
     * array and are covered by the given number of data bytes.
     */
    private boolean hasValidSize(int byteCount) {
        if (width < 0 || height < 0)
            return false;
        // Long arithmetic keeps width * height from overflowing. For example, 10x10 with 2-bit
        // channels and no lookup value needs 600 bits, so at least 75 bytes.
        long pixelCount = (long) width * height;
        int bitsPerPixel = (interlaced ? 9 : 6) + (hasAlpha ? 2 : 0);
        return pixelCount <= Integer.MAX_VALUE
            && pixelCount * bitsPerPixel <= (long) byteCount * 8;
    }

    //-----------------------------------------

    /**
     * Decodes the buffer into the {@code pixels} array, row by row.
     */
    private void decode (ByteBuf decompressed) throws ProtocolException {
        if (this.interlaced) {   // 3 bits per channel
            for (int y = 0 ; y < this.height ; y++) {
                for (int x = 0 ; x < this.width ; x++) {
                    // Pixels are stored row by row at index y * width + x.
                    this.pixels[y * this.width + x] = decodePixel (decompressed, this.hasAlpha, 3);
                }
            }
        } else {                // 2 bits per channel
            for (int y = 0 ; y < this.height ; y++) {
                for (int x = 0 ; x < this.width ; x++) {
                    this.pixels[y * this.width + x] = decodePixel (decompressed, this.hasAlpha, 2);
                }
            }
        }
    }

    //-----------------------------------------

    public final String toString() {
        return new StringBuffer("Img id ").append(this.imageId).append(" inflated : ").append(this.inflated).toString();
    }

    //-----------------------------------------

    /**
     * Decompresses the image data.
     *
     * @return the decompressed bytes, or null if that failed
     */
    private byte[] decompressData() {
        byte[] decompressed = null;
        
        try {
            // Any exception from gunzip is swallowed; the null return tells inflate() that it
            // failed.
            decompressed = ClientUtils.gunzip(this.data);
            
        } catch (OutOfMemoryError oome) {
            MemoryStats.outOfMemoryCount++;
            
        } catch (Exception fioe) {

        }
        
        return decompressed;
    }
    
    //-----------------------------------------
    
    private static int decodePixel (ByteBuf stream, boolean hasAlpha, int offset) {
        // Three colour channels, then an optional value from the lookup table
        int alpha = ClientUtils.packTriple(stream.readBits(offset), stream.readBits(offset), stream.readBits(offset));
        
        // With hasAlpha, two more bits are read per pixel and the MUL_TABLE entry they select is
        // ORed onto the packed colour.
        return ((! hasAlpha) ? alpha : (ClientUtils.MUL_TABLE[stream.readBits(2)] | alpha));
    }
}

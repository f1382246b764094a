/*
 * Decodes a cacheable blob record: a 4-bit category, a 12-bit payload length, a 16-bit id and a
 * compressed bit, then a header tail, then the raw payload. The tail's layout depends on the
 * compressed bit, a 7-bit flags value and a 4-bit mode. parse peeks these fields to confirm the
 * buffer already holds header plus payload before the private constructor consumes them.
 * computeHeaderLength gives each layout's byte length and must stay in step with the reads in the
 * constructor.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.Cacheable;
import net.belralia.shared.ByteBuf;

public final class CachedBlob extends Packet implements Cacheable {
    public int mode;
    public int flags;
    public int extraIndex;
    public int width;
    public int height;
    public boolean hasLeft;
    public boolean hasRight;
    public boolean compressed;
    public int payloadLength;
    public byte[] payload;

    @Override
    public int getCacheKey() {
        return this.id;
    }

    @Override
    public int getCacheType() {
        return 0;
    }

    @Override
    public byte[] getData() {
        return null;
    }

    /**
     * Counts 40 bytes of overhead plus the payload array length.
     */
    public long getCacheSize() {
        return 40L + (long)this.payload.length;
    }

    /**
     * Uncompressed: 37 bits padded to 5 bytes, or 57 bits with the mode fields padded to 8.
     * Compressed with flags 0: 51 bits padded to 7, or 71 padded to 9. Compressed with nonzero
     * flags: the header ends after the flags at 40 bits, 5 bytes.
     */
    private static int computeHeaderLength(boolean compressed, int mode, int flags) {
        if (!compressed) {
            return !CachedBlob.isShortMode(mode) ? 5 : 8;
        }
        if (flags == 0) {
            return !CachedBlob.isShortMode(mode) ? 7 : 9;
        }
        return 5;
    }

    /**
     * Modes 0 to 2 add width, height and two side flags to the header; any other mode does not.
     */
    public static boolean isShortMode(int mode) {
        switch (mode) {
            case 0:
            case 1:
            case 2: {
                return true;
            }
        }
        return false;
    }

    // Returns null until the buffer holds the whole header and payload.
    public static CachedBlob parse(ByteBuf buf, int buf_len) {
        // Five bytes are needed to peek the compressed bit at bit 32 and the 7 bits after it.
        if (buf_len < 5) {
            return null;
        }
        int i = buf.peekBits(12, 4);
        boolean bl = false;
        if (buf.peekBits(1, 32) != 0) {
            int j;
            // Flags of zero mean an extra index and then a mode follow. The mode is peeked at bit
            // 47, which needs at least 7 bytes.
            if (buf.peekBits(7, 33) == 0) {
                if (buf_len < 7) {
                    return null;
                }
                j = buf.peekBits(4, 47);
                int k = CachedBlob.computeHeaderLength(bl = true, j, 0);
                bl = CachedBlob.isShortMode(j);
                if (bl) {
                    if (buf_len < k) {
                        return null;
                    }
                    if (buf_len < k + i) {
                        return null;
                    }
                } else if (buf_len < k + i) {
                    return null;
                }
            } else {
                j = 0;
                // Arguments are evaluated left to right, so the mode passed is 0 and the flags are
                // the peeked nonzero value. That yields a 5-byte header.
                if (buf_len < CachedBlob.computeHeaderLength(bl = true, j, j = buf.peekBits(7, 33)) + i) {
                    return null;
                }
            }
        } else {
            // In the uncompressed layout the mode sits right after the compressed bit.
            int k = buf.peekBits(4, 33);
            int j = CachedBlob.computeHeaderLength(bl, k, 0);
            boolean bl2 = CachedBlob.isShortMode(k);
            if (bl2) {
                if (buf_len < j) {
                    return null;
                }
                if (buf_len < j + i) {
                    return null;
                }
            } else if (buf_len < j + i) {
                return null;
            }
        }
        return new CachedBlob(buf);
    }

    public CachedBlob(int id) {
        this.id = id;
    }

    public CachedBlob() {
    }

    /**
     * Reads fields in the order parse peeked them, and size becomes header length plus payload
     * length. For example, an uncompressed mode 1 blob with 100 payload bytes gives 8 + 100 = 108.
     */
    private CachedBlob(ByteBuf byteBuf) {
        this.category = byteBuf.readBits(4);
        this.payloadLength = byteBuf.readBits(12);
        this.payload = new byte[this.payloadLength];
        this.id = byteBuf.readBits(16);
        int n;
        this.compressed = byteBuf.readBits(1) != 0;
        boolean compressed = this.compressed;
        if (!compressed) {
            this.mode = byteBuf.readBits(4);
            n = CachedBlob.computeHeaderLength(this.compressed, this.mode, 0);
            if (CachedBlob.isShortMode(this.mode)) {
                this.readModeFields(this.mode, byteBuf);
                // Pads 57 bits to 64.
                byteBuf.readBits(7);
            } else {
                // Pads 37 bits to 40.
                byteBuf.readBits(3);
            }
        } else {
            this.flags = byteBuf.readBits(7);
            n = this.flags;
            if (n == 0) {
                this.extraIndex = byteBuf.readBits(7);
                this.mode = byteBuf.readBits(4);
                int n2 = CachedBlob.computeHeaderLength(this.compressed, this.mode, this.flags);
                n = this.mode;
                boolean bl = CachedBlob.isShortMode(n);
                if (bl) {
                    n = this.mode;
                    this.readModeFields(n, byteBuf);
                    // Pads 71 bits to 72.
                    byteBuf.readBits(1);
                } else {
                    // Pads 51 bits to 56.
                    byteBuf.readBits(5);
                }
                n = n2;
            } else {
                n = CachedBlob.computeHeaderLength(this.compressed, 0, this.flags);
            }
        }
        this.size = n + this.payloadLength;
        byteBuf.readBytes(this.payload, this.payloadLength);
    }

    private void readModeFields(int n, ByteBuf byteBuf) {
        switch (n) {
            case 0:
            case 1:
            case 2:
                this.width = byteBuf.readBits(9);
                this.height = byteBuf.readBits(9);
                this.hasLeft = byteBuf.readBits(1) != 0;
                this.hasRight = byteBuf.readBits(1) != 0;
                break;
            default:
                break;
        }
    }
}

/*
 * Parses a payload packet whose header layout branches on a compact flag, a 7-bit base and a 4-bit
 * mode. make peeks the same fields that the private constructor later reads, uses headerBits to
 * get that branch's header length in bytes, and returns null until header and payload are both
 * buffered. The constructor reads the header, the glyph attributes for modes 0 to 2 and the
 * padding bits, then the payload bytes, and records the total in packetLength.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.Measurable;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class PayloadPacket
    extends PUPPacket
    implements Measurable {
    /**
     * Payload byte count, taken from the 12-bit field after the type.
     */
    public int length;
    public boolean isCompact;
    public int mode;
    public int base;
    public int start;
    public byte[] data;
    public int glyphWidth;
    public int glyphHeight;
    public boolean bold;
    public boolean italic;

    public PayloadPacket(int packetId) {
        this.packetId = packetId;
    }

    public PayloadPacket() {}

    private PayloadPacket(ByteBuf buf) {
        try { this.packetType = buf.readBits(4);
            this.length = buf.readBits(12);
            this.data = new byte[this.length];

            this.packetId = buf.readBits(16);
            this.isCompact = (buf.readBits(1) != 0);

            int headerSize = 0;

            if (!this.isCompact) {
                this.mode = buf.readBits(4);

                headerSize = headerBits(this.isCompact, this.mode, 0);

                if (isCompactMode(this.mode)) {
                    readGlyphAttributes(this.mode, buf);

                    // Pads the 57 bits used so far (type, length, id, flag, mode and 20 glyph
                    // bits) up to 64, which is the 8 bytes that headerBits returns.
                    buf.readBits(7);
                } else {
                    // Pads 37 bits up to 40, which is 5 bytes.
                    buf.readBits(3);
                }
            } else {
                this.base = buf.readBits(7);

                if (this.base == 0) {
                    // When base is 0, a 7-bit start and a mode follow, so the header grows.
                    this.start = buf.readBits(7);
                    this.mode = buf.readBits(4);

                    headerSize = headerBits(this.isCompact, this.mode, this.base);

                    if (isCompactMode(this.mode)) {
                        readGlyphAttributes(this.mode, buf);
                        // Pads 71 bits up to 72, which is 9 bytes.
                        buf.readBits(1);
                    } else {
                        // Pads 51 bits up to 56, which is 7 bytes.
                        buf.readBits(5);
                    }
                } else {
                    // A nonzero base ends the header at 40 bits, with no start or mode field.
                    headerSize = headerBits(this.isCompact, 0, this.base);
                }
            }

            this.packetLength = headerSize + this.length;

            buf.readBytes(this.data, this.length); }
        catch (BufferException e)
        { if (e.getCode() == -3) {
                throw new BufferException(-48, "PayloadPacket.initialise");
            }

            throw e; }

    }

    /**
     * Despite its name, the result is a header length in whole bytes that matches the padding the
     * constructor reads: 8 or 5 without the compact flag, 9 or 7 with the flag and base 0, and 5
     * when base is nonzero. make compares it against byte counts, and the constructor adds it to
     * the payload length.
     */
    private static int headerBits(boolean isCompact, int mode, int base) {
        int headerBits = 0;

        if (!isCompact) {
            if (isCompactMode(mode)) {
                headerBits = 8;
            } else {
                headerBits = 5;
            }
        } else {
            if (base == 0) {
                if (isCompactMode(mode)) {
                    headerBits = 9;
                } else {
                    headerBits = 7;
                }
            } else {
                headerBits = 5;
            }
        }

        return headerBits;
    }

    public final int getSize() {
        return this.packetId;
    }

    public final int getHeaderSize() {
        return 0;
    }

    public final long bitLength() {
        return 40L + this.data.length;
    }

    public final byte[] getData() {
        return null;
    }

    public static PayloadPacket make(ByteBuf buf, int size) {
        // Five bytes is the shortest header any branch can have.
        if (size < 5) {
            return null;
        }

        try {
            // Peeks the length at bit 4 and the flag at bit 32, just after the 16-bit id, leaving
            // the read position at the packet start.
            int length = buf.peekBits(12, 4);
            boolean isCompact = (buf.peekBits(1, 32) != 0);

            if (!isCompact) {
                int mode = buf.peekBits(4, 33);
                int headerBits = headerBits(false, mode, 0);

                if (isCompactMode(mode)) {
                    if (size < headerBits) {
                        return null;
                    }

                    if (size < headerBits + length) {
                        return null;
                    }
                }
                else if (size < headerBits + length) {
                    return null;
                }

            } else {
                // Base follows the flag at bit 33; with base 0, start takes the next 7 bits, so
                // the mode is peeked at bit 47.
                int base = buf.peekBits(7, 33);

                if (base == 0) {
                    // Seven bytes is the smallest header once base is 0.
                    if (size < 7) {
                        return null;
                    }

                    int mode = buf.peekBits(4, 47);
                    int headerBits = headerBits(true, mode, base);

                    if (isCompactMode(mode)) {
                        if (size < headerBits) {
                            return null;
                        }

                        // For example, length 10 in mode 1 needs 9 + 10 = 19 bytes.
                        if (size < headerBits + length) {
                            return null;
                        }
                    }
                    else if (size < headerBits + length) {
                        return null;
                    }

                } else {
                    int headerBits = headerBits(true, 0, base);

                    if (size < headerBits + length) {
                        return null;
                    }
                }
            }

            return new PayloadPacket(buf); }
        catch (BufferException e)
        { if (e.getCode() == -3) {
                throw new BufferException(-48, "PayloadPacket.make");
            }

            throw e; }

    }

    /**
     * Modes 0 to 2 are the ones whose header carries glyph attributes; mode 3 and any other value
     * do not.
     */
    public static boolean isCompactMode(int mode) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
                return true;

            case 3:
                return false;
        }

        return false;
    }

    /**
     * Reads a 9-bit width, a 9-bit height and a bold bit and an italic bit, 20 bits in all, and
     * reads nothing for any other mode.
     */
    private void readGlyphAttributes(int mode, ByteBuf buf) {
        try {
            switch (mode) {
                case 0:
                case 1:
                case 2:
                    this.glyphWidth = buf.readBits(9);
                    this.glyphHeight = buf.readBits(9);
                    this.bold = (buf.readBits(1) != 0);
                    this.italic = (buf.readBits(1) != 0);
                    break;
            }
        } catch (BufferException e) {
            if (e.getCode() == -3) {
                throw new BufferException(-48, "GlyphAttributesPacket.initialise");
            }

            throw e;
        }
    }
}

/*
 * Packs values of any bit width, most significant bit first, into a growing byte buffer. writeBits
 * emits whole bytes as they fill and keeps leftover bits in pending, aligned to the top of that
 * byte. flush and writeLong pad the partial byte with zero bits. getInstance hands out one shared
 * writer and clears it on each call.
 */
package bits;

import java.io.ByteArrayOutputStream;

public final class BitWriter {
    /**
     * Shared by every getInstance caller, so a caller must take toByteArray before the next
     * getInstance call clears the buffer.
     */
    private static BitWriter instance;
    /**
     * bitCount is the number of bits waiting in pending, 0 to 7, held in pending's high bits.
     */
    private int bitCount;
    private byte pending;
    private ByteArrayOutputStream buffer;

    public static BitWriter getInstance() {
        if (instance == null) {
            instance = new BitWriter();
        }

        instance.bitCount = 0;
        instance.pending = 0;
        instance.buffer.reset();

        return instance;
    }

    public BitWriter() {
        buffer = new ByteArrayOutputStream();
    }

    public final byte[] toByteArray() {
        return buffer.toByteArray();
    }

    // Appends the low numBits of value; leftover bits are kept until a full byte is available.
    public final void writeBits(int value, int numBits) {
        // Places the leftover bits above the new ones. Example: with nothing pending,
        // writeBits(0b101, 3) keeps 101 in pending as 0b10100000; a following writeBits(0b11111,
        // 5) yields 10111111, which is written as a whole byte, and bitCount returns to 0.
        long newval = (value & (1L << numBits) - 1) | pending >> 8 - bitCount << numBits;
        int num_bits = bitCount + numBits;

        bitCount = num_bits % 8;

        if (bitCount > 0) {
            pending = (byte) (newval & (1 << bitCount) - 1);
            pending <<= 8 - bitCount;
            newval >>= bitCount;
            num_bits -= bitCount;
        }

        int numBytes = num_bits >> 3;

        if (numBytes <= 0) {
            return;
        }

        // Whole bytes are written big-endian: the highest complete byte of newval goes out first.
        byte[] dst = new byte[numBytes];
        for (int i = dst.length - 1; i >= 0; i--) {
            dst[i] = (byte) (newval & 0XFF);
            newval >>= 8;
        }

        buffer.write(dst, 0, dst.length);
    }

    public final void writeBytes(byte[] data, int size) {
        // When aligned, bytes are copied straight through; otherwise each byte goes through
        // writeBits so that it is split across the partial byte.
        if (bitCount == 0) {
            buffer.write(data, 0, size);
        } else {
            for (int i = 0; i < size; ++i) {
                writeBits(data[i], 8);
            }
        }
    }

    public final void writeLong(long value) {
        // flush runs first so the eight bytes start on a byte boundary; they are written
        // big-endian.
        flush();
        byte[] dst = new byte[8];
        for (int i = dst.length - 1; i >= 0; i--) {
            dst[i] = (byte) (value & 255L);
            value >>= 8;
        }
        buffer.write(dst, 0, dst.length);
    }

    public final void flush() {
        if (bitCount == 0) {
            return;
        } else {
            // The partial byte is written with its unused low bits as zero.
            buffer.write(pending);
            pending = 0;
            bitCount = 0;
            return;
        }
    }
}

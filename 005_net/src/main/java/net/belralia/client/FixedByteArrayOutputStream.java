/*
 * Writes into a fixed caller-supplied array instead of a growing one. A write that would pass the
 * array's end throws IllegalStateException rather than resizing, and toByteArray hands back that
 * same array.
 */
package net.belralia.client;

import java.io.ByteArrayOutputStream;

/**
 * A specialised {@link ByteArrayOutputStream} that limits the maximum buffer size to that of
 * the backing array passed in to the constructor.
 */
public final class FixedByteArrayOutputStream extends ByteArrayOutputStream {
    public FixedByteArrayOutputStream(byte[] buf) {
        super();
        // Replaces the buffer made by super(), so capacity is exactly buf.length.
        this.buf = buf;
    }
    /** {@inheritDoc} */
    public final synchronized byte[] toByteArray() {
        // Returns the whole backing array, not a copy trimmed to count, so bytes past count keep
        // whatever the array held.
        return buf;
    }
    /** {@inheritDoc} */
    public final synchronized void write(int b) {
        int newcount = count + 1;
        // Example: with a 4-byte array and count 4, a fifth byte throws and count stays 4.
        if (newcount > buf.length) {
            throw new IllegalStateException();
        } else {
            buf[count] = (byte) b;
            count = newcount;
        }
    }
    /** {@inheritDoc} */
    public final synchronized void write(byte b[], int off, int len) {
        // The off + len < 0 test catches int overflow of the sum.
        if ((off < 0) || (off > b.length) || (len < 0) || (off + len > b.length) || (off + len < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        int newcount = count + len;
        if (newcount > buf.length) {
            throw new IllegalStateException();
        } else {
            System.arraycopy(b, off, buf, count, len);
            count = newcount;
        }
    }
}

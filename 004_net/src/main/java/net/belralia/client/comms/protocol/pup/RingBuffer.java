/*
 * A byte ring buffer with a fixed capacity of 32768 bytes and separate write and read positions.
 * write appends with wrap-around. read copies out the oldest bytes without consuming them, and
 * skip then advances past however many the caller used, so each read is a peek followed by an
 * explicit skip.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BufferException;

final class RingBuffer
{
    private byte[] buffer;
    private int writePos;
    private int readPos;

    public RingBuffer(int size) {
        this.buffer = new byte[32768];

        clear();
    }

    public final void clear() {
        this.writePos = 0;
        this.readPos = 0;
    }

    private int available() {
        // Equal positions mean empty; when the writer has wrapped behind the reader the difference
        // is negative, and adding the capacity fixes it, so writePos 10 with readPos 32760 gives
        // 18.
        int used = this.writePos - this.readPos;

        if (used < 0) {
            used += this.buffer.length;
        }

        return used;
    }

    public final void write(byte[] buf, int count) {
        if (buf == null) {
            return;
        }

        int used = count;

        // Rejects with -5 any write that would fill the buffer completely, keeping one byte free
        // so that a full buffer is never mistaken for an empty one.
        if (used >= this.buffer.length - available()) {
            throw new BufferException(-5);
        }

        try {
            if (this.writePos + used <= this.buffer.length) {
                System.arraycopy(buf, 0, this.buffer, this.writePos, used);
            } else {
                // For example, writePos 32760 and 20 bytes put 8 bytes at the end and 12 at index
                // 0, leaving writePos at 12.
                int firstChunk = this.buffer.length - this.writePos;
                System.arraycopy(buf, 0, this.buffer, this.writePos, firstChunk);
                System.arraycopy(buf, firstChunk, this.buffer, 0, used - firstChunk);
            }

            this.writePos = (this.writePos + used) % this.buffer.length; }
        catch (OutOfMemoryError e) { throw e; }

    }

    // Copies buffered bytes without moving the read position; skip() consumes them
    public final int read(byte[] buf, int count) {
        int used = available();
        // An empty buffer returns 0 before the room check is made.
        if (used <= 0) return 0;

        // At most buf.length - count bytes are copied, and always into the start of buf; if that
        // room is not positive, -6 is thrown.
        int remaining = buf.length - count;

        if (remaining <= 0) {
            throw new BufferException(-6);
        }

        int toRead = (used < remaining) ? used : remaining;
        try {
            if (this.readPos + toRead <= this.buffer.length) {
                System.arraycopy(this.buffer, this.readPos, buf, 0, toRead);
            } else {
                int firstChunk = this.buffer.length - this.readPos;
                System.arraycopy(this.buffer, this.readPos, buf, 0, firstChunk);
                System.arraycopy(this.buffer, 0, buf, firstChunk, toRead - firstChunk);
            }  }
        catch (OutOfMemoryError e) { throw e; }

        return toRead;
    }

    public final void skip(int count) {
        // Wraps modulo the capacity in the same way as writePos.
        this.readPos = (this.readPos + count) % this.buffer.length;
    }
}

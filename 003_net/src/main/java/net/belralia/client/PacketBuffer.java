/*
 * Reads and writes big-endian primitives and length-prefixed strings on a fixed byte array. The
 * read and write cursors are separate, so written data can be read back from the start. No check
 * is made beyond the array's own bounds, so running either cursor past the end throws
 * ArrayIndexOutOfBoundsException. Strings use the layout DataOutput.writeUTF uses: a two-byte byte
 * count, then one to three bytes per char.
 */
package net.belralia.client;

// Byte array wrapper - provides read/write methods for primitive types.
public final class PacketBuffer {
    private byte[] data;

    private int writePos;
    private int readPos;

    /**
     * The array is kept, not copied, and its length is the fixed capacity.
     */
    public PacketBuffer(byte[] data) {
        this.data = data;

        writePos = 0;
        readPos = 0;
    }

    // Resets read and write positions to the start
    public final void reset() {
        writePos = 0;
        readPos = 0;
    }

    public final int getWritePos() {
        return writePos;
    }

    public final void writeByte(byte b) {
        data[writePos++] = b;
    }

    public final byte readByte() {
        byte value;

        return (value = data[readPos++]);
    }

    public final void writeBytes(byte[] source, int offset, int length) {
        System.arraycopy(source, offset, data, writePos, length);

        writePos += length;
    }

    public final int readBytes(byte[] dest, int offset, int length) {
        System.arraycopy(data, readPos, dest, offset, length);

        readPos += length;

        return length;
    }

    public final void writeBoolean(boolean b) {
        data[writePos++] = (byte) ((b) ? 1 : 0);
    }

    public final boolean readBoolean() {
        byte value;

        return ((value = data[readPos++]) != 0);
    }

    /**
     * Most significant byte first; 0x01020304 is written as 01 02 03 04.
     */
    public final void writeInt(int i) {
        data[writePos++] = (byte) (i >>> 24);
        data[writePos++] = (byte) (i >>> 16);
        data[writePos++] = (byte) (i >>> 8);
        data[writePos++] = (byte) i;
    }

    /**
     * Masking with 0xff stops sign extension, and + acts like | because the shifted bytes do not
     * overlap.
     */
    public final int readInt() {
        return (((data[readPos++] & 0xff) << 24) +
                ((data[readPos++] & 0xff) << 16) +
                ((data[readPos++] & 0xff) << 8) +
                (data[readPos++] & 0xff));
    }

    public final void writeLong(long l) {
        data[writePos++] = (byte) ((l >>> 56) & 0xFF);
        data[writePos++] = (byte) ((l >>> 48) & 0xFF);
        data[writePos++] = (byte) ((l >>> 40) & 0xFF);
        data[writePos++] = (byte) ((l >>> 32) & 0xFF);
        data[writePos++] = (byte) ((l >>> 24) & 0xFF);
        data[writePos++] = (byte) ((l >>> 16) & 0xFF);
        data[writePos++] = (byte) ((l >>> 8) & 0xFF);
        data[writePos++] = (byte) (l & 0xFF);
    }

    public final long readLong() {
        // The first byte needs no mask, because the sign-extended bits above bit 63 are shifted
        // out.
        return (((long) data[readPos++] << 56) +
                ((long) (data[readPos++] & 0xff) << 48) +
                ((long) (data[readPos++] & 0xff) << 40) +
                ((long) (data[readPos++] & 0xff) << 32) +
                ((long) (data[readPos++] & 0xff) << 24) +
                ((data[readPos++] & 0xff) << 16) +
                ((data[readPos++] & 0xff) << 8) +
                (data[readPos++] & 0xff));
    }

    public final void writeShort(int s) {
        data[writePos++] = (byte) (s >>> 8);
        data[writePos++] = (byte) s;
    }

    /**
     * The result is signed, so FF FF reads as -1; callers needing 0-65535 mask with 0xFFFF, as
     * readString does.
     */
    public final short readShort() {
        return (short) (((data[readPos++] & 0xff) << 8) +
                (data[readPos++] & 0xff));
    }

    /**
     * A first pass counts encoded bytes: 1 for 0x01-0x7F, 3 above 0x7FF, and 2 for the rest
     * including char 0. Example: 'é' (0xE9) becomes C3 A9.
     */
    public final void writeString(String string) {
        int strLen = string.length();

        int count = 0;

        char c;

        for (int i = 0; i < strLen; i++) {
            c = string.charAt(i);

            if ((c > 0x0000) && (c <= 0x007F)) {
                count++;
            } else if (c > 0x07FF) {
                count += 3;
            } else {
                count += 2;
            }
        }

        // Only the low 16 bits of the byte count are stored.
        data[writePos++] = (byte) (count >>> 8);
        data[writePos++] = (byte) count;

        int i = 0;

        // Leading one-byte chars are copied directly until the first char that needs a longer
        // encoding.
        for (; i < strLen; i++) {
            c = string.charAt(i);

            if (!((c > 0x0000) && (c <= 0x007F))) {
                break;
            }

            data[writePos++] = (byte) c;
        }

        for (; i < strLen; i++) {
            c = string.charAt(i);

            if ((c > 0x0000) && (c <= 0x007F)) {
                data[writePos++] = (byte) c;
            } else if (c > 0x07FF) {
                data[writePos++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                data[writePos++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                data[writePos++] = (byte) (0x80 | (c & 0x3F));
            } else {
                data[writePos++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                data[writePos++] = (byte) (0x80 | (c & 0x3F));
            }
        }
    }

    public final String readString() {
        // The prefix is read unsigned, giving lengths of 0-65535.
        int len = readShort() & 0xFFFF;

        byte[] buf = new byte[len];

        char[] str = new char[len];

        int count = 0, j = 0;

        readBytes(buf, 0, len);

        int c;

        // Leading bytes up to 127 are copied as chars until the first multi-byte lead byte.
        while (count < len) {
            if ((c = (buf[count] & 0xff)) > 127) break;

            count++;

            str[j++] = (char) c;
        }

        while (count < len) {
            c = (buf[count] & 0xff);

            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    // 0xxxxxxx
                    count++;

                    str[j++] = (char) c;

                    break;
                }

                case 12:
                case 13: {
                    count += 2;

                    // Checked before the continuation byte is read, so a sequence cut off at the
                    // end throws instead of reading past the buffer.
                    if (count > len) {
                        throw new IllegalArgumentException("Malformed string data");
                    }

                    char char2 = (char) buf[count - 1];

                    str[j++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));

                    break;
                }

                case 14: {
                    count += 3;

                    if (count > len) {
                        throw new IllegalArgumentException("Malformed string data");
                    }

                    char char2 = (char) buf[count - 2];
                    char char3 = (char) buf[count - 1];

                    str[j++] = (char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));

                    break;
                }

                // Lead nibbles 8-11 (continuation bytes) and 15 are rejected.
                default: {
                    throw new IllegalArgumentException("Malformed string data");
                }
            }
        }

        // j can be less than len, because each multi-byte sequence yields one char.
        String string = new String(str, 0, j);

        return (string);
    }

}

/*
 * Wraps the caller's byte array itself and never grows it, so every write and read must fit inside
 * it or Java throws ArrayIndexOutOfBoundsException. Each writeX has a matching readX, and values
 * come back correctly only if they are read in the order they were written. The two cursors move
 * independently, so one buffer can be filled and then read back.
 */
package net.belralia.client;

/**
 * Big-endian read/write cursor over a byte array.
 *
 * <p>All multi-byte scalars are big-endian.  Strings are serialised as a
 * 16-bit UTF-8 byte-length prefix followed by the raw UTF-8 bytes (no
 * null terminator).</p>
 *
 * <p>Reading and writing use separate positions; {@link #reset()} rewinds
 * both.</p>
 */
public final class PacketBuffer {
    
    // Internal state
    private byte[] data;
    /**
     * Index of the next byte to write, which also equals the number of bytes written since
     * construction or the last reset.
     */
    private int writePos;
    private int readPos;

    public PacketBuffer(byte[] data) {
        this.data = data;
        this.writePos = 0;
        this.readPos = 0;
    }

    /**
     * Only the cursors move; the old bytes stay in the array and can be read again.
     */
    public final void reset() {
        writePos = 0;
        readPos = 0;
    }

    public final int getWriteOffset() {
        return writePos;
    }
    
    public final void writeByte(byte value) {
        data[writePos++] = value;
    }
    
    public final byte readByte() {
        return data[readPos++];
    }
    
    // Copies from the start of the array; the offset is not used
    public final void writeBytes(byte[] array, int offset, int count) {
        // System.arraycopy throws IndexOutOfBoundsException if count bytes do not fit after
        // writePos, and in that case writePos is not advanced.
        System.arraycopy(array, 0, data, writePos, count);
        writePos += count;
    }
    
    // Copies to the start of the array; the offset is not used
    public final int readBytes(byte[] array, int offset, int count) {
        System.arraycopy(data, readPos, array, 0, count);
        readPos += count;
        return count;
    }
    
    public final void writeBoolean(boolean value) {
        data[writePos++] = value ? (byte)1 : (byte)0;
    }
    
    public final boolean readBoolean() {
        return data[readPos++] != 0;
    }
    
    public final void writeInt(int value) {
        // Most significant byte first, so 0x12345678 is written as 12 34 56 78.
        data[writePos++] = (byte)(value >>> 24);
        data[writePos++] = (byte)(value >>> 16);
        data[writePos++] = (byte)(value >>> 8);
        data[writePos++] = (byte)value;
    }
    
    public final int readInt() {
        // Each byte is masked with 0xFF so a negative byte such as 0xFF adds 255 instead of
        // sign-extending into the higher bits.
        return ((data[readPos++] & 0xFF) << 24) +
               ((data[readPos++] & 0xFF) << 16) +
               ((data[readPos++] & 0xFF) << 8)  +
               (data[readPos++] & 0xFF);
    }
    
    public final void writeLong(long value) {
        data[writePos++] = (byte)(value >>> 56 & 0xFF);
        data[writePos++] = (byte)(value >>> 48 & 0xFF);
        data[writePos++] = (byte)(value >>> 40 & 0xFF);
        data[writePos++] = (byte)(value >>> 32 & 0xFF);
        data[writePos++] = (byte)(value >>> 24 & 0xFF);
        data[writePos++] = (byte)(value >>> 16 & 0xFF);
        data[writePos++] = (byte)(value >>> 8  & 0xFF);
        data[writePos++] = (byte)(value        & 0xFF);
    }
    
    public final long readLong() {
        // The first byte needs no mask because shifting it left by 56 pushes the sign-extended
        // bits out of the long. The last three terms stay in int arithmetic, which is fine because
        // their sum is below 2^24.
        return ((((long)(data[readPos++])) << 56) +
        ((long)(data[readPos++] & 0xFF) << 48) +
        ((long)(data[readPos++] & 0xFF) << 40) +
            ((long)(data[readPos++] & 0xFF) << 32) +
            ((long)(data[readPos++] & 0xFF) << 24)  +
            ((data[readPos++] & 0xFF) << 16)  +
            ((data[readPos++] & 0xFF)  << 8)   +
            (data[readPos++] & 0xFF));
    }
    
    public final void writeShort(int value) {
        // Only the low 16 bits are kept, so 70000 (0x11170) is written as 0x11 0x70.
        data[writePos++] = (byte)(value >>> 8);
        data[writePos++] = (byte)value;
    }
    
    public final short readShort() {
        // The cast makes the result signed; readString masks it with 0xFFFF to get the unsigned
        // length.
        return (short)(((data[readPos++] & 0xFF)  << 8)   +
                       (data[readPos++] & 0xFF));
    }
    
    public final void writeString(String value) {
        int utflen = 0;
        int c;
        int count = 0;
        
        int strLen = value.length();
        
        // The first pass only counts the encoded bytes, so the length prefix can be written before
        // the characters. For example, 'é' (233) counts 2 and '€' (0x20AC) counts 3.
        for (int i = 0 ; i < strLen ; i++) {
            c = value.charAt(i);
            
            if (c > 0 && c <= 127)
                utflen++;
            else if (c > 2047)
                utflen += 3;
            else
                utflen += 2;
        }
        
        // The prefix keeps only the low 16 bits of utflen.
        data[writePos++] = (byte)(utflen >>> 8);
        data[writePos++] = (byte)utflen;

        // Minor optimization: handle ASCII first
        for ( ; count < strLen ; count++) {
            c = value.charAt (count);
            if (c > 0 && c <= 127)
                data[writePos++] = (byte)c;
            else
                break;
        }
        
        for (int i = count ; i < strLen ; i++){
            c = value.charAt(i);
            if (c > 0 && c <= 127) {
                data[writePos++] = (byte)c;
            } else if (c > 2047) {
                // For example, 0x20AC becomes E2 82 AC.
                data[writePos++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
                data[writePos++] = (byte)(0x80 | ((c >>  6) & 0x3F));
                data[writePos++] = (byte)(0x80 | (c & 0x3F));
            } else {
                // A zero char also takes this branch because of the c > 0 test, so it is written
                // as C0 80 and never as a single zero byte.
                data[writePos++] = (byte)(0xC0 | ((c >> 6) & 0x1F));
                data[writePos++] = (byte)(0x80 | (c & 0x3F));
            }
        }
    }
    
    public final String readString() {
        int len = readShort() & 0xFFFF;
        byte[] bytes = new byte[len];
        // Each decoded char uses at least one byte, so len chars are always enough and charCount
        // never exceeds len.
        char[] chars = new char[len];
        int c;
        int char2;
        int char3;
        int count = 0;
        int charCount = 0;
        
        readBytes (bytes, 0, len);
        
        // Minor optimization: handle ASCII first
        while (count < len) {
            c = bytes[count] & 0xFF;
            if (c > 127)
                break;
            count++;
            chars[charCount++] = (char)c;
        }
        
        // Handle UTF-8
        while (count < len) {
            c = bytes[count] & 0xFF;
            // The high nibble gives the sequence length. Nibbles 8 to 11 (lone continuation bytes)
            // and 15 reach the default branch and throw.
            switch (c >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                /* 0xxxxxxx*/
                count++;
                chars[charCount++] = (char)c;
                break;
            case 12:
            case 13:
                /* 110x xxxx   10xx xxxx*/
                if (count + 2 > len)
                    throw new IllegalArgumentException("Malformed UTF-8 input");
                count += 2;
                char2 = bytes[count-1];
                // For example, C3 A9 gives ((0x03) << 6) | 0x29 = 0xE9, which is 'é'.
                chars[charCount++] = (char)(((c & 0x1F) << 6) |
                                            (char2 & 0x3F));
                break;
            case 14:
                /* 1110 xxxx  10xx xxxx  10xx xxxx */
                if (count + 3 > len)
                    throw new IllegalArgumentException("Malformed UTF-8 input");
                count += 3;
                char2 = bytes[count-2];
                char3 = bytes[count-1];
                chars[charCount++] =(char) (((c     & 0x0F) << 12) |
                                            ((char2 & 0x3F) << 6)  |
                                            ((char3 & 0x3F) << 0));
                break;
            default:
                throw new IllegalArgumentException("Malformed UTF-8 input");
            }
        }
        
        // Only the first charCount entries are used, because multi-byte sequences leave the end of
        // the array unfilled.
        return new String (chars, 0, charCount);
    }
}

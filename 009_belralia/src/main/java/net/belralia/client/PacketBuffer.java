/*
 * Reads and writes big-endian primitives and length-prefixed strings in a fixed byte array with
 * separate read and write cursors. Writes append at writePos and reads consume from readPos, so
 * values come back in the order they were written, and reset rewinds both cursors. The array never
 * grows, so going past its end throws ArrayIndexOutOfBoundsException.
 */
package net.belralia.client;

public final class PacketBuffer {

    private byte[] data;
    private int writePos;
    private int readPos;

    public PacketBuffer( byte[] data ) {
        this.data = data;
        writePos = 0;
        readPos = 0;
    }

    public final void reset() {
        writePos = 0;
        readPos = 0;
    }

    public final int getWritePos() {
        return writePos;
    }

    public final void writeByte( byte b ) {
        data[ this.writePos++ ] = b;
    }

    public final byte readByte() {
        return (byte) data[ readPos++ ];
    }

    public final void writeBytes( byte[] buff, int i, int length ) {
        System.arraycopy( buff, 0, data, writePos, length );
        writePos += +length;
    }

    public final int readBytes( byte[] buff, int i, int length ) {
        System.arraycopy( data, readPos, buff, 0, length );
        readPos += +length;
        return length;
    }

    public final void writeBoolean( boolean b ) {
        data[ writePos++ ] = ( b ) ? (byte) 1 : (byte) 0;
    }

    public final boolean readBoolean() {
        // Any nonzero byte reads as true.
        return ( data[ readPos++ ] != 0 ) ? true : false;
    }

    /**
     * Most significant byte first; e.g. 258 is written as 00 00 01 02.
     */
    public final void writeInt( int i ) {
        data[ writePos++ ] = (byte) ( i >>> 24 );
        data[ writePos++ ] = (byte) ( i >>> 16 );
        data[ writePos++ ] = (byte) ( i >>> 8 );
        data[ writePos++ ] = (byte) ( i );
    }

    public final int readInt() {
        // Each byte is masked to 0..255 before shifting so sign extension cannot spill into the
        // higher bytes.
        return ( ( ( int ) ( data[ readPos++ ] ) & 0xFF ) << 24 ) +
                ( ( ( int ) ( data[ readPos++ ] ) & 0xFF ) << 16 ) +
                ( ( ( int ) ( data[ readPos++ ] ) & 0xFF ) << 8 ) +
                ( ( ( int ) ( data[ readPos++ ] ) & 0xFF ) << 0 );
    }

    public final void writeLong( long l ) {
        data[ writePos++ ] = (byte) ( ( l >>> 56 ) & 0xFF );
        data[ writePos++ ] = (byte) ( ( l >>> 48 ) & 0xFF );
        data[ writePos++ ] = (byte) ( ( l >>> 40 ) & 0xFF );
        data[ writePos++ ] = (byte) ( ( l >>> 32 ) & 0xFF );
        data[ writePos++ ] = (byte) ( ( l >>> 24 ) & 0xFF );
        data[ writePos++ ] = (byte) ( ( l >>> 16 ) & 0xFF );
        data[ writePos++ ] = (byte) ( ( l >>> 8 ) & 0xFF );
        data[ writePos++ ] = (byte) ( ( l >>> 0 ) & 0xFF );
    }

    public final long readLong() {
        // The top byte needs no mask because shifting left by 56 discards its sign-extended bits.
        return ( ( long ) ( data[ readPos++ ] ) << 56 ) +
                ( ( ( long ) ( data[ readPos++ ] ) & 0xFF ) << 48 ) +
                ( ( ( long ) ( data[ readPos++ ] ) & 0xFF ) << 40 ) +
                ( ( ( long ) ( data[ readPos++ ] ) & 0xFF ) << 32 ) +
                ( ( ( long ) ( data[ readPos++ ] ) & 0xFF ) << 24 ) +
                ( ( ( long ) ( data[ readPos++ ] ) & 0xFF ) << 16 ) +
                ( ( ( long ) ( data[ readPos++ ] ) & 0xFF ) << 8 ) +
                ( ( ( long ) ( data[ readPos++ ] ) & 0xFF ) << 0 );
    }

    public final void writeShort( int s ) {
        // Only the low 16 bits are written; e.g. 300 becomes 0x01 0x2C.
        data[ writePos++ ] = ( byte ) ( s >>> 8 );
        data[ writePos++ ] = ( byte ) s;
    }

    public final short readShort() {
        // The result is signed, so bytes FF FF read as -1; readString masks it with 0xFFFF to get
        // an unsigned length.
        return ( short ) ( ( ( data[ readPos++ ] & 0xFF ) << 8 ) +
                ( ( data[ readPos++ ] & 0xFF ) << 0 ) );
    }

    /**
     * Uses the modified UTF-8 layout: a two-byte prefix giving the encoded byte count, then one
     * byte for 0x0001-0x007F, two for 0x0000 and 0x0080-0x07FF, and three for everything else.
     */
    public final void writeString( String s ) {
        int strlen = s.length();
        int utflen = 0;
        int c, count = 0;
        // use charAt instead of copying String to char array
        for ( int i = 0; i < strlen; i++ ) {
            c = s.charAt( i );
            if ( ( c >= 0x0001 ) && ( c <= 0x007F ) ) {
                utflen++;
            } else if ( c > 0x07FF ) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }

        data[ writePos++ ] = ( byte ) ( utflen >>> 8 );
        data[ writePos++ ] = ( byte ) ( utflen );

        // The first loop copies the leading run of one-byte characters directly; the second loop
        // encodes the rest.
        for ( ; count < strlen; count++ ) {
            c = s.charAt( count );
            if ( !( ( c >= 0x0001 ) && ( c <= 0x007F ) ) ) break;
            data[ writePos++ ] = ( byte ) c;
        }

        for ( ; count < strlen; count++ ) {
            c = s.charAt( count );
            if ( ( c >= 0x0001 ) && ( c <= 0x007F ) ) {
                data[ writePos++ ] = ( byte ) c;
            } else if ( c > 0x07FF ) {
                data[ writePos++ ] = ( byte ) ( 0xE0 | ( ( c >> 12 ) & 0x0F ) );
                data[ writePos++ ] = ( byte ) ( 0x80 | ( ( c >> 6 ) & 0x3F ) );
                data[ writePos++ ] = ( byte ) ( 0x80 | ( c & 0x3F ) );
            } else {
                // Two-byte form; e.g. 'é' (0xE9) becomes 0xC3 0xA9.
                data[ writePos++ ] = ( byte ) ( 0xC0 | ( ( c >> 6 ) & 0x1F ) );
                data[ writePos++ ] = ( byte ) ( 0x80 | c & 0x3F );
            }
        }
    }

    public final String readString() {
        int len = readShort() & 0xFFFF;
        // Rejects a length that would read past the array before any bytes are copied.
        if ( len > data.length - readPos ) {
            throw new IndexOutOfBoundsException( "string length " + len + " exceeds remaining data" );
        }
        byte[] in = new byte[ len ];
        // len counts encoded bytes, which is at least the character count, so only the first j
        // chars of out are used.
        char[] out = new char[ len ];
        int i = 0, j = 0;
        int c, c2, c3;

        readBytes( in, 0, len );

        // The first loop decodes the leading ASCII run byte for byte before the general decoder
        // takes over.
        while ( i < len && ( c = in[ i ] & 0xff ) <= 127 ) {
            out[ j++ ] = ( char ) c;
            i++;
        }

        while ( i < len ) {
            c2 = in[ i ] & 0xff;
            switch ( c2 >> 4 ) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // 0xxxxxxx
                    i++;
                    out[ j++ ] = ( char ) c2;
                    break;
                case 12:
                case 13:
                    // 110x xxxx 10xx xxxx
                    if ( i + 2 > len ) {
                        throw new IllegalArgumentException( "malformed input: partial character at end" );
                    }
                    i += 2;
                    // i has already moved past both bytes, so the continuation byte is at i - 1.
                    c3 = in[ i - 1 ];
                    out[ j++ ] = ( char ) ( ( ( c2 & 0x1F ) << 6 )
                            | ( c3 & 0x3F ) );
                    break;
                case 14:
                    // 1110 xxxx 10xx xxxx 10xx xxxx
                    if ( i + 3 > len ) {
                        throw new IllegalArgumentException( "malformed input: partial character at end" );
                    }
                    i += 3;
                    byte c4 = in[ i - 2 ];
                    c3 = in[ i - 1 ];
                    out[ j++ ] = ( char ) ( ( ( c2 & 0x0F ) << 12 ) | ( ( c4 & 0x3F ) << 6 ) | ( c3 & 0x3F ) );
                    break;
                // Continuation bytes (10xxxxxx) and four-byte leads (1111xxxx) cannot start a
                // character in this encoding.
                default:
                    // 10xx xxxx, 1111 xxxx
                    throw new IllegalArgumentException( "malformed input around byte " + i );
            }
        }
        return new String( out, 0, j );
    }
}

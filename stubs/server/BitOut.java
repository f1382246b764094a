/*
 * Stand-in for the platform's PUP server, which can't be had: part of a plain test server
 * (see PupServer). Packs bit fields most significant bit first, the order in which the
 * client's ByteBuf.readBits reads them; negative values are written as two's complement,
 * which readBits(-n) sign-extends.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

final class BitOut {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int current;
    private int count;

    BitOut bits(long value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            current = (current << 1) | (int) ((value >>> i) & 1L);
            if (++count == 8) {
                out.write(current);
                current = 0;
                count = 0;
            }
        }
        return this;
    }

    BitOut flag(boolean value) {
        return bits(value ? 1 : 0, 1);
    }

    /** Pads to a byte boundary with zero bits (the client's readBytes aligns first). */
    BitOut align() {
        if (count > 0) {
            bits(0, 8 - count);
        }
        return this;
    }

    BitOut bytes(byte[] data) {
        align();
        out.write(data, 0, data.length);
        return this;
    }

    BitOut longValue(long value) {
        align();
        return bits(value, 64);
    }

    byte[] toBytes() {
        align();
        return out.toByteArray();
    }

    static byte[] utf8(String s) {
        if (s == null) {
            return new byte[0];
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

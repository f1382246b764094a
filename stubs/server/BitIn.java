/*
 * Stand-in for the platform's PUP server, which can't be had: part of a plain test server
 * (see PupServer). Reads bit fields most significant bit first, as the client's
 * net.belralia.shared.BitWriter packs them.
 */
package server;

import java.io.UnsupportedEncodingException;

final class BitIn {

    private final byte[] data;
    private int bit;

    BitIn(byte[] data) {
        this.data = data;
    }

    long bits(int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            int b = data[bit >> 3] & 0xFF;
            value = (value << 1) | ((b >> (7 - (bit & 7))) & 1);
            bit++;
        }
        return value;
    }

    int u(int length) {
        return (int) bits(length);
    }

    boolean flag() {
        return bits(1) == 1;
    }

    void align() {
        bit = (bit + 7) & ~7;
    }

    int bytePos() {
        return (bit + 7) >> 3;
    }

    long longValue() {
        align();
        return bits(64);
    }

    String utf8(int length) {
        align();
        int start = bit >> 3;
        bit += length * 8;
        try {
            return new String(data, start, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

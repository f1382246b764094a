package net.belralia.shared;

import java.io.ByteArrayOutputStream;

/**
 * Shared writer that packs bit fields into a byte stream.
 * getInstance() resets and returns the single shared instance.
 */
public final class BitWriter {

	private static BitWriter instance;
	
	/**
	 * Every call throws away what the last caller wrote, so take toByteArray before getting the
	 * instance again.
	 */
	public static BitWriter getInstance() {
		if (instance == null) {
			instance = new BitWriter();
		}
		instance.bitCount = 0;
		instance.pending = 0;
		instance.out.reset();
		return instance;
	}

	private int bitCount, pending;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private byte[] longBuf = new byte[8];
	private byte[] intBuf = new byte[4];

	public final byte[] toByteArray() {
		flushPending();
		return out.toByteArray();
	}

	public final void writeBits(int value, int len) {
		
		// OK here's the deal. We're making a long to keep all our bits together and in order.
		// We place the bits of the new number at the end, but we need to keep using the last
		// bits in the last byte that did not make it to the stream (if there are any). 
		// So we shift-over the unflushed bits (if any) up in to the bits we want to write,
		// to coalesce them into one write.
		// After the write is performed, we check if the bit count is sufficient to
		// write out even bytes, and record any remaining bits that are leftover,
		// for the next call.
		long dataBits = ((long) value & ((1L << len) - 1)) | ((long) pending >> (8-bitCount) << len);
		// Example: pending bits 101 (pending 0xA0) plus value 11111 with len 5 give 10111111, so
		// one byte 0xBF is written and bitCount goes back to 0.
		int wholeBytes = len + bitCount;
		
		bitCount = wholeBytes % 8;
		if (bitCount > 0) {
			// Leftover bits stay left-aligned in pending, so flushPending writes them with zero
			// padding below.
			pending = (byte) (dataBits & ((1 << bitCount) - 1));
			pending <<= 8-bitCount;
			dataBits >>= bitCount;
			wholeBytes -= bitCount;
		}
		wholeBytes >>= 3;
		if (wholeBytes <= 0) return;
		
		final byte dest[] = new byte[wholeBytes];
		// Bytes go out most significant first.
		for (int ii = wholeBytes-1; ii >= 0; ii--) {
			dest[ii] = (byte) (dataBits & 0xFF);
			dataBits >>= 8;
		}
		this.out.write(dest, 0, dest.length);
	}

	public final void writeBytes(byte[] data, int len) {
		if (bitCount == 0) {
			// not appending a partial byte, just fast dump write
			out.write(data, 0, len);
			return;
		}
		for (int ii = 0; ii < len; ++ii) {
			writeBits(data[ii] & 0xFF, 8);
		}
		
	}

	public final void writeLong(long value) {
		// A partial byte is padded out first, so the long starts on a byte boundary.
		flushPending();
		for (int ii = 7; ii >= 0; ii--) {
			longBuf[ii] = (byte) (value & 0xFF);
			value >>= 8;
		}
		out.write(longBuf, 0, longBuf.length);
	}

	public final void writeInt(int value) {
		flushPending();
		for (int ii = 3; ii >= 0; ii--) {
			intBuf[ii] = (byte) value;
			value >>= 8;
		}
		out.write(intBuf, 0, intBuf.length);
	}

	public final void flushPending() {
		if (bitCount == 0) return;
		out.write(pending);
		pending = 0;
		bitCount = 0;
	}
	
}

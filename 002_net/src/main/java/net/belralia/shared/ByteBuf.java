package net.belralia.shared;

/**
 * Wrapper for a byte array allowing bitwise reads
 */
public class ByteBuf implements Resettable {
	private byte[] data;
	private int limit;
	private int bytePos;
	private int bitPos;

	public ByteBuf() {
	}

	public ByteBuf(byte[] data) {
		setData(data);
	}

	/**
	 * Sets the data buffer
	 * 
	 * @param data
	 *            byte array containing the data buffer
	 */
	public final void setData(byte[] data) {
		this.data = data;

		if (data == null) {
			setLength(0);
		} else {
			setLength(data.length);
		}
	}

	/**
	 * Sets the data buffer and a new read limit
	 * 
	 * @param data
	 *            byte array containing the data buffer
	 */
	public final void setDataLimit(byte[] data, int length) {
		this.data = data;
		setLength(length);
	}

	/**
	 * Resets the underlying buffer
	 */
	@Override
	public final void reset() {
		setLength(0);
	}

	/**
	 * Sets the length that can be read
	 * 
	 * @param length
	 *            the length to be read in bytes
	 */
	public final void setLength(int length) {
		this.bitPos = 0;
		this.bytePos = 0;
		this.limit = length;
	}

	/**
	 * Number of remaining bytes before the end
	 * 
	 * @return number of remaining bytes
	 */
	public final int getRemaining() {
		return limit - bytePos;
	}

	/**
	 * Peeks the specified number of bits from the buffer at the specified
	 * offset. See
	 * {@link #peekBits(int, int, boolean) peekBits(int, int, boolean)}.
	 * 
	 * @param bits
	 *            the number of bits
	 * @param offset
	 *            the offset
	 * @return the value
	 */
	public final int peekBits(int bits, int offset) {
		return peekBits(bits, offset, true);
	}

	/**
	 * Peeks the specified number of bits from the buffer at the specified
	 * offset. A negative number of bits reads a signed value.
	 * 
	 * @param bits
	 *            the number of bits
	 * @param offset
	 *            the offset
	 * @param signed
	 *            if true, fails when the bits reach past the remaining data
	 * @return the value
	 */
	private int peekBits(int bits, int offset, boolean signed) {
		if (bits == 0) {
			return 0;
		}
		if (bits > 32) {
			throw sneakyThrow(new BitReadException(BitReadException.EC_TOO_MANY_BITS));
		}
		boolean negative = false;
		if (bits < 0) {
			negative = true;
			bits = -bits;
		}

		// The available bits are the remaining bytes times eight, minus bitPos. With 2 bytes left
		// and bitPos 3, 13 bits fit, so 10 bits at offset 4 fail with EC_EOF.
		if (signed && (bits + offset) > (((getRemaining() - 1) << 3) + (8 - bitPos))) {
			throw sneakyThrow(new BitReadException(BitReadException.EC_EOF));
		}

		// Number of bytes spanned by the requested bits
		long data = 0;

		// With bitPos plus offset at 5, a 10-bit read covers 15 bits, which span two bytes. At
		// most 32 bits starting at bit 7 span five bytes, which still fits the long.
		int maxbit = (bits + ((bitPos + offset) & 7) + 7) >>> 3;

		int bitOffset = ((bitPos + offset) >>> 3);
		for (; maxbit > 0; --maxbit) {
			data = (data << 8) | (this.data[(bytePos + bitOffset) % this.data.length] & 0xff);
			++bitOffset;
		}

		// Drop the bits past the end of the requested range
		int startBit = 0;
		// A range ending at bit 15 leaves one trailing bit in the last byte, so the value shifts
		// right by 1.
		if ((startBit = (bitPos + offset + bits) & 0x07) != 0) {
			data >>= (8 - startBit);
		}

		// The 1L shift keeps the mask correct for a full 32-bit read.
		int result = (int) (data & ((1L << bits) - 1));
		// Do two's complement for negative numbers
		if (negative) {
			// This sign-extends from the top requested bit: 4 bits holding 14 give (14 ^ 8) - 8 =
			// -2.
			int mask = 1 << bits - 1;
			result = (result ^ mask) - mask;
		}
		return result;
	}

	/**
	 * Reads the specified number of bits from the buffer. A negative number of
	 * bits reads a signed value.
	 * 
	 * @param bits
	 *            the number of bits
	 * @return the value
	 */
	public final int readBits(int bits) {
		int result = peekBits(bits, 0, false);

		if (bits < 0) {
			bits = -bits;
		}
		// Reading 5 bits at bitPos 6 moves on one byte and leaves bitPos at 3.
		bytePos += (bitPos + bits) >>> 3;
		bitPos = (bitPos + bits) & 7;
		return result;
	}

	/**
	 * Reads a byte of the data buffer bit by bit. See
	 * {@link #readBits(int) readBits(int)}
	 * 
	 * @param bits
	 *            the number of bits to read
	 * @return one byte of the data buffer
	 */
	public final byte readByteBits(int bits) {
		return (byte) readBits(bits);
	}

	/**
	 * Reads a specific amount of bytes from the buffer.
	 * 
	 * @param data
	 *            the target array to fill with the data
	 * @param length
	 *            number of bytes to be copied
	 */
	public final void readBytes(byte[] data, int length) {
		// Any unread bits of a partly read byte are skipped first.
		alignToByte();

		if (length > this.data.length) {
			throw sneakyThrow(new BitReadException(BitReadException.EC_TYPE_MISMATCH));
		}

		// Abort if the length to be read exceeds the remaining data
		if (length > getRemaining()) {
			throw sneakyThrow(new BitReadException(BitReadException.EC_EOF));
		}

		System.arraycopy(this.data, bytePos, data, 0, length);
		bytePos += length;
	}

	/**
	 * Reads a big-endian long value from the next eight bytes of the data
	 * buffer. See {@link #readBytes(byte[], int) readBytes(byte[], int)}
	 * 
	 * @return the long value
	 */
	public final long readLong() {
		byte[] tmp = new byte[8];
		readBytes(tmp, 8);
		long result = 0;
		for (int i = 0; i < 8; ++i) {
			result = (result << 8) | (tmp[i] & 0xFF);
		}
		return result;
	}

	/**
	 * @brief Align stream to next byte boundary.
	 */
	public final void alignToByte() {
		if (bitPos == 0) {
			return;
		}
		bytePos += 1;
		bitPos = 0;
	}

	/**
	 * Throws the given exception without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Declaring a RuntimeException return lets callers write throw sneakyThrow(...), and it
		// lets the checked BitReadException leave without a throws clause.
		throw (T) thrown;
	}
}

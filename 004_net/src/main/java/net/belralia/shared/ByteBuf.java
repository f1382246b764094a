package net.belralia.shared;

public class ByteBuf implements Resettable {

	private int position, limit, bitOffset;
	private byte[] data;

	public ByteBuf() {}

	public ByteBuf(byte[] data) {
		setBytes(data);
	}
	
	public final void setBytes(byte[] data) {
		this.data = data;
		if (data == null) {
			setLimit(0);
		} else {
			setLimit(data.length);
		}
	}
	
	public final void setDataLimited(byte[] data, int length) {
		this.data = data;
		setLimit(length);
	}

	/**
	 * Reset the byte buffer to be "empty"
	 */
	public final void reset() {
		setLimit(0);
	}

	public final void setLimit(int length) {
		bitOffset = position = 0;
		limit = length;
	}

	public final int available() {
		return limit - position;
	}

	public final int peekBits(int length, int offset) throws ProtocolException {
		return peekBitsChecked(length, offset, true);
	}

	private int peekBitsChecked(int length, int offset, boolean checked) throws ProtocolException {

		if (length == 0) return 0;
		// Lengths above 32 fail with -2; a negative length asks for a signed read of that many
		// bits.
		if (length > 32) {
			throw new ProtocolException(-2);
		}

		boolean signed = length < 0;
		if (length < 0) length = -length;
		
		// Bits left to read are available()*8 minus bitOffset; offset counts bits past the read
		// point.
		if (checked && (length + offset) > ((available()-1) * 8) + (8 - bitOffset)) {
			throw new ProtocolException(-3);
		}
		
		long dataBits = 0; // needs to be long!
		// Bytes spanned: bitOffset 3 and length 10 cover 13 bits, so two bytes load; a long holds
		// the five a 32-bit read can span.
		int wholeBytes = ((bitOffset + offset) & 7) + length + 7;
		wholeBytes >>>= 3;
		int byteCursor = (bitOffset + offset) >>> 3;

		while (wholeBytes > 0) {
			dataBits <<= 8;
			dataBits |= (data[(position + byteCursor) % data.length] & 0xFF);
			byteCursor++;
			wholeBytes--;
		}
		int extraBits = (bitOffset + offset + length) & 7;
		if (extraBits != 0) {
			dataBits >>= 8 - extraBits;
		}
		dataBits &= ((1L << length) - 1); //truncate the excess high bits
		
		int extractedData = (int) dataBits; // MUST BE AN INT type
		if (signed) { // the high bit is set for negative numbers, so mask
					  // way the positive high bits, and extend the highest
					  // bit to fill those imaginary high places in the writing value
			int mask = (1 << length - 1);
			// Sign extension, e.g. length 4 and bits 1110 give (14 ^ 8) - 8 = -2.
			extractedData = (extractedData ^ mask) - mask;
		}
		return extractedData;
	}

	public final int readBits(int length) throws ProtocolException {
		// reads without checking against the remaining bytes
		int extractedData = peekBitsChecked(length, 0, false);
		if (length < 0) length = -length;

		position += ((bitOffset + length) >>> 3);
		bitOffset = ((bitOffset + length) & 7);

		return extractedData;
	}

	public final byte readBitsAsByte(int length) throws ProtocolException {
		return (byte) readBits(length);
	}

	/**
	 * Read the specified number of BYTES from this data buffer, truncates any bit offsets,
	 * and writes the data to the destination array, beginning at index 0.
	 */
	public final void readBytes(byte[] destination, int length) throws ProtocolException {

		// Unread bits of a partly read byte are skipped.
		alignToByte();

		if (length > data.length) {
			throw new ProtocolException(-4);
		}
		if (length > available()) {
			throw new ProtocolException(-3);
		}

		System.arraycopy(data, position, destination, 0, length);
		position += length;
	}

	public final void alignToByte() {
		if (bitOffset == 0) return;
		position++;
		bitOffset = 0;
	}

}

/*
 * Reads and writes big-endian primitives and length-prefixed strings over a byte array supplied by
 * the caller. Separate write and read cursors both start at 0 and reset together. Each call
 * advances only its own cursor, so values written can be read back in the same order from the same
 * instance. Capacity is the array's length; going past it throws ArrayIndexOutOfBoundsException.
 */
package net.belralia.client;

public final class ByteBuffer {
	private byte[] data;
	private int writePos;
	private int readPos;

	public ByteBuffer(byte[] data) {
		this.data = data;
		this.writePos = 0;
		this.readPos = 0;
	}

	public final void reset() {
		this.writePos = 0;
		this.readPos = 0;
	}

	public final int getWritePos() {
		return this.writePos;
	}

	public final void writeByte(byte value) {
		this.data[this.writePos++] = value;
	}

	public final byte readByte() {
		byte value;
		return value = this.data[this.readPos++];
	}

	public final void writeBytes(byte[] source, int offset, int length) {
		System.arraycopy(source, 0, this.data, this.writePos, length);
		this.writePos += length;
	}

	public final int readBytes(byte[] target, int offset, int length) {
		System.arraycopy(this.data, this.readPos, target, 0, length);
		this.readPos += length;
		return length;
	}

	public final void writeBoolean(boolean value) {
		this.data[this.writePos++] = (byte)(value?1:0);
	}

	public final boolean readBoolean() {
		byte value;
		if((value = this.data[this.readPos++]) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final void writeInt(int value) {
		// Most significant byte first; for example, 0x01020304 is stored as 01 02 03 04.
		this.data[this.writePos++] = (byte)(value >>> 24);
		this.data[this.writePos++] = (byte)(value >>> 16);
		this.data[this.writePos++] = (byte)(value >>> 8);
		this.data[this.writePos++] = (byte)value;
	}

	public final int readInt() {
		// Masking with 255 turns each signed byte into 0..255, so a stored 0xFF adds 255 rather
		// than -1.
		int b0 = this.data[this.readPos++] & 255;
		int b1 = this.data[this.readPos++] & 255;
		int b2 = this.data[this.readPos++] & 255;
		int b3 = this.data[this.readPos++] & 255;
		return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
	}

	public final void writeLong(long value) {
		this.data[this.writePos++] = (byte)((int)(value >>> 56 & 255L));
		this.data[this.writePos++] = (byte)((int)(value >>> 48 & 255L));
		this.data[this.writePos++] = (byte)((int)(value >>> 40 & 255L));
		this.data[this.writePos++] = (byte)((int)(value >>> 32 & 255L));
		this.data[this.writePos++] = (byte)((int)(value >>> 24 & 255L));
		this.data[this.writePos++] = (byte)((int)(value >>> 16 & 255L));
		this.data[this.writePos++] = (byte)((int)(value >>> 8 & 255L));
		this.data[this.writePos++] = (byte)((int)(value & 255L));
	}

	public final long readLong() {
		// The top byte needs no mask, because its sign-extended bits are shifted out past bit 63
		// and only its 8 bits remain.
		long part56 = (long)this.data[this.readPos++] << 56;
		long part48 = (long)(this.data[this.readPos++] & 255) << 48;
		long part40 = (long)(this.data[this.readPos++] & 255) << 40;
		long part32 = (long)(this.data[this.readPos++] & 255) << 32;
		long part24 = (long)(this.data[this.readPos++] & 255) << 24;
		// These three fit in an int, since the largest, 255 << 16, stays below 2^31.
		int part16 = (this.data[this.readPos++] & 255) << 16;
		int part8 = (this.data[this.readPos++] & 255) << 8;
		int part0 = this.data[this.readPos++] & 255;
		return part56 + part48 + part40 + part32 + part24 + (long)part16 + (long)part8 + (long)part0;
	}

	public final void writeShort(int value) {
		this.data[this.writePos++] = (byte)(value >>> 8);
		this.data[this.writePos++] = (byte)value;
	}

	public final short readShort() {
		int high = this.data[this.readPos++] & 255;
		int low = this.data[this.readPos++] & 255;
		// The cast to short restores the sign; bytes FF FE give 65534, which becomes -2.
		return (short)((high << 8) + low);
	}

	// modified UTF-8 with a two-byte length prefix
	public final void writeString(String value) {
		int length = value.length();
		int utfLength = 0;

		int index;
		char ch;
		for(index = 0; index < length; ++index) {
			// Encoded bytes are counted first so the prefix can be written before the data: chars
			// 1..127 take one byte, chars above 2047 take three, and 0 or 128..2047 take two, so
			// "aé" needs 3 bytes.
			if((ch = value.charAt(index)) > 0 && ch <= 127) {
				++utfLength;
			} else if(ch > 2047) {
				utfLength += 3;
			} else {
				utfLength += 2;
			}
		}

		// Big-endian byte count, read back by readShort in readString.
		this.data[this.writePos++] = (byte)(utfLength >>> 8);
		this.data[this.writePos++] = (byte)utfLength;

		char ascii;
		// Copies the leading ASCII run byte for byte; the loop below resumes at the first char
		// that needs more than one byte.
		for(index = 0; index < length && (ascii = value.charAt(index)) > 0 && ascii <= 127; ++index) {
			this.data[this.writePos++] = (byte)ascii;
		}

		while(index < length) {
			char current;
			if((current = value.charAt(index)) > 0 && current <= 127) {
				this.data[this.writePos++] = (byte)current;
				++index;
			} else if(current > 2047) {
				// Three-byte form 1110xxxx 10xxxxxx 10xxxxxx, carrying 4 + 6 + 6 bits of the char.
				this.data[this.writePos++] = (byte)(224 | current >> 12 & 15);
				this.data[this.writePos++] = (byte)(128 | current >> 6 & 63);
				this.data[this.writePos++] = (byte)(128 | current >> 0 & 63);
				++index;
			} else {
				// Two-byte form 110xxxxx 10xxxxxx; for example, 'é' (0xE9) becomes C3 A9, and char
				// 0 becomes C0 80.
				this.data[this.writePos++] = (byte)(192 | current >> 6 & 31);
				this.data[this.writePos++] = (byte)(128 | current >> 0 & 63);
				++index;
			}
		}

	}

	public final String readString() {
		short length = this.readShort();
		// Both arrays are sized by the byte count, which is enough for the chars because each char
		// takes at least one byte.
		byte[] bytes = new byte[length];
		char[] chars = new char[length];
		int pos = 0;
		int count = 0;
		this.readBytes(bytes, 0, length);

		int ch;
		while(pos < length && (ch = bytes[pos] & 255) <= 127) {
			++pos;
			chars[count++] = (char)ch;
		}

		while(pos < length) {
			// The top four bits of the lead byte pick the form: 0-7 is a single byte, 12-13 is two
			// bytes and 14 is three bytes.
			switch((ch = bytes[pos] & 255) >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					++pos;
					chars[count++] = (char)ch;
					break;
				case 12:
				case 13:
					pos += 2;
					byte second = bytes[pos - 1];
					chars[count++] = (char)((ch & 31) << 6 | second & 63);
					break;
				case 14:
					pos += 3;
					byte middle = bytes[pos - 2];
					byte last = bytes[pos - 1];
					chars[count++] = (char)((ch & 15) << 12 | (middle & 63) << 6 | (last & 63) << 0);
			}
		}

		// count is below length when multi-byte sequences were decoded, so only the filled prefix
		// becomes the string.
		return new String(chars, 0, count);
	}
}

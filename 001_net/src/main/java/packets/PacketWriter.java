package packets;

public final class PacketWriter {
	
	private byte[] buffer;
	private int position;
	
	public PacketWriter(byte[] buffer2) {
		buffer = buffer2;
		position = 0;
	}

	public final void reset() {
		position = 0;
	}

	public final int getPosition() {
		return position;
	}

	public final void writeByte(byte value) {
		buffer[position++] = value;
	}

	public final void writeBytes(byte[] values, int srcPos, int length) {
		System.arraycopy(values, srcPos, buffer, position, length);
		position += length;
	}

	public final void writeInt(int value) {
		buffer[position++] = (byte) (value >>> 24);
		buffer[position++] = (byte) (value >>> 16);
		buffer[position++] = (byte) (value >>> 8);
		buffer[position++] = (byte) value;
	}

	public final void writeLong(long value) {
		buffer[position++] = (byte) ((value >>> 56) & 0xff);
		buffer[position++] = (byte) ((value >>> 48) & 0xff);
		buffer[position++] = (byte) ((value >>> 40) & 0xff);
		buffer[position++] = (byte) ((value >>> 32) & 0xff);
		buffer[position++] = (byte) ((value >>> 24) & 0xff);
		buffer[position++] = (byte) ((value >>> 16) & 0xff);
		buffer[position++] = (byte) ((value >>> 8) & 0xff);
		buffer[position++] = (byte) (value & 0xff);
	}

	public final void writeShort(int value) {
		buffer[position++] = (byte) (value >>> 8);
		buffer[position++] = (byte) value;
	}

	// Writes a 2-byte length followed by the modified UTF-8 encoding of the string
	public final void writeString(String value) {
		int numBytes = 0;
		int position2 = value.length();
		char c;
		int i = 0;
		for (i = 0; i < position2; i++) {
	        if (((c = value.charAt(i)) > 0x0000) && (c <= 0x007F)) {
	            numBytes++;
	        } else 
	        	if (c > 0x07FF) {
	        		numBytes += 3;
	        	} else {
	        		numBytes += 2;
	        	}
	    }

		buffer[position++] = (byte) (numBytes >>> 8);
		buffer[position++] = (byte) numBytes;
		for (i = 0; i < position2 && (c = value.charAt(i)) > 0x0000 && (c <= 0x007F); i++) {
			buffer[position++] = (byte) c;
		}
		
		while (i < position2) {
			 if (((c = value.charAt(i++)) > 0x0000) && (c <= 0x007F)) {
				 buffer[position++] = (byte) c;
			 } else  {
				 if (c > 0x07FF) {
					 buffer[position++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
					 buffer[position++] = (byte) (0x80 | ((c >> 6) & 0x3F));
					 buffer[position++] = (byte) (0x80 | ((c >> 0) & 0x3F));
				 } else {
					 buffer[position++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
					 buffer[position++] = (byte) (0x80 | ((c >> 0) & 0x3F));
				 }
			 }
		}
	}
}

/*
 * Decodes a single glyph bitmap with its metrics into a reusable instance whose byte array grows
 * as needed. computeSize lets PUPRawPacket learn the full length from peeked width and height
 * before any bytes are consumed.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.Resettable;

public class PUPGlyphPacket extends PUPPacket implements Resettable {
	
	public int baseline;
	public int width;
	public int height;
	public int xOffset;
	public int yOffset;
	public ByteArray data = new ByteArray (40);
	
	public static int computeSize (int width, int height) {
		// Six bytes cover the 48-bit header (4+16+6+6+6+5+5).
		return 6 + bitmapBytes (width, height);
	}
	
	public PUPGlyphPacket () {
	}
	
	/**
	 * Restores defaults so a pooled instance carries nothing over from its last glyph.
	 */
	@Override
	public final void reset () {
		packetId = -1;
		baseline = 0;
		xOffset = 0;
		yOffset = 0;
		width = 0;
		height = 0;
		data.reset ();
	}
	
	public final void read (ByteBuf buf) throws BufferException {
		try {
			packetType = buf.readBits (4);
			packetId = buf.readBits (16);
			baseline = buf.readBits (6);
			width = buf.readBits (6);
			height = buf.readBits (6);
			xOffset  = buf.readBits (5);
			yOffset = buf.readBits (5);
			int bytes = bitmapBytes (width, height);
			data.ensureCapacity (bytes);
			buf.readBytes (data.data, bytes);
			packetLength = 6 + bytes;
		} catch (BufferException err) {
			if (err.getCode () == -3) {
				throw new BufferException (-48, "GlyphPacket.initialise");
			}
			
			throw err;
		}
	}
	
	private static int bitmapBytes (int w, int h) {
		// Two bits per pixel, rounded up to bytes: a 10 by 12 glyph needs 240 bits, 30 bytes.
		int glyphBits = (w * h) << 1;
		return (glyphBits + 7) >> 3;
	}
	
}

/*
 * Decodes a run of glyph codes, where an escape code brings two extra bytes, followed by an
 * optional signed value per glyph. read borrows its byte array from CacheManager and reset hands
 * it back, so an instance must be reset before it is read again. computeSize mirrors the bit
 * layout that read consumes.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.client.caching.CacheManager;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.Resettable;

public class PUPGlyphSeqPacket extends PUPPacket implements Resettable {
	
	public int count;
	/**
	 * Magnitude width of each sign value; zero means the packet carries no signs.
	 */
	private int signBits;
	private byte[] signs;
	public ByteArray data;
	
	
	public static int computeSize (int numGlyphs, int numNonPrintable, int signBits) {
		if (signBits > 0) {
			// A 24-bit header, then per glyph one sign bit, signBits magnitude bits and eight code
			// bits, plus sixteen bits per escape; 4 glyphs, 1 escape and 3 sign bits give
			// (24+12+4+32+16+7)>>3 = 11 bytes.
			return (24 + (numGlyphs * signBits) + numGlyphs + (numGlyphs << 3) + (numNonPrintable << 4) + 7) >> 3;
		}
		
		return (24 + (numGlyphs << 3) + (numNonPrintable << 4) + 7) >> 3;
	}
	
	public PUPGlyphSeqPacket () {
	}
	
	/**
	 * Returns the borrowed array to CacheManager and clears the sign state.
	 */
	@Override
	public final void reset () {
		this.count = 0;
		this.signBits = 0;
		this.signs = null;
        CacheManager.setByteArray (data);
	}
	
	public final void read (ByteBuf buf) throws BufferException {
		try {
			packetType = buf.readBits (4);
			packetSubtype = buf.readBits (3);
			count = buf.readBits (6);
			int numNonPrintable = buf.readBits (6);
			signBits = buf.readByte (5);
			
			data = CacheManager.getByteArray ();
			// Room for each code plus two trailing bytes per escape; store rejects a stream with
			// more escapes than announced.
			data.ensureCapacity (count + (2 * numNonPrintable));
			byte[] bytes = data.data;
			int pos = 0;
			
			for (int n = 0; n < count; n ++) {
				byte code = (byte)buf.readBits (8);
				pos = store (buf, bytes, pos, code);
			}
			
			// Signs follow all the codes, each as a negative flag and then a magnitude.
			if (signBits > 0) {
				signs = new byte[count];
				
				for (int n = 0; n < count; n ++) {
					boolean negative = buf.readBits (1) == 1 ? true : false;
					byte sign = (byte)buf.readBits (signBits);
					signs[n] = negative ? (byte)-sign : sign;
				}
			}
			
			packetLength = computeSize (count, numNonPrintable, signBits);
		} catch (BufferException err) {
			if (err.getCode () == -3) {
				throw new BufferException (-48, "GlyphSequencePacket.initialise");
			}
			
			throw err;
		}
	}
	
	//  a code of 0xFF is followed by two further bytes
	private static int store (ByteBuf buf, byte[] bytes, int pos, byte code) throws BufferException {
		// Checks against the array's actual length, so a code that would overrun it raises -48
		// instead of an index error.
		int needed = (code == -1) ? 3 : 1;
		
		if (pos + needed > bytes.length) {
			throw new BufferException (-48, "GlyphSequencePacket.initialise");
		}
		
		bytes[pos ++] = code;
		
		if (code == -1 || code == 255) {
			bytes[pos ++] = (byte)buf.readBits (8);
			bytes[pos ++] = (byte)buf.readBits (8);
		}
		
		return pos;
	}
	
	public final int getSign (int n) {
		// Glyphs of a packet sent without signs all read as zero.
		if (signs == null) {
			return 0;
		}
		
		return signs[n];
	}
	
}

/*
 * Splits incoming bytes into whole packets without interpreting them, then decodes a stored block
 * on demand. make peeks just enough header bits to compute a packet's total size and copies the
 * block out only when all of it is present, otherwise returning null so the caller retries later.
 * decodePayload rewraps the stored bytes in a pooled ByteBuf and hands them to the decoder for the
 * type and subtype. Several results are pooled or shared CacheManager objects, so a caller must
 * finish with one before decoding the next packet of the same kind.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.DisplaySegment;
import net.belralia.client.Endpoint;
import net.belralia.client.ExternalAppSegment;
import net.belralia.client.MenuSegment;
import net.belralia.client.NavigationMap;
import net.belralia.client.ReplaceableSegment;
import net.belralia.client.ScrollArea;
import net.belralia.client.ScrollBar;
import net.belralia.client.caching.CacheManager;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.Resettable;

public class PUPRawPacket extends PUPPacket implements Resettable {
	
	/**
	 * Exact bytes of one packet, header included, as sliced out by make.
	 */
	private byte[] data;
	public boolean valid;
	
	@Override
	public final void reset () {
		// Clears the header fields and drops the block so a pooled instance holds no stale packet.
		packetId = -1;
		packetType = -1;
		packetSubtype = -1;
		data = null;
	}
	
	/**
	 * Used for blocks that carry no id; the id stays -1.
	 */
	public final void setPayload (int type, int subtype, byte[] array) {
		setAll (-1, type, subtype, array);
	}
	
	public final void setAll (int id, int type, int subtype, byte[] array) {
		packetId = id;
		packetType = type;
		packetSubtype = subtype;
		data = array;
	}
	
	@Override
	public final byte[] getData () {
		return data;
	}
	
	/**
	 * Returns null for a type or subtype with no decoder here, such as type 6 or 7 blocks.
	 */
	public final PUPPacket decodePayload () throws BufferException {
		PUPPacket packet = null;
		ByteBuf buf = CacheManager.getByteBuf ();
		
		try {
			// The ByteBuf goes back to the pool in the finally block even when decoding throws, so
			// nothing may keep it past this method.
			buf.setData (data);
			
			switch (packetType) {
				case 1: {
					PUPGlyphPacket glyph = CacheManager.getPupGlyphPacket ();
					glyph.read (buf);
					packet = glyph;
					break;
				}
				
				case 3: {
					switch (packetSubtype) {
						case 0: {
							// One shared holder is overwritten by every image sequence decode, so
							// an earlier packet's fields do not survive the next one.
							ImageSequencePacket sequence = CacheManager.pupStateHolder;
							
							try {
								sequence.packetType = buf.readBits (4);
								sequence.packetSubtype = buf.readBits (3);
								sequence.width = buf.readBits (-11);
								sequence.height = buf.readBits (-11);
								sequence.count = buf.readBits (7);
								int numNonPrintable = buf.readBits (7);
								sequence.hasSigns = buf.readBits (1) != 0;
								// Sized for each code plus two bytes per escape, the same counts
								// computeSize uses.
								sequence.data = new byte[sequence.count + numNonPrintable * 2];
								int pos = 0;
								
								for (int n = 0; n < sequence.count; n ++) {
									byte code = buf.readByte (8);
									
									// An escape code needs three bytes; one that would pass the
									// end of the array means more escapes than the header
									// announced, so the packet is rejected as -48.
									if (pos + ((code == -1) ? 3 : 1) > sequence.data.length) {
										throw new BufferException (-48, "ImageSequencePacket.initialise");
									}
									
									sequence.data[pos ++] = code;
									
									//  a code of 0xFF is followed by two further bytes
									if (code == -1 || code == 255) {
										sequence.data[pos ++] = buf.readByte (8);
										sequence.data[pos ++] = buf.readByte (8);
									}
								}
								
								// The length comes from the header counts, not from the bytes
								// actually read.
								sequence.packetLength = ImageSequencePacket.computeSize (sequence.count, numNonPrintable);
							} catch (BufferException err) {
								if (err.getCode () == -3) {
									throw new BufferException (-48, "ImageSequencePacket.initialise");
								}
								
								throw err;
							}
							
							packet = CacheManager.pupStateHolder;
							break;
						}
						
						case 1: {
							// A single shared instance serves subtype 1, so its contents change
							// with each decode.
							CacheManager.pupPacketFactory.read (buf);
							packet = CacheManager.pupPacketFactory;
							break;
						}
						
						case 2: {
							PUPGlyphSeqPacket glyph = CacheManager.getPupGlyphSeqPacket ();
							glyph.read (buf);
							packet = glyph;
							break;
						}
						
						case 4: {
							TextEntryFieldPacket textField = TextEntryFieldPacket.read (buf);
							packet = textField;
							break;
						}
						
						case 5: {
							TextComponentRaw rawText = TextComponentRaw.make (buf);
							packet = rawText;
							break;
						}
					}
					
					break;
				}
				
				case 8:
					switch (packetSubtype) {

						case 0:
							// Impression packets are built fresh rather than taken from a pool.
							packet = new ImpressionPacket (buf);
							break;
					}

					break;
			}
		} finally {
			CacheManager.setByteBuf (buf);
		}
		
		return packet;
	}
	
	public static PUPRawPacket make (ByteBuf buf, int remaining) throws BufferException {
		PUPRawPacket packet = null;
		
		try {
			int bytes = 0;
			//  stays set unless a complete packet of known size is waiting in the buffer
			boolean fail = true;
			// Only peeks here, so nothing is consumed until the full size is known and present.
			int type = buf.peekBits (4, 0);
			int subtype = 0;
			// Only glyph blocks carry a 16-bit id in their header; every other block keeps -1.
			int id = -1;
			
			switch (type) {
				case 1:
					// Six bytes hold the 48-bit glyph header; width and height sit at bits 26 and
					// 32, after type, id and baseline.
					if (remaining >= 6) {
						id = buf.peekBits (16, 4);
						int width = buf.peekBits (6, 26);
						int height = buf.peekBits (6, 32);
						bytes = PUPGlyphPacket.computeSize (width, height);
						fail = remaining < bytes;
					}
					
					break;
				
				case 3:
					subtype = buf.peekBits (3, 4);
					switch (subtype) {
						case 0: {
							// The 44-bit image sequence header fits in six bytes; the code count
							// starts at bit 29, after type, subtype, width and height, and the
							// escape count at bit 36.
							if (remaining >= 6) {
								int count = (byte)buf.peekBits (7, 29);
								int numNonPrintable = (byte)buf.peekBits (7, 36);
								bytes = ImageSequencePacket.computeSize (count, numNonPrintable);
								fail = remaining < bytes;
							}
							
							break;
						}
						
						case 1:
							// Here and for subtype 3 and types 6, 7 and 8 the callee sizes and
							// slices its own block; fail stays true, so the block it returns is
							// not replaced below.
							packet = PUPRawImagePacket.makeRaw (type, subtype, buf, remaining);
							break;
						
						case 2: {
							if (remaining > 3) {
								// Glyph count at bit 7, escape count at 13 and sign width at 19
								// make up the 24-bit header.
								int numGlyphs = buf.peekBits (6, 7);
								int numNonPrintable = buf.peekBits (6, 13);
								int signBits = (byte)buf.peekBits (5, 19);
								bytes = PUPGlyphSeqPacket.computeSize (numGlyphs, numNonPrintable, signBits);
								fail = remaining < bytes;
							}
							break;
						}
						
						case 3:
							packet = GlyphAttributesPacket.makeRaw (type, subtype, buf, remaining);
							break;
						
						case 4:
							if (remaining >= 7) {
								// Text length at bit 26 and label length at bit 34 come from the
								// 7-byte text field header, so the packet is 7 plus both lengths;
								// text 5 and label 10 give 22 bytes.
								int len1 = buf.peekBits (8, 26);
								int len2 = buf.peekBits (16, 34);
								bytes = 7 + len1 + len2;
								fail = remaining < bytes;
							}
							
							break;
						
						case 5:
							if (remaining >= 11) {
								int width = buf.peekBits (7, 63);
								// Two bytes per unit of the width at bit 63 follow a nine-byte
								// header; width 4 gives 17 bytes.
								bytes = 9 + (width << 1);
								fail = remaining < bytes;
							}
							
							break;
					}
					
					break;
				
				case 6:
					packet = GeometryPacket.make (type, 0, buf, remaining);
					break;
				
				case 7:
					packet = NavigationMap.makeRaw (type, 0, buf, remaining);
					break;

				case 8:
					switch (subtype = buf.peekBits (3, 4)) {
						case 0:
							packet = ImpressionPacket.makeRaw (type, subtype, buf, remaining);
							break;
						
						case 1:
							packet = DisplaySegment.makeRaw (type, subtype, buf, remaining);
							break;
						
						case 2:
							packet = Endpoint.makeRaw (type, subtype, buf, remaining);
							break;
						
						case 3:
							packet = ExternalAppSegment.makeRaw (type, subtype, buf, remaining);
							break;
						
						case 4:
							packet = MenuSegment.makeRaw (type, subtype, buf, remaining);
							break;
						
						case 5:
							packet = ReplaceableSegment.makeRaw (type, subtype, buf, remaining);
							break;
						
						case 6:
							packet = ScrollArea.makeRaw (type, subtype, buf, remaining);
							break;
						
						case 7:
							packet = ScrollBar.makeRaw (type, subtype, buf, remaining);
							break;
					}
					
					break;
			}
			
			if (!fail) {
				byte[] data = new byte[bytes];
				
				if (bytes != 0) {
					buf.readBytes (data, bytes);
				}
				
				packet = new PUPRawPacket ();
				// The subtype is the one peeked above; for type 1 it stays 0.
				packet.setAll (id, type, subtype, data);
			}
			
			return packet;
		} catch (BufferException err) {
			if (err.getCode () == -3) {
				throw new BufferException (-48, "PUPRawPacket.make");
			}
			
			throw err;
		}
	}
	
}

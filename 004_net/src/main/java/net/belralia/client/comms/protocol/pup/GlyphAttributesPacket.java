/*
 * Captures a fixed six-byte glyph attribute record from the stream as an undecoded raw packet,
 * returning null until all six bytes have arrived so the caller can retry once more data is
 * buffered.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class GlyphAttributesPacket extends PUPPacket {
	
	public int fontId;
	public int colour;
	public int style;
	public boolean bold;
	public int size;
	
	public static PUPRawPacket makeRaw (int packetType, int packetSubType, ByteBuf buf, int remaining) throws BufferException {
		PUPRawPacket packet = null;
		
		try {
			if (remaining >= 6) {
				byte[] data = new byte[6];
				buf.readBytes (data, 6);
				packet = new PUPRawPacket ();
				packet.setPayload (packetType, packetSubType, data);
			}
			
			return packet;
		} catch (BufferException err) {
			// Code -3 from the buffer is reported as -48 tagged with this method's name; any other
			// code is rethrown unchanged.
			if (err.getCode () == -3) {
				throw new BufferException (-48, "GlyphAttributesPacket.makeRaw");
			}
			
			throw err;
		}
	}
	
}

/*
 * Sizes an impression packet from its 28-bit header so PUPRawPacket can buffer it whole, then
 * decodes the stored bytes into two flags and a table of values. makeRaw and the constructor must
 * agree with sizeOf, because the stream skips exactly packetLength bytes after decoding.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ClientUtils;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class ImpressionPacket extends PUPPacket {

	public boolean enabled;
	public boolean visible;
	public int[] values;

	public static PUPRawPacket makeRaw (int packetType, int packetSubType, ByteBuf buf, int remaining) throws BufferException {
		PUPRawPacket packet = null;

		try {
			if (remaining >= 4) {
				// The id follows the 4-bit type and 3-bit subtype, and the count follows the id
				// and both flag bits at bit 21; four bytes cover the 28-bit header these peeks
				// read.
				int id = buf.peekBits (12, 7);
				int count = buf.peekBits (7, 21);
				int bytes = sizeOf (count);
				boolean fail = remaining < bytes;
				
				if (!fail) {
					byte[] data = new byte[bytes];
					buf.readBytes (data, bytes);
					packet = new PUPRawPacket ();
					packet.setAll (id, packetType, packetSubType, data);
				}
			}

			return packet;
		} catch (BufferException err) {
			if (err.getCode () == -3) {
				throw new BufferException (-48, "ImpressionPacket.makeRaw");
			}

			throw err;
		}
	}
	
	public ImpressionPacket (ByteBuf buf) throws BufferException {
		try {
			packetType = buf.readBits (4);
			packetSubtype = buf.readBits (3);
			packetId = buf.readBits (12);
			enabled = buf.readBits (1) == 1;
			visible = buf.readBits (1) == 1;
			int count = buf.readBits (7);
			values = ClientUtils.readTable (count, buf);
			packetLength = sizeOf (count);
		} catch (BufferException err) {
			if (err.getCode () == -3) {
				throw new BufferException (-48, "ImpressionPacket.extract");
			}

			throw err;
		}
	}
	
	private static int sizeOf (int valueCount) {
		// Each value takes 41 bits; 3 values give 28+123 = 151 bits, rounded up to 19 bytes.
		final int size = 4 + 3 + 12 + 2 + 7 + (valueCount * 41);
		return (size + 7) >> 3;
	}
}

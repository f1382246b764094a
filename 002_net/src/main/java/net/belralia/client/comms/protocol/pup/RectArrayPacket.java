/*
 * Decodes a packet carrying up to 15 rectangles, each with an 8-bit alpha, after a 5-byte header.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Rectangle;
import net.belralia.shared.ByteBuf;

public final class RectArrayPacket
				extends PUPPacket
{
	private int count;

	private Rectangle[] bounds;

	private byte[] alphas;

	public static int bitSize(int count)
	{
		// Returns bytes, not bits: 40 header bits plus 48 per rectangle, so 2 rectangles give 17.
		return (40 + (count * 48 + 7)) >> 3;
	}

	public static RectArrayPacket read(ByteBuf data)
	{
		return new RectArrayPacket(data);
	}

	private RectArrayPacket(ByteBuf data)
	{
		type = data.readBits(4);
		subtype = data.readBits(3);
		count = data.readBits(4);
		// These header fields are read only to advance the stream and are then discarded.
		data.readBits(16);
		data.readByteBits(3);
		data.readByteBits(3);
		data.readByteBits(3);
		data.readBits(4);

		bounds = new Rectangle[count];
		alphas = new byte[count];

		for (int i = 0; i < count; ++i)
		{
			int x = data.readBits(-11);
			int y = data.readBits(-11);
			int w = data.readBits(9);
			int h = data.readBits(9);
			alphas[i] = (byte)data.readBits(8);
			Rectangle r = new Rectangle();
			r.set(x, y, w, h);
			bounds[i] = r;
		}

		length = bitSize(count);
	}
}

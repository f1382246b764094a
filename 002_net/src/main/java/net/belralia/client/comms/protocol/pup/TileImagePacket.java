/*
 * Decodes an image packet whose header size depends on a compression bit, a variant and a kind.
 * read peeks these header fields to confirm the whole packet is buffered before the private
 * constructor consumes it. Both methods use headerSize, so their byte counts agree. As a
 * Cacheable, its bytes come from SceneRenderer.encodePacket.
 */
package net.belralia.client.comms.protocol.pup;

import app.render.SceneRenderer;
import net.belralia.client.caching.Cacheable;
import net.belralia.shared.ByteBuf;

public final class TileImagePacket extends PUPPacket implements Cacheable
{
	public boolean isCompressed;
	public int     dataLength;
	public int     type2;
	public int     variant;
	public int     extra;
	public int     sizeX;
	public int     sizeY;
	public boolean isFlipped;
	public boolean isTransparent;

	public byte[]  data;

	@Override
	public final int getId() { return id; }

	@Override
	public final int getSize() { return 0; }

	/**
	 * Requires data to be set, but the id-only constructor leaves it null.
	 */
	public final long getSize2()
	{
		return 40 + data.length;
	}

	// Returns null while the buffer does not yet hold the whole packet
	public static TileImagePacket read(ByteBuf buf, int bytes)
	{
		// Five bytes cover every peek below except the variant-0 kind at bit 47, which is guarded
		// separately.
		if(bytes < 5)
			return null;

		// The 12-bit data length sits at bit 4, right after the type.
		int size = buf.peekBits(12, 4);

		boolean isCompressed;
		if(buf.peekBits(1, 32) == 0)
			isCompressed = false;
		else
			isCompressed = true;

		if(!isCompressed)
		{
			int ext = headerSize(isCompressed, buf.peekBits(4, 33), 0);
			if(isSimpleKind(buf.peekBits(4, 33)))
			{
				if(bytes < ext) return null;
				if(bytes < ext + size) return null;
			}
			else
			if(bytes < ext + size)
				return null;
		}
		else
		{
			int var = buf.peekBits(7, 33);

			if(var == 0)
			{
				// The kind at bits 47 to 50 lies inside the first 7 bytes.
				if(bytes < 7) return null;
				int ext = headerSize(isCompressed, buf.peekBits(4, 47), var);	
				if(isSimpleKind(buf.peekBits(4, 47)))
				{
					if(bytes < ext) return null;
					if(bytes < ext + size) return null;
				}
				else
				{
					if(bytes < ext + size)
						return null;
				}
			}
			else
			if(bytes < headerSize(isCompressed, 0, var) + size)
				return null;
		}
		return new TileImagePacket(buf);
	}

	/**
	 * Kinds 0, 1 and 2 carry the extra 20-bit block of sizes and two flags that readExtra reads.
	 */
	public static boolean isSimpleKind(int kind)
	{
		switch(kind)
		{
			case 0:
			case 1:
			case 2:
				return true;
		}
		return false;
	}

	@Override
	public final byte[] getBytes()
	{
		return SceneRenderer.encodePacket(this);
	}

	public TileImagePacket(int id)
	{
		this.id = id;
	}

	private TileImagePacket(ByteBuf buf)
	{
		int headerLength;
		type        = buf.readBits(4);
		dataLength  = buf.readBits(12);
		// The array is sized here from the header but filled only after the rest of the header is
		// read.
		data        = new byte[dataLength];
		id          = buf.readBits(16);
		isCompressed = buf.readBits(1) != 0;

		if(!isCompressed)
		{
			type2 = buf.readBits(4);
			headerLength = headerSize(isCompressed, type2, 0);
			if(isSimpleKind(type2))
			{
				readExtra(type2, buf);
				buf.readBits(7);
			}
			else
				buf.readBits(3);
		}
		else
		{
			if((variant = buf.readBits(7)) == 0)
			{
				extra = buf.readBits(7);
				type2 = buf.readBits(4);
				headerLength = headerSize(isCompressed, type2, variant);
				if(isSimpleKind(type2))
				{
					readExtra(type2, buf);
					buf.readBits(1);
				}
				else
					buf.readBits(5);
			}
			else
			{
				headerLength = headerSize(true, 0, variant);
			}
		}
		// For example, an uncompressed kind-0 header of 8 bytes with 100 data bytes gives a length
		// of 108.
		length = headerLength + dataLength;
		buf.readBytes(data, dataLength);
	}

	private void readExtra(int kind, ByteBuf buf)
	{
		switch(kind)
		{
			case 0:
			case 1:
			case 2:
				sizeX         = buf.readBits(9);
				sizeY         = buf.readBits(9);
				isFlipped     = buf.readBits(1) != 0;
				isTransparent = buf.readBits(1) != 0;
				break;
		}
	}

	private static int headerSize(boolean isCompressed, int type, int variant)
	{
		// Sizes are header bits in bytes. Uncompressed is 37 bits plus 20 extra and 7 padding (8),
		// or 3 padding (5). Compressed variant 0 is 51 bits plus 20 and 1 (9), or 5 (7). Other
		// variants end at 40 bits (5).
		if(!isCompressed)
			return isSimpleKind(type) ? 8 : 5;
		else
		if(variant == 0)
			return isSimpleKind(type) ? 9 : 7;
		else
			return 5;
	}
}

/*
 * Decodes an advert playlist from a bit stream. make first checks that the whole packet has
 * arrived, then the private constructor reads the header and each entry. computeLength gives the
 * byte size for an entry count, so the arrival check and the stored length use the same layout.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.CacheItem;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class AdvertPlaylistPacket extends PUPPacket implements CacheItem
{
	public AdvertEntry[] entries;
	public int entryCount;
	public int timeout;
	public int loopCount;
	
	/**
	 * Reads fields in wire order. The entry count is 3 bits, so a playlist holds at most 7
	 * entries.
	 */
	private AdvertPlaylistPacket(ByteBuf payload) throws ProtocolException
	{
		type = payload.readBits(4);
		int ec = payload.readBits(3);
		/*reserved = */payload.readBits(1);
		timeout = payload.readBits(16);
		loopCount = payload.readBits(16);
		
		entryCount = ec;
		entries = new AdvertEntry[ec];
		for(int i = 0 ; i < ec ; i++)
		{
			AdvertEntry e = new AdvertEntry();
			e.sceneId = payload.readBits(3);	// scene id
			e.x = payload.readBits(16);	// x
			e.y = payload.readBits(16);	// y
			entries[i] = e;
		}
		
		length = computeLength(ec);
	}

	public static AdvertPlaylistPacket make(ByteBuf buffer, int size)
	{
		AdvertPlaylistPacket ret = null;
		try
		{
			// Five bytes cover the fixed 40-bit header, so the count can be peeked safely.
			if(size < 5)
				return null;
				
			// Peeks the 3-bit entry count at bit offset 4. For example, 2 entries give 40 + 2 * 35
			// = 110 bits, which rounds up to 14 bytes.
			if(size < computeLength(buffer.peekBits(3, 4)))
				return null;
				
			ret = new AdvertPlaylistPacket(buffer);
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "AdvertPlaylistPacket.make");
		}
		
		return ret;
	}

	private static int computeLength(int ec)
	{
		int size = 4 +	// type
					3 +	// entry count.
					1 +	// reserved
					16 +	// timeout
					16 + 	// loop count.
					(ec * (
						3 +	// scene id
						16 +	// x
						16));	// y

		return (size + 7) >> 3;
	}
	
	@Override
	public int getId()
	{
		return 0;
	}
	
	@Override
	public int getType()
	{
		return 5;
	}
	
	@Override
	public byte[] getBytes()
	{
		return null;
	}
}

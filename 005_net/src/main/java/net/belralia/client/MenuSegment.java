/*
 * Parses the header of a menu-segment packet and cuts such packets out of a byte stream. The
 * constructor reads a bit-packed header through a pooled buffer and collects one 4-bit size per
 * segment, then passes their sum to allocatePackets. makePacket works out the full packet length
 * from a peeked entry count and copies exactly that many bytes.
 */
package net.belralia.client;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class MenuSegment extends PupBundle
{
	public MenuSegment(PUPRawPacket raw)
	{
		super(2);
		ByteBuf buffer = null;
		try
		{
			byte[] bytes = raw.getBytes();
			this.data = bytes;
			buffer = PoolRegistry.acquireBuffer();
			buffer.setBytes(bytes);
			// Header bits in order: 7 skipped, 16 id, 12 count, two 12-bit fields skipped, 8
			// segment count, then 4 bits per segment.
			buffer.readBits(7);
			this.pupId = buffer.readBits(16);
			this.count = buffer.readBits(12);
			buffer.readBits(12);
			buffer.readBits(12);
			this.segmentCount = buffer.readBits(8);
			this.segmentSizes = new int[this.segmentCount];
			int total = 0;
			for (int i = 0; i < this.segmentCount; i++)
			{
				int size = buffer.readBits(4);
				this.segmentSizes[i] = size;
				total += size;
			}
			allocatePackets(total);
		}
		catch (ProtocolException ex)
		{
			PUPPacket.throwWithContext(ex, "MenuSegment.extractFromRaw");
		}
		catch (OutOfMemoryError oom)
		{
			throw oom;
		}
		finally
		{
			// Returns the buffer to the pool on every path, including failures.
			PoolRegistry.releaseBuffer(buffer);
		}
	}

	private int segmentCount;

	private int[] segmentSizes;

	public static PUPRawPacket makePacket(int type, int subtype, ByteBuf sourceBuffer, int available)
	{
		PUPRawPacket result = null;
		try
		{
			// Returns null until at least 9 bytes are present, enough to peek the count.
			if (available >= 9)
			{
				int nibbleCount = sourceBuffer.peekBits(8, 59);
				// The length is the 67-bit header plus 4 bits per entry, rounded up to bytes: with
				// 3 entries, 67 + 12 = 79 bits, and (79 + 7) >> 3 gives 10 bytes.
				int payloadSize = 67 + (nibbleCount << 2);
				payloadSize = payloadSize + 7 >> 3;
				// Bytes are read only once the whole packet is available; otherwise null is
				// returned.
				if (available >= payloadSize)
				{
					int pupId = sourceBuffer.peekBits(16, 7);
					byte[] payloadBytes = new byte[payloadSize];
					sourceBuffer.readBytes(payloadBytes, payloadSize);
					result = new PUPRawPacket();
					result.initFields(pupId, type, subtype, payloadBytes);
				}
			}
		}
		catch (ProtocolException ex)
		{
			PUPPacket.throwWithContext(ex, "MenuSegment.makeRaw");
		}
		return result;
	}
}

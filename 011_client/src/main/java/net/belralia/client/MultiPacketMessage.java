/*
 * A message carried in several raw packets. allocatePackets sizes the array and resets the fill
 * index, addPacket appends packets until the array is full and silently ignores any extras, and
 * getLength adds up the encoded size.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public abstract class MultiPacketMessage
extends Packet
{
	protected int sequence;
	protected byte[] payload;
	private PUPRawPacket[] packets;
	public boolean enabled;
	private int index;
	
	public MultiPacketMessage(int type)
	{
		super(type);
		enabled = true;
	}
	
	/**
	 * Requires allocatePackets first; for example, a 10-byte payload with no attachment and two
	 * 100-byte packets gives 14 + 4 + 104 + 104 = 226.
	 */
	public final long getLength()
	{
		long length = 0L;
		length += (long)payload.length
		+ 4L;
		
		if (hasAttachment())
		{
			length += 5L
			+ (long)attachment.toBytes().length;
		}
		
		length += 4L;
		
		for (int n = 0; n < packets.length; ++n)
		{
			length += 4L
			+ (long)packets[n].getData().length;
		}
		
		return length;
	}
	
	public final int getVersion()
	{
		return 1;
	}
	
	public final int getSequence()
	{
		return sequence;
	}
	
	public final boolean isReady()
	{
		// Only states 1 and 2 count as ready.
		if (state != 1 && state != 2)
		{
			return false;
		}
		
		return true;
	}
	
	public final byte[] getPayload()
	{
		return payload;
	}
	
	public final void allocatePackets(int count)
	{
		packets = new PUPRawPacket[count];
		index = 0;
	}
	
	public final void addPacket(PUPRawPacket packet)
	{
		if (index < packets.length)
		{
			packets[index++] = packet;
		}
	}
	
	public final PUPRawPacket[] getPackets()
	{
		return packets;
	}
}

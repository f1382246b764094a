/*
 * Extends PacketEntry with an order, a payload and a fixed-capacity list of raw packets, and
 * measures their combined serialized size. setCapacity must run before addPacket, getPackets or
 * computeLength, since it creates the array they use.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;

/**
 * A group of raw packets, with an order and a payload.
 */
public abstract class PacketGroup extends PacketEntry {
			
	// ------------------------------------------------
	// SECTION: Variables
	// ------------------------------------------------
	
	protected int order;

	protected byte[] payload;

	private PUPRawPacket[] packets;
	
	private int size;

	public boolean ready = true;
	
	// ------------------------------------------------
	// SECTION: Constructor
	// ------------------------------------------------

	public PacketGroup(int anId)
	{
		super(anId);
	}

	// ------------------------------------------------
	// SECTION: Accessors
	// ------------------------------------------------
	
	public final long computeLength()
	{
		// E.g. a 10-byte payload, no secondary and packets of 3 and 5 bytes give 4 + 10 + 4 + (4 +
		// 3) + (4 + 5) = 34.
		long aResult = 0;
		
		aResult += 4; // order
		aResult += payload.length; // plus contentlength
	
		// get secondary.
		if(hasSecondary())
		{
			aResult += 5;
			aResult += secondaryPacket.getData().length;
		}
		
		// get grouped packets
		aResult += 4; // number of packets.
		// Counts every array slot, not only the ones added, so each slot must hold a packet.
		for(int loopA = 0; loopA < packets.length; loopA++)
		{
			aResult += 4;
			aResult += packets[loopA].getData().length;
		}
		
		return aResult;
	}

	public final int getCount()
	{
		return 1;
	}
	
	public final int getOrder()
	{
		return order;
	}
	
	public final boolean hasValidType()
	{
		boolean aResult = false;
		
		if(packetType == 1 || packetType == 2)
		{
			aResult = true;
		}
		
		return aResult;
	}

	public final byte[] getPayload()
	{
		return payload;
	}

	// ------------------------------------------------
	// SECTION: Mutators
	// ------------------------------------------------
	
	public final void setCapacity(int aSize)
	{
		packets = new PUPRawPacket[aSize];
		size = 0;
	}
	
	public final void addPacket(PUPRawPacket aPacket)
	{
		// Packets beyond capacity are silently ignored.
		if(size < packets.length)
		{
			packets[size++] = aPacket;
		}
	}
	
	public final PUPRawPacket[] getPackets()
	{
		return packets;
	}
}

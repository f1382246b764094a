/*
 * Decodes a back-stack packet into the single pooled instance PoolRegistry.backstack rather than a
 * new object. make checks the length, then, holding a lock on that instance, overwrites its type,
 * current page and stack of page numbers. Every successful decode refills the same object, so a
 * packet returned earlier changes when the next one is decoded.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ObjectStack;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class BackstackPacket extends PUPPacket
{
	public ObjectStack stack = new ObjectStack(32);
	public int currentPage;
	public boolean active;
	
	public static BackstackPacket make(ByteBuf buf, int length)
	{
		BackstackPacket ret = null;
		
		try
		{
			// The 20 header bits need 3 bytes. For example, 3 pages give 20 + 36 = 56 bits, which
			// is 7 bytes.
			if(length > 2 && length >= computeLength(buf.peekBits(4, 4)))
			{
				synchronized(PoolRegistry.backstack)
				{
					BackstackPacket packet = PoolRegistry.backstack;
					
					try
					{
						// HEADER				
						packet.type = buf.readBits(4);		// type;
						int l = buf.readBits(4);
						packet.currentPage = buf.readBits(12);
						packet.stack.clear();
						
						// At most the stack's capacity in pages is read, and computeLength uses
						// that clamped count.
						int fl = l > packet.stack.getCapacity() ? packet.stack.getCapacity() : l;

						for(int i = 0 ; i < fl ; i++)
							packet.stack.pushInt(buf.readBits(12));	// page
							
						packet.length = computeLength(fl);
					}
					catch(ProtocolException t)
					{
						throwWithContext(t, "Backstack.initialise");
					}
				}
				ret = PoolRegistry.backstack;
			}
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "Backstack.make");
		}
		
		return ret;
	}
		
	private static int computeLength(int bt)
	{
		int bits = 4 +			// type.
					4 +			// count
					12 +		// current page				
					(bt * 12);	// page;

		return (bits + 7) >> 3;
	}
}

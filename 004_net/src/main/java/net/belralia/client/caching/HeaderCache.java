package net.belralia.client.caching;

import net.belralia.client.comms.protocol.pup.PayloadPacket;

public interface HeaderCache extends CacheControl {
	public PayloadPacket getPayload(int payId);
	
	public int storePayload(PayloadPacket payloadPacket);

	public void clear();
}

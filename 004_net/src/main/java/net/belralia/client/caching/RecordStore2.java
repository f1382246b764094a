package net.belralia.client.caching;

import net.belralia.client.comms.protocol.pup.PayloadPacket;

public interface RecordStore2 extends CacheStatus {
	public PayloadPacket loadPayload(int payId);
	
	public int storePayload(PayloadPacket payloadPacket);

	public void isValid();
}

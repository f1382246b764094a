/*
 * Wraps a raw packet as a response by decoding it as a bitmap packet and copying its id, position,
 * counts and value array into fields. A zero maximum value marks the response unbounded and
 * disabled.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPBitmapPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public final class ChunkedResponse extends BaseResponse {
	public final int segmentId;
	public int offset;
	public final int totalCount;
	public int limit;
	public final int[] payload;
	public boolean unbounded;

	public ChunkedResponse(PUPRawPacket packet) {
		super(4);
		this.data = packet.getBytes();
		PUPBitmapPacket bmp = (PUPBitmapPacket) packet.decode();
		this.id = bmp.id;
		this.kind2 = 0;
		this.segmentId = bmp.scale;
		this.offset = bmp.bottom;
		this.left = bmp.left;
		this.top = bmp.top;
		this.totalCount = bmp.minValue;
		this.limit = bmp.maxValue;
		if (this.limit == 0) {
			this.unbounded = true;
			this.enabled = false;
		}

		this.payload = bmp.values;
		this.allocPackets(0);
	}

	/**
	 * With a zero limit this is always true; otherwise it stays true while top is below limit, for
	 * example top 3 against limit 5.
	 */
	public final boolean hasMore() {
		if (this.limit == 0) {
			return true;
		} else {
			return this.top < this.limit;
		}
	}
}

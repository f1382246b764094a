/*
 * Cached packet of capacity 4 filled from a raw packet's indexed header, copying position, cursor,
 * offset, count, limit and offsets and seeking to 0; a zero limit marks it finished and invalid at
 * construction.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPIndexedHeader;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public final class PupIndexedEntry extends CachedPacket {
	public final int startIndex;
	public int cursor;
	public final int offset2;
	public int limit;
	public final int[] offsets;
	public boolean finished;

	public PupIndexedEntry(PUPRawPacket p) {
		super(4);
		this.key = p.getData();
		PUPIndexedHeader d = (PUPIndexedHeader) p.getHeader();

		this.position = d.position;
		this.base = 0;
		this.startIndex = d.startIndex;
		this.cursor = d.cursor;
		this.offset = d.offset;
		this.count = d.count;
		this.offset2 = d.offset2;
		this.limit = d.limit;
		if(this.limit == 0) {
			this.finished = true;
			this.valid = false;
		}
		this.offsets = d.offsets;
		seek(0);
	}

	/**
	 * True when the limit is zero or the count is still below the limit.
	 */
	public final boolean isFinished() {
		if(this.limit == 0) {
			return true;
		} else if(this.count < this.limit) {
			return true;
		}
		return false;
	}
}

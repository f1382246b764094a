/*
 * Cached packet of capacity 2 filled from a raw packet's simple header; a zero count marks it
 * invalid, and it then seeks to the header's seek position.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPSimpleHeader;

public final class PupSimpleEntry extends CachedPacket {
	public PupSimpleEntry(PUPRawPacket p) {
		super(2);
		this.key = p.getData();
		PUPSimpleHeader d = (PUPSimpleHeader) p.getHeader();

		this.position = d.position;
		this.base = d.base;
		this.offset = d.offset;
		this.count = d.count;
		if(this.count == 0) {
			this.valid = false;
		}
		seek(d.seekPosition);
	}
}

/*
 * Extends CacheControl with store and fetch by id for dictionary packets, segments and packet
 * bundles (pages), plus clear; each store returns an int.
 */
package net.belralia.client.caching;

import net.belralia.client.PacketBundle;
import net.belralia.client.PupSegment;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;

public interface ItemCache extends CacheControl {
	public DictionaryPacket getDict(int dictId);

	public int storeDict(DictionaryPacket newDict);

	public PupSegment getSeg(int segId);

	public int storeSeg(PupSegment newSegment);

	public PacketBundle getPage(int pageId);

	public int storePage(PacketBundle newPage);

	public void clear();
}

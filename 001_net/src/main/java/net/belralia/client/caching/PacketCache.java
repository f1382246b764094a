/*
 * Extends Cache with lookup by id and reverse index lookups for packets, map data and page items,
 * plus clear.
 */
package net.belralia.client.caching;

import net.belralia.client.MapData;
import net.belralia.client.PageItem;
import net.belralia.client.comms.protocol.pup.PUPPacket;

public interface PacketCache extends Cache {

    PUPPacket getPacket(int packetId);

    int indexOf(PUPPacket packet);

    MapData getGlyphCache(int zoomLevel);

    int indexOf(MapData mapData);

    PageItem getItem(int sentenceId);

    int indexOf(PageItem item);

    void clear();

}

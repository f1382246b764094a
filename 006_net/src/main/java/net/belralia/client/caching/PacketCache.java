/*
 * Declares a cache that looks up page packets, action requests and page records by integer index,
 * with an overloaded indexOf that maps each object back to its index.
 */
package net.belralia.client.caching;

import net.belralia.client.ActionRequest;
import net.belralia.client.PageRecord;
import net.belralia.client.comms.protocol.pup.PUPPagePacket;

public interface PacketCache extends BaseCache {
    PUPPagePacket getPacket(int i);

    int indexOf(PUPPagePacket packet);

    ActionRequest getActionRequest(int i);

    int indexOf(ActionRequest actionRequest);

    PageRecord getPageRecord(int i);

    int indexOf(PageRecord pageRecord);

    void clearIndices();
}

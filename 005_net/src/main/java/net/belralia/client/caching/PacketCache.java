package net.belralia.client.caching;

import net.belralia.client.PacketSegment;
import net.belralia.client.PupBundle;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;

/**
 * Adds lookups in both directions, index to object and object to index, for packets, records and
 * bundles.
 */
public interface PacketCache extends CacheStatus {
    DictionaryPacket getPacket(int index);

    int indexOfPacket(DictionaryPacket packet);

    PacketSegment getRecord(int index);

    int indexOfRecord(PacketSegment segment);

    PupBundle getEntry(int index);

    int indexOfEntry(PupBundle bundle);

    void isValid();
}

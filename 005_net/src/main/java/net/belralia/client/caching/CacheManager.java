/*
 * Contract for a cache store. It covers loading a named file with a listener and session, open and
 * ready state, byte and count accounting, entry limits, and indexed access to several cached
 * packet and image types.
 */
package net.belralia.client.caching;

import net.belralia.client.CachedImage;
import net.belralia.client.PacketSegment;
import net.belralia.client.PupBundle;
import net.belralia.client.Session;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

public interface CacheManager {
    /**
     * load, setReady and open are the only operations that declare ProtocolException.
     */
    void load(String filename, boolean isNew, int priority, long header,
              net.belralia.client.caching.CacheListener listener, Session session)
        throws ProtocolException;

    void setReady(boolean ready) throws ProtocolException;

    void open() throws ProtocolException;

    boolean isWritable();

    int getCount();

    boolean isFull();

    void flush();

    void setLimit(int limit);

    void clear();

    long[] getOffsets();

    long[] getSizes();

    void setEnabled(boolean active);

    long getTotalBytes();

    long getCachedBytes();

    long getFreeBytes();

    byte getType();

    int getVersion();

    void setMaxEntries(int max);

    void setMinEntries(int min);

    void store(int index, long offset, byte type, int size, boolean isNew);

    void save();

    void compact();

    /**
     * Four of these five indexed getters pair with an add or set method below that takes the same
     * type; CachedImage has no such method.
     */
    DictionaryPacket getPacketAt(int index);

    PupBundle getEntryAt(int index);

    PacketSegment getRecordAt(int index);

    CachedImage getItem(int index);

    PayloadPacket getRawPacket(int index);

    void addPacket(DictionaryPacket dictionaryPacket);

    void addEntry(PupBundle entry);

    void setRecord(boolean hasRecord, PacketSegment segment);

    void addRawPacket(PayloadPacket payload);
}

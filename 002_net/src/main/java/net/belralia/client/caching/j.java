/*
 * Holds the client's in-memory caches: four fixed-size ring buffers of responses and packets
 * looked up by id, and a GlyphCache reached for raw packets, glyphs and a first and last index.
 * initialize must run before any other call. PersistentCache reads the GlyphCache range through
 * getCapacity, getUsedCount, getRawPacket and removeEntry, and refills it at startup with
 * putRawPacket. Every public method except initialize synchronizes on the class.
 */
package net.belralia.client.caching;

import net.belralia.client.BaseResponse;
import net.belralia.client.ClientStats;
import net.belralia.client.CompositePacket;
import net.belralia.client.Glyph;
import net.belralia.client.Settings;
import net.belralia.client.comms.protocol.pup.IntArrayPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.TileImagePacket;

public class j
{
    /**
     * Each ring has a cursor that starts at -1 and names the slot last written, a capacity from
     * Settings and an array of slots.
     */
    private static int glyphCursorC;
    private static int glyphCapacityC;
    private static CompositePacket[] glyphEntriesC;

    private static int rawCursor;
    private static int rawCapacity;
    private static TileImagePacket[] rawEntries;

    private static int glyphCursor;
    private static int glyphCapacity;
    private static BaseResponse[] glyphEntries;

    private static int textCursor;
    private static int textCapacity;
    private static IntArrayPacket[] textEntries;

    /**
     * Raw packet, glyph, index and count methods below delegate straight to this object.
     */
    private static GlyphCache entryStore;

    private static Class selfClass;

    private j()
    {
    }

    public static void initialize()
    {
        glyphCursorC = -1;
        glyphCapacityC = Settings.maxPageCacheSize;
        glyphEntriesC = new CompositePacket[glyphCapacityC];

        rawCursor = -1;
        rawCapacity = Settings.maxImageCacheSize;
        rawEntries = new TileImagePacket[rawCapacity];

        glyphCursor = -1;
        glyphCapacity = Settings.maxSegmentCacheSize;
        glyphEntries = new BaseResponse[glyphCapacity];

        textCursor = -1;
        textCapacity = Settings.maxDictionaryCacheSize;
        textEntries = new IntArrayPacket[textCapacity];

        entryStore = new GlyphCache();
    }

    public static final synchronized void flush()
    {
        entryStore.clear();
        clearRawPackets();
        clearAllEntries();
    }

    public static final synchronized void clearRawPackets()
    {
        rawCursor = -1;
        for (int i = 0; i < rawCapacity; i++)
        {
            rawEntries[i] = null;
        }
        System.gc();
    }

    public static final synchronized void clearAllEntries()
    {
        textCursor = -1;
        for (int i = 0; i < textCapacity; i++)
        {
            textEntries[i] = null;
        }

        glyphCursorC = -1;
        for (int i = 0; i < glyphCapacityC; i++)
        {
            glyphEntriesC[i] = null;
        }

        glyphCursor = -1;
        for (int i = 0; i < glyphCapacity; i++)
        {
            glyphEntries[i] = null;
        }

        System.gc();
    }

    /**
     * Afterwards, lookups by id return null because findIndex accepts a null array, but add
     * methods and every GlyphCache call need initialize to run again.
     */
    public static final synchronized void releaseTables()
    {
        textEntries = null;
        glyphEntriesC = null;
        rawEntries = null;
        glyphEntries = null;
        entryStore = null;
    }

    /**
     * Loads this class by name once and caches it; a missing class is turned into
     * NoClassDefFoundError.
     */
    public static synchronized Class getSelfClass()
    {
        Class clazz;
        if (selfClass == null)
        {
            clazz = loadClass("net.belralia.client.caching.j");
            selfClass = clazz;
        }
        else
        {
            clazz = selfClass;
        }
        return clazz;
    }

    public static synchronized int getEntryCount()
    {
        return entryStore.getCount();
    }

    /**
     * Reports GlyphCache.hasPackets(); PersistentCache.countEntries saves only when this is true.
     */
    public static synchronized boolean isFull()
    {
        return (entryStore.hasPackets());
    }

    /**
     * Returns GlyphCache's first index; PersistentCache starts saving at one past it.
     */
    public static synchronized int getCapacity()
    {
        return entryStore.getFirstIndex();
    }

    /**
     * Sets GlyphCache's first index to the given id, which PersistentCache passes as the last id
     * it handled.
     */
    public static synchronized void removeEntry(int recordId)
    {
        entryStore.setFirstIndex(recordId);
    }

    public static synchronized int getUsedCount()
    {
        return entryStore.getLastIndex();
    }

    public static synchronized PUPRawPacket getRawPacket(int index)
    {
        return entryStore.getPacket(index);
    }

    public static synchronized int getFreeSpace()
    {
        return entryStore.getSpan();
    }

    public static synchronized void addTextEntry(IntArrayPacket entry)
    {
        // Pre-increment, then wrap: with capacity 4 the cursor goes -1, 0, 1, 2, 3, 0, overwriting
        // the oldest entry. A Settings capacity of 0 makes the modulo throw ArithmeticException.
        textCursor = ++textCursor % textCapacity;
        textEntries[textCursor] = entry;
    }

    public static synchronized IntArrayPacket getTextEntry(int id)
    {
        IntArrayPacket entry = null;

        int index = findIndex(id, textEntries);
        if (index != -1)
        {
            entry = textEntries[index];
        }

        return entry;
    }

    /**
     * Nulls the slot but leaves the cursor, so the slot is refilled only when the cursor comes
     * round to it.
     */
    public static synchronized void removeGlyphEntry(BaseResponse entry)
    {
        int index = findIndex(entry.id, glyphEntries);
        if (index != -1)
        {
            glyphEntries[index] = null;
        }
    }

    public static synchronized void addGlyphEntry(BaseResponse entry)
    {
        glyphCursor = ++glyphCursor % glyphCapacity;
        glyphEntries[glyphCursor] = entry;
    }

    public static synchronized BaseResponse getGlyphEntry(int id)
    {
        BaseResponse entry = null;

        int index = findIndex(id, glyphEntries);
        if (index != -1)
        {
            entry = glyphEntries[index];
        }

        return entry;
    }

    /**
     * ClientStats.bytesRead tracks the total getSize2 of the entries in this ring. The overwritten
     * entry's size is taken off before the new one's is added, so replacing a 300 with a 500
     * raises it by 200.
     */
    public static synchronized void addRawEntry(TileImagePacket entry)
    {
        rawCursor = ++rawCursor % rawCapacity;
        TileImagePacket current = rawEntries[rawCursor];
        if (current != null)
        {
            ClientStats.bytesRead -= current.getSize2();
        }
        rawEntries[rawCursor] = entry;
        ClientStats.bytesRead += entry.getSize2();
    }

    public static synchronized TileImagePacket getRawEntry(int id)
    {
        TileImagePacket entry = null;

        int index = findIndex(id, rawEntries);
        if (index != -1)
        {
            entry = rawEntries[index];
        }

        return entry;
    }

    public static synchronized void addCacheEntry(CompositePacket entry)
    {
        glyphCursorC = ++glyphCursorC % glyphCapacityC;
        glyphEntriesC[glyphCursorC] = entry;
    }

    public static synchronized CompositePacket getCacheEntry(int id)
    {
        CompositePacket entry = null;

        int index = findIndex(id, glyphEntriesC);
        if (index != -1)
        {
            entry = glyphEntriesC[index];
        }

        return entry;
    }

    public static synchronized void removeCacheEntry(int id)
    {
        int index = findIndex(id, glyphEntriesC);
        if (index != -1)
        {
            glyphEntriesC[index] = null;
        }
    }

    /**
     * Stores a packet loaded from the persistent store under its packet id and returns
     * GlyphCache's result.
     */
    public static synchronized boolean putRawPacket(int packetId, PUPRawPacket packet)
    {
        return entryStore.addPacket(packetId, packet);
    }

    public static synchronized Glyph getGlyph(int id)
    {
        return entryStore.getGlyph(id);
    }

    public static synchronized Glyph putGlyph(Glyph glyph, int offset)
    {
        return entryStore.initGlyph(glyph, offset);
    }

    /**
     * Linear scan that returns the first slot whose getId matches, or -1. If an id was added
     * twice, the lower slot wins, which is not necessarily the newer entry.
     */
    private static synchronized int findIndex(int id, Cacheable[] entries)
    {
        int index = -1;
        if (entries != null)
        {
            for (int i = 0; i < entries.length; i++)
            {
                if (entries[i] != null)
                {
                    if (entries[i].getId() == id)
                    {
                        index = i;
                        break;
                    }
                }
            }
        }
        return index;
    }

    private static Class loadClass(String className)
    {
        Class loadedClass = null;
        try
        {
            loadedClass = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return loadedClass; //NOPMD
    }
}

package net.belralia.client.caching;

import net.belralia.client.Glyph;
import net.belralia.client.GameConfig;
import net.belralia.client.MemoryStats;
import net.belralia.client.PacketSegment;
import net.belralia.client.PupBundle;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;

public class ResourceCache {
    private static int segmentCursor;
    private static int segmentCapacity;
    private static PacketSegment[] segments;
    private static int packetCursor;
    private static int packetCapacity;
    private static PayloadPacket[] packets;
    private static int spriteCursor;
    private static int spriteCapacity;
    private static PupBundle[] sprites;
    private static int objectCursor;
    private static int objectCapacity;
    private static DictionaryPacket[] objects;
    private static GlyphCache store;
    private static Class loadedClass;

    private ResourceCache() {
    }

    public static void initCaches() {
        segmentCursor = -1;
        segmentCapacity = GameConfig.maxRetryDelay;

        segments = new PacketSegment[segmentCapacity];

        packetCursor = -1;
        packetCapacity = GameConfig.maxPlayers;

        packets = new PayloadPacket[packetCapacity];

        spriteCursor = -1;
        spriteCapacity = GameConfig.pollIntervalMs;

        sprites = new PupBundle[spriteCapacity];

        objectCursor = -1;
        objectCapacity = GameConfig.minRetryDelay;

        objects = new DictionaryPacket[objectCapacity];

        store = new GlyphCache();
    }

    public static final synchronized void flushAll() {
        store.clear();
        clearPackets();
        clearSegmentsAndSprites();
    }

    public static final synchronized void flushStore() {
        store.clear();
    }

    public static final synchronized void clearPackets() {
        packetCursor = -1;

        for (int index = 0; index < packetCapacity; index++) {
            packets[index] = null;
        }

        System.gc();
    }

    public static final synchronized void clearSegmentsAndSprites() {
        objectCursor = -1;

        for (int index = 0; index < objectCapacity; index++) {
            objects[index] = null;
        }

        segmentCursor = -1;

        for (int index = 0; index < segmentCapacity; index++) {
            segments[index] = null;
        }

        spriteCursor = -1;

        for (int index = 0; index < spriteCapacity; index++) {
            sprites[index] = null;
        }

        System.gc();
    }

    public static final synchronized void clearArrays() {
        clearPackets();
        clearSegmentsAndSprites();
    }

    public static synchronized Class getSelfClass() {
        if (loadedClass == null) {
            loadedClass = loadClass("net.belralia.client.caching.ResourceCache");
        }

        return loadedClass;
    }

    public static synchronized int getStoreSize() {
        return store.getCount();
    }

    public static synchronized boolean storePacket(int index, PUPRawPacket packet) {
        return store.putPacket(index, packet);
    }

    public static synchronized Glyph getGlyph(int index) {
        return store.getGlyph(index);
    }

    public static synchronized Glyph putGlyph(Glyph glyph, int index) {
        return store.acquireGlyph(glyph, index);
    }

    public static synchronized boolean isReady() {
        return store.hasGap();
    }

    public static synchronized int getTotal() {
        return store.getLowIndex();
    }

    public static synchronized void evict(int index) {
        store.setLowIndex(index);
    }

    public static synchronized int getUsage() {
        return store.getHighIndex();
    }

    public static synchronized PUPRawPacket getRawPacket(int index) {
        return store.getPacket(index);
    }

    public static synchronized int getCapacity() {
        return store.getGap();
    }

    public static synchronized void addObject(DictionaryPacket object) {
        objectCursor = ++objectCursor % objectCapacity;

        objects[objectCursor] = object;
    }

    public static synchronized DictionaryPacket getObject(int id) {
        DictionaryPacket object = null;
        int slot;

        if ((slot = indexOf(id, objects)) != -1) {
            object = objects[slot];
        }

        return object;
    }

    public static synchronized void removeObject(int id) {
        int slot;
        if ((slot = indexOf(id, objects)) != -1) {
            objects[slot] = null;
        }
    }

    public static synchronized void removeSprite(PupBundle sprite) {
        int slot;
        if ((slot = indexOf(sprite.pupId, sprites)) != -1) {
            sprites[slot] = null;
        }
    }

    public static synchronized void addSprite(PupBundle sprite) {
        spriteCursor = ++spriteCursor % spriteCapacity;

        sprites[spriteCursor] = sprite;
    }

    public static synchronized PupBundle getSprite(int id) {
        PupBundle sprite = null;
        int slot;

        if ((slot = indexOf(id, sprites)) != -1) {
            sprite = sprites[slot];
        }

        return sprite;
    }

    public static synchronized void addPacket(PayloadPacket packet) {
        packetCursor = ++packetCursor % packetCapacity;
        PayloadPacket oldPacket;

        if ((oldPacket = packets[packetCursor]) != null) {
            MemoryStats.cachedBytes -= oldPacket.getSize();
        }

        packets[packetCursor] = packet;
        MemoryStats.cachedBytes += packet.getSize();
    }

    public static synchronized PayloadPacket findPacket(int id) {
        PayloadPacket packet = null;
        int slot;

        if ((slot = indexOf(id, packets)) != -1) {
            packet = packets[slot];
        }

        return packet;
    }

    public static synchronized void addSegment(PacketSegment segment) {
        segmentCursor = ++segmentCursor % segmentCapacity;

        segments[segmentCursor] = segment;
    }

    // Expired segments are dropped from the cache and reported as missing.
    public static synchronized PacketSegment takeSegment(int id) {
        PacketSegment segment = null;
        int slot;

        if ((slot = indexOf(id, segments)) != -1 && (segment = segments[slot]).flagD) {
            segments[slot] = null;
            segment = null;
        }

        return segment;
    }

    public static synchronized void removeSegment(int id) {
        int slot;

        if ((slot = indexOf(id, segments)) != -1) {
            segments[slot] = null;
        }
    }

    private static synchronized int indexOf(int id, CacheItem[] items) {
        int result = -1;

        if (items != null) {
            for (int index = 0; index < items.length; index++) {
                if (items[index] != null) {
                    if (items[index].getId() == id) {
                        return index;
                    }
                }
            }

            return result;
        } else {
            return result;
        }
    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}

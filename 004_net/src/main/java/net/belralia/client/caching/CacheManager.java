/*
 * Holds process-wide object pools and a few shared protocol objects behind static accessors.
 * init() builds each ObjectPool2 from a count, several taken from ConfigSettings and the rest the
 * literals 1, 2, 5 and 10, and creates one instance of each shared packet type. Each getX acquires
 * from one pool and casts the result, and the matching setX hands the object back to that same
 * pool. clearAll empties the pools and resets part of the shared packet state. The get, set and
 * clear methods are static synchronized, so they all take the CacheManager class lock and never
 * interleave.
 */
package net.belralia.client.caching;

import net.belralia.client.ConfigSettings;
import net.belralia.client.ObjectPool2;

/**
 * Final with a private constructor, so it is used only through its static members and cannot be
 * instantiated or subclassed from outside.
 */
public final class CacheManager {

    /**
     * Pool fields stay null until init() runs, so any get, set or clearAll call made before then
     * throws NullPointerException.
     */
    private static ObjectPool2 uberIntArrayPool;
    private static ObjectPool2 glyphPool;
    private static ObjectPool2 byteBufPool;
    private static ObjectPool2 pupGlyphPacketPool;
    private static ObjectPool2 pupGlyphSeqPacketPool;
    private static ObjectPool2 byteArrayPool;
    private static ObjectPool2 rectanglePool;
    private static ObjectPool2 pupCommsPacketPool;
    private static ObjectPool2 navigationEventPool;
    private static ObjectPool2 areaPool;

    /**
     * Public mutable singletons created by init(); resetAll resets some of them in place instead
     * of replacing them, so references that callers hold keep pointing at the live instances.
     */
    public static net.belralia.client.comms.protocol.pup.RectanglePacket pupPacketFactory;
    public static net.belralia.client.comms.protocol.pup.ImageSequencePacket pupStateHolder;
    public static net.belralia.client.comms.protocol.pup.BackstackPacket pupPacketPool;
    public static net.belralia.shared.BufferException protocolHandler;
    public static net.belralia.client.comms.protocol.pup.GeometryPacket pupSequenceCache;
    public static net.belralia.client.comms.protocol.pup.GlyphAttributesPacket pupDeltaCache;

    private CacheManager() {
    }

    /**
     *  Initialize fixed capacity caches
     */
    public static void init() {
        // The third argument is 2 for every pool, and the element class is passed as a fully
        // qualified name string rather than as a Class object.
        glyphPool = new ObjectPool2(ConfigSettings.micro, "net.belralia.client.Glyph", 2);

        uberIntArrayPool = new ObjectPool2(ConfigSettings.auxLimit, "net.belralia.client.caching.UberIntArray", 2);

        byteBufPool = new ObjectPool2(ConfigSettings.concurrencyCap, "net.belralia.shared.ByteBuf", 2);

        pupGlyphPacketPool = new ObjectPool2(ConfigSettings.tiny, "net.belralia.client.comms.protocol.pup.PUPGlyphPacket", 2);

        pupGlyphSeqPacketPool = new ObjectPool2(ConfigSettings.intermediate, "net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket", 2);

        byteArrayPool = new ObjectPool2(ConfigSettings.concurrencyThreshold, "net.belralia.client.caching.ByteArray", 2);

        // From here on the pool counts are literals rather than ConfigSettings values.
        rectanglePool = new ObjectPool2(5, "net.belralia.client.Rectangle", 2);

        pupCommsPacketPool = new ObjectPool2(1, "net.belralia.client.comms.PUPCommsPacket", 2);

        navigationEventPool = new ObjectPool2(2, "net.belralia.client.NavigationEvent", 2);

        areaPool = new ObjectPool2(10, "net.belralia.client.Area", 2);

        // None of the shared instances is pooled; each exists once per init() call, and calling
        // init() again replaces all of them.
        pupPacketFactory = new net.belralia.client.comms.protocol.pup.RectanglePacket();

        pupStateHolder = new net.belralia.client.comms.protocol.pup.ImageSequencePacket();

        pupPacketPool = new net.belralia.client.comms.protocol.pup.BackstackPacket();

        pupSequenceCache = new net.belralia.client.comms.protocol.pup.GeometryPacket();

        pupDeltaCache = new net.belralia.client.comms.protocol.pup.GlyphAttributesPacket();

        protocolHandler = new net.belralia.shared.BufferException();

    }

    /**
     * Only delegates to resetAll; Java monitors are reentrant, so taking the same class lock a
     * second time inside resetAll does not deadlock.
     */
    public static final synchronized void clearAll() {

        resetAll();
    }

    /**
     * Returns whatever the pool's acquire yields, cast to UberIntArray, so an object of another
     * type in that pool would raise ClassCastException here. Pair each get with the matching set
     * so the object goes back to the pool it came from.
     */
    public static synchronized net.belralia.client.caching.UberIntArray getUberIntArray() {

        return (net.belralia.client.caching.UberIntArray) uberIntArrayPool.acquire();
    }

    public static synchronized void setUberIntArray(net.belralia.client.caching.UberIntArray elementData) {

        uberIntArrayPool.release(elementData);
    }

    /**
     * Same acquire-and-cast pattern as the other getters, written with a temporary local that
     * starts as null.
     */
    public static synchronized net.belralia.client.comms.PUPCommsPacket getPupCommsPacket() {
        net.belralia.client.comms.PUPCommsPacket pupCommsPacket = null;

        pupCommsPacket = (net.belralia.client.comms.PUPCommsPacket) pupCommsPacketPool.acquire();

        return pupCommsPacket;
    }

    /**
     * Releases into the pool whose count argument is 1.
     */
    public static synchronized void setPupCommsPacket(net.belralia.client.comms.PUPCommsPacket elementData) {

        pupCommsPacketPool.release(elementData);
    }

    public static synchronized net.belralia.client.NavigationEvent getNavigationEvent() {

        return (net.belralia.client.NavigationEvent) navigationEventPool.acquire();
    }

    public static synchronized void setNavigationEvent(net.belralia.client.NavigationEvent elementData) {

        navigationEventPool.release(elementData);
    }

    public static synchronized net.belralia.client.Rectangle getRectangle() {

        return (net.belralia.client.Rectangle) rectanglePool.acquire();
    }

    public static synchronized void setRectangle(net.belralia.client.Rectangle elementData) {

        rectanglePool.release(elementData);
    }

    public static synchronized net.belralia.client.caching.ByteArray getByteArray() {

        return (net.belralia.client.caching.ByteArray) byteArrayPool.acquire();
    }

    public static synchronized void setByteArray(net.belralia.client.caching.ByteArray elementData) {

        byteArrayPool.release(elementData);
    }

    public static synchronized net.belralia.client.Glyph getGlyph() {

        return (net.belralia.client.Glyph) glyphPool.acquire();
    }

    public static synchronized void setGlyph(net.belralia.client.Glyph elementData) {

        glyphPool.release(elementData);
    }

    public static synchronized net.belralia.shared.ByteBuf getByteBuf() {

        return (net.belralia.shared.ByteBuf) byteBufPool.acquire();
    }

    public static synchronized void setByteBuf(net.belralia.shared.ByteBuf elementData) {

        byteBufPool.release(elementData);
    }

    public static synchronized net.belralia.client.comms.protocol.pup.PUPGlyphPacket getPupGlyphPacket() {

        return (net.belralia.client.comms.protocol.pup.PUPGlyphPacket) pupGlyphPacketPool.acquire();
    }

    public static synchronized void setPupGlyphPacket(net.belralia.client.comms.protocol.pup.PUPGlyphPacket elementData) {

        pupGlyphPacketPool.release(elementData);
    }

    public static synchronized net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket getPupGlyphSeqPacket() {

        return (net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket) pupGlyphSeqPacketPool.acquire();
    }

    public static synchronized void setPupGlyphSeqPacket(net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket elementData) {

        pupGlyphSeqPacketPool.release(elementData);
    }

    /**
     * Clears each pool and resets several shared packet objects in place; it is private and
     * reached only through clearAll.
     */
    private static final synchronized void resetAll() {

        glyphPool.clear();

        uberIntArrayPool.clear();

        byteBufPool.clear();

        pupGlyphPacketPool.clear();

        pupGlyphSeqPacketPool.clear();

        pupPacketFactory.reset();

        // No reset call is made on this instance; only its payload field is dropped to null.
        pupStateHolder.payload = null;

        byteArrayPool.clear();

        rectanglePool.clear();

        pupCommsPacketPool.clear();

        // For this packet the reset goes to its stack field rather than to the packet itself.
        pupPacketPool.stack.reset();

        areaPool.clear();

        navigationEventPool.clear();

        pupSequenceCache.reset();

    }
}

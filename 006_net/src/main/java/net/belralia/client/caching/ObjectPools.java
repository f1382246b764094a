/*
 * Gathers the client's static object pools and a few shared protocol objects behind one
 * class-level lock. initPools must run before any getter, release method, reset or release,
 * because every pool and shared object is null until then. Callers borrow an object with a get
 * method and hand the same object back through the matching release method, as GlyphCache does for
 * byte buffers and glyph packets. reset and release both clear every pool and return the shared
 * session queue, registry, glyph state and buffer factory to an empty state.
 */
package net.belralia.client.caching;

import net.belralia.client.CacheConstants;
import net.belralia.client.Glyph;
import net.belralia.client.NavigationEvent;
import net.belralia.client.ObjectPool;
import net.belralia.client.Rectangle;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.client.comms.protocol.pup.PUPBufferFactory;
import net.belralia.client.comms.protocol.pup.PUPDataHolder;
import net.belralia.client.comms.protocol.pup.PUPGlobals;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPRegistry;
import net.belralia.client.comms.protocol.pup.PUPSession;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.CacheException;

public final class ObjectPools {
    /**
     * Created by initPools and shared across the client; clear empties its packet queue but keeps
     * the same instance.
     */
    public static PUPSession sharedPupSession;
    public static PUPBufferFactory sharedPupIndex;
    private static ObjectPool rectanglePool;
    private static ObjectPool byteArrayPool;
    private static ObjectPool glyphPool;
    private static ObjectPool uberIntArrayPool;
    private static ObjectPool navigationEventPool;
    private static ObjectPool byteBufPool;
    private static ObjectPool areaPool;
    private static ObjectPool glyphPacketPool;
    private static ObjectPool glyphSeqPacketPool;
    private static ObjectPool commsPacketPool;
    /**
     * sharedPupData and sharedError are created once by initPools, and clear never touches them.
     */
    public static PUPGlobals sharedGlyphState;
    public static PUPRegistry sharedPupState;
    public static PUPDataHolder sharedPupData;
    public static CacheException sharedError;

    private ObjectPools() {
    }

    /**
     * Each pool receives its element class as a fully qualified name string, so the compiler does
     * not catch a rename or move of those classes here. Six pool sizes come from CacheConstants,
     * so those fields must already hold the intended values, while the other four pools use fixed
     * sizes. Calling this again replaces every pool and shared object with a new instance.
     */
    public static void initPools() {
        glyphPool = new ObjectPool(CacheConstants.glyphPoolSize, "net.belralia.client.Glyph", 2);
        uberIntArrayPool = new ObjectPool(CacheConstants.uberIntArrayPoolSize, "net.belralia.client.caching.UberIntArray", 2);
        byteBufPool = new ObjectPool(CacheConstants.byteBufPoolSize, "net.belralia.shared.ByteBuf", 2);
        glyphPacketPool = new ObjectPool(CacheConstants.glyphPacketPoolSize, "net.belralia.client.comms.protocol.pup.PUPGlyphPacket", 2);
        glyphSeqPacketPool = new ObjectPool(CacheConstants.glyphSeqPacketPoolSize, "net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket", 2);
        byteArrayPool = new ObjectPool(CacheConstants.byteArrayPoolSize, "net.belralia.client.caching.ByteArray", 2);
        rectanglePool = new ObjectPool(5, "net.belralia.client.Rectangle", 2);
        commsPacketPool = new ObjectPool(1, "net.belralia.client.comms.PUPCommsPacket", 2);
        navigationEventPool = new ObjectPool(2, "net.belralia.client.NavigationEvent", 2);
        areaPool = new ObjectPool(10, "net.belralia.client.Area", 2);
        sharedGlyphState = new PUPGlobals();
        sharedPupState = new PUPRegistry();
        sharedPupSession = new PUPSession();
        sharedPupIndex = new PUPBufferFactory();
        sharedPupData = new PUPDataHolder();
        sharedError = new CacheException();
    }

    public static final synchronized void reset() {
        clear();
    }

    public static final synchronized void release() {
        clear();
    }

    /**
     * All borrow and return methods synchronize on ObjectPools.class, so they never run at the
     * same time as each other or as clear.
     */
    public static synchronized UberIntArray getUberIntArray() {
        return (UberIntArray) uberIntArrayPool.acquire();
    }

    public static synchronized void releaseUberIntArray(UberIntArray uberIntArray) {
        uberIntArrayPool.release(uberIntArray);
    }

    public static synchronized PUPCommsPacket getCommsPacket() {
        return (PUPCommsPacket) commsPacketPool.acquire();
    }

    public static synchronized void releaseCommsPacket(PUPCommsPacket commsPacket) {
        commsPacketPool.release(commsPacket);
    }

    public static synchronized NavigationEvent getNavigationEvent() {
        return (NavigationEvent) navigationEventPool.acquire();
    }

    public static synchronized void releaseNavigationEvent(NavigationEvent navigationEvent) {
        navigationEventPool.release(navigationEvent);
    }

    public static synchronized Rectangle getRectangle() {
        return (Rectangle) rectanglePool.acquire();
    }

    public static synchronized void releaseRectangle(Rectangle rectangle) {
        rectanglePool.release(rectangle);
    }

    public static synchronized ByteArray getByteArray() {
        return (ByteArray) byteArrayPool.acquire();
    }

    public static synchronized void releaseByteArray(ByteArray byteArray) {
        byteArrayPool.release(byteArray);
    }

    public static synchronized Glyph getGlyph() {
        return (Glyph) glyphPool.acquire();
    }

    public static synchronized void releaseGlyph(Glyph glyph) {
        glyphPool.release(glyph);
    }

    public static synchronized ByteBuf getByteBuf() {
        return (ByteBuf) byteBufPool.acquire();
    }

    public static synchronized void releaseByteBuf(ByteBuf byteBuf) {
        byteBufPool.release(byteBuf);
    }

    public static synchronized PUPGlyphPacket getGlyphPacket() {
        return (PUPGlyphPacket) glyphPacketPool.acquire();
    }

    public static synchronized void releaseGlyphPacket(PUPGlyphPacket pUPGlyphPacket) {
        glyphPacketPool.release(pUPGlyphPacket);
    }

    public static synchronized PUPGlyphSeqPacket getGlyphSeqPacket() {
        return (PUPGlyphSeqPacket) glyphSeqPacketPool.acquire();
    }

    public static synchronized void releaseGlyphSeqPacket(PUPGlyphSeqPacket pUPGlyphSeqPacket) {
        glyphSeqPacketPool.release(pUPGlyphSeqPacket);
    }

    /**
     * Resets all ten pools; the registry only loses its current entry, and the session keeps its
     * object but empties its queue.
     */
    private static final synchronized void clear() {
        glyphPool.reset();
        uberIntArrayPool.reset();
        byteBufPool.reset();
        glyphPacketPool.reset();
        glyphSeqPacketPool.reset();
        sharedGlyphState.reset();
        sharedPupState.current = null;
        byteArrayPool.reset();
        rectanglePool.reset();
        commsPacketPool.reset();
        sharedPupSession.packetQueue.clear();
        areaPool.reset();
        navigationEventPool.reset();
        sharedPupIndex.reset();
    }
}

/*
 * Holds process-wide object pools for glyphs, int arrays, byte buffers, byte arrays, glyph
 * packets, rectangles, comms packets and navigation events, plus a few shared protocol packet
 * singletons. init must run before any accessor, since every pool field stays null until then.
 * Every accessor is static synchronized, so all pools share one lock on the class. reset and
 * resetAll both empty every pool and clear state on most of the singletons.
 */
package net.belralia.client.caching;

import net.belralia.client.GameConfig;
import net.belralia.client.Glyph;
import net.belralia.client.NavigationEvent;
import net.belralia.client.ObjectPool;
import net.belralia.client.Rectangle;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.client.comms.protocol.pup.BackstackPacket;
import net.belralia.client.comms.protocol.pup.GeometryPacket;
import net.belralia.client.comms.protocol.pup.GlyphAttributesPacket;
import net.belralia.client.comms.protocol.pup.ImageSequencePacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket;
import net.belralia.client.comms.protocol.pup.RectanglePacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class PoolRegistry {
    /**
     * Null until init runs.
     */
    private static ObjectPool glyphPool;
    private static ObjectPool intArrayPool;
    private static ObjectPool bufferPool;
    private static ObjectPool glyphPacketPool;
    private static ObjectPool glyphSeqPool;
    private static ObjectPool byteArrayPool;
    private static ObjectPool rectanglePool;
    private static ObjectPool commsPool;
    private static ObjectPool eventPool;
    private static ObjectPool areaPool;

    public static RectanglePacket rectanglePacket;
    public static ImageSequencePacket imageSequencePacket;
    public static BackstackPacket backstack;
    public static ProtocolException protocolError;
    public static GeometryPacket geometry;
    public static GlyphAttributesPacket glyphAttributes;

    private PoolRegistry() {
    }

    public static void init() {
        // Each pool gets a size, a fully qualified class name and the value 2. Each name matches
        // the type its accessor casts to, so the two must change together.
        glyphPool = new ObjectPool(GameConfig.threadPoolSize, "net.belralia.client.Glyph", 2);
        intArrayPool = new ObjectPool(GameConfig.workerCount, "net.belralia.client.caching.UberIntArray", 2);
        bufferPool = new ObjectPool(GameConfig.retryDelayFactor, "net.belralia.shared.ByteBuf", 2);
        glyphPacketPool = new ObjectPool(GameConfig.defaultLevel, "net.belralia.client.comms.protocol.pup.PUPGlyphPacket", 2);
        glyphSeqPool = new ObjectPool(GameConfig.defaultMode, "net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket", 2);
        byteArrayPool = new ObjectPool(GameConfig.backoffFactor, "net.belralia.client.caching.ByteArray", 2);
        rectanglePool = new ObjectPool(5, "net.belralia.client.Rectangle", 2);
        commsPool = new ObjectPool(1, "net.belralia.client.comms.PUPCommsPacket", 2);
        eventPool = new ObjectPool(2, "net.belralia.client.NavigationEvent", 2);
        areaPool = new ObjectPool(10, "net.belralia.client.Area", 2);

        // Single shared instances that are reused rather than pooled; clearPools resets four of
        // them.
        rectanglePacket = new RectanglePacket();
        imageSequencePacket = new ImageSequencePacket();
        backstack = new BackstackPacket();
        geometry = new GeometryPacket();
        glyphAttributes = new GlyphAttributesPacket();
        protocolError = new ProtocolException();
    }

    /**
     * Same effect as resetAll; both delegate to clearPools under the class lock.
     */
    public static final synchronized void reset() {
        clearPools();
    }

    public static final synchronized void resetAll() {
        clearPools();
    }

    /**
     * Typed wrappers over the pools; the parameter types keep each object going back to the pool
     * of its own type.
     */
    public static synchronized UberIntArray obtainIntArray() {
        return (UberIntArray) intArrayPool.acquire();
    }

    public static synchronized void releaseIntArray(UberIntArray array) {
        intArrayPool.release(array);
    }

    public static synchronized PUPCommsPacket obtainCommsPacket() {
        return (PUPCommsPacket) commsPool.acquire();
    }

    public static synchronized void releaseCommsPacket(PUPCommsPacket packet) {
        commsPool.release(packet);
    }

    public static synchronized NavigationEvent obtainEvent() {
        return (NavigationEvent) eventPool.acquire();
    }

    public static synchronized void releaseEvent(NavigationEvent event) {
        eventPool.release(event);
    }

    public static synchronized Rectangle getRectangle() {
        return (Rectangle) rectanglePool.acquire();
    }

    public static synchronized void release(Rectangle rect) {
        rectanglePool.release(rect);
    }

    public static synchronized ByteArray obtainByteArray() {
        return (ByteArray) byteArrayPool.acquire();
    }

    public static synchronized void releaseByteArray(ByteArray array) {
        byteArrayPool.release(array);
    }

    public static synchronized Glyph acquireGlyph() {
        return (Glyph) glyphPool.acquire();
    }

    public static synchronized void releaseGlyph(Glyph glyph) {
        glyphPool.release(glyph);
    }

    /**
     * GlyphCache.getGlyph borrows a buffer here and returns it in a finally block.
     */
    public static synchronized ByteBuf acquireBuffer() {
        return (ByteBuf) bufferPool.acquire();
    }

    public static synchronized void releaseBuffer(ByteBuf buffer) {
        bufferPool.release(buffer);
    }

    public static synchronized PUPGlyphPacket obtainGlyphPacket() {
        return (PUPGlyphPacket) glyphPacketPool.acquire();
    }

    /**
     * GlyphCache.getGlyph hands decoded glyph packets back here after unpacking them.
     */
    public static synchronized void releaseGlyphPacket(PUPGlyphPacket packet) {
        glyphPacketPool.release(packet);
    }

    public static synchronized PUPGlyphSeqPacket obtainGlyphSeqPacket() {
        return (PUPGlyphSeqPacket) glyphSeqPool.acquire();
    }

    public static synchronized void releaseGlyphSeqPacket(PUPGlyphSeqPacket packet) {
        glyphSeqPool.release(packet);
    }

    /**
     * Releases all ten pools and clears state on the rectangle, image sequence, backstack and
     * geometry singletons. glyphAttributes and protocolError are left as they are.
     */
    private static final synchronized void clearPools() {
        glyphPool.releaseAll();
        intArrayPool.releaseAll();
        bufferPool.releaseAll();
        glyphPacketPool.releaseAll();
        glyphSeqPool.releaseAll();
        rectanglePacket.reset();
        imageSequencePacket.data = null;
        byteArrayPool.releaseAll();
        rectanglePool.releaseAll();
        commsPool.releaseAll();
        backstack.stack.clear();
        areaPool.releaseAll();
        eventPool.releaseAll();
        geometry.reset();
    }
}

/*
 * Static registry of object pools and shared protocol codec instances used across the client.
 * initPools must run before any obtain, release, flush or clear call, because it creates every
 * pool and codec those methods dereference. Each obtain method casts the pool's object to the
 * requested type and each release hands one back. All of them are synchronized on the class, so
 * pool access is serialized. flushPools and clearPools have the same effect: each resets all ten
 * pools along with the codec, reader, writer and frame-reader state.
 */
package net.belralia.client.caching;

import net.belralia.client.ClientSettings;
import net.belralia.client.Glyph;
import net.belralia.client.NavigationEvent;
import net.belralia.client.ObjectPool;
import net.belralia.client.Rectangle;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.client.comms.protocol.pup.PUPDecoder;
import net.belralia.client.comms.protocol.pup.PUPFrameReader;
import net.belralia.client.comms.protocol.pup.PUPGlyphCodec;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPReader;
import net.belralia.client.comms.protocol.pup.PUPWriter;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;

public final class CacheRegistry {

    private static ObjectPool glyphPool;
    private static ObjectPool uberIntArrayPool;
    private static ObjectPool byteBufPool;
    private static ObjectPool pupGlyphPacketPool;
    private static ObjectPool pupGlyphSeqPacketPool;
    private static ObjectPool byteArrayPool;
    private static ObjectPool rectanglePool;
    private static ObjectPool commsPacketPool;
    private static ObjectPool navigationEventPool;
    /**
     * Has no obtain or release method in this class; it is only created and reset here.
     */
    private static ObjectPool areaPool;

    // object codecs
    public static PUPGlyphCodec pupGlyphCodec;
    public static PUPReader pupReader;
    public static PUPWriter pupWriter;
    /**
     * initPools creates it empty; nothing in this class reads or changes it afterwards.
     */
    public static ClientException pendingError;
    public static PUPFrameReader pupFrameReader;
    public static PUPDecoder pupDecoder;

    private CacheRegistry() {

    }

    /**
     * Pool sizes for the glyph, int-array, byte buffer, glyph packet and byte array pools come
     * from ClientSettings, so those settings must be in place first. The rectangle, comms packet,
     * navigation event and area pools use fixed sizes of 5, 1, 2 and 10. Calling this again
     * replaces every pool and codec object.
     */
    public static void initPools() {
        // glyph pools
        glyphPool = new ObjectPool(ClientSettings.glyphPoolSize, "net.belralia.client.Glyph", 2);
        uberIntArrayPool = new ObjectPool(ClientSettings.uberIntArrayPoolSize, "net.belralia.client.caching.UberIntArray", 2);
        byteBufPool = new ObjectPool(ClientSettings.byteBufPoolSize, "net.belralia.shared.ByteBuf", 2);
        // packet pools
        pupGlyphPacketPool = new ObjectPool(ClientSettings.glyphPacketPoolSize, "net.belralia.client.comms.protocol.pup.PUPGlyphPacket", 2);
        pupGlyphSeqPacketPool = new ObjectPool(ClientSettings.glyphSeqPacketPoolSize, "net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket", 2);
        byteArrayPool = new ObjectPool(ClientSettings.byteArrayPoolSize, "net.belralia.client.caching.ByteArray", 2);
        // ui pools
        rectanglePool = new ObjectPool(5, "net.belralia.client.Rectangle", 2);
        commsPacketPool = new ObjectPool(1, "net.belralia.client.comms.PUPCommsPacket", 2);
        navigationEventPool = new ObjectPool(2, "net.belralia.client.NavigationEvent", 2);
        // area
        areaPool = new ObjectPool(10, "net.belralia.client.Area", 2);

        // init encoders
        pupGlyphCodec = new PUPGlyphCodec();
        pupReader = new PUPReader();
        pupWriter = new PUPWriter();
        pupFrameReader = new PUPFrameReader();
        pupDecoder = new PUPDecoder();

        // pending exception
        pendingError = new ClientException();
    }

    /**
     * Delegates to resetAllPools, exactly as clearPools does.
     */
    public static final synchronized void flushPools() {
        resetAllPools();
    }

    public static final synchronized void clearPools() {
        resetAllPools();
    }

    /**
     * The pooled object comes back cast to UberIntArray and is meant to be returned through
     * releaseUberIntArray.
     */
    public static synchronized UberIntArray obtainUberIntArray() {
        UberIntArray uia = null;
        uia = (UberIntArray) uberIntArrayPool.obtain();
        return uia;
    }

    public static synchronized void releaseUberIntArray(UberIntArray uia) {
        uberIntArrayPool.release(uia);
    }

    public static synchronized PUPCommsPacket obtainCommsPacket() {
        PUPCommsPacket cp = null;
        cp = (PUPCommsPacket) commsPacketPool.obtain();
        return cp;
    }

    public static synchronized void releaseCommsPacket(PUPCommsPacket cp) {
        commsPacketPool.release(cp);
    }

    public static synchronized NavigationEvent obtainNavigationEvent() {
        NavigationEvent ne = null;
        ne = (NavigationEvent) navigationEventPool.obtain();
        return ne;
    }

    public static synchronized void releaseNavigationEvent(NavigationEvent ne) {
        navigationEventPool.release(ne);
    }

    public static synchronized Rectangle obtainRectangle() {
        Rectangle r = null;
        r = (Rectangle) rectanglePool.obtain();
        return r;
    }

    public static synchronized void releaseRectangle(Rectangle r) {
        rectanglePool.release(r);
    }

    public static synchronized ByteArray obtainByteArray() {
        ByteArray ba = null;
        ba = (ByteArray) byteArrayPool.obtain();
        return ba;
    }

    public static synchronized void releaseByteArray(ByteArray byteArray) {
        byteArrayPool.release(byteArray);
    }

    /**
     * GlyphCache.fillGlyph takes glyphs from here to hand out copies.
     */
    public static synchronized Glyph obtainGlyph() {
        Glyph glyph = null;
        glyph = (Glyph) glyphPool.obtain();
        return glyph;
    }

    public static synchronized void releaseGlyph(Glyph glyph) {
        glyphPool.release(glyph);
    }

    /**
     * GlyphCache.uncompress borrows one buffer per glyph decode and returns it in a finally block.
     */
    public static synchronized ByteBuf obtainByteBuf() {
        ByteBuf byteBuf = null;
        byteBuf = (ByteBuf) byteBufPool.obtain();
        return byteBuf;
    }

    public static synchronized void releaseByteBuf(ByteBuf byteBuf) {
        byteBufPool.release(byteBuf);
    }

    /**
     * GlyphCache.get hands the glyph packets it parses back to this pool through
     * releasePupGlyphPacket after decoding.
     */
    public static synchronized PUPGlyphPacket obtainPupGlyphPacket() {
        PUPGlyphPacket pup = null;
        pup = (PUPGlyphPacket) pupGlyphPacketPool.obtain();

        return pup;
    }

    public static synchronized void releasePupGlyphPacket(PUPGlyphPacket pup) {
        pupGlyphPacketPool.release(pup);
    }

    public static synchronized PUPGlyphSeqPacket obtainPupGlyphSeqPacket() {
        PUPGlyphSeqPacket pup = null;
        pup = (PUPGlyphSeqPacket) pupGlyphSeqPacketPool.obtain();
        return pup;
    }

    public static synchronized void releasePupGlyphSeqPacket(PUPGlyphSeqPacket pup) {
        pupGlyphSeqPacketPool.release(pup);
    }

    /**
     * Besides resetting each pool, this drops the reader's current object and resets the writer's
     * output and the frame reader, so any partial read or write state is discarded.
     */
    private static final synchronized void resetAllPools() {
        // flush reusable objects
        glyphPool.reset();
        uberIntArrayPool.reset();
        byteBufPool.reset();
        pupGlyphPacketPool.reset();
        pupGlyphSeqPacketPool.reset();
        // clear codec state
        pupGlyphCodec.reset();
        pupReader.current = null;
        byteArrayPool.reset();
        rectanglePool.reset();
        commsPacketPool.reset();
        pupWriter.output.reset();
        areaPool.reset();
        navigationEventPool.reset();
        pupFrameReader.reset();
    }
}

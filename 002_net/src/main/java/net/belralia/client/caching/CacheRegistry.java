/*
 * Holds class-wide pools of reusable objects (glyphs, buffers, packets, rectangles) plus a few
 * shared packet and exception instances. initPools must run first, since every pool field starts
 * null; after that each get/release pair hands an object out of its pool and back into it. The
 * get, release and clearPools methods all synchronize on the class, so they never interleave.
 * clearPools empties every pool at once and resets the shared packets in place.
 */
package net.belralia.client.caching;

import net.belralia.client.Glyph;
import net.belralia.client.ObjectPool;
import net.belralia.client.Rectangle;
import net.belralia.client.Settings;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.client.comms.protocol.pup.PUPRectListPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtImgPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket;
import net.belralia.client.comms.protocol.pup.PupRecord;
import net.belralia.client.comms.protocol.pup.IntListPacket;
import net.belralia.shared.BitReadException;
import net.belralia.shared.ByteBuf;

public final class CacheRegistry
{
    private static ObjectPool glyphPool;
    private static ObjectPool uberIntArrayPool;
    private static ObjectPool byteBufPool;
    private static ObjectPool txtImgPacketPool;
    private static ObjectPool txtSeqPacketPool;
    private static ObjectPool byteArrayPool;
    private static ObjectPool rectanglePool;
    private static ObjectPool commsPacketPool;

    /**
     * These single instances are created by initPools and emptied by clearPools instead of being
     * pooled.
     */
    public static PUPRectListPacket pupPackets;
    public static PupRecord pupTextPackets;
    public static IntListPacket pupSequencer;

    /**
     * One exception object reused by PersistentCache.handleError, which sets its code and message
     * before throwing it, so every caller that catches it sees the same object.
     */
    public static BitReadException glyphStoreException;

    private CacheRegistry()
    {
    }

    public static void initPools()
    {
        // The first argument comes from Settings for most pools and is fixed at 5 and 1 for
        // rectangles and comms packets. Each class name string matches the type its get method
        // casts the acquired object to.
        glyphPool = new ObjectPool(Settings.requestLimitA, "net.belralia.client.Glyph", 2);
        uberIntArrayPool = new ObjectPool(Settings.requestLimitB, "net.belralia.client.caching.UberIntArray", 2);
        byteBufPool = new ObjectPool(Settings.requestLimitC, "net.belralia.shared.ByteBuf", 2);
        txtImgPacketPool = new ObjectPool(Settings.traceLevel, "net.belralia.client.comms.protocol.pup.PUPTxtImgPacket", 2);
        txtSeqPacketPool = new ObjectPool(Settings.logEnabled, "net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket", 2);
        byteArrayPool = new ObjectPool(Settings.requestLimitD, "net.belralia.client.caching.ByteArray", 2);
        rectanglePool = new ObjectPool(5, "net.belralia.client.Rectangle", 2);
        commsPacketPool = new ObjectPool(1, "net.belralia.client.comms.PUPCommsPacket", 2);

        // Each initPools call replaces these outright, so references taken before a second call
        // keep pointing at the old objects.
        pupPackets = new PUPRectListPacket();
        pupTextPackets = new PupRecord();
        pupSequencer = new IntListPacket();
        glyphStoreException = new BitReadException();
    }

    public static final synchronized void clearPools()
    {
        // these we can zap
        glyphPool.releaseAll();
        uberIntArrayPool.releaseAll();
        byteBufPool.releaseAll();
        txtImgPacketPool.releaseAll();
        txtSeqPacketPool.releaseAll();
        // Unlike the pools, the shared packets are reset in place: the rect list is reset, the
        // text record's data dropped and the sequencer's entries cleared.
        pupPackets.reset();
        pupTextPackets.data = null;
        byteArrayPool.releaseAll();
        rectanglePool.releaseAll();
        commsPacketPool.releaseAll();
        pupSequencer.entries.clear();
    }

    public static synchronized UberIntArray getUberIntArray()
    {
        // The acquired object is cast to the pool's element type; pair each get with the matching
        // release so the object goes back to its pool.
        return (UberIntArray)uberIntArrayPool.acquire();
    }

    public static synchronized void releaseUberIntArray(UberIntArray array)
    {
        uberIntArrayPool.release(array);
    }

    public static synchronized PUPCommsPacket getCommsPacket()
    {
        return (PUPCommsPacket)commsPacketPool.acquire();
    }

    public static synchronized void releaseCommsPacket(PUPCommsPacket array)
    {
        commsPacketPool.release(array);
    }

    public static synchronized Rectangle getRectangle()
    {
        return (Rectangle)rectanglePool.acquire();
    }

    public static synchronized void releaseRectangle(Rectangle rectangle)
    {
        rectanglePool.release(rectangle);
    }

    public static synchronized ByteArray getByteArray()
    {
        return (ByteArray)byteArrayPool.acquire();
    }

    public static synchronized void releaseByteArray(ByteArray array)
    {
        byteArrayPool.release(array);
    }

    public static synchronized Glyph getGlyph()
    {
        return (Glyph)glyphPool.acquire();
    }

    public static synchronized void releaseGlyph(Glyph ba)
    {
        glyphPool.release(ba);
    }

    /**
     * PersistentCache holds a ByteBuf from here only for one bit peek or one parse and releases it
     * right after.
     */
    public static synchronized ByteBuf getByteBuf()
    {
        return (ByteBuf)byteBufPool.acquire();
    }

    public static synchronized void releaseByteBuf(ByteBuf bb)
    {
        byteBufPool.release(bb);
    }

    public static synchronized PUPTxtImgPacket getTxtImgPacket()
    {
        return (PUPTxtImgPacket)txtImgPacketPool.acquire();
    }

    public static synchronized void releaseTxtImgPacket(PUPTxtImgPacket txtImg)
    {
        txtImgPacketPool.release(txtImg);
    }

    public static synchronized PUPTxtSeqPacket getTxtSeqPacket()
    {
        return (PUPTxtSeqPacket)txtSeqPacketPool.acquire();
    }

    public static synchronized void releaseTxtSeqPacket(PUPTxtSeqPacket txtSeq)
    {
        txtSeqPacketPool.release(txtSeq);
    }

}

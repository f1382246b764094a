/*
 * Holds one static object pool per reusable type, plus shared PUP protocol helpers and a single
 * shared ClientException, so the rest of the client borrows and returns objects through paired get
 * and recycle methods. initPools must run before any of them, because every field is null until
 * then. releasePools resets the pools and protocol helpers in place without creating new ones.
 * Every get and recycle method is synchronized on the class, so pool access from different threads
 * is serialized.
 */
package net.belralia.client.caching;

import net.belralia.client.Constants;
import net.belralia.client.Glyph;
import net.belralia.client.ObjectPool;
import net.belralia.client.Rectangle;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtImgPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket;
import net.belralia.client.comms.protocol.pup.PupDecoder;
import net.belralia.client.comms.protocol.pup.PupFactory;
import net.belralia.client.comms.protocol.pup.PupMessages;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;

//A class to control all object pools

public final class PoolManager {
    /**
     * An object taken from a pool by a get method returns to that same pool through the matching
     * recycle method.
     */
    private static ObjectPool glyphPool;

    private static ObjectPool uberIntPool;

    private static ObjectPool byteBufPool;

    private static ObjectPool txtImgPool;

    private static ObjectPool txtSeqPool;

    private static ObjectPool byteArrayPool;

    private static ObjectPool rectanglePool;

    private static ObjectPool commsPacketPool;

    private static ObjectPool areaPool;

    public static PupFactory pupFactory;

    public static PupDecoder pupDecoder;

    public static PupMessages pupMessages;

    //A shared error exception
    public static ClientException sharedError;

    /**
     * Private so the class is used only through its static members.
     */
    private PoolManager() {
        //Do nothing
    }

    /**
     * Calling this again replaces every pool and helper with new instances and drops whatever the
     * old pools held. Pooled classes are named by plain strings, which the compiler does not check
     * against the imported classes.
     */
    public static void initPools() {
        glyphPool = new ObjectPool(Constants.glyphPoolSize, "net.belralia.client.Glyph", 2);
        uberIntPool = new ObjectPool(Constants.uberIntPoolSize, "net.belralia.client.caching.UberIntArray", 2);
        byteBufPool = new ObjectPool(Constants.byteBufPoolSize, "net.belralia.shared.ByteBuf", 2);
        txtImgPool = new ObjectPool(Constants.txtImgPoolSize, "net.belralia.client.comms.protocol.pup.PUPTxtImgPacket", 2);
        txtSeqPool = new ObjectPool(Constants.txtSeqPoolSize, "net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket", 2);
        byteArrayPool = new ObjectPool(Constants.byteArrayPoolSize, "net.belralia.client.caching.ByteArray", 2);
        // These three pools have fixed sizes given here, unlike the pools above, whose sizes come
        // from Constants.
        rectanglePool = new ObjectPool(5, "net.belralia.client.Rectangle", 2);
        commsPacketPool = new ObjectPool(1, "net.belralia.client.comms.PUPCommsPacket", 2);
        areaPool = new ObjectPool(10, "net.belralia.client.Area", 2);

        pupFactory = new PupFactory();
        pupDecoder = new PupDecoder();
        pupMessages = new PupMessages();

        //Shared error
        sharedError = new ClientException();
    }

    /**
     * Synchronized on the class like the accessors, so it cannot interleave with a get or recycle.
     * The factory is reset, the decoder's current packet is cleared and the message list is
     * emptied, while the three helper objects themselves stay in place.
     */
    public static final synchronized void releasePools() {
        glyphPool.reset();
        uberIntPool.reset();
        byteBufPool.reset();
        txtImgPool.reset();
        txtSeqPool.reset();
        pupFactory.reset();
        pupDecoder.current = null;
        byteArrayPool.reset();
        rectanglePool.reset();
        commsPacketPool.reset();
        pupMessages.messages.clear();
        areaPool.reset();
    }

    /**
     * The casts here and below assume each pool holds only objects of the class named for it in
     * initPools.
     */
    public static synchronized UberIntArray getUberIntArray() {
        return (UberIntArray)uberIntPool.get();
    }

    public static synchronized void recycleUberIntArray(UberIntArray obj) {
        uberIntPool.recycle(obj);
    }

    public static synchronized PUPCommsPacket getCommsPacket() {
        PUPCommsPacket comms = (PUPCommsPacket)commsPacketPool.get();
        return comms;
    }

    public static synchronized void recycleCommsPacket(PUPCommsPacket obj) {
        commsPacketPool.recycle(obj);
    }

    public static synchronized Rectangle getRectangle() {
        return (Rectangle)rectanglePool.get();
    }

    public static synchronized void recycleRectangle(Rectangle obj) {
        rectanglePool.recycle(obj);
    }

    public static synchronized ByteArray getByteArray() {
        return (ByteArray)byteArrayPool.get();
    }

    public static synchronized void recycleByteArray(ByteArray obj) {
        byteArrayPool.recycle(obj);
    }

    public static synchronized Glyph getGlyph() {
        return (Glyph)glyphPool.get();
    }

    public static synchronized void recycleGlyph(Glyph obj) {
        glyphPool.recycle(obj);
    }

    public static synchronized ByteBuf getByteBuf() {
        return (ByteBuf)byteBufPool.get();
    }

    public static synchronized void recycleByteBuf(ByteBuf obj) {
        byteBufPool.recycle(obj);
    }

    public static synchronized PUPTxtImgPacket getTxtImgPacket() {
        return (PUPTxtImgPacket)txtImgPool.get();
    }

    public static synchronized void recycleTxtImgPacket(PUPTxtImgPacket obj) {
        txtImgPool.recycle(obj);
    }

    public static synchronized PUPTxtSeqPacket getTxtSeqPacket() {
        return (PUPTxtSeqPacket)txtSeqPool.get();
    }

    public static synchronized void recycleTxtSeqPacket(PUPTxtSeqPacket obj) {
        txtSeqPool.recycle(obj);
    }
}

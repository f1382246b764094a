/*
 * Keeps one static ObjectPool per pooled type, together with shared PUP factory, codec and
 * protocol instances. init builds all of them, sizing most pools from ClientConfig and naming each
 * pooled class by its full name, so it must run before any other method or the static fields are
 * still null. Each obtain method casts what its pool's acquire returns, and each release method
 * hands an object back to the same pool. clearPools resets every pool and the shared codec and
 * protocol state. Every method except init locks on the class.
 */
package net.belralia.client.caching;

import net.belralia.client.ClientConfig;
import net.belralia.client.Glyph;
import net.belralia.client.ObjectPool;
import net.belralia.client.Rectangle;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtImgPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket;
import net.belralia.client.comms.protocol.pup.PupDataPacket;
import net.belralia.client.comms.protocol.pup.PupFactory;
import net.belralia.client.comms.protocol.pup.PupProtocol;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;

public final class ObjectPools {
	private static ObjectPool glyphPool;
	private static ObjectPool uberIntArrayPool;
	private static ObjectPool byteBufPool;
	private static ObjectPool txtImgPacketPool;
	private static ObjectPool txtSeqPacketPool;
	private static ObjectPool byteArrayPool;
	private static ObjectPool rectanglePool;
	private static ObjectPool commsPacketPool;
	private static ObjectPool areaPool;
	public static PupFactory pupFactory;
	public static PupDataPacket pupCodec;
	public static PupProtocol pupProtocol;

	public static ClientException bufferFactory;

	private ObjectPools() {
	}

	public static void init() {
		// The first six pool sizes come from ClientConfig fields read at this moment. The last
		// three are fixed at 5, 1 and 10.
		glyphPool = new ObjectPool(ClientConfig.sendQueueA, "net.belralia.client.Glyph", 2);
		uberIntArrayPool = new ObjectPool(ClientConfig.sendQueueB, "net.belralia.client.caching.UberIntArray", 2);
		byteBufPool = new ObjectPool(ClientConfig.recvQueueA, "net.belralia.shared.ByteBuf", 2);
		txtImgPacketPool = new ObjectPool(ClientConfig.minLevel, "net.belralia.client.comms.protocol.pup.PUPTxtImgPacket", 2);
		txtSeqPacketPool = new ObjectPool(ClientConfig.minZoom, "net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket", 2);
		byteArrayPool = new ObjectPool(ClientConfig.recvQueueB, "net.belralia.client.caching.ByteArray", 2);
		rectanglePool = new ObjectPool(5, "net.belralia.client.Rectangle", 2);
		commsPacketPool = new ObjectPool(1, "net.belralia.client.comms.PUPCommsPacket", 2);
		areaPool = new ObjectPool(10, "net.belralia.client.Area", 2);
		pupFactory = new PupFactory();
		pupCodec = new PupDataPacket();
		pupProtocol = new PupProtocol();
		bufferFactory = new ClientException();
	}

	/**
	 * Shares the class lock with the obtain and release methods, so no acquire or release can
	 * interleave with the reset. Besides the pools, it drops the codec's payload and empties the
	 * protocol's buffer.
	 */
	public static final synchronized void clearPools() {
		glyphPool.reset();
		uberIntArrayPool.reset();
		byteBufPool.reset();
		txtImgPacketPool.reset();
		txtSeqPacketPool.reset();
		pupFactory.reset();
		pupCodec.payload = null;
		byteArrayPool.reset();
		rectanglePool.reset();
		commsPacketPool.reset();
		pupProtocol.buffer.clear();
		areaPool.reset();
	}

	public synchronized static UberIntArray obtainUberIntArray() {
		// acquire returns Object; the cast throws ClassCastException if the pool ever yields
		// another type.
		return (UberIntArray) uberIntArrayPool.acquire();
	}

	/**
	 * The array goes back to the pool it was taken from. Each release method below follows the
	 * same pairing with its obtain method.
	 */
	public synchronized static void releaseUberIntArray(UberIntArray array) {
		uberIntArrayPool.release(array);
	}

	public synchronized static PUPCommsPacket obtainCommsPacket() {
		// This pool was created with a size of 1 in init.
		PUPCommsPacket packet = (PUPCommsPacket) commsPacketPool.acquire();
		return packet;
	}

	public synchronized static void releaseCommsPacket(PUPCommsPacket packet) {
		commsPacketPool.release(packet);
	}

	public synchronized static Rectangle obtainRectangle() {
		return (Rectangle) rectanglePool.acquire();
	}

	public synchronized static void releaseRectangle(Rectangle rectangle) {
		rectanglePool.release(rectangle);
	}

	public synchronized static ByteArray obtainByteArray() {
		return (ByteArray) byteArrayPool.acquire();
	}

	public synchronized static void releaseByteArray(ByteArray array) {
		byteArrayPool.release(array);
	}

	public synchronized static Glyph obtainGlyph() {
		return (Glyph) glyphPool.acquire();
	}

	public synchronized static void releaseGlyph(Glyph glyph) {
		glyphPool.release(glyph);
	}

	public synchronized static ByteBuf obtainByteBuf() {
		return (ByteBuf) byteBufPool.acquire();
	}

	public synchronized static void releaseByteBuf(ByteBuf buf) {
		byteBufPool.release(buf);
	}

	public synchronized static PUPTxtImgPacket obtainTxtImgPacket() {
		return (PUPTxtImgPacket) txtImgPacketPool.acquire();
	}

	public synchronized static void releaseTxtImgPacket(PUPTxtImgPacket packet) {
		txtImgPacketPool.release(packet);
	}

	public synchronized static PUPTxtSeqPacket obtainTxtSeqPacket() {
		return (PUPTxtSeqPacket) txtSeqPacketPool.acquire();
	}

	public synchronized static void releaseTxtSeqPacket(PUPTxtSeqPacket packet) {
		txtSeqPacketPool.release(packet);
	}
}

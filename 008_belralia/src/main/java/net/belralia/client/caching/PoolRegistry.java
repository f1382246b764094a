/*
 * Keeps static pools of reusable client objects (glyphs, buffers, packets, rectangles, navigation
 * events) and four shared protocol instances. Nothing works until initPools runs, because every
 * pool and shared field stays null until then. The get/put pairs and releasePools are all
 * synchronized on the class, so acquiring, returning and clearing from different threads happen
 * one at a time.
 */
package net.belralia.client.caching;

import net.belralia.client.CacheLimits;
import net.belralia.client.Glyph;
import net.belralia.client.NavigationEvent;
import net.belralia.client.ObjectPool;
import net.belralia.client.Rectangle;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.client.comms.protocol.pup.CacheUpdatePacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.client.comms.protocol.pup.PUPRectPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtImgPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * Static pools of reusable client objects, plus shared protocol instances.
 */
public final class PoolRegistry {
   // Attribute Declarations
   private static ObjectPool glyphPool;
   private static ObjectPool uberIntArrayPool;
   private static ObjectPool byteBufPool;
   private static ObjectPool txtImgPacketPool;
   private static ObjectPool txtSeqPacketPool;
   private static ObjectPool byteArrayPool;
   private static ObjectPool rectanglePool;
   private static ObjectPool commsPacketPool;
   private static ObjectPool navigationEventPool;
   private static ObjectPool areaPool;

   /**
    * These public fields are null until initPools assigns them, and any caller may reassign them.
    */
   public static PUPRectPacket pupReader;
   public static PUPGlyphPacket pupWriter;
   public static CacheUpdatePacket pupSequencer;
   public static ProtocolException sharedBuffers;

   /**
    * The private constructor prevents instances; all state is static.
    */
   private PoolRegistry() {}

   /**
    * Creates all object pools and shared instances.
    */
   public static void initPools() {
      // Six pools take their size from CacheLimits, read when this line runs, so CacheLimits must
      // already hold its values.
      glyphPool = new ObjectPool(CacheLimits.glyphPoolSize, "net.belralia.client.Glyph", 2);
      uberIntArrayPool = new ObjectPool(CacheLimits.uberIntArrayPoolSize, "net.belralia.client.caching.UberIntArray", 2);
      byteBufPool = new ObjectPool(CacheLimits.byteBufPoolSize, "net.belralia.shared.ByteBuf", 2);
      txtImgPacketPool = new ObjectPool(CacheLimits.txtImgPacketPoolSize, "net.belralia.client.comms.protocol.pup.PUPTxtImgPacket", 2);
      txtSeqPacketPool = new ObjectPool(CacheLimits.txtSeqPacketPoolSize, "net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket", 2);
      byteArrayPool = new ObjectPool(CacheLimits.byteArrayPoolSize, "net.belralia.client.caching.ByteArray", 2);
      // These four pools use fixed sizes instead: 5 rectangles, 1 comms packet, 2 navigation
      // events and 10 areas.
      rectanglePool = new ObjectPool(5, "net.belralia.client.Rectangle", 2);
      commsPacketPool = new ObjectPool(1, "net.belralia.client.comms.PUPCommsPacket", 2);
      navigationEventPool = new ObjectPool(2, "net.belralia.client.NavigationEvent", 2);
      areaPool = new ObjectPool(10, "net.belralia.client.Area", 2);
      // Calling initPools again replaces every pool and shared instance, so objects held by the
      // old pools are no longer reachable through this class.
      pupReader = new PUPRectPacket();
      pupWriter = new PUPGlyphPacket();
      pupSequencer = new CacheUpdatePacket();
      sharedBuffers = new ProtocolException();
   }

   // Synchronized Side-effect
   public static final synchronized void releasePools() {
      // Clear Queue Pools
      glyphPool.clear();
      // releasePools dereferences every pool and shared instance, so calling it before initPools
      // throws NullPointerException at the first clear.
      uberIntArrayPool.clear();
      byteBufPool.clear();
      txtImgPacketPool.clear();
      txtSeqPacketPool.clear();
      // Clear Shared Buffers
      pupReader.reset();
      // The writer's data is set to null rather than reset, so code that reads pupWriter.data
      // after a release must assign it again first.
      pupWriter.data = null;
      // Clear remaining pools and the sequencer buffer
      byteArrayPool.clear();
      rectanglePool.clear();
      commsPacketPool.clear();
      // Only the sequencer's buffer is cleared; the sequencer instance itself stays in place.
      pupSequencer.buffer.clear();
      areaPool.clear();
      navigationEventPool.clear();
   }

   // Shared Caches
   public static synchronized UberIntArray getUberIntArray() {
      // The cast only succeeds because initPools built this pool with the UberIntArray class name;
      // every getter below uses the same acquire-and-cast step on its own pool.
      return (UberIntArray) uberIntArrayPool.acquire();
   }

   public static synchronized void putUberIntArray(UberIntArray inArr) {
      uberIntArrayPool.release(inArr);
   }

   public static synchronized PUPCommsPacket getCommsPacket() {
      // This pool was sized 1 in initPools, so at most one comms packet is kept for reuse.
      return (PUPCommsPacket) commsPacketPool.acquire();
   }

   public static synchronized void putCommsPacket(PUPCommsPacket rs) {
      commsPacketPool.release(rs);
   }

   public static synchronized NavigationEvent getNavigationEvent() {
      return (NavigationEvent) navigationEventPool.acquire();
   }

   public static synchronized void putNavigationEvent(NavigationEvent ne) {
      navigationEventPool.release(ne);
   }

   public static synchronized Rectangle getRectangle() {
      // The rectangle pool was sized 5 in initPools.
      return (Rectangle) rectanglePool.acquire();
   }

   public static synchronized void putRectangle(Rectangle inArr) {
      rectanglePool.release(inArr);
   }

   public static synchronized ByteArray getByteArray() {
      return (ByteArray) byteArrayPool.acquire();
   }

   public static synchronized void putByteArray(ByteArray inArr) {
      byteArrayPool.release(inArr);
   }

   public static synchronized Glyph getGlyph() {
      return (Glyph) glyphPool.acquire();
   }

   public static synchronized void putGlyph(Glyph g) {
      glyphPool.release(g);
   }

   public static synchronized ByteBuf getByteBuf() {
      // ByteBuf comes from the shared package, but it is pooled here like the client types.
      return (ByteBuf) byteBufPool.acquire();
   }

   public static synchronized void putByteBuf(ByteBuf b) {
      byteBufPool.release(b);
   }

   public static synchronized PUPTxtImgPacket getTxtImgPacket() {
      return (PUPTxtImgPacket) txtImgPacketPool.acquire();
   }

   public static synchronized void putTxtImgPacket(PUPTxtImgPacket b) {
      txtImgPacketPool.release(b);
   }

   public static synchronized PUPTxtSeqPacket getTxtSeqPacket() {
      return (PUPTxtSeqPacket) txtSeqPacketPool.acquire();
   }

   public static synchronized void putTxtSeqPacket(PUPTxtSeqPacket b) {
      // Each put returns the object to the pool that its matching get took it from.
      txtSeqPacketPool.release(b);
   }

}

package net.belralia.client.caching;

import net.belralia.client.ActionEvent;
import net.belralia.client.ActionUpdate;
import net.belralia.client.CacheLimits;
import net.belralia.client.ClientStats;
import net.belralia.client.Glyph;
import net.belralia.client.comms.protocol.pup.CachedBlob;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PageListPacket;

/**
 * A customized caching subsystem.
 */
public class k {
   //  Attribute Declarations
   private static int           elementCursor;
   private static int           elementCapacity;
   /**
    * Each ring is a fixed array plus a cursor at the last written slot. A cursor of -1 means
    * nothing has been pushed since the last clear.
    */
   private static ActionEvent[] elements;   // Ringbuffer
   private static int           packetCursor;
   private static int           packetCapacity;
   private static CachedBlob [] packets;    // Ringbuffer
   private static int           adCursor;
   private static int           adCapacity;
   private static ActionUpdate[] ads;       // Ringbuffer
   private static int           nodeCursor;
   private static int           nodeCapacity;
   private static PageListPacket[] nodes;      // Ringbuffer
   private static GlyphCache    cache;
   private static Class         ownClass;

   // Default Constructor
   private k() {
   }

   /**
    * Creates all caches using the defaults from
    * <code>CacheLimits</code>.
    */
   public static void initCaches() {
      // Starting at -1 puts the first push into slot 0. Every capacity must be positive, or each
      // push throws ArithmeticException from the modulo.
      elementCursor = -1;
      elementCapacity = CacheLimits.elementCacheSize;
      elements = new ActionEvent[elementCapacity];
      // Packets / Blobs
      packetCursor = -1;
      packetCapacity = CacheLimits.packetCacheSize;
      packets = new CachedBlob [packetCapacity ];
      adCursor = -1;
      adCapacity = CacheLimits.adCacheSize;
      ads = new ActionUpdate [adCapacity];
      nodeCursor = -1;
      nodeCapacity = CacheLimits.nodeCacheSize;
      nodes = new PageListPacket [nodeCapacity];
      // Image
      cache = new GlyphCache();
   }

   // Global Side Effects
   /**
    * Clears all caches.
    */
   public static final synchronized void clearCaches() {
      cache.clear();
      clearPacketSlots();
      clearAllSlots();
   }

   /**
    * Clears the image cache.
    */
   public static final synchronized void clearMainCache() {
      cache.clear();
   }

   /**
    * Clears the ringbuffer.
    */
   public static final synchronized void clearPacketSlots() {
      packetCursor = -1;

      for (int i = 0; i < packetCapacity; i++) {
         packets[i] = null;
      }

      // This only asks the JVM to collect the dropped entries; it does not force it.
      System.gc();
   }

   /**
    * Clears the ringbuffers.
    */
   public static final synchronized void clearAllSlots() {
      // Node, element and ad rings are cleared here; the packet ring is left to clearPacketSlots.
      nodeCursor = -1;

      for (int i = 0; i < nodeCapacity; i++) {
         nodes[i] = null;
      }

      elementCursor = -1;

      for (int i = 0; i < elementCapacity; i++) {
         elements[i] = null;
      }

      adCursor = -1;

      for (int i = 0; i < adCapacity; i++) {
         ads[i] = null;
      }

      System.gc();
   }

   public static synchronized Class getOwnClass() {
      if (ownClass == null) {
         // Loaded on first call and cached, so later calls return the same Class object.
         ownClass = loadClass("net.belralia.client.caching.k");
      }

      return ownClass;
   }

   // Image Cache Methods
   public static synchronized int getCacheSize() {
      return cache.getCacheSize();
   }

   public static synchronized boolean putRawPacket(int key, PUPRawPacket pc) {
      return cache.putRawPacket(key, pc);
   }

   public static synchronized Glyph getGlyph(int key) {
      return cache.getGlyph(key);
   }

   public static synchronized Glyph putGlyph(Glyph glyph, int strt) {
      return cache.putGlyph(glyph, strt);
   }

   public static synchronized boolean isMainFull() {
      return cache.isMainFull();
   }

   public static synchronized int getMainCount() {
      return cache.getMainCount();
   }

   public static synchronized void removeGlyph(int obKey) {
      cache.removeGlyph(obKey);
   }

   public static synchronized int getFreeCount() {
      return cache.getFreeCount();
   }

   public static synchronized PUPRawPacket getRawPacket(int key) {
      return cache.getRawPacket(key);
   }

   public static synchronized int getMainSlots() {
      return cache.getMainSlots();
   }

   // Packetring Methods
   /**
    * Pushes a node into the node cache, overwriting
    * an old entry if necessary. The node will extract the
    * node identifier from itself.
    */
   public static synchronized void pushNode(PageListPacket pele) {
      // The cursor wraps, so with capacity 3 pushes go to slots 0, 1, 2, 0, and the fourth
      // overwrites the first. No id check is done, so an id that is already cached is stored a
      // second time.
      nodeCursor = (nodeCursor + 1) % nodeCapacity;
      nodes[nodeCursor] = pele;
   }

   /**
    * Retrieves a node by means of a packet identifier.
    */
   public static synchronized PageListPacket getNode(int nodeId) {
      int i;
      PageListPacket retVal = null;

      // With duplicate ids the lowest index wins, which after a wrap is not necessarily the newest
      // entry.
      if ((i = findSlot(nodeId, nodes)) != -1) {
         retVal = nodes[i];
      }

      return retVal;
   }

   /**
    * Removes a node by it's identifier from cache.
    */
   public static synchronized void removeNode(int nodeId) {
      int i;

      if ((i = findSlot(nodeId, nodes)) != -1) {
         // Only the first matching slot is cleared. The cursor does not move, so the freed slot is
         // refilled only when the cursor wraps back to it.
         nodes[i] = null;
      }
   }

   /**
    * Removes an ad immediately from cache.
    */
   public static synchronized void removeAd(ActionUpdate aud ) {
      int i;

      if ((i = findSlot(aud.id, ads)) != -1) {
         ads[i] = null;
      }
   }

   /**
    * Pushes an ad into the ad cache, overwriting
    * an old entry if necessary. The ad will extract the
    * ad identifier from itself.
    */
   public static synchronized void pushAd(ActionUpdate pele) {
      adCursor = (adCursor + 1) % adCapacity;
      ads[adCursor] = pele;
   }

   /**
    * Retrieves an ad by means of its identifier.
    */
   public static synchronized ActionUpdate getAd(int adId) {
      int i;
      ActionUpdate retVal = null;

      if ((i = findSlot(adId, ads)) != -1) {
         retVal = ads[i];
      }

      return retVal;
   }

   /**
    * Pushes a packet onto the ringbuffer, updating counters along the way.
    */
   public static synchronized void pushEntry(CachedBlob ple) {
      CachedBlob lp;
      packetCursor = (packetCursor + 1) % packetCapacity;
      lp = packets[packetCursor];

      // The evicted blob's size is subtracted before the overwrite, so cachedPacketBytes tracks
      // what the ring holds. Example: capacity 2 holding 100 and 50 bytes (150); pushing 30 evicts
      // the 100, giving 150 - 100 + 30 = 80.
      if (lp != null) {
         ClientStats.cachedPacketBytes -= lp.getSize();
      }

      packets[packetCursor] = ple;
      ClientStats.cachedPacketBytes += ple.getSize();
   }

   /**
    * Pulls a cached packet by means of its identifier.
    */
   public static synchronized CachedBlob getEntry(int widthID) {
      int i;
      CachedBlob retVal = null;

      if ((i = findSlot(widthID, packets)) != -1) {
         retVal = packets[i];
      }

      return retVal;
   }

   // Element Cache
   public static synchronized void pushElement(ActionEvent pav) {
      elementCursor = (elementCursor + 1) % elementCapacity;
      elements[elementCursor] = pav;
   }

   /**
    * Returns the cached element; an expired one is dropped from cache
    * and <code>null</code> is returned instead.
    */
   public static synchronized ActionEvent getElement(int evID) {
      int i;
      ActionEvent retVal = null;

      // A missing id short-circuits before the array is read. An expired entry is removed as a
      // side effect, so callers get null for both missing and expired entries.
      if (((i = findSlot(evID, elements)) != -1) && (retVal = elements[i]).expired) {
         elements[i] = null;
         retVal = null;
      }

      return retVal;
   }

   public static synchronized void removeElement(int evID) {
      int i;

      if ((i = findSlot(evID, elements)) != -1) {
         elements[i] = null;
      }
   }

   // Linear Iterator Pattern
   private static synchronized int findSlot(int key, Cacheable[] elements) {
      // Returns -1 on no match, or when the array is still null before initCaches. Callers already
      // hold the class lock, and Java re-enters it. Every ring's element type must implement
      // Cacheable for its array to be passed here.
      int retVal = -1;

      if (elements != null) {
         for (int i = 0; i < elements.length; i++) {
            if ((elements[i] != null) && (elements[i].getId() == key)) {
               retVal = i;

               return retVal;
            }
         }
      }

      return retVal;
   }

   // Helper Methods
   /**
    * Performs explicit class loading.
    */
   private static Class loadClass(String name) {
      Class toReturn = null;

      try {
         toReturn = Class.forName(name);
      } catch (ClassNotFoundException exc) {
         // The checked exception becomes an Error, so callers need no throws clause.
         throw new NoClassDefFoundError(exc.getMessage());
      }

      return toReturn;
   }
}

package net.belralia.client;

import net.belralia.client.caching.Measurable;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

/**
 * Represents a cache entry containing all details to do with a given
 * packet
 */
public abstract class AbstractCacheEntry
   implements Measurable
{

   /** Index of the entry in the cache */
   public int index;

   /** Sequence number of the entry */
   public int sequence;

   /** The key used in the cache to reference this entry */
   public int cacheKey;

   /** Flags associated with the entry */
   public int flags;

   /** Slot of the entry, -1 if none */
   public int slot;

   /** Spill raw packet */
   public PUPRawPacket spillPacket;

   /** Complete raw data */
   public PUPRawPacket rawPacket;

   /** Optional alt raw representation */
   public PUPRawPacket altRawPacket;


   /**
    * Standard constructor
    */
   public AbstractCacheEntry(int cacheKey)
   {
      // The key is fixed at construction; the index, sequence and flags fields keep the int
      // default of 0 until a caller sets them.
      this.cacheKey = cacheKey;
      // -1 marks "no slot". It has to be set here because an int field otherwise starts at 0,
      // which would read as a real slot.
      slot = -1;
   }


   /**
    * Access the index
    */
   public final int getIndex()
   {
      return index;
   }

   /**
    * Predicate to indicate if the entry has a raw packet
    */
   public final boolean hasRawPacket()
   {
      // The alt and spill packets are independent of this one. A null field here means no data has
      // been attached.
      return rawPacket != null;
   }

   /**
    * Predicate to indicate if the entry has an alt raw packet
    */
   public final boolean hasAltPacket()
   {
      return altRawPacket != null;
   }
}

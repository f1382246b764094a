/*
 * Holds a decoded navigation map: a 24-bit mask whose set bits give the number of entries, and
 * parallel arrays holding a 2-bit key and a variable-width value for each entry. makeRaw copies
 * one complete encoded map from a stream into a raw packet, and initialise later decodes such a
 * packet using a pooled ByteBuf that is handed back in every case. reset returns the object to the
 * unset state that isUnset reports.
 */
package net.belralia.client;

import net.belralia.client.caching.CacheManager;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.Resettable;

/**
 * PUP Navigation map
 */
public final class NavigationMap
   implements Resettable
{

   /**
    * -1 marks the map as unset; isUnset tests for it and reset restores it.
    */
   public int currentPage = -1;

   public boolean flagged;
   /**
    * Holds the raw 24-bit mask read by initialise, not the entry count; the entry count is the
    * number of bits set in it.
    */
   public int count;

   public int[] keys;
   public int[] values;


   /**
    * Read a raw navigation map packet from the stream
    */
   public static PUPRawPacket makeRaw(int requestedPage, int nav, ByteBuf buf, int remainingLength) throws BufferException
   {
      try
      {
         PUPRawPacket result = null;

         int required;

         // Seven bytes cover the 49 header bits that the peeks below reach. Only peeks happen
         // before the length check, so a null result leaves the stream unconsumed until more data
         // arrives.
         if (remainingLength >= 7)
         {
            // The size is 49 header bits plus, for each set mask bit, 2 key bits and 4+w value
            // bits, rounded up to bytes. For example, 3 set bits and a width field of 2 give (49 +
            // 3*8 + 7) >> 3 = 10 bytes.
            required = ((49 + countBits(buf.peekBits(24, 21)) * (4 + buf.peekBits(4, 45) + 2)) + 7) >> 3;
            if (remainingLength >= required)
            {
               byte[] buffer = new byte[required];
               buf.readBytes(buffer, required);

               result = new PUPRawPacket();
               result.set(requestedPage, 0, buffer);
            }
         }

         return result;
      }
      catch (BufferException be)
      {
         // A -3 buffer code is rethrown as -48 carrying the method name; any other code passes
         // through unchanged.
         if (be.getCode() == -3)
         {
            throw new BufferException(-48, "NavigationMap.makeRaw");
         }
         else
         {
            throw be;
         }
      }
   }


   /**
    * Initialise from a raw packet
    */
   public final void initialise(int pageId, boolean mapInd, PUPRawPacket packet) throws BufferException
   {
      // The buffer comes from a shared pool and goes back in the finally block, whether decoding
      // succeeds or throws.
      ByteBuf buf = CacheManager.getByteBuf();
      try
      {
         this.currentPage = pageId;
         this.flagged = mapInd;

         /**************************
          * Unpack the packet data *
          **************************/

         buf.setData(packet.getData());

         // These 21 skipped bits put the mask at bit 21 and the width field at bit 45, the same
         // offsets makeRaw peeks.
         buf.readBits(20);  //  Length, index and extended indicator

         buf.readBits(1);  // Not used(!)

         this.count = buf.readBits(24);  // Symbol bit mask

         int elementCount = countBits(this.count);

         this.values = new int[elementCount];
         this.keys = new int[elementCount];

         // The width ranges from 4 to 19 bits, because the 4-bit field adds 0 to 15.
         int symbolBits = 4 + buf.readBits(4);  // Bits per symbol

         // Entries are stored in stream order, so keys[j] and values[j] always describe the same
         // entry.
         for (int j = 0; j < elementCount; ++j)
         {
            this.keys[j] = buf.readBits(2);
            this.values[j] = buf.readBits(symbolBits);
         }
      }
      catch (BufferException oom)
      {
         if (oom.getCode() == -3)
         {
            throw new BufferException(-48, "NavigationMap.initialise");
         }
         else
         {
            throw oom;
         }
      }
      catch (OutOfMemoryError oom)
      {
         throw oom;
      }
      finally
      {
         CacheManager.setByteBuf(buf);
      }
   }


   /**
    * Determine if this structure has been initialised
    */
   public final boolean isUnset()
   {
      return currentPage == -1;
   }


   /**
    * Reset this structure
    */
   public final void reset()
   {
      currentPage = -1;
      count = 0;
      flagged = false;

      values = null;
      keys = null;
   }


   /**
    * Count the set bits in the low 24 bits
    */
   private static int countBits(int bits)
   {
      int sum = 0;

      // Only bits 0 to 23 are tested, so any higher bits in the argument are ignored.
      for (int i = 0, b = 1; i < 24; ++i, b <<= 1)
      {
         if ((bits & b) != 0)
         {
            sum += 1;
         }
      }

      return sum;
   }
}

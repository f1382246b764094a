package net.belralia.client.caching;

import net.belralia.client.CacheLimits;
import net.belralia.client.ClientStats;
import net.belralia.client.Glyph;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtImgPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * GlyphCache stores raw text/image packets and decodes them into glyphs on demand.
 */

public final class GlyphCache {

   /**
    * Both start at -1 and return to -1 in clear.
    */
   private int          lastIndex = -1;
   private int          baseIndex = -1;

   private int          count;         /**< # Packets */
   private int          capacity;      /**< Total number of packet slots */
   private PUPRawPacket packets[][];   /**< PUP byte packets (not the same as glyphs), stored as packets[subcacheIndex][glyphIndex]. */
   /**
    * Read from CacheLimits when the instance is created; later changes to the limits do not resize
    * it.
    */
   private int          subCount       = CacheLimits.glyphSubcaches;
   private int          subSize;

   private int          glyphSlots = CacheLimits.glyphSlots;   /**< # glyph cache slots */
   private Glyph glyphs[];       /**< Cached decoded glyphs */
   private int          nextSlot;             /**< Last glyph slot written, used round robin */
   private long         totalBytes, glyphBytes;

   private static int[]      bitPatterns = {0, 1442840576, -1409286144, -16777216};   /**< Alpha value for each 2-bit code */
   private static final int  BIT_TABLE_LENGTH = 256;
   private static final int  BIT_GROUP_LENGTH = 4;    // Number of 2-bit groups in a byte
   private static int[][]    bitTable;               // Byte value -> patterns of its 2-bit groups, high bits first

   /**
    * bitTable is static and is rebuilt with identical contents by every constructor.
    */
   public GlyphCache() {

      // Create subcaches of packet slots
      subSize = 100;
      // For example, 4 subcaches give a capacity of 400. Index 234 maps to subcache 2, slot 34.
      packets = new PUPRawPacket[subCount][subSize];
      capacity = subCount * subSize;

      // Create glyph cache
      nextSlot = -1;
      glyphs = new Glyph[glyphSlots];

      // Build bit table
      bitTable = buildBitTable();
   }

   public final synchronized boolean putPacket (int index, PUPRawPacket packet) throws ProtocolException {

      try {

         // count tracks occupied slots, so a full cache rejects even an overwrite of an existing
         // index.
         if ( isFull() ) {
            throw new ProtocolException(-112);
         }

   		// Integer division truncates toward zero, so a negative index gives keys of zero or below.
   		// The range tests catch the negative ones.
   		int subHashKey = subcacheIndex(index),
               glyphHashKey = glyphIndex(index);

   		// Subcache key range test
   		if( subHashKey < 0 || subHashKey >= packets.length ) {
   	   	throw new ProtocolException(-112);
   		}

   		// Allocate the subcache if missing
   		PUPRawPacket subcache[] = packets[subHashKey];

   		if ( subcache == null ) {
            subcache = new PUPRawPacket[subSize];
            packets[subHashKey] = subcache;
   		}

   		// Key range restriction test
   		if( glyphHashKey < 0 || glyphHashKey >= subcache.length ) {
   	   	throw new ProtocolException(-112);
   		}

   		PUPRawPacket origPacket = subcache[glyphHashKey];

   		// Insertion
   		if ( origPacket == null ) {
            // Overwriting an occupied slot leaves count unchanged.
            count++;
   		}

   		// Insert/overwrite
   		subcache[glyphHashKey] = packet;

   		// Drop any glyph already decoded for this index
   		int cachedSlot = indexOfGlyph(index);

   		// Removing the stale glyph makes the next getGlyph decode the new packet.
   		if ( cachedSlot != -1 ) {
            glyphBytes -= glyphs[cachedSlot].getByteSize();
            glyphs[cachedSlot] = null;
   		}

   		// Cache size & bounds
   		totalBytes += packet.getData().length;
   		lastIndex = index;

   		// Special properties
   		if ( packet.pendingFlag ) {
   			baseIndex = lastIndex;
   		}

   		// An index below the base moves the base just under it. For example, index 5 with base 10
   		// gives base 4.
   		if ( index < baseIndex ) {
            baseIndex = index - 1;
   		}

         return true;
      } catch(OutOfMemoryError e) {
         throw e;
      }
   }

   /**
    * The arrays stay allocated; only their entries are cleared, and each cached glyph is released.
    */
   public final synchronized void clear() {

      // Clear packets
      totalBytes = 0;
      glyphBytes = 0;

      PUPRawPacket subcache[];

      for ( int i = 0; i < subCount; i++ ) {
         subcache = packets[i];

         for ( int j = 0; j < subSize; j++ ) {
            subcache[j] = null;
         }
      }

      count = 0;

      // Clear the glyph cache
      nextSlot = -1;

      for ( int i = 0; i < glyphSlots; i++ ) {

         Glyph glyph = glyphs[i];

         if ( glyph != null ) {
            glyph.release();
         }

         glyphs[i] = null;
      }

      // Set cache parms
      lastIndex = baseIndex = -1;

      System.gc();
   }

   private synchronized boolean isFull() {

      if ( count != capacity ) {
         return false;
      } else {
         return true;
      }
   }

   public final synchronized int getCount() {
      return count;
   }

   public final synchronized int getBase() {
      return baseIndex;
   }

   public final synchronized void setBase (int b) {
      baseIndex = b;
   }

   public final synchronized int getLastIndex() {
      return lastIndex;
   }

   public final synchronized boolean hasGap() {
      if ( baseIndex < lastIndex ) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * For example, base 4 and last 9 give span 5, and hasGap is true whenever the span is positive.
    */
   public final synchronized int getSpan() {
      int span = lastIndex - baseIndex;
      return span;
   }

   /**
    * Returns null when the index is outside 0 to capacity-1 or no packet is stored. A decode
    * reuses the next round-robin slot and evicts whatever glyph held it.
    */
   public final synchronized Glyph getGlyph (int gIndex) throws Exception {
      Glyph glyph = null;

      try {
         if ( (glyph = findGlyph(gIndex)) == null ) {
            if ( isValid(gIndex) ) {
               PUPRawPacket packet = findPacket(gIndex);

               if ( packet != null ) {
                  PUPTxtImgPacket txtImgPacket = null;

                  try {
                     txtImgPacket = (PUPTxtImgPacket)packet.decode();

                     // Get output slot
                     nextSlot = ++nextSlot % glyphSlots;
                     glyph = glyphs[nextSlot];

                     if ( glyph == null ) {
                        glyph = glyphs[nextSlot] = new Glyph();
                        ClientStats.glyphCount++;
                     } else {
                        // The evicted glyph's size is removed before the slot is reloaded.
                        glyphBytes -= glyph.getByteSize();
                     }

                     // Taken from the pool; the finally below returns it even when decoding fails.
                     ByteBuf localStorage = PoolRegistry.getByteBuf();

                     try {

                        // Copy basic field values
                        glyph.load(txtImgPacket);

                        // Format ByteBuf so it can read from the message buffer
                        localStorage.wrap(txtImgPacket.payload.data, txtImgPacket.payload.size);

                        // Expand each byte into four values, one per 2-bit group
                        int code, byteCount = glyph.pixels.length;

                        // Each byte yields four values, so i advances by 4 per byte. With 10
                        // pixels three bytes are read, and the last two values of the third byte
                        // have no place.
                        for ( int i = 0; i < byteCount; i += BIT_GROUP_LENGTH ) {
                           code = localStorage.readBits(8);

                           int[] translatedBits = bitsFor(code);

                           // Write the values into the UberIntArray
                           UberIntArray buffer = glyph.pixels;

                           if ( buffer != null ) {

                              // Index i is always below byteCount, so only the later three writes
                              // can pass the end.
                              buffer.set(i, translatedBits[0]);

                              try {

                                 buffer.set(i + 1, translatedBits[1]);
                                 buffer.set(i + 2, translatedBits[2]);
                                 buffer.set(i + 3, translatedBits[3]);
                              } catch(ArrayIndexOutOfBoundsException ae) {
                                 // The last group may run past the end of the buffer
                              }
                           }
                        }
                     } catch(OutOfMemoryError o) {
                        throw o;
                     } catch(Exception e) {
                        throw e;
                     } finally {

                        // Done with the local buffer
                        PoolRegistry.putByteBuf(localStorage);
                     }

                     glyphBytes += glyph.getByteSize();
                  } catch(OutOfMemoryError e) {
                     throw e;
                  } catch(Exception ex1) {
                     throw ex1;
                  } finally {

                     // Done with the decoding buffer
                     if ( txtImgPacket != null ) {
                        // Returned to the pool once the pixels are copied out, and also when
                        // decoding throws.
                        PoolRegistry.putTxtImgPacket(txtImgPacket);
                     }
                  }
               }
            }
         }
      } catch(OutOfMemoryError e) {
         throw e;
      } catch(Exception ex2) {
         throw ex2;
      }

      return glyph;
   }

   /**
    * The result comes from the pool, not from a cache slot, so the cache does not track it.
    */
   public final synchronized Glyph copyGlyph (Glyph origGlyph, int overrideIndex) throws ProtocolException {
      Glyph glyph = PoolRegistry.getGlyph();

      glyph.copyFrom(origGlyph, overrideIndex);
      return glyph;
   }

   public final synchronized PUPRawPacket getPacket (int index) throws Exception {
      return findPacket(index);
   }

   // DESC : Return the index for the next level of the hierarchical cache
   //
   private synchronized int subcacheIndex (int index) {
      return index / subSize;
   }

   private synchronized int glyphIndex (int index) {
      return index % subSize;
   }

   // DESC : Locate the specified packet
   //
   private synchronized PUPRawPacket findPacket (int index) throws Exception {
      int subHashKey = subcacheIndex(index),
          glyphHashKey = glyphIndex(index);
      PUPRawPacket packet = null;

      // An out-of-range subcache key throws, but a missing subcache gives null.
      if ( subHashKey >= 0 && subHashKey < packets.length ) {
         PUPRawPacket subcache[] = packets[subHashKey];

         if ( subcache != null ) {

            if ( glyphHashKey >= 0 && glyphHashKey < subcache.length ) {
               packet = subcache[glyphHashKey];
            } else {
               throw new Exception("GlyphCache: invalid glyph index (" + glyphHashKey + ") glyph " + index);
            }
         }
      } else {
         throw new Exception("GlyphCache: invalid subcache index (" + subHashKey + ") glyph " + index);
      }

      return packet;
   }

   private synchronized Glyph findGlyph (int index) {
      Glyph glyph = null;
      int glyphIndex = -1;

      if ( (glyphIndex = indexOfGlyph(index)) != -1 ) {
         glyph = glyphs[glyphIndex];
      }

      return glyph;
   }

   // Get index of match, if any, if none return -1
   private synchronized int indexOfGlyph (int index) {
      int match = -1;

      // Linear scan over every slot; the first match wins.
      for ( int i = 0; i < glyphs.length; i++ ) {

         if ( glyphs[i] != null )
            if ( glyphs[i].index == index ) {
               match = i;
               break;
            }
      }

      return match;
   }

   private synchronized boolean isValid (int index) {
      if ( index < 0 || index >= capacity ) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Valid arguments are 0 to 255; anything else yields null.
    */
   private static int[] bitsFor(int twoDigitVal) {

      int[] ints = null;

      try {
         ints = bitTable[twoDigitVal];
      } catch(Exception e) {
         // Return null for values outside the table
      }

      return ints;
   }

   /**
    * Row i holds four bitPatterns entries chosen by i's 2-bit groups, high bits first. For
    * example, 228 (binary 11 10 01 00) gives entries 3, 2, 1, 0.
    */
   private static int[][] buildBitTable() {

      int[][] ints = new int[BIT_TABLE_LENGTH][BIT_GROUP_LENGTH];
      int c;

      try {
         for ( int i = 0; i <= (BIT_TABLE_LENGTH - 1); i++ ) {

            // Break down the byte's value into four integers
            c = i;
            // With four groups the shifts run 6, 4, 2, 0.
            int div = 2 * ints[i].length - 2;  // Initial shift for the highest group

            for ( int j = 0; j < ints[i].length; j++ ) {
               int twoBits = (c >> div) & 3;

               if ( twoBits < 0 || twoBits > 3 ) {
                  throw new ProtocolException(-24, "makeBits received twoBits = " + twoBits);
               } else {
                  ints[i][j] = bitPatterns[twoBits];
                  div = div - 2;
               }
            }
         }
      } catch(Exception e) {
         // Ignored, the table is returned as built so far
      }

      return ints;
   }
}

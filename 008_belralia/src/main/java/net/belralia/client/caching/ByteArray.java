/*
 * Byte buffer whose size field counts the meaningful bytes separately from the capacity of data.
 */
package net.belralia.client.caching;

import net.belralia.client.CacheLimits;
import net.belralia.shared.Packet;

public class ByteArray implements Packet {

   public int size;        // # of meaningful bytes
   public byte[] data;     // Raw bytes

   public ByteArray() {
      this(CacheLimits.defaultBufferSize);
   }

   public ByteArray ( int size ) {
      this.size = 0;

      try {
         data = new byte[size];
      } catch(OutOfMemoryError e) {
         throw e;
      }
   }

   public final void setSize ( int i ) {

      try {
   		// The array only ever grows, and a larger array starts empty because old bytes are not
   		// copied; a smaller size keeps the existing array.
   		if ( i > data.length ) {
            data = new byte[i];
      	}
      } catch(OutOfMemoryError e) {
         throw e;
      }

   	size = i;
   }

   public final void reset() {
   	size = 0;
   }
}

/*
 * Decodes a list of 16-bit values behind a 4-byte header, after checking that the whole packet is
 * buffered. As a Cacheable, its bytes come from SceneRenderer.encodeIdList.
 */
package net.belralia.client.comms.protocol.pup;

import app.render.SceneRenderer;
import net.belralia.client.caching.Cacheable;
import net.belralia.shared.BitReadException;
import net.belralia.shared.ByteBuf;

public final class IntArrayPacket extends PUPPacket implements Cacheable
{
   public int   size;
   public int[] values;

   public static IntArrayPacket read(ByteBuf buffer, int bytesAvail)
   {
      if(bytesAvail < 4) { return null; }

      // Peeks the 8-bit value count at bit 24, after type, id and size, without consuming it.
      int hdrSize = buffer.peekBits(8, 24);
      // Needs 4 header bytes plus 2 per value, so 3 values need 10 bytes. Null means the caller
      // must wait for more data.
      if(bytesAvail < 4 + (hdrSize << 1)) { return null; }

      return new IntArrayPacket(buffer);
   }

   public IntArrayPacket()
   {
   }

   @Override
   public final int getId()
   {
      return id;
   }

   @Override
   public final int getSize()
   {
      // The size reported to the cache is fixed at 2, whatever the value count.
      return 2;
   }

   private IntArrayPacket(ByteBuf buffer)
   {
      type = buffer.readBits(4);
      id = buffer.readBits(12);
      size = buffer.readBits(8);
      int valueCount = buffer.readBits(8);
      values = new int[valueCount];

      for(int i = 0; i < valueCount; ++i)
         values[i] = buffer.readBits(16);

      length = 4 + (valueCount << 1);
   }

   @Override
   public final byte[] getBytes() throws BitReadException
   {
      return SceneRenderer.encodeIdList(this);
   }
}

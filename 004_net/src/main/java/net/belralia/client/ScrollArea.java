/*
 * Decodes a scroll area header from a raw packet into page id, extent, span, mode, column count,
 * offset, limit and a table of row heights. makeRaw first cuts the encoded form out of a stream,
 * sized from the table length it peeks. A limit of zero marks the area as unbounded and hidden,
 * and hasMore then always reports more items.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.caching.CacheManager;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

/**
 * Represents a scroll area
 */
public final class ScrollArea
       extends PacketBundle
{
    public int mode;
    
    /** Column count */
    public int columnCount;
    
    public int offset;
    
    public int limit;
    
    public int[] rowHeights;
    
    public boolean unbounded;

    /**
     * Standard constructor
     */
    public ScrollArea(PUPRawPacket raw) throws BufferException
    {
       super(4);
       
       ByteBuf buf = null;
       
       try
       {
          this.payload = raw.getData();

          buf = CacheManager.getByteBuf();

          buf.setData(this.payload);

          buf.readBits(7);

          // These 12 bits, at bit 7, are the same ones makeRaw peeks and passes to setAll.
          this.pageId = buf.readBits(12);

          this.slot = 0;
       
          this.extent = buf.readBits(12);
        
          this.span = buf.readBits(12);
        
          this.mode = buf.readBits(2);
        
          buf.readBits(12);

          this.columnCount = buf.readBits(12);
        
          // The table length sits at bit 69, which matches makeRaw's peekBits(7, 69).
          int arrayLen = buf.readBits(7);

          this.offset = buf.readBits(16);
        
          this.limit = buf.readBits(16);

          // A limit of 0 means no upper bound; hasMore relies on the same test.
          if (limit == 0)
          {
             this.unbounded = true;

             this.visible = false;
          }
        
          // Starts after the fixed 108-bit header; makeRaw reserves 41 bits for each table entry.
          this.rowHeights = ClientUtils.readTable(arrayLen, buf);
        
          allocate(0);
       }
       catch (BufferException oom)
       {
          if (oom.getCode() == -3)
          {
             throw new BufferException(-48, "ScrollArea.extractFromRaw");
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
          // Returns the pooled buffer even when decoding throws.
          CacheManager.setByteBuf(buf);
       }
    }
    
    
    /**
     * Form from binary stream
     */
    public static PUPRawPacket makeRaw(int requestedIndex, int nav, ByteBuf buf, int remaining) throws BufferException
    {
       try
       {
          PUPRawPacket result = null;

          // Ten bytes cover the table length field at bits 69 to 75, so the peek below stays
          // inside the available data.
          int len = (remaining >= 10) ? 10 : 0;

          if (len > 0)
          {
             int arrayLen = buf.peekBits(7, 69);         // Array len presize

             // The size is the 108-bit header plus 41 bits per table entry, rounded up to bytes.
             // For example, 3 entries give (108 + 123 + 7) >> 3 = 29 bytes.
             len = (108 + (arrayLen * 41) + 7) >> 3;

             if (remaining < len)
             {
                len = 0;
             }
          }

          if (len > 0)
          {
             int itemSize = buf.peekBits(12, 7);         // Item size presize

             byte[] buffer = new byte[len];

             buf.readBytes(buffer, len);

             result = new PUPRawPacket();

             result.setAll(itemSize, requestedIndex, nav, buffer);
          }

          return result;
       }
       catch (BufferException be)
       {
          if (be.getCode() == -3)
          {
             throw new BufferException(-48, "ScrollArea.makeRaw");
          }
          else
          {
             throw be;
          }
       }
    }
    

    /**
     * Predicate to determine if the scroll area has more items
     */
    public final boolean hasMore()
    {
       // When bounded, reports more items only while span is still below limit.
       return (limit == 0) ? true : span < limit;
    }   
}

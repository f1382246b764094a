/*
 * Circular byte queue between incoming network data and the packet decoder. write appends at
 * writePos and wraps to the start. read copies the unread bytes, as many as the destination can
 * hold, without consuming them, and skip then advances readPos by the bytes actually used.
 * available comes from the two positions, so equal positions mean empty.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BitReadException;

final class PUPRingBuffer
{
    private byte[] buffer;
    private int writePos;
    private int readPos;

    public PUPRingBuffer(int size)
    {
    	buffer = new byte[32768]; 
        reset();
    }

    public final void reset()
    {
        readPos = 0;
        writePos = 0;
    }

    private int available()
    {
        int diff = writePos - readPos;
        if(diff < 0) diff += buffer.length;
        return diff;
    }

    public final void write(byte[] src, int count)
    {
            if(src == null) return;
            // At least one byte must stay free, because a full buffer would make writePos equal
            // readPos and look empty; a write that does not fit throws instead of overwriting
            // unread data.
            if(count >= buffer.length - available())
            {
                throw sneakyThrow(new BitReadException(-5));
            } 
            
            if(writePos + count <= buffer.length)
            {
                System.arraycopy(src, 0, buffer, writePos, count);
            }
            else
            {
                // Split copy when data crosses the end: with 32768 bytes, writePos 32760 and count
                // 20, 8 bytes go at the end and 12 at the start.
                final int first = buffer.length - writePos;
                System.arraycopy(src, 0, buffer, writePos, first);
                System.arraycopy(src, first, buffer, 0, count - first);
            }
            writePos = (writePos + count) % buffer.length;
    }

    public final int read(byte[] dest, int index)
    {
            int avail = available();
            if(avail <= 0) return 0;
            final int space = dest.length - index;
            if(space <= 0)
            {
                throw sneakyThrow(new BitReadException(-6));
            } 
            
            // Copies at most what fits in dest; readPos does not move, so the same bytes come back
            // until skip is called.
            final int count = avail < space ? avail : space;

            if(readPos + count <= buffer.length)
            {
                System.arraycopy(buffer, readPos, dest, 0, count);
            }
            else
            {
                final int first = buffer.length - readPos;
                System.arraycopy(buffer, readPos, dest, 0, first);
                System.arraycopy(buffer, 0, dest, first, count - first);
            }
            
            return count;
     
    }

    public final void skip(int amount)
    {
        readPos = (readPos + amount) % buffer.length;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}

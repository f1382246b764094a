/*
 * Holds one glyph block in memory: a flat table of up to 50 entries, each three ints (key, start
 * offset, length), plus a byte array of packet data that the offsets point into. deserialize fills
 * both from a record laid out as an int header length, an int entry count, the entry triples and
 * then the raw bytes. addEntry appends more triples after those.
 */
package net.belralia.platform.javame.storage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import net.belralia.shared.BufferException;

final class GlyphBlock
{
    public GlyphBlock(final int blockId)
    {
        this.values 		= new int[150];
        this.entryCount  	= 0;
        this.writeIndex 	= -1;
    }

    public final void addEntry(int i, int j, int k) throws BufferException
    {
        // values holds 150 ints, so 50 triples fill it, and this check stops a 51st entry before
        // it would index past the array.
        if ( entryCount == 50 )
        	throw new BufferException(-105);
        values[++writeIndex] = i;
        values[++writeIndex] = j;
        values[++writeIndex] = k;
        entryCount++;
    }

    public final void deserialize(byte[] data, int size)
    {
    	// Empty input leaves a zero-length data array with entryCount unchanged, which is how a
    	// new block starts.
    	if(data==null || size==0)
    	{
    		this.data = new byte[0];
        	return;
        }

        DataInputStream dis = null;
        try
        {
        	ByteArrayInputStream is = new ByteArrayInputStream(data);

            dis = new DataInputStream(is);

            dis.readInt(); 		// blockSize
            entryCount 			= dis.readInt();		// entryCount

            int mappingLength = entryCount * 12;

            int imax = entryCount*3;
            for (int i=0; i<imax; i+=3)
            {
                int entryId  	= dis.readInt();
                int startPos 	= dis.readInt();
                int count 		= dis.readInt();
                // writeIndex is not reset here, so triples append after any already present;
                // callers deserialize only freshly built blocks.
                values[++writeIndex] = entryId;
                values[++writeIndex] = startPos;
                values[++writeIndex] = count;
            }

            // The data is whatever follows the header: with size 100 and 2 entries, 100 - (8 + 24)
            // leaves 68 bytes.
            this.data = new byte[size - (4 + 4 + mappingLength)];
            dis.read(this.data);
            dataLength = this.data.length;
        }
        catch (Exception exc)
        {
        	throw new BufferException(-100);
        }
        finally
        {
            try	{ dis.close(); } catch(IOException ex) {}
        }
    }


    public byte[] 	data;
    public int		dataLength;
    public int 		entryCount;
    public int[] 	values; //[50] blobkey id - start offset - length
    private int 	writeIndex;

}

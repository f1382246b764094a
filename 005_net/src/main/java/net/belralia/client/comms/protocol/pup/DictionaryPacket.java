/*
 * Decodes a dictionary packet carrying a run of 16-bit words that belong at startIndex of a larger
 * table. Through append, a first packet absorbs later ones, so the table grows across packets.
 * make checks that the header and all words have arrived before the private constructor reads
 * them.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.CacheItem;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class DictionaryPacket extends PUPPacket implements CacheItem
{
	public int startIndex;
	public int[] words;
	private int wordCount;

	public static DictionaryPacket make(ByteBuf buffer, int size)
	{
		DictionaryPacket ret = null;
		try
		{
			if(size < 4)
				return null;
				
			// The 8-bit word count sits at bit 24. For example, 10 words need the 4 header bytes
			// plus 20.
			if(size < 4 + buffer.peekBits(8, 24) * 2)
				return null;
				
			ret = new DictionaryPacket(buffer);
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "DictionaryPacket.make");
		}
		
		return ret;
	}
	
	public DictionaryPacket()
	{
	}

	public boolean hasData()
	{
		// Only a nonzero startIndex counts as having data, so a packet starting at index 0 reports
		// none.
		return (startIndex != 0) ? true : false;
	}
	
	public void append(DictionaryPacket more)
	{
		int end = more.startIndex + more.words.length;
		
		try
		{
			// Grows the array to more.startIndex + more.words.length. For example, with 5 words
			// held and 3 more arriving at index 8, the array becomes 11 long and slots 5 to 7 are
			// filled with -1.
			if(words.length < end)
			{
				int[] nw = new int[end];
				System.arraycopy(words, 0, nw, 0, words.length);
				
				for(int i = words.length ; i < more.startIndex ; i++)
					nw[i] = -1;
		
				System.arraycopy(more.words, 0, nw, more.startIndex, more.words.length);
				words = nw;
			}
			else
			{
				// The incoming range fits, so it overwrites in place and words outside that range
				// keep their values.
				System.arraycopy(more.words, 0, words, more.startIndex, more.words.length);
			}
			
			wordCount = words.length;
		}
		catch(OutOfMemoryError e)
		{
			throw e;
		}
	}

	private DictionaryPacket(ByteBuf payload)
	{
		try
		{
			type = payload.readBits(4);			// type.
			sequence = payload.readBits(12);	// sequence
			startIndex = payload.readBits(8);
			wordCount = payload.readBits(8);

			words = new int[wordCount];
			for(int i = 0 ; i < wordCount ; i++)
				words[i] = payload.readBits(16);

			// The header is 32 bits and each word is 16, so the shift is exact: 4 bytes plus 2 per
			// word.
			length = (4 +			// type
						12 +		// sequence
						8 +			// start index.
						8 +			// word count.
						(wordCount * 16)) >> 3;	// words
		}
		catch(ProtocolException t)
		{
			throwWithContext(t, "DictionaryPacket.privateCtor");
		}
	}

	@Override
	public int getId()
	{
		return sequence;
	}
	
	@Override
	public int getType()
	{
		return 2;
	}
	
	@Override
	public byte[] getBytes()
	{
		return null;
	}
}

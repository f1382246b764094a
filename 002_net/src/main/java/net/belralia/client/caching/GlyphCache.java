package net.belralia.client.caching;

import net.belralia.client.ClientStats;
import net.belralia.client.Glyph;
import net.belralia.client.Settings;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtImgPacket;
import net.belralia.shared.BitReadException;
import net.belralia.shared.ByteBuf;

/**
 * Raw packets live in sub-caches of 100 indexes each. Decoded glyphs live in a ring of slots that
 * are reused in turn.
 */
public final class GlyphCache
{
	private int lastIndex = -1;
	private int firstIndex = -1;
	private int count;
	
	private int slotCount = Settings.glyphCacheMaxSize;
	private Glyph[] slots;
	private int nextSlot;
	
	// colour for each 2-bit pixel value
	private static int bitPatterns[] =
	{
		0x00000000,		// 00000000 00000000 00000000 00000000
		0x56000000,		// 01010110 00000000 00000000 00000000
		0xac000000,		// 10101100 00000000 00000000 00000000
		0xff000000,		// 11111111 00000000 00000000 00000000
	};
	
	// for each byte value, the colours of its four 2-bit pixels
	private static int bitTable[][];
	
	private long totalBytes;
	private long cachedBytes;
	
	private int subCacheSize = 100;
	private int subCacheCount = Settings.maxRawGlyphSubCaches;
	private int capacity;
	/**
	 * Index 250 maps to sub-cache 2, slot 50.
	 */
	private PUPRawPacket subCaches[][] = new PUPRawPacket[subCacheCount][subCacheSize];

	//-------------------------------------------------------------------------------
	public GlyphCache()
	{
		capacity = subCacheCount * subCacheSize;
		nextSlot = -1;
		slots = new Glyph[slotCount];
		// The table is static but is rebuilt by every constructor.
		bitTable = buildBitTable();
	}
	
	//-------------------------------------------------------------------------------
	public synchronized boolean addPacket(int index, PUPRawPacket pkt)
	{
		boolean rc = false;
		try
		{
			// count rises on every successful add, including a repeat of an occupied index. So the
			// cache reports full after capacity adds, whether or not the indexes are distinct.
			if ( isFull() )
			{
				throw new BitReadException(-112);
			}
			int subCache = subCacheIndex(index);
			int slot = slotIndex(index);
			
			// An index outside the sub-caches returns false and is not counted.
			if ( subCache < 0 || subCache >= subCaches.length )
			{
				return false;
			}
			PUPRawPacket subCacheRaw[] = subCaches[subCache];
			if ( subCacheRaw == null )
			{
				// create the subcache
				subCaches[subCache] = new PUPRawPacket[subCacheSize];
			}
			if ( slot < 0 || slot >= subCacheRaw.length )
			{
				return false;
			}

			subCacheRaw[slot] = pkt;
			
			totalBytes += pkt.getBytes().length;
			lastIndex = index;
			// A valid packet moves firstIndex up to this index. Otherwise an index below
			// firstIndex sets it one lower: adding 5 when firstIndex is 10 gives 4.
			if ( pkt.isValid )
			{
				firstIndex = lastIndex;
			}
			
			if ( index < firstIndex )
			{
				firstIndex = index - 1;
			}
			++count;
			rc = true;
		}
		catch ( OutOfMemoryError e )
		{
			throw e;
		}
		catch ( BitReadException bre )
		{
			throw bre;
		}
		return rc;
	}
	
	//-------------------------------------------------------------------------------
	public synchronized void clear()
	{
		totalBytes = 0;
		cachedBytes = 0;
		
		// Sub-cache arrays are emptied, not dropped, so their storage is kept for reuse.
		for ( int i = 0; i < subCacheCount; ++i )
		{
			PUPRawPacket subCacheRaw[] = subCaches[i];
			for ( int j = 0; j < subCacheSize; ++j )
			{
				subCacheRaw[j] = null;
			}
		}
		
		count = 0;
		nextSlot = -1;
		for ( int i = 0; i < slotCount; ++i )
		{
			Glyph glyph = slots[i];
			if ( glyph != null )
			{
				glyph.reset();
			}
			slots[i] = null;
		}
		lastIndex = -1;
		firstIndex = -1;
		// This only asks the VM to reclaim the released packets and glyphs; the VM may ignore it.
		System.gc();
	}
	
	//-------------------------------------------------------------------------------
	private synchronized boolean isFull()
	{
		if ( count == capacity )
		{
			return true;
		}
		return false;
	}

	//-------------------------------------------------------------------------------
	public synchronized int getCount()
	{
		return count;
	}
	
	//-------------------------------------------------------------------------------
	public synchronized int getFirstIndex()
	{
		return firstIndex;
	}
	
	//-------------------------------------------------------------------------------
	public synchronized void setFirstIndex(int i)
	{
		firstIndex = i;
	}
	
	//-------------------------------------------------------------------------------
	public synchronized int getLastIndex()
	{
		return lastIndex;
	}
	
	//-------------------------------------------------------------------------------
	public synchronized boolean hasPackets()
	{
		// Only the index bounds are compared, not count.
		if ( firstIndex < lastIndex )
		{
			return true;
		}
		return false;
	}
	
	//-------------------------------------------------------------------------------
	public synchronized int getSpan()
	{
		return lastIndex - firstIndex;
	}
	
	//-------------------------------------------------------------------------------
	public synchronized Glyph getGlyph(int index)
	{
		Glyph glyph = null;
		PUPTxtImgPacket imgPkt = null;
		try
		{
			// A glyph already decoded for this index is returned as is. Otherwise the packet is
			// decoded into the next ring slot, evicting the glyph it held.
			if ( (glyph = findGlyph(index)) == null )
			{
				if ( isValidIndex(index) )
				{
					PUPRawPacket raw = null;
					if ( (raw = findPacket(index)) != null )
					{
						imgPkt = (PUPTxtImgPacket)raw.decode();
						
						// With slotCount 4, nextSlot runs -1, 0, 1, 2, 3, 0.
						nextSlot = (nextSlot + 1) % slotCount;
						Glyph slot = slots[nextSlot];

						if ( slot == null )
						{
							slots[nextSlot] = new Glyph();
							slot = slots[nextSlot];
							// Counted only when a new Glyph object is created, not when a slot is
							// reused.
							ClientStats.tilesPending++;
						}
						else
						{
							// cachedBytes covers every decoded glyph. The evicted glyph's size is
							// subtracted here and the new size is added once loading succeeds.
							cachedBytes -= slot.getByteSize();
						}

						int i = 0;
						Glyph glyphObj = slot;
						PUPTxtImgPacket imgPacket = imgPkt;
						ByteBuf buf = CacheRegistry.getByteBuf();
						try
						{
							glyphObj.load(imgPacket);
							buf.peekBits(imgPacket.pixels.length, imgPacket.pixels.data);
							int len = glyphObj.pixels.length;
							// Each byte read yields four pixels of two bits each, high bits first.
							// So pixel i takes bits 7-6 of its byte and pixel i+3 takes bits 1-0.
							for ( i = 0; i < len; i = i + 4 )
							{
								int twoBitsAtATime = buf.readBits(8);
								int colors[] = getBits(twoBitsAtATime);
								UberIntArray pixArray = glyphObj.pixels;
								if ( pixArray != null )
								{
									pixArray.set(i, colors[0]);
									try
									{
										pixArray.set(i+1, colors[1]);
										pixArray.set(i+2, colors[2]);
										pixArray.set(i+3, colors[3]);
									}
									catch ( ArrayIndexOutOfBoundsException e )
									{
										// the last group of four may run past the end of the pixels
									}
								}
							}
						}
						catch ( OutOfMemoryError e )
						{
							throw e;
						}
						catch ( Exception e )
						{
							throw e;
						}
						finally
						{
							CacheRegistry.releaseByteBuf(buf);
						}
						cachedBytes += slot.getByteSize();
						
						glyph = slot;
					}
				}
			}
		}
		catch ( OutOfMemoryError e )
		{
			throw e;
		}
		catch ( BitReadException bre )
		{
			throw bre;
		}
		finally
		{
			// The decoded packet goes back to the registry on every path, including when decoding
			// throws.
			if ( imgPkt != null )
			{
				CacheRegistry.releaseTxtImgPacket(imgPkt);
			}
		}
		return glyph;
	}
	
	//-------------------------------------------------------------------------------
	public synchronized Glyph initGlyph(Glyph src, int index)
	{
		try
		{
			// The returned glyph comes from the registry and is not placed in the slot ring.
			Glyph dst = CacheRegistry.getGlyph();
			dst.copyFrom(src, index);
			return dst;
		}
		catch ( BitReadException bre )
		{
			throw bre;
		}
	}

	//-------------------------------------------------------------------------------
	public synchronized PUPRawPacket getPacket(int index)
	{
		PUPRawPacket raw = findPacket(index);
		return raw;
	}

	//-------------------------------------------------------------------------------
	private synchronized int subCacheIndex(int index)
	{
		// Division truncates toward zero, so index -5 gives sub-cache 0 and slot -5. findPacket
		// then rejects it through the slot check.
		int i = index / subCacheSize;
		return i;
	}

	//-------------------------------------------------------------------------------
	private synchronized int slotIndex(int index)
	{
		return index % subCacheSize;
	}
	//-------------------------------------------------------------------------------
	private synchronized PUPRawPacket findPacket(int index)
	{
		PUPRawPacket raw = null;
		int subCache = subCacheIndex(index);
		int slot = slotIndex(index);
		
		if ( subCache >= 0 && subCache < subCaches.length )
		{
			PUPRawPacket subRaw[] = subCaches[subCache];
			if ( subRaw != null )
			{
				if ( slot >= 0 && slot < subRaw.length )
				{
					raw = subRaw[slot];
				}
				else
				{
					// An unset sub-cache yields null, but an index outside the bounds throws.
					throw throwUnchecked(new Exception("GlyphCache: invalid glyph index (" + slot + ") glyph " + index));
				}
			}
		}
		else
		{
			throw throwUnchecked(new Exception("GlyphCache: invalid subcache index (" + subCache + ") glyph " + index));
		}		
		
		return raw;
	}
	
	//-------------------------------------------------------------------------------
	private synchronized Glyph findGlyph(int index)
	{
		Glyph glyph = null;
		int idx = indexOfGlyph(index);
		if ( idx != -1 )
		{
			glyph = slots[idx];
		}
		return glyph;
	}
	
	//-------------------------------------------------------------------------------
	private synchronized int indexOfGlyph(int index)
	{
		int slotIndex = -1;
		int count = slots.length;
		for ( int i = 0; i < count; ++i )
		{
			if ( slots[i] != null && slots[i].index == index )
			{
				slotIndex = i;
				break;
			}
		}
		return slotIndex;
	}

	//-------------------------------------------------------------------------------
	private synchronized boolean isValidIndex(int index)
	{
		if ( index >= 0 && index < capacity )
		{
			return true;
		}
		return false;
	}

	//-------------------------------------------------------------------------------
	private static int[] getBits(int twoBitsAtATime)
	{
		int arr[] = null;
		try
		{
			// A value outside 0 to 255 gives null.
			arr = bitTable[twoBitsAtATime];
		}
		catch ( Exception e )
		{
		}			
		return arr;
	}

	//-------------------------------------------------------------------------------
	private static int[][] buildBitTable()
	{
		int outer[][] = new int[256][4];
		try
		{
			int arr[];
			for ( int i = 0; i <= 255; i++ )
			{
				arr = outer[i];
				int n = i;
				// The shift starts at 6 and falls by 2, so byte 0xE4 (11 10 01 00) picks patterns
				// 3, 2, 1 and 0 in that order.
				int shiftCount = (arr.length * 2) - 2;
				for ( int j = 0; j < arr.length; j++ )
				{
					int twoBits = (n >> shiftCount) & 0x3;	// 0 - 3
					if ( twoBits < 0 || twoBits > 3 )
					{
						throw new BitReadException(-24, "makeBits received twoBits = " + twoBits);
					}
					arr[j] = bitPatterns[twoBits];
					shiftCount -= 2;
				}
			}
		}
		catch ( Exception e )
		{
		}
		return outer;
	}

	//-------------------------------------------------------------------------------
	// throws the given exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
	{
		// The cast is erased at run time, so a checked exception leaves without a throws clause.
		// Callers write "throw" before the call so the compiler sees the branch end.
		throw (T)thrown;
	}
}

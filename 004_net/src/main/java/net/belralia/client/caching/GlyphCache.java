/*
 * Stores raw glyph packets by integer index and decodes them on demand into a fixed ring of Glyph
 * objects. Packets sit in a two-level array: index / subCacheSize picks a row and index %
 * subCacheSize a slot, so with size 100, index 237 lands in row 2, slot 37. loadGlyph first scans
 * the ring for a Glyph whose index field matches. On a miss it decodes the stored packet into the
 * next ring slot in round-robin order. Decoding turns each packed byte into four pixel values
 * through a 256-row table. All public methods synchronize on the cache instance.
 */
package net.belralia.client.caching;

import net.belralia.client.ConfigSettings;
import net.belralia.client.Glyph;
import net.belralia.client.Stats;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class GlyphCache {
	/**
	 * Both start at -1 and return to -1 in clearAll; storePacket moves them as traced there.
	 */
	private int lowestIndex = -1;
	private int highestIndex = -1;
	
	private int packetCount;
	/**
	 * Ring size, taken from ConfigSettings.listLimit when the cache is built.
	 */
	private int maxGlyphs = ConfigSettings.listLimit;
	private Glyph[] glyphs;
	private int nextGlyphSlot;

	// pixel value for each two-bit code
	private static int[] bitTable = new int[] { 0x00000000, 0x56000000, 0xAC000000, 0xFF000000 };
	// four pixel values for each byte of packed two-bit codes
	private static int[][] bitMatrix;
	
	/**
	 * Grows by each stored packet's data length; only clearAll lowers it.
	 */
	private long totalBytes;
	/**
	 * Sum of getMemorySize() over the glyphs in the ring, kept by loadGlyph.
	 */
	private long glyphBytes;

	private int subCacheSize = 100;
	private int subCacheCount = ConfigSettings.itemsPerPage;
	/**
	 * Row count times row size, the packet count at which isFull() reports true.
	 */
	private int maxPackets;
	private PUPRawPacket[][] packets;
	
	public GlyphCache() {
		super();

		this.subCacheSize = 100;

		this.packets = new PUPRawPacket[this.subCacheCount][this.subCacheSize];
		this.maxPackets = (this.subCacheCount * this.subCacheSize);
		
		this.nextGlyphSlot = -1;
		this.glyphs = new Glyph[this.maxGlyphs];

    	// The static table is rebuilt by every constructor and shared by all instances.
    	GlyphCache.bitMatrix = buildBitTable();
	}

	/**
	 * Throws BufferException(-112) when packetCount has reached maxPackets, even for an occupied
	 * slot, or when the index maps outside the arrays. The checked exception escapes undeclared
	 * through rethrowUnchecked.
	 */
	public final synchronized boolean storePacket(int index, PUPRawPacket rawPacket) {
		try {
			try {
				if (isFull()) {
					throw new BufferException(-112);
				}
	
				// For a negative index such as -5, Java gives row 0 and remainder -5, so the slot
				// check below rejects it.
				int subCacheIndex = this.subCacheIndex(index);
				int packetIndex = this.slotIndex(index);
				
				if ((subCacheIndex < 0)
				||  (subCacheIndex >= this.packets.length)) {
					throw new BufferException(-112);
				}
		
				PUPRawPacket[] subCache = this.packets[subCacheIndex]; 
				if (null == subCache) {
					this.packets[subCacheIndex] = new PUPRawPacket[this.subCacheSize];
				}
		
				if ((packetIndex < 0)
				||  (packetIndex >= subCache.length)) {
					throw new BufferException(-112);
				}
		
				// Only filling an empty slot raises packetCount; replacing a packet does not.
				if (null == subCache[packetIndex]) {
					this.packetCount++;
				}
				subCache[packetIndex] = rawPacket;

				this.totalBytes += rawPacket.getData().length;
				
				// Example: storing valid index 5 sets both indices to 5; invalid 6 then makes
				// lowestIndex 6 and highestIndex stays 5. A later store of 3 sets lowestIndex to 3
				// and pulls highestIndex down to 2.
				this.lowestIndex = index;
				if (rawPacket.valid) {
					this.highestIndex = this.lowestIndex;
				}
	
				if (index < this.highestIndex) {
					this.highestIndex = index - 1;
				}
	
				return true;
			} catch (OutOfMemoryError e) {
				throw e;
			} catch (BufferException e) {
				throw e;
			}
		} catch (Throwable undeclared) {
			throw rethrowUnchecked(undeclared);
		}
	}

	public final synchronized void clearAll() {
		this.totalBytes = 0;
		this.glyphBytes = 0;

		for (int i = 0; i < this.subCacheCount; i++) {
			PUPRawPacket[] packets = this.packets[i];	
			for (int p = 0; p < this.subCacheSize; p++) {
				packets[p] = null;
			}
		}

		this.packetCount = 0;
		
		this.nextGlyphSlot = -1;
		for (int g = 0; g < this.maxGlyphs; g++) {
			Glyph glyph = this.glyphs[g];
			if (glyph != null) glyph.reset();
			this.glyphs[g] = null; 
		}
		
		this.lowestIndex = -1;
		this.highestIndex = -1;

		System.gc();
	}

	private synchronized boolean isFull() {
		if (this.packetCount == this.maxPackets) return true;
		return false;
	}

	public final synchronized int getPacketCount() {
		return this.packetCount;
	}

	/**
	 * Returns the highestIndex field, and setLowestIndex writes that same field; getHighestIndex
	 * returns lowestIndex.
	 */
	public final synchronized int getLowestIndex() {
		return this.highestIndex;
	}

	public final synchronized void setLowestIndex(int highestIndex) {
		this.highestIndex = highestIndex;
	}

	public final synchronized int getHighestIndex() {
		return this.lowestIndex;
	}

	public final synchronized boolean hasGap() {
		if (this.highestIndex < this.lowestIndex) return true;
		
		return false;
	}

	/**
	 * With lowestIndex 6 and highestIndex 5 this gives 1, and hasGap() is true.
	 */
	public final synchronized int gapSize() {
		return (this.lowestIndex - this.highestIndex); 
	}

	/**
	 * Returns null when the index is outside 0..maxPackets-1 or its slot is empty. Once a packet
	 * is decoded, the finally block hands it back to CacheManager even if loading pixels fails.
	 */
	public final synchronized Glyph loadGlyph(int glyphIndex) {
		try {
			Glyph glyph = null;
			PUPGlyphPacket glyphPacket = null;
			
			try {
				glyph = this.findGlyph(glyphIndex);
				if ((null == glyph)
				&&  (this.isValidIndex(glyphIndex))) {
					PUPRawPacket glyphRawPacket = this.findPacket(glyphIndex);
					
					if (null != glyphRawPacket) {
						glyphPacket = (PUPGlyphPacket) glyphRawPacket.decodePayload();
						
						// The slot starts at -1, so the first miss fills slot 0. With maxGlyphs
						// 10, the eleventh miss wraps to slot 0 and overwrites that glyph.
						this.nextGlyphSlot++;
						this.nextGlyphSlot %= this.maxGlyphs;

						Glyph targetGlyph = this.glyphs[this.nextGlyphSlot];
						if (targetGlyph == null) {
							this.glyphs[this.nextGlyphSlot] = new Glyph();
							targetGlyph = this.glyphs[this.nextGlyphSlot];

							// Counts only newly created Glyph objects, not reused ring slots.
							Stats.pageCount++;
						} else {
							// The old size is removed before reloading, so glyphBytes covers only
							// current contents.
							this.glyphBytes -= targetGlyph.getMemorySize();
						}
						
						this.loadGlyphDataUnchecked(targetGlyph, glyphPacket);
	
						this.glyphBytes += targetGlyph.getMemorySize();
						
						glyph = targetGlyph;
					}
				} 
			} catch (OutOfMemoryError e) {
				throw e;
			} catch (BufferException e) {
				throw e;
			} finally {
				if (null != glyphPacket) CacheManager.setPupGlyphPacket(glyphPacket);
			}
			
			return glyph;
		} catch (Throwable undeclared) {
			throw rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Loads header data with loadFromPacket, then reads the packet bytes 8 bits at a time. Each
	 * byte gives four pixels at consecutive positions. Example: for 10 pixels it reads 3 bytes,
	 * and the third byte's last two pixels fall past size 10. UberIntArray.set then throws, and
	 * the inner catch swallows that. The ByteBuf from CacheManager is always returned in finally.
	 */
	private void loadGlyphDataUnchecked(Glyph glyph, PUPGlyphPacket glyphPacket) throws Exception {
		final ByteBuf pixelBuffer = CacheManager.getByteBuf();
	
		try {
			glyph.loadFromPacket(glyphPacket);
			pixelBuffer.setDataLimited(glyphPacket.data.data, glyphPacket.data.length);
	
			final int glyphSize = glyph.pixels.size;
			for (int pixelIndex = 0; pixelIndex < glyphSize; pixelIndex += 4) {
				int readBits = pixelBuffer.readBits(8);
				int[] pixels = GlyphCache.bitsFor(readBits);
				UberIntArray targetArray = glyph.pixels;
		
				if (null != targetArray) {
					targetArray.set(pixelIndex, pixels[0]);
		
					try {
						targetArray.set(pixelIndex + 1, pixels[1]);
						targetArray.set(pixelIndex + 2, pixels[2]);
						targetArray.set(pixelIndex + 3, pixels[3]);
					} catch (ArrayIndexOutOfBoundsException e) {
						// the last byte may hold codes past the end of the pixels
					}
				}
			}
		} catch (OutOfMemoryError e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			CacheManager.setByteBuf(pixelBuffer);
		}
	}

	/**
	 * Fills a Glyph obtained from CacheManager; the copy is not put in the ring and does not count
	 * toward glyphBytes.
	 */
	public final synchronized Glyph copyGlyph(Glyph source, int index) {
		try {
			Glyph newGlyph = CacheManager.getGlyph();
			
			newGlyph.copyFrom(source, index);

			return newGlyph;
		} catch (Throwable undeclared) {
			throw rethrowUnchecked(undeclared);
		}
	}

	/**
	 * Return the raw packet stored at the given index.
	 */
	
	public final synchronized PUPRawPacket getPacket(int index) {
		return this.findPacket(index);
	}

	private synchronized int subCacheIndex(int index) {
		return (index / this.subCacheSize); 
	}

	private synchronized int slotIndex(int index) {
		return (index % this.subCacheSize); 
	}
	
	/**
	 * A null row yields null, while an out-of-range row or slot raises a plain Exception through
	 * rethrowUnchecked. loadGlyph checks the index range first, so getPacket is the caller that
	 * can hit this.
	 */
	private synchronized PUPRawPacket findPacket(int index) {
		try {
			PUPRawPacket result = null;
			
			int subCacheIndex = this.subCacheIndex(index);
			int slotIndex = this.slotIndex(index);
			
			if ((subCacheIndex < 0)
			||  (subCacheIndex >= this.packets.length)) throw new Exception("GlyphCache: invalid subcache index (" + subCacheIndex + ") glyph " + index);

			PUPRawPacket[] subCache = this.packets[subCacheIndex]; 

			if (null != subCache) {
				if ((slotIndex < 0)
				||  (slotIndex >= subCache.length)) throw new Exception("GlyphCache: invalid glyph index (" + slotIndex + ") glyph " + index);
			
				result = subCache[slotIndex];
			}

			return result;
		} catch (Throwable undeclared) {
			throw rethrowUnchecked(undeclared);
		}
	}
	
	private synchronized Glyph findGlyph(int index) {
		Glyph result = null;
		
		int glyphIndex = this.indexOfGlyph(index);
		
		if (-1 != glyphIndex) {
		
			result = this.glyphs[glyphIndex];
		}

		return result;
	}

	/**
	 * Linear scan that skips empty ring slots and returns the first match or -1.
	 */
	private synchronized int indexOfGlyph(int index) {
		int result = -1;
		
		for (int i = 0; i < this.glyphs.length; i++) {
			if (this.glyphs[i] == null) continue;
			
			if (this.glyphs[i].index == index) {
				result = i;
				break;
			}
		}
			
		return result;
	}

	private synchronized boolean isValidIndex(int index) {
		boolean result = false;
		
		if ((index >= 0)
		&&  (index < this.maxPackets)) {
			result = true;
		}
		
		return result;
	}

	/**
	 * An index outside 0..255 gives null instead of an exception.
	 */
	private static int[] bitsFor(int index) {
		int[] result = null;
		try {
			result = GlyphCache.bitMatrix[index];
		} catch (Exception e) {
			// e.g. ArrayIndexOutOfBounds
		}
		return result;
	}

	/**
	 * For each byte value, takes its four two-bit codes from the high pair down and maps each
	 * through bitTable. Example: 228 is binary 11100100, giving codes 3, 2, 1, 0, so row 228 is
	 * bitTable[3], bitTable[2], bitTable[1], bitTable[0].
	 */
	private static int[][] buildBitTable() {
		int[][] result = new int[256][4];
		try {
			for (int i = 0; i <= 255; i++) {
				int[] segTable = result[i];
				int twoBits;
				int iCopy = i;
				int bitPos = (2 * segTable.length) - 2;
				for (int newIndex = 0; newIndex < segTable.length; newIndex++) {
					twoBits = (iCopy >> bitPos) & 0x000003;
					int newTwoBits = twoBits;
					int segIndex = newIndex;
					
					if ((newTwoBits < 0)
					||  (newTwoBits > 3)) throw new BufferException(-24, "makeBits received twoBits = " + twoBits);
					segTable[segIndex] = GlyphCache.bitTable[newTwoBits];
					bitPos -= 2;
				}
			}
		} catch (Exception e) {
			// e.g. ArrayIndexOutOfBounds
		}
		return result;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased, so the original Throwable, checked or not, is thrown unchanged.
		// The method never returns; callers write throw before it only to satisfy the compiler.
		throw (T) thrown;
	}
}

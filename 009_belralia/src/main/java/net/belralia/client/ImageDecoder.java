package net.belralia.client;

import net.belralia.client.caching.PoolManager;
import net.belralia.client.comms.protocol.pup.CachedPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;

/**
 * Decompresses and decodes image data from a packet into pixels.
 */
public final class ImageDecoder {

	// ------------------------------------------------------
	// SECTION: Variables
	// ------------------------------------------------------

	private int mode; // Encoding of the raw data; only mode 0 is decoded here
	
	public int tileIndex;
	public int columns;
	public int rows;
	
	private boolean packed;
	private boolean useHighBit;
	
	public byte[] rawData;
	public int[] pixels;
	
	private boolean decoded; // set this if it has been decoded.
	
	
	// ------------------------------------------------------
	// SECTION: Constructors
	// ------------------------------------------------------

	public ImageDecoder(CachedPacket packet)
	{
		// Decodes a grid of packed colour samples into pixels, after gunzipping the packet data.
		tileIndex = packet.tileIndex;
		columns = packet.columns;
		rows = packet.rows;
		packed = packet.packed;
		useHighBit = packet.useHighBit;
		
		// Any other encoding leaves mode at its default 0 and is decoded as mode 0.
		switch(packet.encoding)
		{
			case 0:
				mode = 0;
			break;
			
			case 1:
				mode = 1;
			break;
			
			case 2:
				mode = 2;
			break;
		}
		
		rawData = packet.data;
	}
	
	// ------------------------------------------------------
	// SECTION: Accessors
	// ------------------------------------------------------

	public final boolean isSimple()
	{
		boolean aResult = false;
		
		if(mode == 0){ aResult = true; }
		
		return aResult;
	}
	
	public final boolean isDecoded()
	{
		return decoded;
	}
	
	// ------------------------------------------------------
	// SECTION: Class Methods
	// ------------------------------------------------------

	// ------------------------------------------------------
	// SECTION: Private Methods
	// ------------------------------------------------------
	
	/**
	 * Decompresses the raw data.
	 */
	private byte[] decompressData()
	{
		byte[] aResult = null;
		
		// Any failure gives null, and decode then returns false without setting decoded, so a
		// later call retries.
		try { aResult = ClientUtil.gunzip(rawData); } 
		catch(OutOfMemoryError err) { GameStats.fpsCounter++; } 
		catch(Exception e){ }
		
		return aResult;
	}

	private static int decodeSample(ByteBuf aBuf, boolean aTransMode, int aLength)
	{
		int aColourSample = 0;
		int aResult = 0;
		
		// Three channels of aLength bits each. With aTransMode, 2 more bits pick an alpha mask. A
		// packed pixel with alpha takes 3*3+2 = 11 bits, and an unpacked one without alpha takes
		// 3*2 = 6.
		aColourSample = ClientUtil.packColor(aBuf.readBits(aLength),aBuf.readBits(aLength),aBuf.readBits(aLength));
		
		if(aTransMode)
		{
			// Alpha mask combined with the colour
			aResult = ClientUtil.colorMasks[aBuf.readBits(2)] | aColourSample;
		}
		else
		{
			aResult = aColourSample;
		}
		
		return aResult;
	}	
	
	// ------------------------------------------------------
	// SECTION: Public Methods
	// ------------------------------------------------------

	/**
	 * Attempts to decode it based on what needs to be done.
	 */
	public final boolean decode()
	{
		boolean aResult = false;
		int aMinorPos = 0;
		byte[] aTempBuffer = null;

		if(mode == 0 && !decoded)
		{
			ByteBuf aDecoder = PoolManager.getByteBuf();
			try
			{
				long aStart = System.currentTimeMillis();
				// Only mode 0 gets here, so the data is always decompressed.
				if(isSimple()) aTempBuffer = decompressData();
				else aTempBuffer = rawData;
				if(aTempBuffer != null)
				{	
					GameStats.diskOps++;
					// Row-major: pixel (row, col) is at row*columns+col. A 4x2 packed image with
					// alpha reads 8*11 = 88 bits.
					pixels = new int[columns * rows];

					aDecoder.setData(aTempBuffer);
					// Each sample is a colour, followed by an alpha mask when useHighBit is set.
					if(packed)
					{
						// Step row by row.
						for(aMinorPos = 0; aMinorPos < rows; aMinorPos++)
						{
							for(int aMajorPos = 0; aMajorPos < columns; aMajorPos++)
							{
								pixels[aMinorPos * columns + aMajorPos] = decodeSample(aDecoder, useHighBit, 3);
							}
						}
					}
					else
					{
						// Step row by row.
						for(aMinorPos = 0; aMinorPos < rows; aMinorPos++)
						{
							for(int aMajorPos = 0; aMajorPos < columns; aMajorPos++)
							{
								pixels[aMinorPos * columns + aMajorPos] = decodeSample(aDecoder, useHighBit, 2);
							}
						}						
					}

					// Update the statistics
					long aSimpleWait = System.currentTimeMillis() - aStart;
					GameStats.cpuTime += aSimpleWait;
					
					// Set only after every pixel is read, so a throw part way leaves a partly
					// filled pixels array and decoded still false.
					decoded = true;
					aResult = true;
				}
				else
				{
					GameStats.gcCount++;
				}
			}
			catch(OutOfMemoryError err)
			{
				GameStats.fpsCounter++;
				GameStats.gcCount++;
			}
			catch(ClientException e)
			{
				GameStats.gcCount++;
				throw e;
			}
			finally
			{
				PoolManager.recycleByteBuf(aDecoder);
			}
		}
		
		return aResult;
	}
	
}

/*
 * Holds one image segment's size, flags and packed bytes, and turns them into an int pixel array
 * on demand. decode works only for mode 0 images that are not yet decoded: it decompresses the
 * bytes through ImageCodec, reads three channels per pixel from a buffer borrowed from ImageCache,
 * and records counts and timing in GameStats.
 */
package net.belralia.client;

import net.belralia.client.caching.ImageCache;
import net.belralia.client.comms.protocol.pup.PupSegment;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

public final class ImageData
{
	public int width;
	public int cols;
	public int rows;
	private boolean useThreeBytes;
	private boolean invertBit;
	private int mode;
	public byte[] data;
	public int[] pixels;
	private boolean decoded;
	
	public ImageData(PupSegment segment)
	{
		width = segment.width;
		cols = segment.cols;
		rows = segment.rows;
		useThreeBytes = segment.useThreeBytes;
		invertBit = segment.invertBit;
		// Mode values other than 0, 1 and 2 leave mode at its default of 0.
		switch (segment.mode)
		{
			case 0:
				mode = 0;
				break;
			case 1:
				mode = 1;
				break;
			case 2:
				mode = 2;
		}
		
		data = segment.data;
	}
	
	public final boolean isPlain()
	{
		if (mode == 0)
		{
			return true;
		}
		
		return false;
	}
	
	public final boolean isDecoded()
	{
		return decoded;
	}
	
	public final boolean decode()
	throws ProtocolException
	{
		boolean result = false;
		
		if (mode == 0 && !decoded)
		{
			// The borrowed buffer is returned in the finally block on every path, including
			// exceptions.
			ByteBuf buf = ImageCache.acquireBuffer();
			
			try
			{
				long start = System.currentTimeMillis();
				byte[] bytes;
				if ((bytes = isPlain() ? loadData() : data) != null)
				{
					GameStats.decodedImages++;
					// Pixels are stored row by row: with 10 columns, row 2 column 3 is index 23.
					pixels = new int[cols * rows];
					buf.setData(bytes);
					// Each channel takes 3 bits when the flag is set and 2 bits otherwise.
					if (useThreeBytes)
					{
						for (int row = 0; row < rows; row++)
						{
							for (int col = 0; col < cols; col++)
							{
								pixels[row * cols + col] = readPixel(buf, invertBit, 3);
							}
						}
					}
					else
					{
						for (int row = 0; row < rows; row++)
						{
							for (int col = 0; col < cols; col++)
							{
								pixels[row * cols + col] = readPixel(buf, invertBit, 2);
							}
						}
					}
					
					long duration = System.currentTimeMillis() - start;
					GameStats.decodeTimeMillis += duration;
					decoded = true;
					result = true;
				}
				else
				{
					GameStats.failedDecodes++;
				}
			}
			catch (OutOfMemoryError e)
			{
				GameStats.outOfMemoryCount++;
				GameStats.failedDecodes++;
			}
			catch (ProtocolException e)
			{
				GameStats.failedDecodes++;
				// A protocol error is counted as a failure and then passed on to the caller.
				throw e;
			}
			finally
			{
				ImageCache.releaseBuffer(buf);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null on any failure, and decode counts that as a failed decode.
	 */
	private byte[] loadData()
	{
		byte[] bytes = null;
		
		try
		{
			bytes = ImageCodec.decompress(data);
		}
		catch (OutOfMemoryError e)
		{
			GameStats.outOfMemoryCount++;
		}
		catch (Exception e)
		{
			;
		}
		
		return bytes;
	}
	
	// Reads three channel values of the given bit size; with the flag set, ORs in
	// a table entry chosen by a further 2-bit value.
	private static int readPixel(ByteBuf buf, boolean invert, int bits)
	throws ProtocolException
	{
		int color = ImageCodec.toRgb(buf.readBits(bits), buf.readBits(bits), buf.readBits(bits));
		
		if (!invert)
		{
			return color;
		}
		else
		{
			// Only two bits select the table entry, so indexes 0 to 3 are used.
			return ImageCodec.alphaLevels[buf.readBits(2)] | color;
		}
	}
}

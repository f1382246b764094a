/*
 * Holds an image received in a packet and turns its packed bytes into an int pixel array on
 * demand. decode works only on mode 0 images not yet decoded. It gunzips the stored data, then
 * reads three colour channels per pixel, 3 or 2 bits each, plus 2 alpha bits when alpha is set,
 * row by row into pixels. A scratch ByteBuf borrowed from CacheManager is returned in a finally
 * block, and counters in Stats record decodes, failures and time spent.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.client.caching.CacheManager;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

public final class CachedImage {
	public int width;
	public int columns;
	public int rows;
	private boolean flipped;
	private boolean alpha;
	private int mode;
	public byte[] data;
	public int[] pixels;
	private boolean decoded;

	public CachedImage(PayloadPacket packet) {
		this.width = packet.packetId;
		this.columns = packet.glyphWidth;
		this.rows = packet.glyphHeight;
		this.flipped = packet.bold;
		this.alpha = packet.italic;
		// Packet modes other than 0, 1 and 2 leave mode at its default of 0.
		switch(packet.mode) {
			case 0:
				this.mode = 0;
				break;
			case 1:
				this.mode = 1;
				break;
			case 2:
				this.mode = 2;
		}

		this.data = packet.data;
	}

	public final boolean isModeZero() {
		if(this.mode == 0) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isDecoded() {
		return this.decoded;
	}

	public final boolean decode() {
		boolean result = false;
		if(this.mode == 0 && !this.decoded) {
			ByteBuf buffer = CacheManager.getByteBuf();

			try {
				long start = System.currentTimeMillis();
				byte[] raw;
				// decode only gets here with mode 0, so isModeZero is true and the data is
				// gunzipped; a null result means decompression failed and counts as a reset.
				if((raw = this.isModeZero()?this.loadData():this.data) != null) {
					++Stats.pingCount;
					// One int per pixel, indexed as row * columns + col; a 4-column, 3-row image
					// has 12 entries, with (row 1, col 2) at index 6.
					this.pixels = new int[this.columns * this.rows];
					buffer.setData(raw);

					int row;
					int col;
					// channel depth: 3 bits when flipped is set, otherwise 2
					if(this.flipped) {
						for(row = 0; row < this.rows; ++row) {
							for(col = 0; col < this.columns; ++col) {
								int pixel = readPixel(buffer, this.alpha, 3);
								this.pixels[row * this.columns + col] = pixel;
							}
						}
					} else {
						for(row = 0; row < this.rows; ++row) {
							for(col = 0; col < this.columns; ++col) {
								int pixel = readPixel(buffer, this.alpha, 2);
								this.pixels[row * this.columns + col] = pixel;
							}
						}
					}

					long elapsed = System.currentTimeMillis() - start;
					Stats.busyTime += elapsed;
					this.decoded = true;
					result = true;
				} else {
					++Stats.resetCount;
				}
			} catch(OutOfMemoryError e) {
				++Stats.lastError;
				++Stats.resetCount;
			} catch(BufferException e) {
				++Stats.resetCount;
				// The scratch buffer is still handed back by finally before the exception leaves.
				throw e;
			} finally {
				CacheManager.setByteBuf(buffer);
			}

			return result;
		} else {
			return result;
		}
	}

	private byte[] loadData() {
		byte[] result = null;

		try {
			// Any exception or OutOfMemoryError leaves result null, which decode treats as a
			// failed load.
			result = ClientUtils.gunzip(this.data);
		} catch(OutOfMemoryError e) {
			++Stats.lastError;
		} catch(Exception e) {
		}

		return result;
	}

	private static int readPixel(ByteBuf buffer, boolean withAlpha, int bits) {
		// The channel reads run left to right in argument order, so the stream order follows
		// packColor's parameters; the 2-bit index into blendTable comes after the colour bits.
		int color = ClientUtils.packColor(buffer.readBits(bits), buffer.readBits(bits), buffer.readBits(bits));
		int pixel;
		if(!withAlpha) {
			pixel = color;
		} else {
			pixel = ClientUtils.blendTable[buffer.readBits(2)] | color;
		}

		return pixel;
	}
}

package app.util;

import packets.PacketWriter;
import net.belralia.client.CachedImage;
import net.belralia.client.ClientUtils;

public class RecordCache
{
	private int nextIndex;
	private CachedImage[] items;
	private int capacity;


	public RecordCache(int capacity)
	{
		nextIndex = -1;
		items = new CachedImage[capacity];
		this.capacity = capacity;
	}
	
	
	public final synchronized void clear()
	{
		ClientUtils.clearArray(items);
		nextIndex = -1;
	}
	
	
	public final synchronized boolean addAll(CachedImage[] images)
	{
		for (int n = 0; n < images.length; n++) {
			add(images[n]);
		}
		return false;
	}
	
	
	/**
	 * A null ci throws on ci.imageId. nextIndex starts at -1, so with capacity 3 adds land at 0,
	 * 1, 2, 0. An id already present is not stored and false is returned.
	 */
	public final synchronized boolean add(CachedImage ci)
	{
		boolean added = false;
		if (indexOfId(ci.imageId) == -1) {
			// ring buffer: the oldest entry is overwritten when full
			nextIndex = (++nextIndex) % capacity;
			items[nextIndex] = ci;
			added = true;
		}
		return added;
	}
	
	
	public final synchronized CachedImage getById(int id)
	{
		CachedImage ci = null;
		int index;
		if ((index = indexOfId(id)) != -1) {
			ci = items[index];
		}
		return ci;
	}
	
	
	private int indexOfId(int id)
	{
		int index = -1;
		for (int n = 0; n < items.length; n++) {
			CachedImage ci = items[n];
			if (ci != null && ci.imageId == id) {
				index = n;
				break;
			}
		}
		return index;
	}
	
	
	public RecordCache()
	{
	}
	
	
	public static int sendUpload(long hash, String md5, long len, String type, int confirm, short imageType, PacketWriter writer)
	{
		writeHeader(10, writer);
		writer.writeLong(0L);
		writer.writeString(md5);
		writer.writeLong(len);
		writer.writeString(type);
		writer.writeInt(confirm);
		writer.writeShort(imageType);
		return exchange(writer);
	}
	
	
	public static int sendChunk(int rowNumber, int startIndex, int numBytes, byte[] data, PacketWriter writer)
	{
		writeHeader(12, writer);
		writer.writeInt(rowNumber);
		writer.writeInt(startIndex);
		writer.writeInt(numBytes);
		// numBytes must not exceed data.length.
		writer.writeBytes(data, 0, numBytes);
		return exchange(writer);
	}
	
	
	public static int sendText(int startIndex, String text, PacketWriter writer)
	{
		writeHeader(14, writer);
		writer.writeInt(startIndex);
		writer.writeString(text);
		return exchange(writer);
	}
	
	
	// packet type byte followed by a version byte of 1
	private static void writeHeader(int type, PacketWriter writer)
	{
		// The zero short reserves room for the length that exchange writes once the body is done.
		writer.writeShort(0);
		writer.writeByte((byte) type);
		writer.writeByte((byte) 1);
	}
	
	
	private static int exchange(PacketWriter writer)
	{
		// Position after the body is the packet size; the writer is reset, the size written as a
		// short, and the size returned.
		int response = writer.getPosition();
		writer.reset();
		writer.writeShort(response);
		return response;
	}
	
}

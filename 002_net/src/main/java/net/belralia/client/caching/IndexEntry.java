package net.belralia.client.caching;

/**
 * One index record: packet id, the record store id holding the packet, and an offset. EntryIndex
 * writes it as three ints.
 */
public final class IndexEntry
{
	public int packetId;
	public int recordId;
	public int offset;
	
	//---------------------------------------------------
	public IndexEntry()
	{
		this(0, 0, 0);		
	}

	//---------------------------------------------------
	public IndexEntry(int packetId, int recordId, int offset)
	{
		set(packetId, recordId, offset);		
	}
	
	//---------------------------------------------------
	private void set(int packetId, int recordId, int offset)
	{
		this.packetId = packetId;
		this.recordId = recordId;
		this.offset = offset;
	}
}

package net.belralia.client.caching;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import net.belralia.shared.BitReadException;

/**
 * Maps packet ids to the record that stores them. The serialized form is a count, then three
 * big-endian ints per entry.
 */
public final class EntryIndex
{
	public Vector entries = new Vector();
	
	//----------------------------------------------------------------------------------------------------
	public EntryIndex()
	{
	}
	
	//----------------------------------------------------------------------------------------------------
	public final void add(int packetId, int recordId, int offset)
	{
		entries.addElement(new IndexEntry(packetId, recordId, offset));
	}
	
	//----------------------------------------------------------------------------------------------------
	public final IndexEntry find(int packetId)
	{
		// This is a linear scan that returns the first entry with the packet id, or null when none
		// matches. If an id was added twice, the later entry is never returned.
		IndexEntry entry = null;
		
		if ( entries != null )
		{
			int size = entries.size();
			for ( int i = 0; i < size; ++i )
			{
				IndexEntry ix = (IndexEntry)entries.elementAt(i);
				if ( ix.packetId == packetId )
				{
					entry = ix;
					break;
				}				
			}
		}
		return entry;
	}
	
	//----------------------------------------------------------------------------------------------------
	public final void load(byte[] data)
	{
		if ( data != null )
		{				
			DataInputStream ds = null;
			
			try
			{
				ByteArrayInputStream bs = new ByteArrayInputStream(data);
				ds = new DataInputStream(bs);
				
				// A count of zero gives no entries. Data shorter than four plus twelve bytes per
				// counted entry fails the read.
				int size = ds.readInt();
				
				int packetId;
				int recordId;
				int offset;

				for ( int i = 0; i < size; ++i )
				{
					int tempPacketId = packetId = ds.readInt();
					int tempRecordId = recordId = ds.readInt();
					int tempOffset = offset = ds.readInt();
					IndexEntry entry = new IndexEntry(tempPacketId, tempRecordId, tempOffset);
					// Loaded entries are appended to any already held, not substituted for them.
					entries.addElement(entry);					
				}					
			}
			catch ( Exception e )
			{
				// Any read failure, including truncated data, is reported as code -100.
				throw new BitReadException(-100);
			}
			finally
			{
				try
				{
					ds.close();
				}
				catch ( IOException ioe )
				{
				}			
			}
		}
	}

	//----------------------------------------------------------------------------------------------------
	public final byte[] toBytes()
	{
		DataOutputStream ds = null;
		
		try
		{
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			ds = new DataOutputStream(bs);
			
			// For three entries the output is 4 + 3 * 12 = 40 bytes, which load reads back in the
			// same order.
			int size = entries.size();
			ds.writeInt(size);
			
			IndexEntry entry = null;
			for ( int i = 0; i < size; ++i )
			{
				entry = (IndexEntry)entries.elementAt(i);
				ds.writeInt(entry.packetId);
				ds.writeInt(entry.recordId);
				ds.writeInt(entry.offset);
			}

			byte[] arr = bs.toByteArray();
			return arr;
		}
		catch ( OutOfMemoryError e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			throw new BitReadException(-101);
		}
		finally
		{
			try
			{
				ds.close();
			}
			catch ( IOException ioe )
			{
			}			
		}	
	}
}

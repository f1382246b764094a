package net.belralia.client.caching;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.belralia.shared.BitReadException;

/**
 * A fixed list of at most 100 ints. dirty marks an add since the last clearDirty.
 */
final class IntList
{
	private boolean dirty;
	public int size;
	
	public int values[];
	
	//-------------------------------------------------------------------------------
	public IntList()
	{
		values = new int[100];
	}
	
	//-------------------------------------------------------------------------------
	public final boolean isDirty()
	{
		return dirty;
	}
	
	//-------------------------------------------------------------------------------
	public final void clearDirty(boolean callType)
	{
		// The argument is ignored; every call clears the flag.
		dirty = false;
	}

	//-------------------------------------------------------------------------------
	public final void add(int value)
	{
		// Values past the hundredth are dropped without marking the list dirty.
		if ( size < values.length )
		{
			dirty = true;
			values[size] = value;
			size++;
		}
	}
	
	//-------------------------------------------------------------------------------
	public final byte[] toBytes() throws BitReadException
	{	
		DataOutputStream ds = null;
		
		try
		{
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			ds = new DataOutputStream(bs);
			
			// Same layout as EntryIndex: a count, then each value, so three values make 16 bytes.
			ds.writeInt(size);
			for ( int i = 0; i < size; ++i )
			{
				ds.writeInt(values[i]);
			}
			byte[] arr = bs.toByteArray();
			return arr;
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

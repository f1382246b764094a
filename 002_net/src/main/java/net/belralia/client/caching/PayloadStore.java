package net.belralia.client.caching;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import app.render.SceneRenderer;
import net.belralia.client.comms.protocol.pup.TileImagePacket;
import net.belralia.shared.BitReadException;
import net.belralia.shared.ByteBuf;

/**
 * Stores tile image packets as records. Record 1 always holds the serialized EntryIndex that maps
 * packet ids to record ids.
 */
public final class PayloadStore extends AbstractRecordStore
{
	private EntryIndex index;

	//------------------------------------------------
	public PayloadStore(StorageSys storageSys, int maxSize, String name)
	{
		super(storageSys, maxSize, name);
	}
	
	//------------------------------------------------
	public boolean open()
	{
		boolean rc = false;
		try
		{
			// A fresh index on every open; readIndex fills it from record 1.
			index = new EntryIndex();
			
			if ( SceneRenderer.storeExists(name) )
			{
				recordStore = RecordStore.openRecordStore(name, false);
				rc = readIndex(recordStore);
			}
			else
			{
				recordStore = RecordStore.openRecordStore(name, true);
				rc = initStore(recordStore);
			}
		}
		catch ( Exception e )
		{	
			handleError(e);
		}		
		return rc;
	}
	
	//------------------------------------------------
	public boolean reset()
	{
		boolean rc = false;
		try
		{
			if ( storage.isStopped() )
			{
				return false;
			}
			index.entries.removeAllElements();
			// Deleting and recreating the store restarts record ids, so initStore can claim record
			// 1 again.
			SceneRenderer.closeStore(recordStore);
			SceneRenderer.deleteStore(name);
			recordStore = RecordStore.openRecordStore(name, true);
			rc = initStore(recordStore);
		}
		catch ( Exception e )
		{	
			handleError(e);
		}
		return rc;
	}
	
	//------------------------------------------------
	public void close()
	{
		try
		{
			// After close, index is null, so load, save and flush need another open first.
			index = null;
			long start = System.currentTimeMillis();
			SceneRenderer.closeStore(recordStore);
			long end = System.currentTimeMillis();
		}
		catch ( Exception e )
		{	
			handleError(e);
		}
	}
	
	//------------------------------------------------
	public int save(TileImagePacket tip)
	{
		return writePacket(recordStore, tip);		
	}
	
	//------------------------------------------------
	public TileImagePacket load(int id)
	{
		TileImagePacket packet = null;
		
		try
		{
			IndexEntry entry = index.find(id);
			
			if ( storage.isStopped() )
			{
				return null;
			}
			
			packet = null;
			if ( entry != null )
			{
				byte[] record = null;
				if ( (record = recordStore.getRecord(entry.recordId)) != null )
				{
					packet = new TileImagePacket(id);

					TileImagePacket tip = packet;
					byte[] data = record;
					DataInputStream ds = null;
					int type;
					int type2;
					int dataLength;
					int sizeX;
					int sizeY;
					boolean isFlipped;
					boolean isTransparent;
					ByteBuf buf = CacheRegistry.getByteBuf();
					
					try
					{
						ByteArrayInputStream bs = new ByteArrayInputStream(data);
						ds = new DataInputStream(bs);
						
						// Record layout: short id, byte type, byte type2, short dataLength. Simple
						// kinds add two shorts of size plus the flipped and transparent flags.
						// Then come dataLength pixel bytes.
						tip.id = ds.readShort();
						tip.type = (type = ds.readByte());
						tip.type2 = (type2 = ds.readByte());
						// dataLength is a signed 16-bit value.
						tip.dataLength = (dataLength = ds.readShort());
						if ( TileImagePacket.isSimpleKind(type2) )
						{
							tip.sizeX = (sizeX = ds.readShort());
							tip.sizeY = (sizeY = ds.readShort());
							tip.isFlipped = (isFlipped = ds.readBoolean());
							tip.isTransparent = (isTransparent = ds.readBoolean());								
						}
						byte[] pixels = new byte[dataLength];
						int count = ds.read(pixels);
						tip.data = pixels;
					}
					catch ( IOException ioe )
					{
						throw new BitReadException(-149, ioe.getMessage());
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
						CacheRegistry.releaseByteBuf(buf);
					}
				}
			}
		}
		catch ( BitReadException bre )
		{
			throw bre;
		}
		catch ( Exception e )
		{	
			handleError(e);
		}		
		return packet;
	}
	
	//------------------------------------------------
	public void flush()
	{
		try
		{
			byte[] data = index.toBytes();
			// The whole index is rewritten into record 1. Entries added by save reach storage only
			// when flush runs.
			recordStore.setRecord(1, data, 0, data.length);
		}
		catch ( BitReadException bre )
		{
			// Errors while serializing the index are reported as -146.
			bre.setCode(-146);
			handleError(bre);
		}
		catch ( Exception e )
		{	
			handleError(e);
		}		
	}

	//------------------------------------------------
	private int writePacket(RecordStore rs, TileImagePacket packet)
	{
		int bytesSaved = 0;
		
		try
		{
			int id = packet.id;
			byte[] data = packet.getBytes();
			
			IndexEntry entry = null;
			// A known id overwrites its record in place. A new id is appended and indexed in
			// memory with offset 0.
			if ( (entry = index.find(id)) != null )
			{
				rs.setRecord(entry.recordId, data, 0, data.length);
			}
			else
			{
				int recordId = rs.addRecord(data, 0, data.length);
				index.add(id, recordId, 0);
			}
			bytesSaved = data.length;
		}
		catch ( BitReadException bre )
		{
			// Packet serialization errors are reported as -150.
			bre.setCode(-150);
			throw bre;
		}
		catch ( Exception e )
		{	
			handleError(e);
		}		
		return bytesSaved;
	}
	
	//------------------------------------------------
	private boolean initStore(RecordStore rs)
	{
		boolean rc = false;
		
		try
		{
			int recordId = 0;
			byte[] data = new byte[0];
			// Empty placeholder for the index. Only an empty store hands out record id 1 here.
			recordId = rs.addRecord(data, 0, data.length);
			// the index must be the store's first record
			if ( recordId != 1 )
			{
				throw new BitReadException(-145);
			}
			rc = true;
		}
		catch ( Exception e )
		{	
			handleError(e);
		}		
		return rc;
	}

	//------------------------------------------------
	private boolean readIndex(RecordStore rs)
	{
		boolean rc = false;
		
		try
		{
			byte[] data = rs.getRecord(1);
			index.load(data);
			rc = true;
		}
		catch ( BitReadException bre )
		{
			// Data errors in the stored index are reported as -147.
			bre.setCode(-147);
			throw bre;
		}
		catch ( Exception e )
		{	
			handleError(e);
		}		
		return rc;
	}

	//------------------------------------------------
	protected void handleError(Exception e)
	{
		// Always throws. A BitReadException passes through unchanged. Anything else is rethrown as
		// the shared CacheRegistry.glyphStoreException with a code.
		BitReadException bre;
		if ( e instanceof BitReadException )
		{
			throw (BitReadException)e;
		}
		else
		{
			bre = CacheRegistry.glyphStoreException;
		}
		
		int code = -140;
		// Subclasses are tested before RecordStoreException, which they extend; otherwise all
		// would get -140.
		if ( e instanceof RecordStoreNotOpenException )
		{
			code = -141;
		}
		else if ( e instanceof RecordStoreFullException )
		{
			code = -143;
		}
		else if ( e instanceof InvalidRecordIDException )
		{
			code = -142;
		}
		else if ( e instanceof RecordStoreException )
		{
			code = -140;
		}
		else
		{
			// Only errors outside the record store set the message, falling back to a fixed name
			// when it is empty.
			String msg = e.getMessage();
			if ( msg == null || msg.trim().length() == 0 )
			{
				msg = "PayloadStoreException";
			}
			bre.setMessage(msg);
		}
		
		bre.setCode(code);
		throw bre;
	}
}

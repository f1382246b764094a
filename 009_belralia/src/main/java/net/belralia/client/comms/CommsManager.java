/*
 * Owns one client connection: it loads a Session implementation by class name, pairs it with a
 * Transmitter thread for outgoing packets, and turns incoming bytes into listener callbacks.
 * Incoming data enters through receive and is fed to the static PupStream decoder. processBytes
 * then hands it out packet by packet, with fragment, inventory and reply bookkeeping left to
 * PacketRouter. The status field gates delivery: ACTIVE passes packets on, PAUSED keeps decoding
 * but drops most of them, and TERMINATED makes receive ignore data. connect must run before any
 * send method, since every one of them uses the transmitter that connect creates.
 */
package net.belralia.client.comms;

import net.belralia.client.ClientUtil;
import net.belralia.client.GameStats;
import net.belralia.client.InventoryList;
import net.belralia.client.PacketDispatcher;
import net.belralia.client.PacketGroup;
import net.belralia.client.comms.protocol.pup.CachedPacket;
import net.belralia.client.comms.protocol.pup.CachedRawPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.client.comms.protocol.pup.PupStream;
import net.belralia.shared.ClientException;

public class CommsManager
{

	/**
	 * Lifecycle values held in status. IDLE lasts only from construction until connect gets as far
	 * as starting the transmitter, since no shown method sets it again.
	 */
	private static final int IDLE = 0;
	private static final int ACTIVE = 1;
	private static final int PAUSED = 2;
	private static final int TERMINATED = 3;


	private PacketRouter router;
	private String host;
	private int port;
	private int timeout;
	private Session protocol;
	private Transmitter transmitter;
	
	/**
	 * Volatile so that pause and unpause, which take no lock, are seen by the synchronized receive
	 * path.
	 */
	private volatile int status;
	private String protocolClass;
	private CommsListener listener;
	
	
	/**
	 * Rebuilds the connection from scratch. Decoder and router state are reset first, so no bytes
	 * or half-assembled packets from an earlier session reach the new one. Any failure is reported
	 * to the listener rather than thrown, including a missing Session class (-17) or one that
	 * cannot be instantiated (-18).
	 */
	public synchronized void connect()
	{
		PupStream.reset();
		this.router.reset();
		try
		{
			if (protocol != null)
			{
				this.protocol.release();
				this.protocol = null;
			}
			try 
			{
				this.protocol = (Session)Class.forName(this.protocolClass).newInstance();
			}
			catch (ClassNotFoundException classnotfoundexception)
			{
				throw new ClientException(-17);
			} catch (Exception exception1)
			{
				throw new ClientException(-18);
			}
				
			protocol.init(this, host, port, timeout);
			if (transmitter != null)
			{
				transmitter.stop();
				transmitter = null;
			}
			
			transmitter = new Transmitter(this, protocol);
			// Status becomes ACTIVE before the transmitter starts and the session opens. Packets
			// that arrive as soon as open runs are therefore delivered rather than dropped by
			// processBytes.
			this.status = ACTIVE;
			transmitter.start();
			protocol.open();
		}
		catch (OutOfMemoryError oome)
		{
			listener.onOutOfMemory(oome);
		} catch (Exception exception1)
		{
			listener.onException(exception1);
		}

	}
	
	/**
	 * Takes no lock. While PAUSED, processBytes still decodes and consumes packets but drops them,
	 * and it skips the memory check.
	 */
	public void pause()
	{
		this.status = PAUSED;
	}
	
	
	/**
	 * Leaves status unchanged and does nothing unless status is PAUSED. It only discards router
	 * state and the outgoing packets queued during the pause. unpause is what restores delivery.
	 */
	public synchronized void resume()
	{
		if (this.status == PAUSED)
		{
			this.router.reset();
			transmitter.clearQueue();
		}
	}
	
	public void unpause()
	{
		this.status = ACTIVE;
	}
	
	/**
	 * Status goes to TERMINATED first, so receive ignores any data still arriving. The transmitter
	 * is stopped before the session is closed, because stopping sends the remaining queued packets
	 * through that session.
	 */
	public synchronized void disconnect()
	{
		this.status = TERMINATED;
		
		if (transmitter != null)
		{
			transmitter.stop();
		}
		
		if (this.protocol != null)
		{
			this.protocol.close();
		}	
	}
	
	/**
	 * Forwards the request fields to the transmitter, which encodes them as one account packet and
	 * queues it.
	 */
	public void sendExtended(String s, long l, long l1, boolean flag, int i, 
            		int j, int k, boolean flag1, boolean flag2, int i1,
            		int i2, int j2, String s1, int k2, long l3, String s2, String s3, 
            		String s4, boolean flag3, boolean flag4, String s5,
            		long l4, long l5, boolean flag5)
            	throws ClientException
	{
		this.transmitter.sendRequest(s, l, l1, flag, i, j, k, flag1, flag2, i1, i2, j2, s1, k2, l3, s2, s3, s4, flag3, flag4, s5, l4, l5);
	}
	
	/**
	 * Sends an empty packet straight to the session, bypassing the queue, whenever status has left
	 * IDLE, including while paused or terminated. Send failures are swallowed inside the
	 * transmitter.
	 */
	public void flushIfActive(boolean flag)
	{
		if (status != IDLE)
		{
			transmitter.sendInit();
		}
	}
	
	/**
	 * This and the send methods below each map to one Transmitter encoder and queue the bytes for
	 * the transmitter thread. When the queue is full, the packet is dropped without notice.
	 */
	public void sendCode(int i, boolean flag)
	{
		transmitter.sendCode(i);
	}
	
	public void sendIntPair(int x, int y, boolean flag) 
	{
		transmitter.sendIntPair(x,y);
	}
	
	public void sendIntMatrix(int[][] a, boolean flag) 
	{
		transmitter.sendIntMatrix(a);
	}
    
    public void sendInt(int i, boolean flag, boolean flag1)
    {
    	transmitter.sendIntFlag(i,flag);
    }
    
    
    public void sendLongArray(int i, long a[], boolean flag)
    {
    	transmitter.sendLongs(i,a);
    }
   
    
    public void sendIntPairB(int x, int y, boolean f)
    {
    	transmitter.sendIntPairB(x,y);
    }
    
    public void sendStrings(int i, boolean f, String a[], boolean f1)
    	throws ClientException
    {
    	transmitter.sendStrings(i,f,a);
    }
    
    public void sendIntSimple(int val, boolean f)
    {
    	transmitter.sendIntCommandB(val);
    }
    
    public void sendShortsA(int x, short a[], boolean f)
    {
    	transmitter.sendShortsA(x, a);
    }
    
    public void sendShortsB(int x, short a[], boolean f)
    {
    	transmitter.sendShortsB(x, a);
    }
    
    public void sendShortsC(int x, short a[], boolean f)
    {
    	transmitter.sendShortsC(x, a);
    }
    
    public void sendShortsD(int x, short a[], boolean f)
    {
    	transmitter.sendShortsD(x,a);
    }
    
    public void sendSingleInt(int val, boolean f)
    {
    	transmitter.sendIntCommand(val);
    }
    
    public void sendDoubles(double x, double y, boolean f)
    {
    	transmitter.sendDoubles(x,y);
    }
    
    /**
     * Only stores settings and creates the router. No session or transmitter exists until connect.
     */
    public CommsManager(String host, int port, int timeout, String protocol, CommsListener listener)
    {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.protocolClass = protocol;
		this.listener = listener;
		this.status = IDLE;
		this.router = new PacketRouter(this);
	}
    
    public void notifyState(int index, boolean isConnected)
	{
		listener.onConnectionChanged(isConnected);
	}
    
    public void notifyError(int errorIndex)
	{
		listener.onClientError(new ClientException(errorIndex));
	}
	
	/**
	 * Entry point for raw bytes from the session. Each call adds the byte count to
	 * GameStats.misses, adds one to GameStats.packetsIn and adds the decode time in milliseconds
	 * to GameStats.bytesOut. An error of any kind ends the call and goes to the matching listener
	 * callback instead of propagating.
	 */
	public synchronized void receive(byte[] data, int length)
	{	
		try
		{
			if (status == TERMINATED)
			{
				return;
			}
			
			GameStats.misses += length;
			long start = System.currentTimeMillis();
			processBytes(data,length);
			long elapsed = System.currentTimeMillis() - start;
			GameStats.packetsIn++;
			GameStats.bytesOut += elapsed;
		}
		catch (OutOfMemoryError oome)
		{
			listener.onOutOfMemory(oome);
		} catch (ClientException clientException)
		{
			listener.onClientError(clientException);
		} catch(Exception ex)
		{
			listener.onException(ex);
		}
	}
	
	/**
	 * Same as receive, but without statistics. PacketRouter uses it to feed decompressed payloads
	 * back in while processBytes already holds this monitor on the same thread, which Java's
	 * reentrant locks allow. Its own catch blocks keep a failure in the nested payload from
	 * aborting the outer loop.
	 */
	public synchronized void receiveQuiet(byte[] data, int length)
	{
		try
		{
			if (status == TERMINATED)
			{
				return;
			}
			
			processBytes(data,length);
		} catch (OutOfMemoryError oome)
		{
			listener.onOutOfMemory(oome);
		} catch (ClientException clientexception)
		{
			listener.onClientError(clientexception);
		} catch (Exception exception)
		{
			listener.onException(exception);
		}
	}
	
	 public void notifyCachedEntry(CachedPacket packet)
    {
		listener.onCachedEntry(packet);
    }

    public void notifyCachedBlock(CachedPacket packet)
    {
    	listener.onCachedBlock(packet);
    }
    
    public void notifyCachedReply(CachedPacket packet)
    {
    	listener.onCachedReply(packet);
    }

    public void notifyInventory(InventoryList entry)
    {
    	listener.onInventory(entry);
    }
    
    public void notifyGroup(PacketGroup group)
    {
    	listener.onGroup(group);
    }
   
    public void notifyOom(OutOfMemoryError oom)
    {
    	listener.onOutOfMemory(oom);
    }
    
    public void notifyException(Exception e)
    {
    	listener.onException(e);
    }
    
    public boolean isActive()
    {
    	if (status == TERMINATED)
    	{
    		return true;
    	}
    	
    	return false;
    }
	
    /**
     * Feeds the bytes to PupStream and drains every complete packet it yields. Each type code has
     * a fixed handler, and unless noted a packet is delivered only while ACTIVE and is otherwise
     * discarded. An unknown type throws -220, which ends this call's loop.
     */
    private synchronized void processBytes(byte[] data, int length) 
    	throws ClientException
    {
    	PupPacket packet;
    	
		PupStream.feed(data, length);
		
		if (this.status != PAUSED)
		{ 
			ClientUtil.checkMemory();
		}
		
		while ((packet = PupStream.nextPacket()) != null)
		{
			GameStats.hits++;
			switch (packet.type)
			{
				case 0:
					CachedPacket cachedpacket = (CachedPacket)packet;
					if (status == ACTIVE)
					{
						router.queueCached(cachedpacket);
					}
					break;

				case 1:
					PUPRawPacket pupRawPacket = (PUPRawPacket)packet;
					if (status == ACTIVE)
					{
						listener.onPacket(pupRawPacket);
					}
					break;

				case 2:
					CachedRawPacket cachedrawpacket = (CachedRawPacket)packet;
					if (status == ACTIVE)
					{
						listener.onRawPacket(cachedrawpacket);
					}
					break;
					
				case 3:
					PUPRawPacket raw = (PUPRawPacket)packet;
					if (status == ACTIVE)
					{
						router.deliverReply(raw);
					}
					break;

				case 4:
					if (status == ACTIVE)
					{
						this.listener.onReady();
					}
					break;

				case 5:
					// Fields are copied to locals before the packet goes back to
					// PacketDispatcher.recycle, so nothing reads it afterwards. Cases 9, 10 and 12
					// keep the same order.
					PUPCommsPacket lifecycleTracker = (PUPCommsPacket)packet;
					int eventKind = lifecycleTracker.slotB;
					int eventCode = lifecycleTracker.slotC;
					PacketDispatcher.recycle(lifecycleTracker);
					
					if (status == ACTIVE)
					{
						switch (eventKind)
						{
							case 0:
								listener.onCode(eventCode);
								break;
							case 1:
								listener.onStart();
								break;
							case 2:
								listener.onStop();
								break;
							default:
								throw new ClientException(-224);
						}						
					}					
					break;

				case 6:
					PUPRawPacket tail = (PUPRawPacket)packet;
					if (status == ACTIVE)
					{
						router.setTail(tail);						
					}
					break;

				case 7:
					PUPRawPacket head = (PUPRawPacket)packet;
					if (status == ACTIVE)
					{
						router.setHead(head);
					}
					break;

				case 8:
					PUPRawPacket response = (PUPRawPacket)packet;
					if (status == ACTIVE)
					{
						// Subtype 0 opens an inventory entry and subtypes 1 to 7 open a reply
						// group. Any other subtype throws -221.
						switch (response.subtype)
						{
							case 0:
								router.queueRaw(response);
								break;
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
								router.queueReply(response);
								break;
							default:
								throw new ClientException(-221);
						}
					}					
					break;

				case 9:
					PUPCommsPacket statusTracker = (PUPCommsPacket)packet;
					int timerGroup = statusTracker.slotC;
					int timerType = statusTracker.slotD;
					int timerId = statusTracker.slotE;
					int timerParam = statusTracker.slotF;
					int timerData = statusTracker.slotG;
					long serverTime = statusTracker.timestamp;
					int timerDuration = statusTracker.slotH;
					PacketDispatcher.recycle(statusTracker);
					
					if (status == ACTIVE)
					{
						listener.onStatusUpdate(timerGroup, timerType, timerId, timerParam,
                                             timerData, serverTime, timerDuration);
					}					
					break;

				case 10:
					PUPCommsPacket authSession = (PUPCommsPacket)packet;
					boolean authSuccess = authSession.flagSet;
					int authLevel = authSession.slotC;
					PacketDispatcher.recycle(authSession);
					
					// Unlike every other case, a failed result reaches onDisconnect even when
					// status is not ACTIVE.
					if (authSuccess)
					{
						if (this.status == ACTIVE)
						{
							this.listener.onLevel(authLevel);							
						}						
					}
					else
					{
						listener.onDisconnect();
					}					
					break;

				case 11:
					handleNamed(((PUPCommsPacket) (packet)));
					break;

				case 12:
					PUPCommsPacket count = (PUPCommsPacket)packet;
					int countKind = count.slotC;
					int startVal = count.slotD;
					int endVal = count.slotF;
					PacketDispatcher.recycle(count);
					
					if (this.status == ACTIVE)
					{
						switch (countKind)
						{
							case 0:
								listener.onPairValue(startVal, endVal);
								break;
							case 1:
								listener.onRemoteValue(startVal);
								break;
							default:
								throw new ClientException(-225); 
						}
					}					
					break;

				case 14:
					// Consumed and recycled with no callback.
					Object dc = (PUPCommsPacket)packet;
					PacketDispatcher.recycle((PUPCommsPacket)dc);
					break;

				case 15:
					handleRouting(((PUPCommsPacket) (packet)));
					break;

				default:
					throw new ClientException(-220);
			}			
		}
	}
    
    /**
     * Subtype 0 acknowledges an inventory entry by id, and subtypes 1 to 7 close a reply group.
     * The finally block returns the packet to the pool even when status is not ACTIVE or an
     * unknown subtype throws -222.
     */
    private void handleRouting(PUPCommsPacket p) 
    	throws ClientException
    {
		try
		{			
			int type;
			if (status == ACTIVE)
			{ 
				switch ((type = p.slotC))
				{
					 case 0:
						 int packetId = p.slotD;
						 int channelInfo = p.slotE;
						 router.ackEntry(packetId,channelInfo);
						 break;
	
					 case 1:
					 case 2:
					 case 3:
					 case 4:
					 case 5:
					 case 6:
					 case 7:
						 int id = p.slotD;
						 router.cancelReply(id);
						 break;
	
					 default:
						 throw new ClientException(-222);
						
					}				
			}
		}
		finally
		{
			PacketDispatcher.recycle(p);	
		}		
	}
	
	
	/**
	 * Reports a type code with an optional name taken from the trimmed first element of names. The
	 * name stays null when slotD is not positive, when the array is missing or empty, or when its
	 * first entry is null or blank. For example, slotD 1 with names {"  abc "} gives "abc". The
	 * packet is recycled before the callback.
	 */
	private void handleNamed(PUPCommsPacket p)
	{
		int typeCode = p.slotC;
		int nameIntent = p.slotD;
		String nameValue = null;
		try
		{
			if (nameIntent > 0)
			{
				boolean hasValue = true;
				if (p.names == null || p.names.length== 0)
				{
					hasValue = false;
				}
	
				String value = hasValue ? p.names[0] : null;
				if (value == null || value.trim().length() == 0)
				{
					hasValue = false;
				}
	
				if (hasValue)
				{
					value = value.trim();
					nameValue = value;
				}
			}
		}
		finally
		{
			PacketDispatcher.recycle(p);
		}	
		
		if (status == ACTIVE)
		{
			listener.onNamed(typeCode, nameValue);
		}
	}	
}

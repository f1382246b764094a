package net.belralia.client;

import net.belralia.client.comms.CommsConnection;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.client.comms.SegmentCache;
import net.belralia.client.comms.Transmitter;
import net.belralia.client.comms.protocol.pup.PUPDataPacket;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPPacketStream;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.TileImagePacket;
import net.belralia.shared.BitReadException;

/**
 * Represents a connection to the server
 */
public class ServerConnection {
  private static final int UNINITIALIZED = 0;
  private static final int RUNNING = 1;
  private static final int SUSPENDED = 2;
  private static final int CLOSED = 3;

  private volatile int state;
  private Transmitter dispatcher;
  private CommsConnection transport;
  private String host;
  private int port;
  private int timeout;
  private ClientListener2 listener;
  private PacketRouter packetHandler;
  private String className;

  /**
   * Opens the connection to the server
   */
  public synchronized void connect() {
    // Clear any internal state
    PUPPacketStream.reset();
    packetHandler.reset();
    try {
      // Close any existing connection
      if (transport!=null) {
        transport.close();
        transport = null;
      }
      // Open a new connection
      try {
        transport = (CommsConnection)Class.forName(className).newInstance();
      } catch (ClassNotFoundException cnfe) {
        throw new BitReadException(-17);
      } catch (Exception ex) {
        throw new BitReadException(-18);
      }
      transport.configure(this,host,port,timeout);
      // Close any existing dispatcher
      if (dispatcher!=null) {
        dispatcher.stop();
        dispatcher = null;
      }
      // Open a new dispatcher
      dispatcher = new Transmitter(this,transport);
      // Set our state to running
      state = RUNNING;
      // Start the dispatcher
      dispatcher.start();
      // Open the transport
      transport.open();
    } catch (OutOfMemoryError oome) {
      listener.onOutOfMemory(oome);
    } catch (Exception ex) {
      listener.onError(ex);
    }
  }

  /**
   * Called when we need to suspend network activity. Puts the connection into the suspended state, but does nothing about the dispatcher.
   */
  public void suspend() {
    state = SUSPENDED;
  }

  /**
   * Called when we want to resume normal network activity
   */
  public synchronized void resume() {
    if (state==SUSPENDED) {
      // State must be SUSPENDED 
      packetHandler.reset();
      // Clear out the dispatch queue
      dispatcher.clear();
    }
  }

  /**
   * Called when we want to restore a suspended application
   */
  public void restore() {
    state = RUNNING;
  }

  /**
   * Called to release all resources: closes the connection, stops the dispatcher and shuts down the transport
   */
  public synchronized void close() {
    // Set the state to closed
    state = CLOSED;
    // Stop the dispatcher
    dispatcher.stop();
    // Shutdown the transport
    transport.shutdown();
  }

  /**
   * Called to terminate the current server connection. Basically the same logic as close() without setting the state to CLOSED
   */
  public synchronized void disconnect() {
    // Send one last heartbeat
    dispatcher.sendHeartbeat();
    // Now stop the dispatcher
    dispatcher.stop();
    // Shutdown the transport
    transport.shutdown();
  }

  /**
   * Issues a heartbeat to the backend
   */
  public void flush() {
    dispatcher.sendHeartbeat();
  }
  
  /**
   * Called to send the login details to the server
   */
  public void sendLogin(long timestamp, boolean disconnected, int  initial, int  tick, int selected, boolean flipped, boolean rotated, int col, int row, int  panX, int panY, int  hintX, String screenId, int offset, long userId, String session, String instance, String resource) throws BitReadException {
    dispatcher.sendRecord(timestamp,disconnected,initial,tick,selected,flipped,rotated,col,row,panX,75,10,screenId,offset,userId,session,instance,resource);
  }

  /**
   * Sends a single command value to the backend
   */
  public void sendCommand(int command) {
    dispatcher.sendSingle(command);
  }

  /**
   * Sends a pair of values to the backend
   */
  public void sendIntPair(int pageIndex,int itemIndex) {
    dispatcher.sendPair(pageIndex,itemIndex);
  }

  /**
   * Sends a matrix of values to the backend
   */
  public void sendMatrix(int[][] values) {
    dispatcher.sendBatch(values);
  }

  /**
   * Sends a value with a flag to the backend
   */
  public void sendFlag(int itemIndex,boolean finished) {
    dispatcher.sendFlagged(itemIndex,finished);
  }

  /**
   * Sends a second kind of value pair to the backend
   */
  public void sendSecondPair(int itemIndex,int slot) {
    dispatcher.sendIntPair(itemIndex,slot);
  }

  /**
   * Sends a list of strings to the backend
   */
  public void sendStrings(int pageIndex, boolean force, String[] bands) throws BitReadException {
    dispatcher.sendStrings(pageIndex,force,bands);
  }

  /**
   * Sends an id to be removed to the backend
   */
  public void sendId(int columnId) {
    dispatcher.sendRemoveId(columnId);
  }

  /**
   * Sends segment data to the backend
   */
  public void sendShorts(int itemIndex,short[] midList) {
    dispatcher.sendSegmentData(itemIndex,midList);
  }

  /**
   * Sends a segment request to the backend
   */
  public void updateShorts(int code,short[] payload) {
    dispatcher.sendSegmentRequest(code,payload);
  }

  /**
   * Sends a resource request to the backend
   */
  public void writeShorts(int code,short[] payload) {
    dispatcher.sendResourceRequest(code,payload);
  }

  /**
   * Sends an extension request to the backend
   */
  public void appendShorts(int code,short[] payload) {
    dispatcher.sendExtensionRequest(code,payload);
  }

  /**
   * Sends an action id to the backend
   */
  public void sendAction(int actionId) {
    dispatcher.sendId(actionId);
  }

  /**
   * Constructor that initializes with connection details for the server.
   */
  public ServerConnection(String host,int port,int timeout,String className,ClientListener2 listener) {
    this.host = host;
    this.port = port;
    this.timeout = timeout;
    this.className = className;
    this.listener = listener;
    // We're uninitialized at this point, need to connect before much else.
    state = UNINITIALIZED;
    packetHandler = new PacketRouter(this);
  }

  /**
   * Forwards the connection status to the listener
   */
  public void onFlag(int flag,boolean connected) {
    listener.setConnected(connected);
  }

  public void reportError(int errorCode) {
    listener.onProtocolError(new BitReadException(errorCode));
  }

  /**
   * Receive and process incoming bytes from the server
   * @param length the length of the message received 
   * @param bytes the bytes that we've received
   */
  public synchronized void receive(byte[] bytes,int length) {
    try {
      if ((state!=CLOSED)) {
        ClientStats.framesSkipped+=length;
        long startTime = System.currentTimeMillis();
      
        // Decode the message into packets
        decodePackets(bytes,length);
        long endTime = System.currentTimeMillis();
        ClientStats.requestCount++;
        ClientStats.lastRequestTime+=(endTime-startTime);
      }
    } catch (BitReadException bre) {
      listener.onProtocolError(bre);
    } catch (OutOfMemoryError oome) {
      listener.onOutOfMemory(oome);
    } catch (Exception ex) {
      listener.onError(ex);
    }
  }

  /**
   * Forwards a composite packet to the listener
   */
  public void dispatchPacket(CompositePacket response) {
    listener.onRequestComplete(response);
  }

  /**
   * Called to dispatch an application notification to the listener
   */
  public void dispatchEvent(BaseResponse resp) {
    listener.onResponseReceived(resp);
  }

  /**
   * Called to forward a raw PUP packet to the listener
   */
  public void dispatchRaw(TileImagePacket packet) {
    listener.onRawMessage(packet);
  }

  /**
   * Forwards a tile image packet to the listener
   */
  public void dispatchMessage(TileImagePacket packet) {
    listener.onMessageReceived(packet);
  }

  /**
   * Process incoming bytes from a connection
   */
  public synchronized void process(byte[] bytes,int length) {
    try {
      if ((state!=CLOSED)) {
        // Decode the message into packets
        decodePackets(bytes,length);
      }
    } catch (BitReadException bre) {
      listener.onProtocolError(bre);
    } catch (OutOfMemoryError oome) {
      listener.onOutOfMemory(oome);
    } catch (Exception ex) {
      listener.onError(ex);
    }
  }

  /**
   * Reports an OutOfMemoryError to the listener
   */
  public void reportOutOfMemory(OutOfMemoryError oome) {
    listener.onOutOfMemory(oome);
  }

  /**
   * Called to dispatch an unexpected system issue to the client listener
   */
  public void reportException(Exception ex) {
    listener.onError(ex);
  }

  /**
   * Returns true if the connection is in a closed state. 
   */
  public boolean isClosed() {
    if (state==CLOSED) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Decodes the received bytes into PUP packets and handles each of them.
   * @param buffer the received bytes
   * @param bytesRead the number of bytes received
   */
  private synchronized void decodePackets(byte[] buffer,int bytesRead) throws BitReadException {
    PUPPacket packet = null;
    PUPPacketStream.write(buffer,bytesRead);
    // Only reset while we're not suspended
    if (state!=SUSPENDED) {
      ArrayUtil.reset();
    }
    while ((packet=PUPPacketStream.read())!=null) {
      ClientStats.framesDrawn++;
      switch (packet.type) {
      case 0:
        TileImagePacket msg = (TileImagePacket)packet;
        // Forward up to a higher level
        if (state==RUNNING) packetHandler.handleMessage(msg);
        break;
      case 1:
        PUPRawPacket rawEvent = (PUPRawPacket)packet;
        // Forward up to a higher level
        if (state==RUNNING) listener.onRawPacket(rawEvent);
        break;
      case 2:
        PUPDataPacket dataPacket = (PUPDataPacket)packet;
        if (state==RUNNING) listener.onDataPacket(dataPacket);
        break;
      case 3:
        PUPRawPacket request = (PUPRawPacket)packet;
        if (state==RUNNING) packetHandler.attachRequestPacket(request);
        break;
      case 4:
        if (state==RUNNING) listener.onSignal();
        break;
      case 5:
        PUPCommsPacket comms = (PUPCommsPacket)packet;
        // Copy the values out before the packet is recycled
        int kind = comms.status;
        int code = comms.pageIndex;
        // Recycle the packet...
        SegmentCache.recyclePacket(comms);
        // Forward up to a higher level
        if (state==RUNNING) {
          switch (kind) {
          case 0:
            listener.onStatus(code);
            break;
          default:
            throw new BitReadException(-224);
          }
        }
        break;
      case 6:
        PUPRawPacket pup = (PUPRawPacket)packet;
        // Forward up to a higher level
        if (state==RUNNING) packetHandler.attachReplyPacket(pup);
        break;
      case 7:
        PUPRawPacket rcfp = (PUPRawPacket)packet;
        if (state==RUNNING) packetHandler.enqueueResponse(rcfp);
        break;
      case 8:
        PUPRawPacket scfp = (PUPRawPacket)packet;
        if (state==RUNNING) switch (scfp.subtype) {
          case 0:
            packetHandler.dispatchResponse(scfp);
            break;
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
            packetHandler.enqueueCommand(scfp);
            break;
          default:
            throw new BitReadException(-221);
        }
        break;
      case 9:
        PUPCommsPacket stats = (PUPCommsPacket)packet;
        // Copy the stats that we care about
        int framesSkipped = stats.segmentId;
        int framesDrawn = stats.itemIndex;
        int timesPolled = stats.pageIndex;
        int bytesReadCount = stats.count;
        int activeTime = stats.flags;
        long bytesReceived = stats.timestamp;
        int bytesSent = stats.amount;
        // Recycle the packet
        SegmentCache.recyclePacket(stats);
        // Finally fire the onSessionInfo callback
        if (state==RUNNING) listener.onSessionInfo(timesPolled,framesDrawn,framesSkipped,bytesReadCount,bytesSent,bytesReceived,activeTime);
        break;
      case 10:
        PUPCommsPacket segment = (PUPCommsPacket)packet;
        // Take a copy of the data we need out of the packet before recycling it
        boolean acknowledged = segment.acknowledged;
        int segmentId = segment.pageIndex;
        // Recycle the packet
        SegmentCache.recyclePacket(segment);
        if (!acknowledged) {
          listener.onReset();
        } else {
          if (state==RUNNING) listener.onMode(segmentId);
        }
        break;
      case 11:
        PUPCommsPacket cdp = (PUPCommsPacket)packet;
        handleNamed(cdp);
        break;
      case 12:
        PUPCommsPacket ackHdr = (PUPCommsPacket)packet;
        // Copy the data we need out of the packet before recycling
        int op2 = ackHdr.pageIndex;
        int param1 = ackHdr.itemIndex;
        int param2 = ackHdr.count;
        // Recycle the packet
        SegmentCache.recyclePacket(ackHdr);
        // Forward up to a higher level
        if (state==RUNNING) {
          switch (op2) {
          case 0:
            listener.onAcknowledge(param1,param2);
            break;
          case 1:
            listener.onClose(param1);
            break;
          default:
            // Error out
            throw new BitReadException(-225);
          }
        }
        break;
      case 14:
        // Recycle and do nothing else
        SegmentCache.recyclePacket((PUPCommsPacket)packet);
        break;
      case 15:
        PUPCommsPacket req = (PUPCommsPacket)packet;
        handleSession(req);
        break;
      default:
        throw new BitReadException(-220);
      }
    }
  }

  /**
   * Called to process a session request packet
   */
  private void handleSession(PUPCommsPacket req) throws BitReadException {
    try {
      if (state==RUNNING) {
        // Pass the code and type over to the packetHandler
        int code = req.pageIndex;
        int type = req.itemIndex;
        int length = req.segmentId;
        switch (code) {
        case 0:
          packetHandler.completeCommand(type,length);
          break;
        case 0x01:
        case 0x02:
        case 0x03:
        case 0x04:
        case 0x05:
        case 0x06:
          packetHandler.cancelResponse(type);
          break;
        default:
          throw new BitReadException(-222);
        }
      }
    } finally {
        // Recycle the packet
        SegmentCache.recyclePacket(req);
      }
  }

  /**
   * Handles an incoming packet carrying an id and an optional name
   */
  private void handleNamed(PUPCommsPacket cdp) {
    int addId = cdp.pageIndex;
    int fileId = cdp.itemIndex;
    String named = null;
    try {
      if ((fileId>0) && (cdp.labels!=null && cdp.labels.length>0 && cdp.labels[0]!=null && cdp.labels[0].trim().length()!=0))
        named = cdp.labels[0].trim();
    } finally {
      // Recycle the packet
      SegmentCache.recyclePacket(cdp);
    }
    // Forward up to a higher level
    if (state==RUNNING) listener.onMessage(addId,named);
  }
}

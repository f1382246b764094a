/*
 * Reassembles incoming fragments, sends each finished message to a listener by its type, and
 * tracks queued requests and responses in two object pools. A three-value state decides which
 * pool's current entry receives packets attached later: queueRequest moves to PENDING_CACHE,
 * queueResponse to PENDING_RESPONSE, completeRequest back to IDLE, and cancelResponse swaps state
 * with previousState. Every instance method is synchronized on the handler, so these transitions
 * and the held partial fragment change under one lock. The static helpers write and read fragments
 * and stored request or response records through a PacketReader, turning any parse failure into
 * false or null.
 */
package net.belralia.client.comms;

import net.belralia.client.ActionRequest;
import net.belralia.client.CacheEntry2;
import net.belralia.client.ObjectPool;
import net.belralia.client.PacketReader;
import net.belralia.client.PacketUtil;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPFragment;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.CacheException;

public class PacketHandler
{
  private static final int IDLE = 0;
  private static final int PENDING_CACHE = 1;
  private static final int PENDING_RESPONSE = 2;

  private CommsListener listener;
  /**
   * Written only inside synchronized methods; volatile lets unsynchronized readers see the latest
   * value.
   */
  private volatile int state;
  /**
   * Holds the state that was current before the last transition, which cancelResponse swaps back
   * in.
   */
  private volatile int previousState;
  /**
   * The fragments of one message merged so far, or null when no multi-part message is in progress.
   */
  private PUPFragment partialFragment;
  private ObjectPool requestPool;
  private ObjectPool responsePool;

  public PacketHandler(CommsListener commsListener)
  {
    listener = commsListener;
    requestPool = new ObjectPool(2);
    responsePool = new ObjectPool(2);
    state = IDLE;
    previousState = IDLE;
  }

  /**
   * Assigns nothing, so listener and both pools stay null while the instance methods dereference
   * them.
   */
  public PacketHandler()
  {
  }

  public final synchronized void reset()
  {
    requestPool.clear();
    responsePool.clear();
    partialFragment = null;
    state = IDLE;
    previousState = IDLE;
  }

  // Reassembles multi-part fragments in order before dispatching them
  public final synchronized void handleFragment(PUPFragment fragment) throws CacheException
  {
    if (fragment.fragmented == false)
    {
      dispatchFragment(fragment);
      return;
    }

    if (fragment.fragmentIndex == 0 && fragment.fragmentCount == 1)
    {
      dispatchFragment(fragment);
      return;
    }

    // With nothing held, only a first fragment can start a message; later pieces arriving first
    // are dropped.
    if (partialFragment == null)
    {
      if (fragment.fragmentIndex != 0)
      {
        return;
      }
      partialFragment = fragment;
      return;
    }

    // A new first fragment of another message replaces the held one; any other piece of a
    // different message is ignored.
    if (fragment.messageId != partialFragment.messageId)
    {
      if (fragment.fragmentIndex == 0)
      {
        partialFragment = fragment;
      }
      return;
    }

    // Duplicate or skipped indexes are dropped and the held fragment stays as it was.
    if (fragment.fragmentIndex != partialFragment.fragmentIndex + 1)
    {
      return;
    }

    // Header fields come from the held fragment, so every merged piece carries the first
    // fragment's count and type.
    fragment.fragmentCount = partialFragment.fragmentCount;
    fragment.extendedId = partialFragment.extendedId;
    fragment.extendedOffset = partialFragment.extendedOffset;
    fragment.extendedFlag = partialFragment.extendedFlag;
    fragment.extendedMarker = partialFragment.extendedMarker;
    fragment.type = partialFragment.type;
    fragment.length = partialFragment.length + fragment.length;
    // Sized from the summed length fields but filled from the data arrays, so each length must
    // match its array's length or the copy throws.
    byte[] dataBuffer = new byte[fragment.length];
    System.arraycopy(partialFragment.data, 0, dataBuffer, 0, partialFragment.data.length);
    System.arraycopy(fragment.data, 0, dataBuffer, partialFragment.data.length, fragment.data.length);
    fragment.data = dataBuffer;

    // Keeps accumulating until the index reaches count minus one.
    if (fragment.fragmentIndex != partialFragment.fragmentCount - 1)
    {
      partialFragment = fragment;
      return;
    }

    dispatchFragment(fragment);
  }

  public final synchronized void queueRequest(PUPRawPacket packet2)
  {
    // When the pool is full the request is dropped and the state is left unchanged.
    if (requestPool.isFull() == false)
    {
      CacheEntry2 entry = new CacheEntry2(packet2);
      requestPool.put(packet2.id, entry);
      previousState = state;
      state = PENDING_CACHE;
    }

    return;
  }

  public final synchronized void attachPrimaryPacket(PUPRawPacket packet1)
  {
    // The literals 0, 1 and 2 match IDLE, PENDING_CACHE and PENDING_RESPONSE; in IDLE the packet
    // is discarded.
    switch (state)
    {
      case 0:
      {
        return;
      }

      case 1:
      {
        CacheEntry2 entry = (CacheEntry2) requestPool.current();
        if (entry != null)
        {
          entry.primaryPacket = packet1;
        }
        break;
      }

      case 2:
      {
        ActionRequest req = (ActionRequest) responsePool.current();
        if (req != null)
        {
          req.primaryPacket = packet1;
        }
        break;
      }
    }

    return;
  }

  public final synchronized void attachSecondaryPacket(PUPRawPacket packet1)
  {
    // Same routing as attachPrimaryPacket, filling the secondary slot instead.
    switch (state)
    {
      case 0:
      {
        return;
      }

      case 1:
      {
        CacheEntry2 entry = (CacheEntry2) requestPool.current();
        if (entry != null)
        {
          entry.secondaryPacket = packet1;
        }
        break;
      }

      case 2:
      {
        ActionRequest req = (ActionRequest) responsePool.current();
        if (req != null)
        {
          req.secondaryPacket = packet1;
        }
        break;
      }
    }

    return;
  }

  public final synchronized void completeRequest(int requestId, int metadata)
  {
    // Walks the pool with next() until the matching request id or null; with no match the state is
    // not changed and the listener is not called.
    while (true)
    {
      CacheEntry2 entry = (CacheEntry2) requestPool.next();
      if (entry == null)
      {
        return;
      }

      if (entry.requestId == requestId)
      {
        entry.status = metadata;

        // The state returns to IDLE before the listener runs, so callbacks see the handler ready
        // for new work.
        previousState = state;
        state = IDLE;
        listener.onCacheEntry(entry);
        return;
      }
    }
  }

  public final synchronized void queueResponse(PUPRawPacket packet) throws CacheException
  {
    if (responsePool.isFull() == false)
    {
      // A null result from createRequest leaves the pool and the state untouched.
      ActionRequest req = PacketUtil.createRequest(packet);
      if (req != null)
      {
        responsePool.put(packet.id, req);
        previousState = state;
        state = PENDING_RESPONSE;
        return;
      }
      return;
    }
    return;
  }

  public final synchronized void deliverResponse(PUPRawPacket packet)
  {
    // Added to whichever response entry the pool reports as current, regardless of state.
    ActionRequest req = (ActionRequest) responsePool.current();
    if (req != null)
    {
      req.addPacket(packet);
    }
    return;
  }

  public final synchronized void cancelResponse(int requestId)
  {
    ActionRequest queuedRequest = null;
    Object item;
    // Stops at the first entry with a matching request id; if none matches the loop ends with null
    // and nothing changes.
    while (true)
    {
      item = responsePool.next();
      if (item == null)
      {
        queuedRequest = null;
        break;
      }

      queuedRequest = (ActionRequest) item;
      if (queuedRequest.requestId == requestId)
      {
        break;
      }
    }

    if (queuedRequest != null)
    {
      // Swap back to the state that was active before the response was queued
      int tmp = previousState;
      // Example: IDLE, then queueRequest gives PENDING_CACHE with previous IDLE, queueResponse
      // gives PENDING_RESPONSE with previous PENDING_CACHE, and this swap restores PENDING_CACHE
      // with previous PENDING_RESPONSE.
      previousState = state;
      state = tmp;
      listener.onActionRequest(queuedRequest);
    }

    return;
  }

  private synchronized void dispatchFragment(PUPFragment fragment) throws CacheException
  {
    // Cleared first, so the next fragment starts a fresh message even if this one is rejected
    // below.
    partialFragment = null;

    boolean isLocalResponse = false;
    // Types 0 to 2 go to onLocalFragment, 3 and 4 to onRemoteFragment, 9 to deliverData, and 5 to
    // 8 to onServiceFragment.
    switch (fragment.type)
    {
      case 0:
      case 1:
      case 2:
        isLocalResponse = true;
        break;
    }
    if (isLocalResponse)
    {
      listener.onLocalFragment(fragment);
      return;
    }

    boolean isRemoteResponse = false;
    switch (fragment.type)
    {
      case 3:
      case 4:
        isRemoteResponse = true;
        break;
    }
    if (isRemoteResponse)
    {
      listener.onRemoteFragment(fragment);
      return;
    }

    boolean isMonitorResponse = false;
    switch (fragment.type)
    {
      case 9:
        isMonitorResponse = true;
        break;
    }
    if (isMonitorResponse)
    {
      deliverData(fragment);
      return;
    }

    boolean isServiceResponse = false;
    switch (fragment.type)
    {
      case 5:
      case 6:
      case 7:
      case 8:
        isServiceResponse = true;
        break;
    }
    if (isServiceResponse)
    {
      listener.onServiceFragment(fragment);
      return;
    }

    // Any other type is an error; the exception propagates out of handleFragment to its caller.
    throw new CacheException(-226);
  }

  private synchronized void deliverData(PUPFragment fragment)
  {
    byte[] dataSection = PacketUtil.extractData(fragment.data);

    // When extractData returns null nothing is passed to the listener.
    if (dataSection != null)
    {
      int length = dataSection.length;
      listener.onData(dataSection, length);
    }
    return;
  }

  /**
   * Record layout: int index, boolean pending, length-prefixed primary packet, a flag and optional
   * second packet, a flag and optional third packet, then a status byte.
   */
  public static boolean readRequest(PacketReader reader, CacheEntry2 entry)
  {
    reader.reset();
    boolean continueRead = true;

    ByteBuf byteBuf = null;
    try
    {
      byteBuf = ObjectPools.obtainByteBuf();

      entry.index = reader.readInt();
      entry.pending = reader.readBoolean();
      PUPRawPacket primaryPacket;
      byte[] mainBuffer = new byte[readLength(reader)];

      reader.readBytes(mainBuffer, 0, mainBuffer.length);
      byteBuf.setData(mainBuffer);
      primaryPacket = PUPRawPacket.parse(byteBuf, mainBuffer.length);

      byteBuf.reset();
      PUPRawPacket packet2 = null;
      boolean secondaryBuffer;
      if (secondaryBuffer = reader.readBoolean())
      {
        byte[] mainBuffer2 = new byte[readLength(reader)];
        reader.readBytes(mainBuffer2, 0, mainBuffer2.length);
        byteBuf.setData(mainBuffer2);
        packet2 = PUPRawPacket.parse(byteBuf, mainBuffer2.length);
      }
      PUPRawPacket packet3 = null;
      boolean tertiaryBuffer;
      if (tertiaryBuffer = reader.readBoolean())
      {
        byte[] mainBuffer2 = new byte[readLength(reader)];
        reader.readBytes(mainBuffer2, 0, mainBuffer2.length);
        byteBuf.setData(mainBuffer2);
        packet3 = PUPRawPacket.parse(byteBuf, mainBuffer2.length);
      }
      entry.status = reader.readByte();
      entry.setPackets(primaryPacket, packet2, packet3);
      return continueRead;
    }
    catch (Exception e1)
    {
    }
    finally
    {
      // Runs on both success and failure so the pooled buffer goes back to the pool.
      ObjectPools.releaseByteBuf(byteBuf);
    }

    return false;
  }

  /**
   * Layout matches readRequest without index, pending and status, followed by an int count and
   * that many length-prefixed packets.
   */
  public static ActionRequest readResponse(PacketReader reader)
  {
    reader.reset();

    ActionRequest request = null;

    ByteBuf byteBuf = null;
    try
    {
      byteBuf = ObjectPools.obtainByteBuf();

      PUPRawPacket primaryPacket;
      byte[] mainBuffer = new byte[readLength(reader)];

      reader.readBytes(mainBuffer, 0, mainBuffer.length);
      byteBuf.setData(mainBuffer);
      primaryPacket = PUPRawPacket.parse(byteBuf, mainBuffer.length);

      byteBuf.reset();
      PUPRawPacket packet2 = null;
      boolean secondaryBuffer;
      if (secondaryBuffer = reader.readBoolean())
      {
        byte[] mainBuffer2 = new byte[readLength(reader)];
        reader.readBytes(mainBuffer2, 0, mainBuffer2.length);
        byteBuf.setData(mainBuffer2);
        packet2 = PUPRawPacket.parse(byteBuf, mainBuffer2.length);
      }
      PUPRawPacket packet3 = null;
      boolean thirdsBuffer;
      if (thirdsBuffer = reader.readBoolean())
      {
        byte[] mainBuffer2 = new byte[readLength(reader)];
        reader.readBytes(mainBuffer2, 0, mainBuffer2.length);
        byteBuf.setData(mainBuffer2);
        packet3 = PUPRawPacket.parse(byteBuf, mainBuffer2.length);
      }

      // The request is built from the first packet; the optional second and third packets fill its
      // primary and secondary slots.
      request = PacketUtil.createRequest(primaryPacket);
      if (secondaryBuffer)
      {
        request.primaryPacket = packet2;
      }
      if (thirdsBuffer)
      {
        request.secondaryPacket = packet3;
      }

      int detachedCount = readLength(reader);

      request.allocatePackets(detachedCount);
      for (int i = 0; i < detachedCount; i++)
      {
        byte[] mainBuffer2 = new byte[readLength(reader)];
        reader.readBytes(mainBuffer2, 0, mainBuffer2.length);
        byteBuf.setData(mainBuffer2);
        request.getPackets()[i] = PUPRawPacket.parse(byteBuf, mainBuffer2.length);
        byteBuf.reset();
      }
    }
    catch (Exception e)
    {
      // Any failure discards the partly built request, so callers get either a complete request or
      // null.
      request = null;
    }
    finally
    {
      ObjectPools.releaseByteBuf(byteBuf);
    }

    return request;
  }

  private static int readLength(PacketReader reader)
  {
    int length = reader.readInt();
    // Example: a length of 500 when reader.size() is 300 is rejected; the exception is caught by
    // the calling read method.
    if (length < 0 || length > reader.size())
    {
      throw new IllegalArgumentException();
    }
    return length;
  }

  public static int writeFragment(PacketReader reader, PUPFragment fragment)
  {
    reader.reset();

    // Oversized fragments return 0 after the reader is reset but before anything is written.
    long length = fragment.getSize();

    if (length > 25600)
    {
      return 0;
    }

    // Header order is short id, byte version, byte type, short length, then the extended header
    // only for types that have one; readFragment reads the same order.
    reader.writeShort(fragment.messageId);
    reader.writeByte((byte) fragment.version);
    reader.writeByte((byte) fragment.type);
    reader.writeShort(fragment.length);
    if (PUPFragment.hasExtendedHeader(fragment.type))
    {
      reader.writeShort(fragment.extendedId);
      reader.writeShort(fragment.extendedOffset);
      reader.writeBoolean(fragment.extendedFlag);
      reader.writeBoolean(fragment.extendedMarker);
    }
    reader.writeBytes(fragment.data, 0, fragment.data.length);

    // The reader was reset at the start, so its size is the number of bytes this fragment
    // produced.
    int bytesWritten = reader.size();
    return bytesWritten;
  }

  public static boolean readFragment(PacketReader reader, PUPFragment fragment)
  {
    reader.reset();

    fragment.messageId = reader.readShort();
    fragment.version = reader.readByte();
    fragment.type = reader.readByte();
    fragment.length = reader.readShort();
    if (PUPFragment.hasExtendedHeader(fragment.type))
    {
      fragment.extendedId = reader.readShort();
      fragment.extendedOffset = reader.readShort();
      fragment.extendedFlag = reader.readBoolean();
      fragment.extendedMarker = reader.readBoolean();
    }
    // Checked after the header is read, so a rejected fragment still has its header fields
    // overwritten.
    if (fragment.length < 0 || fragment.length > 25600)
    {
      return false;
    }
    byte[] buffer = new byte[fragment.length];
    reader.readBytes(buffer, 0, buffer.length);

    fragment.data = buffer;

    // True whenever the length check passes; the method has no other failure result.
    boolean allBytesRead = true;

    return allBytesRead;
  }
}

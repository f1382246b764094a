package net.belralia.client;

import net.belralia.client.caching.Cacheable;
import net.belralia.client.comms.protocol.pup.IndexedValuesPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

/**
 * An internal class used to record incoming packets
 */
public abstract class CacheEntry implements Cacheable  {
  public int priority;
  public PUPRawPacket head;
  public PUPRawPacket pending;
  public PUPRawPacket queued;
  public IndexedValuesPacket result;
  public int sequence;
  public int frameIndex;
  public int kind;
  
  public CacheEntry(int kind) {
    this.kind = kind;
  }

  public final int getId() {
    return frameIndex;
  }

  public final boolean hasPending() {
    if (pending!=null)
      return true;
    return false;
  }

  public final boolean hasQueued() {
    if (queued!=null)
      return true;
    return false;
  }

  public final void complete() {
    if (hasPending())
      result = (IndexedValuesPacket)pending.decode();
    if (hasQueued())
      queued.decode();
  }
}

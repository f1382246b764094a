/*
 * Reassembles fragmented packets and routes each complete one to the dispatcher by its kind, and
 * keeps two buffers of pending records that later raw packets attach to. The mode field records
 * which buffer was filled last: 0 for none, 1 for request records, 2 for reply notices. The attach
 * methods read mode to pick a buffer, and ackEvent and removeById hand matched records to the
 * dispatcher while changing mode. Every public method is synchronized, so the buffers, the partial
 * packet and the mode change together.
 */
package net.belralia.client.comms;

import net.belralia.client.ChannelRecord;
import net.belralia.client.Notice;
import net.belralia.client.PacketBuffer;
import net.belralia.client.PacketHolder;
import net.belralia.client.Utf8Codec;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupHeader;
import net.belralia.shared.ProtocolException;

public final class PacketReceiver
{
  private CommsClient dispatcher;

  private PacketBuffer pendingRequests;

  private PacketBuffer pendingReplies;

  /**
   * Fragments joined so far for one stream; null while no reassembly is in progress.
   */
  private PupHeader partialPacket;

  /**
   * The mode before the latest change; removeById swaps it back into mode.
   */
  private volatile int previousMode;

  private volatile int mode;

  public PacketReceiver(CommsClient dispatcher)
  {
    super();

    this.dispatcher=dispatcher;

    this.pendingRequests=new PacketBuffer(2);

    this.pendingReplies=new PacketBuffer(2);

    this.previousMode=0;

    this.mode=0;
  }

  /**
   * Resets every buffer and the reassembly state; mode returns to 0, so later attach calls do
   * nothing.
   */
  public final synchronized void clear()
  {
    this.pendingRequests.clear();

    this.pendingReplies.clear();

    this.partialPacket=null;

    this.previousMode=0;

    this.mode=0;
  }

  public final synchronized void handleFragment(PupHeader game)
    throws ProtocolException
  {
    if(!game.fragmented)
    {
      routeFragment(game);

      return;
    }

    // A lone fragment (index 0 of count 1) needs no joining.
    if(game.fragmentIndex==0&&game.fragmentCount==1)
    {
      routeFragment(game);

      return;
    }

    // A fragment that cannot start or continue a reassembly is dropped without error.
    if(this.partialPacket==null)
    {
      if(game.fragmentIndex==0)
      {
        this.partialPacket=game;

        return;
      }
    }
    else if(game.streamId==this.partialPacket.streamId)
    {
      if(game.fragmentIndex==(this.partialPacket.fragmentIndex+1))
      {
        // The header fields come from the first fragment, so each merged packet carries them
        // forward.
        game.fragmentCount=this.partialPacket.fragmentCount;

        game.attrA=this.partialPacket.attrA;

        game.attrB=this.partialPacket.attrB;

        game.attrC=this.partialPacket.attrC;

        game.attrD=this.partialPacket.attrD;

        game.kind=this.partialPacket.kind;

        // Length and payload grow by concatenation: fragments of 10 and 6 bytes give 16, with the
        // earlier bytes first.
        game.length+=this.partialPacket.length;

        byte[] abr=new byte[game.length];

        System.arraycopy(this.partialPacket.payload,0,abr,0,
          this.partialPacket.payload.length);

        System.arraycopy(game.payload,0,abr,this.partialPacket.payload.length,
          game.payload.length);

        game.payload=abr;

        // With a fragment count of 3, index 1 is stored as the new partial and index 2 completes
        // and routes the packet.
        if(game.fragmentIndex==(this.partialPacket.fragmentCount-1))
        {
          routeFragment(game);
        }
        else
        {
          this.partialPacket=game;
        }
      }
    }
    else
    {
      // Any index-0 fragment from another stream replaces the partial packet, discarding its
      // bytes.
      if(game.fragmentIndex==0)
      {
        this.partialPacket=game;
      }
    }
  }

  public final synchronized void enqueueRaw(PUPRawPacket game)
  {
    // When the buffer is full the packet is dropped and mode is unchanged.
    if(!this.pendingRequests.isFull())
    {
      ChannelRecord cause=new ChannelRecord(game);

      this.pendingRequests.put(game.channel,cause);

      this.previousMode=this.mode;

      this.mode=1;
    }
  }

  public final synchronized void attachPrimary(PUPRawPacket game)
  {
    PacketHolder type;

    // Each call takes one record from the buffer mode selects; with mode 0 the packet is ignored.
    switch(this.mode)
    {
      case 0:

        return;

      case 1:

        Object cause=this.pendingRequests.take();

        if((type=(ChannelRecord)cause)!=null)
        {
          type.primaryPacket=game;
        }

        return;

      case 2:

        cause=this.pendingReplies.take();

        if((type=(Notice)cause)!=null)
        {
          type.primaryPacket=game;
        }

        break;

      default:
        break;
    }
  }

  /**
   * Same buffer choice as attachPrimary, but the packet is stored as the secondary one.
   */
  public final synchronized void attachSecondary(PUPRawPacket game)
  {
    PacketHolder type;

    switch(this.mode)
    {
      case 0:

        return;

      case 1:

        Object item=this.pendingRequests.take();

        if((type=(ChannelRecord)item)!=null)
        {
          type.secondaryPacket=game;
        }

        return;

      case 2:

        item=this.pendingReplies.take();

        if((type=(Notice)item)!=null)
        {
          type.secondaryPacket=game;
        }

        break;

      default:
        break;
    }
  }

  public final synchronized void ackEvent(int channelId, int status)
  {
    Object item=this.pendingRequests.peek();

    // Peeks until a record with the given channel appears; status becomes 1 when bit 0x10 is set,
    // else 0, and mode returns to 0 before relaying.
    while(item!=null)
    {
      ChannelRecord et=(ChannelRecord)item;

      if(et.channel==channelId)
      {
        if((status&0x10)!=0)
        {
          et.status=1;
        }
        else
        {
          et.status=0;
        }

        this.previousMode=this.mode;

        this.mode=0;

        this.dispatcher.relayEvent(et);

        break;
      }
      else
      {
        item=this.pendingRequests.peek();
      }
    }
  }

  public final synchronized void enqueueSecondary(PUPRawPacket abr)
    throws ProtocolException
  {
    if(this.pendingReplies.isFull())
    {
      return;
    }

    // A packet that does not convert to a notice is ignored and leaves mode unchanged.
    Notice cause=Utf8Codec.toNotice(abr);

    if(cause!=null)
    {
      this.pendingReplies.put(abr.channel,cause);

      this.previousMode=this.mode;

      this.mode=2;
    }
  }

  public final synchronized void dispatchSecondary(PUPRawPacket abr)
  {
    // The notice is taken from the buffer before it handles the packet.
    Object item=this.pendingReplies.take();

    Notice et=(Notice)item;

    if(et!=null)
    {
      et.handle(abr);
    }
  }

  public final synchronized void removeById(int channel)
  {
    Notice type=null;

    Object game=this.pendingReplies.peek();

    while(game!=null)
    {
      Notice cause=(Notice)game;

      type=cause;

      if(type.channel==channel)
      {
        break;
      }

      game=this.pendingReplies.peek();

      // Reset so that a record whose channel does not match is never relayed.
      type=null;
    }

    if(type!=null)
    {
      // Swaps mode and previousMode, restoring the mode that preceded the last change.
      int item=this.previousMode;

      this.previousMode=this.mode;

      this.mode=item;

      this.dispatcher.relayNotice(type);
    }
  }

  private synchronized void routeFragment(PupHeader abr)
    throws ProtocolException
  {
    // Clearing here ends any reassembly, so the next fragment must start at index 0.
    this.partialPacket=null;

    boolean cause=false;

    // Kinds 0 to 2 are replies, 3 and 4 handshakes, 9 raw bytes, 5 to 8 data; any other kind
    // raises a ProtocolException.
    switch(abr.kind)
    {
      case 0:
      case 1:
      case 2:

        cause=true;

        break;
    }

    if(cause)
    {
      this.dispatcher.relayReply(abr);

      return;
    }

    cause=false;

    switch(abr.kind)
    {
      case 3:
      case 4:

        cause=true;

        break;
    }

    if(cause)
    {
      this.dispatcher.relayHandshake(abr);

      return;
    }

    if(abr.kind==9)
    {
      deliverBytes(abr);
    }
    else
    {
      cause=false;

      switch(abr.kind)
      {
        case 5:
        case 6:
        case 7:
        case 8:

          cause=true;

          break;
      }

      if(cause)
      {
        this.dispatcher.relayData(abr);
      }
      else
      {
        throw new ProtocolException(-226);
      }
    }
  }

  private synchronized void deliverBytes(PupHeader game)
  {
    // A payload that fails to decode is dropped; otherwise the whole decoded array is passed on.
    byte[] cause=Utf8Codec.decode(game.payload);

    if(cause!=null)
    {
      this.dispatcher.receiveLenient(cause,cause.length);
    }
  }
}

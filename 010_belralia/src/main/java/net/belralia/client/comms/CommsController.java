/*
 * Builds the client's outgoing wire packets and routes events taken from two packet queues. Each
 * static builder writes a 4-bit type code through a BitWriter, then its fields at fixed bit
 * widths, pads to a byte boundary and returns the bytes. Strings are sent as a block of 8-bit
 * UTF-8 byte lengths followed by the string bytes in the same order. On the instance side,
 * activeQueue returns the secondary queue while it is active and the primary queue otherwise.
 * handleEvent fetches a (category, id) pair from that queue and dispatches it to the loader,
 * session or connection worker. resetState clears the secondary queue and returns the worker to
 * its ready state.
 */
package net.belralia.client.comms;

import java.io.UnsupportedEncodingException;

import net.belralia.client.ChannelRecord;
import net.belralia.client.ConnectionWorker;
import net.belralia.client.Counter;
import net.belralia.client.EventRecord;
import net.belralia.client.GameClient;
import net.belralia.client.GameSession;
import net.belralia.client.Notice;
import net.belralia.client.PacketQueue;
import net.belralia.client.Sequencer;
import net.belralia.shared.BitWriter;
import net.belralia.shared.ProtocolException;

public class CommsController
{
  private GameClient      loader;

  private Sequencer channelLookup;

  private Counter    counter;

  private GameSession    itemLookup;

  private ConnectionWorker  client;

  private PacketQueue primaryQueue;

  private PacketQueue secondaryQueue;

  public CommsController()
  {
  }

  /**
   * Produces a minimal HTTP/1.1 GET for "/" with Host and LoadId headers, encoded as US-ASCII. An
   * encoding failure surfaces as ProtocolException -19.
   */
  public static byte[] buildHttpGet(String host, long game)
    throws ProtocolException
  {
    String CRLF = "\r\n";

    String KEYVALSEP = ": ";

    StringBuffer sb=new StringBuffer();

    sb.append("GET / HTTP/1.1").append(CRLF);

    sb.append("Host").append(KEYVALSEP).append(host).append(CRLF);

    sb.append("LoadId").append(KEYVALSEP).append(game).append(CRLF);

    // The empty CRLF line ends the header block, as HTTP requires.
    sb.append(CRLF);

    try
    {
      return sb.toString().getBytes("US-ASCII");
    }
    catch (UnsupportedEncodingException uee)
    {
      throw new ProtocolException(-19);
    }
  }

  /**
   * Lays out a fixed header of nibbles, flags, sizes and longs, then the 8-bit byte lengths of the
   * seven optional strings, then the bytes of those strings in p1..p7 order.
   */
  public static byte[] buildLoginPacket(String host, int game, long user,
    long lk1, int sid, boolean sizeShort, int width, int height, short abr,
    boolean lb, boolean lsr, int ld1, int ld2, int ld3, String p1, int lf,
    long lk2, String p2, String p3, String p4, boolean we53, boolean we58,
    String p5, long lk3, long lk4, boolean we91, String p6, String p7)
    throws ProtocolException
  {
    BitWriter data=BitWriter.create();

    data.writeBits(2,4);

    data.writeBits(12,4);

    data.writeBits(ld1,4);

    data.writeBits(ld2,4);

    data.writeBits(ld3,4);

    data.writeBits(sizeShort?1:0,1);

    // Width and height get 9 bits each, which holds 0 to 511.
    data.writeBits(width,9);

    data.writeBits(height,9);

    data.writeBits(lb?1:0,1);

    data.writeLong(user);

    data.writeBits(lsr?1:0,1);

    // abr is a short but only 15 bits are written.
    data.writeBits(abr,15);

    data.writeBits(lf,8);

    data.writeLong(lk2);

    // Each length is the UTF-8 byte count of the trimmed text, and null counts as 0. The same
    // trimmed text is written later, so the length and the bytes agree. Each string has its own
    // error code, so a failure identifies the field.
    int p1Length=p1==null?0:byteLength(p1.trim(),-20);

    data.writeBits(p1Length,8);

    // A p2 whose trimmed text is "null" in any letter case is treated as absent and sent with
    // length 0.
    if(p2!=null&&p2.trim().
      equalsIgnoreCase("null"))
    {
      p2=null;
    }

    int p2Length=p2==null?0:byteLength(p2.trim(),-21);

    data.writeBits(p2Length,8);

    int p3Length=p3==null?0:byteLength(p3.trim(),-22);

    int p4Length=p4==null?0:byteLength(p4.trim(),-23);

    data.writeBits(p3Length,8);

    data.writeBits(p4Length,8);

    data.writeBits(we53?1:0,1);

    data.writeBits(we58?1:0,1);

    data.writeBits(we91?1:0,1);

    // Pads to a byte boundary before the three 64-bit values. lk1 is written after lk3 and lk4,
    // not in parameter order.
    data.alignToByte();

    data.writeLong(lk3);

    data.writeLong(lk4);

    data.writeLong(lk1);

    int p5Length=p5==null?0:byteLength(p5.trim(),-29);

    data.writeBits(p5Length,8);

    data.writeBits(sid,32);

    int p6Length=p6==null?0:byteLength(p6.trim(),-38);

    data.writeBits(p6Length,8);

    int p7Length=p7==null?0:byteLength(p7.trim(),-39);

    data.writeBits(p7Length,8);

    // String bodies follow all the length fields in the same order as those lengths. A zero length
    // writes nothing, so an empty trimmed string and null give identical packets.
    if(p1Length!=0)
    {
      writeString(p1.trim(),data,-20);
    }

    if(p2Length!=0)
    {
      writeString(p2.trim(),data,-21);
    }

    if(p3Length!=0)
    {
      writeString(p3.trim(),data,-22);
    }

    if(p4Length!=0)
    {
      writeString(p4.trim(),data,-23);
    }

    if(p5Length!=0)
    {
      writeString(p5.trim(),data,-29);
    }

    if(p6Length!=0)
    {
      writeString(p6.trim(),data,-38);
    }

    if(p7Length!=0)
    {
      writeString(p7.trim(),data,-39);
    }

    return data.toByteArray();
  }

  /**
   * Writes type code 13, a 10-bit type, padding, two 8-bit lengths, then p1 and optionally p2.
   */
  public static byte[] buildStringPacket(int type, String p1, String p2)
    throws ProtocolException
  {
    BitWriter data=BitWriter.create();

    data.writeBits(13,4);

    data.writeBits(type,10);

    data.alignToByte();

    // p1 is measured and written untrimmed, so its spaces are sent. p2 is trimmed, and null p2
    // gives length 0.
    data.writeBits(byteLength(p1,-30),8);

    int p2Length=p2==null?0:byteLength(p2.trim(),-30);

    data.writeBits(p2Length,8);

    writeString(p1,data,-30);

    if(p2Length!=0)
    {
      writeString(p2.trim(),data,-30);
    }

    data.alignToByte();

    return data.toByteArray();
  }

  /**
   * Writes 4 + 1 + 2 + 1 + 16 = 24 bits, so the packet is exactly 3 bytes and the alignment adds
   * nothing.
   */
  public static byte[] buildFlagPacket(int abr, int mode, boolean game)
  {
    BitWriter data=BitWriter.create();

    data.writeBits(1,4);

    data.writeBits(game?1:0,1);

    data.writeBits(mode,2);

    data.writeBits(0,1);

    data.writeBits(abr,16);

    data.alignToByte();

    return data.toByteArray();
  }

  /**
   * Writes 4 + 3 + 4 = 11 bits, which alignment pads to a whole number of bytes.
   */
  public static byte[] buildIntPairPacket(int abr, int mode)
  {
    BitWriter data=BitWriter.create();

    data.writeBits('\004',4);

    data.writeBits(abr,3);

    data.writeBits(mode,4);

    data.alignToByte();

    return data.toByteArray();
  }

  /**
   * A ping is only the 4-bit code 3, padded out to one byte.
   */
  public static byte[] buildPingPacket()
  {
    BitWriter data=BitWriter.create();

    data.writeBits('\003',4);

    data.alignToByte();

    return data.toByteArray();
  }

  /**
   * After code 0 and a 3-bit value, writes exactly eight longs, mode[0] through mode[7]. The array
   * must therefore hold at least eight elements or an index exception is thrown.
   */
  public static byte[] buildLongArrayPacket(int abr, long[] mode)
  {
    BitWriter data=BitWriter.create();

    data.writeBits(0,4);

    data.writeBits(abr,3);

    data.alignToByte();

    data.writeLong(mode[0]);

    data.writeLong(mode[1]);

    data.writeLong(mode[2]);

    data.writeLong(mode[3]);

    data.writeLong(mode[4]);

    data.writeLong(mode[5]);

    data.writeLong(mode[6]);

    data.writeLong(mode[7]);

    return data.toByteArray();
  }

  /**
   * The header is code 8, a zero nibble and an 8-bit row count, 16 bits in all. Each row then adds
   * 8 + 24 = 32 bits, so the output stays byte-aligned. Every row needs at least two entries.
   */
  public static byte[] buildIntMatrixPacket(int[][] abr)
  {
    BitWriter data=BitWriter.create();

    data.writeBits('\b',4);

    int iter=abr.length;

    data.writeBits('\0',4);

    data.writeBits(iter,8);

    for(int i=0;
      i<iter;
      i++)
    {
      int[] val=abr[i];

      data.writeBits(val[0],8);

      data.writeBits(val[1],24);
    }

    data.alignToByte();

    return data.toByteArray();
  }

  /**
   * Same layout as the flagged variant, with the flag bit cleared.
   */
  public static byte[] buildShortArrayPacket(int abr, int mode, short[] game)
    throws ProtocolException
  {
    return buildShortArrayFlaggedPacket(abr,mode,game,false);
  }

  public static byte[] buildShortArrayFlaggedPacket(int abr, int mode,
    short[] game, boolean clength)
    throws ProtocolException
  {
    // mode is how many leading elements of game to send and must be 1 to game.length, otherwise
    // -36 is thrown. For example, mode 1 with a one-element array sends one value.
    if(mode<=0||mode>game.length)
    {
      throw new ProtocolException(-36);
    }

    BitWriter data=BitWriter.create();

    // The header is 4 + 3 + 1 + 8 = 16 bits, then 16 bits per value, so the packet is 2 + 2 × mode
    // bytes.
    data.writeBits(5,4);

    data.writeBits(abr,3);

    data.writeBits(clength?1:0,1);

    data.writeBits(mode,8);

    for(int i=0;
      i<mode;
      i++)
    {
      data.writeBits(game[i],16);
    }

    data.alignToByte();

    return data.toByteArray();
  }

  /**
   * Writes code 9, a flag bit, a 3-bit string count and a 16-bit value. Each byte of game follows
   * as a 4-bit nibble, then padding, then every string's UTF-8 length, then the string bytes.
   */
  public static byte[] buildArrayPacket(
    int abr,
    boolean alength,
    byte[] game,
    String[] p1)
    throws ProtocolException
  {
    BitWriter data=BitWriter.create();

    data.writeBits(9,4);

    int p1Length=p1==null?0:p1.length;

    data.writeBits(alength?1:0,1);

    // The count has only 3 bits, so 0 to 7 fit.
    data.writeBits(p1Length,3);

    data.writeBits(abr,16);

    if(game!=null)
    {
      for(int i=0;
        i<game.length;
        i++)
      {
        data.writeBits(game[i],4);
      }
    }

    data.alignToByte();

    for(int i=0;
      i<p1Length;
      i++)
    {
      // A null element aborts the whole packet with -35 before its length is written.
      if(p1[i]==null)
      {
        throw new ProtocolException(-35);
      }

      try
      {
        byte[] p2=p1[i].getBytes("UTF-8");

        data.writeBits(p2.length,8);
      }
      catch (UnsupportedEncodingException uee)
      {
        throw new ProtocolException(-30);
      }
    }

    // The second pass writes the string bytes in the same order as the lengths written above.
    for(int i=0;
      i<p1Length;
      i++)
    {
      writeString(p1[i],data,-30);
    }

    data.alignToByte();

    return data.toByteArray();
  }

  /**
   * Writes 4 + 7 + 1 + 17 = 29 bits, which alignment pads to 4 bytes.
   */
  public static byte[] buildSubscribePacket(int abr, int mode)
  {
    BitWriter data=BitWriter.create();

    data.writeBits(7,4);

    data.writeBits(abr,7);

    data.writeBits(0,1);

    data.writeBits(mode,17);

    data.alignToByte();

    return data.toByteArray();
  }

  /**
   * After code 12 and three zero bits, the two doubles are sent as their raw IEEE 754 bit
   * patterns.
   */
  public static byte[] buildPositionPacket(double cause, double abr)
  {
    BitWriter data=BitWriter.create();

    data.writeBits(12,4);

    data.writeBits('\0',3);

    data.alignToByte();

    data.writeLong(Double.doubleToLongBits(cause));

    data.writeLong(Double.doubleToLongBits(abr));

    return data.toByteArray();
  }

  /**
   * Appends the UTF-8 bytes of p1 and returns their count. A null string or an encoding failure
   * raises the caller's error code.
   */
  private static int writeString(String p1, BitWriter p2, int err)
    throws ProtocolException
  {
    try
    {
      if (p1==null)
      {
        throw new ProtocolException(err);
      }

      byte[] b=p1.getBytes("UTF-8");

      p2.writeBytes(b,b.length);

      return b.length;
    }
    catch (UnsupportedEncodingException uee)
    {
      throw new ProtocolException(err);
    }
  }

  /**
   * Counts UTF-8 bytes rather than characters, so "é" counts as 2.
   */
  private static int byteLength(String p1, int err)
    throws ProtocolException
  {
    try
    {
      return p1.getBytes("UTF-8").length;
    }
    catch (UnsupportedEncodingException uee)
    {
      throw new ProtocolException(err);
    }
  }

  public CommsController(GameClient p1, Sequencer p2, Counter et,
    GameSession cause, ConnectionWorker abr)
  {
    super();

    this.loader=p1;

    this.channelLookup=p2;

    this.counter=et;

    this.itemLookup=cause;

    this.client=abr;

    // The two queues differ only in these constructor arguments. Their meaning lives in
    // PacketQueue.
    this.primaryQueue=new PacketQueue(10,30,true);

    this.secondaryQueue=new PacketQueue(1,10,false);
  }

  /**
   * If the secondary queue was active, resetState also returns the worker to ready before both
   * queues are cleared.
   */
  public synchronized void reset()
  {
    if(this.secondaryQueue.isActive())
    {
      resetState();
    }

    this.primaryQueue.clear();

    this.secondaryQueue.clear();
  }

  public int resolveId(int et)
  {
    return this.counter.lookup(et);
  }

  public synchronized PacketQueue activeQueue()
  {
    return this.secondaryQueue.isActive()?this.secondaryQueue:
      this.primaryQueue;
  }

  public synchronized void addToPrimary(ChannelRecord p1)
  {
    this.primaryQueue.add(p1);
  }

  /**
   * When the secondary queue is active it is reset first. The record itself always goes into the
   * primary queue.
   */
  public synchronized void addToSecondary(ChannelRecord p1)
  {
    if(this.secondaryQueue.isActive())
    {
      resetState();
    }

    this.primaryQueue.add(p1);
  }

  /**
   * A channel whose lookup yields 1 targets the secondary queue; any other value targets the
   * primary. The primary packet goes in through update, and the secondary packet is inserted only
   * when a primary packet is also present.
   */
  public synchronized void enqueueUpdate(Notice p1)
  {
    PacketQueue et=this.primaryQueue;

    if(this.channelLookup.lookup(p1.channel)==1)
    {
      et=this.secondaryQueue;
    }

    if(p1.hasPrimary())
    {
      et.update(p1.channel,p1.primaryPacket);
    }

    if(p1.hasSecondary())
    {
      if(p1.hasPrimary())
      {
        et.insert(p1.channel,p1.secondaryPacket);
      }
    }
  }

  public synchronized boolean hasSpace(int p1, int cause)
  {
    PacketQueue abr=activeQueue();

    return abr.accepts(p1,cause);
  }

  /**
   * Performs the same accepts check on the active queue as hasSpace.
   */
  public synchronized boolean hasPending(int p1, int cause)
  {
    PacketQueue abr=activeQueue();

    return abr.accepts(p1,cause);
  }

  public synchronized boolean hasPendingJobs()
  {
    return activeQueue().hasPendingJobs();
  }

  public synchronized boolean hasIdle()
  {
    return activeQueue().isIdle();
  }

  public synchronized boolean hasExpired()
  {
    return activeQueue().isExpired();
  }

  public synchronized boolean hasDone()
  {
    return activeQueue().isDone();
  }

  public synchronized byte peekType()
  {
    return this.activeQueue().peekType();
  }

  public synchronized int queryValue(int type, int channel)
  {
    return this.activeQueue().query(type,channel);
  }

  /**
   * Event type 99 skips the fetch, so the -1 sentinels remain and the method returns false. It
   * returns true only for category 0, and for category 2 with id 2.
   */
  public synchronized boolean handleEvent(int eventType)
    throws ProtocolException
  {
    boolean handledDisconnectState=false;

    // Single-element arrays serve as out-parameters for fetch: game receives the category and abr
    // receives the id.
    int[] game=new int[]
      {
        -1
      };

    int[] abr=new int[]
      {
        -1
      };

    PacketQueue channel=activeQueue();

    if(eventType!=99)
    {
      channel.fetch(eventType,game,abr);
    }

    if(game[0]==-1||abr[0]==-1)
    {
      return false;
    }

    // When an event is consumed from the secondary queue, that queue is cleared and the worker
    // reset before the event is dispatched.
    if(channel==this.secondaryQueue)
    {
      resetState();
    }

    switch(game[0])
    {
      case 2:

        // For category 2, id 0 resets state, id 1 shuts the loader down, and id 2 advances the
        // connection worker and reports true.
        switch(abr[0])
        {
          case 0:

            resetState();

            break;

          case 1:

            this.loader.shutdown();

            break;

          case 2:

            handledDisconnectState=true;

            this.client.processNext();

            break;
        }

        break;

      case 1:

        // For category 1, the id is a session item key. A missing item is ignored.
        Notice et=
          this.itemLookup.getItem(abr[0]);

        if(et!=null)
        {
          if(et.type==1)
          {
            // fill writes two values into ab, which become the first two arguments of push. The
            // notice is then queued for sending.
            int[] ab=new int[2];

            this.channelLookup.fill(abr[0],
              ab);

            this.secondaryQueue.push(ab[0],ab[1],et);

            this.client.queueOutgoing(et);
          }
          else if(et.type==6)
          {
            // Type 6 items are EventRecords: action 2 resets state, action 1 shuts down, and
            // action 0 applies the record as configuration.
            EventRecord mode=(EventRecord)et;

            switch(mode.action)
            {
              case 2:

                resetState();

                break;

              case 1:

                this.loader.shutdown();

                break;

              case 0:

                this.loader.applyConfig(mode);

                break;

              default:
                break;
            }
          }
        }

        break;

      case 0:

        // For category 0, the id is passed to selectFromList.
        handledDisconnectState=true;

        this.loader.selectFromList(abr[0]);

        break;

      default:
        break;
    }

    return handledDisconnectState;
  }

  /**
   * Fetches an event the same way as handleEvent but acts on nothing and resets nothing. It
   * returns true for categories 0 and 1, and for category 2 only with id 2.
   */
  public boolean isEventActionable(int channel)
  {
    boolean et=false;

    int[] throwable=new int[]
      {
        -1
      };

    int[] cause=new int[]
      {
        -1
      };

    PacketQueue abr=activeQueue();

    if(channel!=99)
    {
      abr.fetch(channel,throwable,cause);
    }

    if(throwable[0]==-1||cause[0]==-1)
    {
      return false;
    }

    switch(throwable[0])
    {
      case 2:

        switch(cause[0])
        {
          case 2:

            et=true;
        }

        break;

      case 1:

        et=true;

        break;

      case 0:

        et=true;

        break;

      default:
        break;
    }

    return et;
  }

  /**
   * Clears the secondary queue and returns the connection worker to its ready state.
   */
  private void resetState()
  {
    this.secondaryQueue.clear();

    this.client.enterReady();
  }
}

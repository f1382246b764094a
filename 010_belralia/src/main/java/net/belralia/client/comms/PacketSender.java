/*
 * Sends outgoing packets built by CommsController on its own "Transmitter" thread. Most send
 * methods add their bytes to a ByteQueue created with capacity argument 30, tagged with a sequence
 * number. sendPing bypasses the queue and sends on the calling thread. run waits on this object's
 * monitor until enqueue notifies it, then polls and transmits through the Transport. stop
 * interrupts the thread and sends whatever is still queued synchronously, then clears the queue
 * and resets the sequence.
 */
package net.belralia.client.comms;

import net.belralia.client.ByteQueue;
import net.belralia.client.ClientStats;
import net.belralia.shared.ProtocolException;

public final class PacketSender implements Runnable
{
  private CommsClient handler;

  private Transport output;

  private ByteQueue queue;

  private Thread  thread;

  /**
   * Starts as true, so start creates the thread once, and again only after stop.
   */
  private boolean stopped;

  /**
   * Starts at -1 so the first queued packet gets sequence 0.
   */
  private int     sequence=-1;

  public PacketSender(CommsClient handler, Transport output)
  {
    super();

    this.handler=handler;

    this.output=output;

    this.queue=new ByteQueue(30);

    this.stopped=true;
  }

  public final void start()
  {
    if(this.stopped)
    {
      this.stopped=false;

      this.thread=new Thread(this,"Transmitter");

      this.thread.start();
    }
  }

  public final void stop()
  {
    // The flag is set before the interrupt, so the woken loop exits instead of sending. drain then
    // flushes the remaining packets on the caller's thread.
    this.stopped=true;

    if(this.thread!=null)
    {
      try
      {
        this.thread.interrupt();
      }
      catch (Exception localException)
      {
      }
      finally
      {
        this.thread=null;
      }
    }

    drain();

    this.queue.clear();

    this.sequence=-1;
  }

  public final void sendHttpGet(String host, long resource)
    throws ProtocolException
  {
    enqueue(CommsController.buildHttpGet(host,
      resource));
  }

  public final void sendLogin(String host, long user, long lk1, int sid,
    boolean sizeShort, int width, int height, int abr, boolean lb, boolean lsr,
    int ld1, int ld2, int ld3, String p1, int lf, long lk2, String p2,
    String p3, String p4, boolean we53, boolean we58, String p5,
    long lk3, long lk4, boolean we91, String p6, String p7)
    throws ProtocolException
  {
    // The game argument is fixed at 12, and abr is narrowed to a short.
    enqueue(CommsController.buildLoginPacket(host,
      12,
      user,
      lk1,
      sid,
      sizeShort,
      width,
      height,
      (short)abr,
      lb,
      lsr,
      ld1,
      ld2,
      ld3,
      p1,
      lf,
      lk2,
      p2,
      p3,
      p4,
      we53,
      we58,
      p5,
      lk3,
      lk4,
      we91,
      p6,
      p7));
  }

  public final void sendFlag(int code, boolean flag)
    throws ProtocolException
  {
    // Type 3 with a single 16-bit code; flag sets the extra header bit.
    enqueue(CommsController.buildShortArrayFlaggedPacket(3,
      1,
      new short[]
        {(short)code},
      flag));
  }

  public final void sendCode(int code)
    throws ProtocolException
  {
    enqueue(CommsController.buildShortArrayPacket(5,
      1,
      new short[]
        {(short)code}));
  }

  /**
   * The ping skips the queue and is sent at once. Failures are swallowed.
   */
  public final void sendPing()
  {
    try
    {
      transmit(CommsController.buildPingPacket());
    }
    catch (ProtocolException pe)
    {
    }
  }

  /**
   * values must hold at least eight longs.
   */
  public final void sendLongs(int type, long[] values)
  {
    enqueue(CommsController.buildLongArrayPacket(type,
      values));
  }

  public final void sendIntMatrix(int[][] matrix)
  {
    enqueue(CommsController.buildIntMatrixPacket(matrix));
  }

  public final void sendIntPair(int first, int second)
  {
    // Despite the name, this uses the 29-bit subscribe layout. sendIntPairAlt uses the 11-bit
    // layout.
    enqueue(CommsController.buildSubscribePacket(first,
      second));
  }

  public final void sendIntPairAlt(int first, int second)
  {
    enqueue(CommsController.buildIntPairPacket(first,
      second));
  }

  public final void sendFlagged(int value, int mode, boolean flag)
  {
    enqueue(CommsController.buildFlagPacket(value,
      mode,
      flag));
  }

  public final void sendShortsType0(int count, short[] values)
    throws ProtocolException
  {
    enqueue(CommsController.buildShortArrayPacket(0,
      count,
      values));
  }

  public final void sendShortsType4(int count, short[] values)
    throws ProtocolException
  {
    enqueue(CommsController.buildShortArrayPacket(4,
      count,
      values));
  }

  public final void sendShortsType1(int count, short[] values)
    throws ProtocolException
  {
    enqueue(CommsController.buildShortArrayPacket(1,
      count,
      values));
  }

  public final void sendShortsType2(int count, short[] values)
    throws ProtocolException
  {
    enqueue(CommsController.buildShortArrayPacket(2,
      count,
      values));
  }

  public final void sendArray(int id, boolean flag, byte[] nibbles, String[] strings)
    throws ProtocolException
  {
    enqueue(CommsController.buildArrayPacket(id,
      flag,
      nibbles,
      strings));
  }

  public final void sendPosition(double mdx, double mdy)
  {
    enqueue(CommsController.buildPositionPacket(mdx,
      mdy));
  }

  public final void sendStrings(int abr, String et, String throwable)
  {
    // Any Throwable from building or queueing is swallowed, and the strings are then not sent.
    try
    {
      enqueue(CommsController.buildStringPacket(abr,
        et,
        throwable));
    }
    catch (Throwable rune)
    {
    }
  }

  /**
   * The loop holds the monitor, and wait releases it so enqueue can notify. Errors are reported
   * and the loop continues. An interrupt only leads back to the stopped check.
   */
  public final synchronized void run()
  {
    while(!this.stopped)
    {
      try
      {
        if(this.queue.isEmpty())
        {
          wait();
        }

        // This check after waking lets stop end the loop without sending another packet.
        if(this.stopped)
        {
          break;
        }

        Object game=this.queue.poll();

        // poll can return null, which is skipped.
        if(game!=null)
        {
          transmit((byte[])game);
        }
      }
      catch (OutOfMemoryError oome)
      {
        this.handler.reportMemory(oome);
      }
      catch (InterruptedException ie)
      {
      }
      catch (Exception et)
      {
        this.handler.reportException(et);
      }
      finally
      {
        Thread.yield();
      }
    }
  }

  public final synchronized void clearQueue()
  {
    this.queue.clear();

    this.sequence=-1;
  }

  /**
   * When the queue is full, the packet is dropped and false is returned. The sequence wraps: at
   * Integer.MAX_VALUE − 1, ++ gives MAX_VALUE, and % MAX_VALUE gives 0.
   */
  private synchronized boolean enqueue(byte[] b)
  {
    try
    {
      boolean throwable=false;

      if(!this.queue.isFull())
      {
        this.sequence=(++this.sequence)%Integer.MAX_VALUE;

        throwable=this.queue.offer(this.sequence,-1,b);

        notify();
      }

      return throwable;
    }
    catch (Exception et)
    {
      et.printStackTrace();
    }

    return false;
  }

  /**
   * The sent count and byte total are updated before the send. Elapsed milliseconds are added to
   * the timing totals only if send returns without throwing.
   */
  private synchronized void transmit(byte[] b)
    throws ProtocolException
  {
    ClientStats.sentCount+= 1;

    ClientStats.sentBytes+=b.length;

    long o=System.currentTimeMillis();

    this.output.send(b,b.length);

    long throwable=System.currentTimeMillis()-o;

    ClientStats.timedCount+= 1;

    ClientStats.timedTotal=ClientStats.timedTotal+throwable;
  }

  /**
   * Sends every queued packet in order. The first exception or OutOfMemoryError silently ends the
   * drain, and clear then discards the rest.
   */
  private synchronized void drain()
  {
    try
    {
      while(!this.queue.isEmpty())
      {
        Object game=this.queue.poll();

        if(game!=null)
        {
          transmit((byte[])game);
        }
      }
    }
    catch (OutOfMemoryError localOutOfMemoryError)
    {
    }
    catch (Exception localException)
    {
    }
  }
}

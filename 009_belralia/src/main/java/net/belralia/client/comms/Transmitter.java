/*
 * Sends outgoing client packets on a dedicated thread. Each send method encodes its arguments with
 * DialogPacket and puts the bytes in a bounded ByteQueue. run waits on this object's monitor while
 * the queue is empty, wakes on the notify from enqueue, and passes each packet to the Session.
 * Packets queued before start wait until the thread runs. stop ends the thread and then sends
 * whatever is still queued from the caller's thread.
 */
package net.belralia.client.comms;

import net.belralia.client.ByteQueue;
import net.belralia.client.GameStats;
import net.belralia.shared.ClientException;

public final class Transmitter implements Runnable
{

    private CommsManager owner;
    private Session handler;
    private ByteQueue queue;
    private Thread thread;
    private boolean stopped;
    /**
     * Last sequence number given to a queued packet. -1 means none yet, so the next is 0.
     */
    private int sequence;

    /**
     * Created stopped; start launches the thread.
     */
    public Transmitter(CommsManager owner, Session handler)
    {
        sequence = -1;
        this.owner = owner;
        this.handler = handler;
        queue = new ByteQueue(30);
        stopped = true;
    }

    public final void start()
    {
        if (stopped)
        {
            stopped = false;
            thread = new Thread(this, "Transmitter");
            thread.start();
        }
    }

    /**
     * Interrupting wakes run from wait, so it sees stopped and exits. Leftover packets are then
     * sent synchronously by drainQueue, which swallows its errors so that clearing and the
     * sequence reset still happen.
     */
    public final void stop()
    {
        stopped = true;
        if (thread != null)
        {
            try
            {
                thread.interrupt();
            }
            catch (Exception _ex) { }
            finally
            {
                thread = null;
            }
        }
        drainQueue();
        queue.clear();
        sequence = -1;
    }

    public final void sendRequest(String title, long l, long l2, boolean flag, int i, int j, int k, boolean flag1, 
            boolean flag2, int l1, int i2, int j2, String s, int k2, long l3, String s1, 
            String s2, String s3, boolean flag3, boolean flag4, String s4, long l4, long l5)
        throws ClientException
    {
        byte[] packet = DialogPacket.encodeAccount(10, l, l2, flag, i, j, (short)k, flag1, flag2, l1, i2, j2, s, k2, l3, s1, s2, s3, flag3, flag4, s4, l4, l5);
        enqueue(packet);
    }

    /**
     * The value is cast to short, keeping the low 16 bits, so 70000 is sent as 4464.
     */
    public final void sendIntCommand(int value)
    {
        short[] values = {
            (short)value
        };
        byte[] packet = DialogPacket.encodeShorts(3, 1, values);
        enqueue(packet);
    }

    public final void sendIntCommandB(int value)
    {
        short[] values = {
            (short)value
        };
        byte[] packet = DialogPacket.encodeShorts(5, 1, values);
        enqueue(packet);
    }

    /**
     * Sends at once on the calling thread instead of queueing, and discards any ClientException.
     */
    public final void sendInit()
    {
        try
        {
            byte[] packet = DialogPacket.encodeEmpty();
            transmit(packet);
        }
        catch (ClientException _ex) { }
    }

    public final void sendLongs(int i, long[] values)
    {
        byte[] packet = DialogPacket.encodeLongs(i, values);
        enqueue(packet);
    }

    public final void sendIntMatrix(int[][] values)
    {
        byte[] packet = DialogPacket.encodeTable(values);
        enqueue(packet);
    }

    public final void sendIntPair(int a, int b)
    {
        byte[] packet = DialogPacket.encodeRange(a, b);
        enqueue(packet);
    }

    public final void sendIntPairB(int a, int b)
    {
        byte[] packet = DialogPacket.encodePair(a, b);
        enqueue(packet);
    }

    public final void sendIntFlag(int i, boolean flag)
    {
        byte[] packet = DialogPacket.encodeFlag(i, flag);
        enqueue(packet);
    }

    public final void sendShortsA(int i, short[] values)
    {
        byte[] packet = DialogPacket.encodeShorts(0, i, values);
        enqueue(packet);
    }

    public final void sendShortsB(int i, short[] values)
    {
        byte[] packet = DialogPacket.encodeShorts(4, i, values);
        enqueue(packet);
    }

    public final void sendShortsC(int i, short[] values)
    {
        byte[] packet = DialogPacket.encodeShorts(1, i, values);
        enqueue(packet);
    }

    public final void sendShortsD(int i, short[] values)
    {
        byte[] packet = DialogPacket.encodeShorts(2, i, values);
        enqueue(packet);
    }

    public final void sendStrings(int i, boolean flag, String[] items)
        throws ClientException
    {
        byte[] packet = DialogPacket.encodeStrings(i, flag, items);
        enqueue(packet);
    }

    public final void sendCode(int value)
    {
        byte[] packet = DialogPacket.encodeSingle(value);
        enqueue(packet);
    }

    public final void sendDoubles(double x, double y)
    {
        byte[] packet = DialogPacket.encodePosition(x, y);
        enqueue(packet);
    }

    /**
     * Holding the monitor for the whole loop works because wait releases it, which lets enqueue
     * add packets. wait ends on notify or an interrupt, and an interrupt just sends control back
     * to the stopped check. A failure on one packet is reported to the owner and the loop goes on.
     */
    public final synchronized void run()
    {
        while (!stopped) 
        {
            try
            {
                if (queue.isEmpty())
                {
                    wait();
                }

                // stop may have run while this thread was waiting.
                if (stopped)
                {
                    break;
                }

                Object next = queue.pop();
                if (next != null)
                {
                    transmit((byte[])next);
                }
            }
            catch (OutOfMemoryError error)
            {
                owner.notifyOom(error);
            }
            catch (InterruptedException _ex) { }
            catch (Exception error)
            {
                owner.notifyException(error);
            }
            finally
            {
                Thread.yield();
            }
        }
    }

    /**
     * Drops queued packets without sending them, unlike stop.
     */
    public final synchronized void clearQueue()
    {
        queue.clear();
        sequence = -1;
    }

    /**
     * Numbers each accepted packet and wakes run. The counter wraps through the modulo: after
     * 0x7ffffffe the increment gives 0x7fffffff, which becomes 0. A full queue rejects the packet
     * and the method returns false.
     */
    private synchronized boolean enqueue(byte[] data)
    {
        boolean accepted = false;
        try
        {
            if (!queue.isFull())
            {
                sequence = ++sequence % 0x7fffffff;
                accepted = queue.push(sequence, -1, data);
                notify();
            }
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
        return accepted;
    }

    /**
     * Counts each send in GameStats.loads and GameStats.errors, and adds the byte count to
     * GameStats.evictions and the send time in milliseconds to GameStats.bytesIn. Because it is
     * synchronized, sendInit and the thread never send through the session at the same time.
     */
    private synchronized void transmit(byte[] data)
        throws ClientException
    {
        GameStats.loads++;
        GameStats.evictions += data.length;
        long start = System.currentTimeMillis();
        handler.send(data, data.length);
        long elapsed = System.currentTimeMillis() - start;
        GameStats.errors++;
        GameStats.bytesIn += elapsed;
    }

    /**
     * Runs on the thread that called stop. The first failure ends draining, and clear then
     * discards the rest.
     */
    private synchronized void drainQueue()
    {
        try
        {
            while (!queue.isEmpty())
            {
                Object next = queue.pop();
                if (next != null)
                {
                    transmit((byte[])next);
                }
            }
        }
        catch (OutOfMemoryError _ex) { }
        catch (Exception _ex) { }
    }
}

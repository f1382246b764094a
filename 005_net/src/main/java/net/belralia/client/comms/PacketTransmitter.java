/*
 * Queues encoded outbound packets and sends them to a TransferListener on a dedicated thread named
 * "Transmitter". Each send method encodes through RequestSender and calls enqueue, which wakes
 * run() to remove and dispatch one buffer per pass. sendHeartbeat skips the queue and calls
 * dispatch on the caller's thread. run() holds this object's monitor for its whole loop and
 * releases it only inside wait(), so other threads can enqueue only while the queue is empty.
 * stop() interrupts the thread, then sends what is left in the queue on the calling thread.
 */
package net.belralia.client.comms;

import net.belralia.client.MemoryStats;
import net.belralia.client.RingBuffer;
import net.belralia.client.TransferListener;
import net.belralia.shared.ProtocolException;

public final class PacketTransmitter implements Runnable {

  private CommsSession comms;
  private TransferListener clientHandler;
  private RingBuffer queue;
  private Thread thread;
  /**
   * True before start() and after stop(); run() checks it after each wake-up.
   */
  private boolean stopped;
  /**
   * Starts at -1 so the first queued packet gets 0; stop and resetQueue set it back to -1.
   */
  private int sequence;

  public PacketTransmitter(CommsSession comms, TransferListener clientHandler) {
    this.sequence = -1;
    this.comms = comms;
    this.clientHandler = clientHandler;
    // When the ring is full, enqueue drops the packet and returns false, and every send method
    // ignores that result.
    this.queue = new RingBuffer(30);
    this.stopped = true;
  }

  public final void start() {
    // Does nothing while already running; each start after a stop creates a new thread.
    if (this.stopped) {
      this.stopped = false;
      this.thread = new Thread(this, "Transmitter");
      this.thread.start();
    }
  }

  public final void stop() {
    // The flag is set before the interrupt so that run() ends its loop once wait() is broken.
    // Queued packets are then sent on the calling thread before the queue is cleared.
    this.stopped = true;
    if (this.thread != null) {
      try {
        this.thread.interrupt();
      } catch (Exception exc) {}
      finally {
        this.thread = null;
      }
    }
    this.drainQueue();
    this.queue.clear();
    this.sequence = -1;
  }

  public final void sendSessionRequest(String key, long nonce) throws ProtocolException {
    byte[] buf = RequestSender.buildHttpRequest(key, nonce);
    enqueue(buf);
  }

  /**
   * Encodes the login packet and queues it for transmission.
   * The request type and the packet limit given here are not used; 15 and 300000 are sent
   * instead, and isrc is not part of the packet.
   */
  public final void sendLoginRequest(String userName, int requestType, long timestamp, long nonce, int maxRetries, boolean ssl, int lang, int packetType, int appId, boolean optionFlag, boolean optionBool, int bufSize, int flags, int platformInfo, byte deviceType, int streamId, String countryStr, int flags2, long extraLong, String optBuffer, String version, String extraString, boolean extraFlag, boolean ssoFlag, String locale, long isrc, long secondExtraLong, boolean muxFlag, String muxData, String muxExtra, short trackInfo, int packetLimit, boolean provisioned, String licence, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, byte subStreamId, String initialState, boolean clock) throws ProtocolException {
    byte[] buf = RequestSender.encodeSession(userName, 15, timestamp, nonce, maxRetries, ssl, lang, packetType, (short)appId, optionFlag, optionBool, bufSize, flags, platformInfo, deviceType, streamId, countryStr, flags2, extraLong, optBuffer, version, extraString, extraFlag, ssoFlag, locale, secondExtraLong, muxFlag, muxData, muxExtra, trackInfo, 300000, provisioned, licence, flag1, flag2, flag3, flag4, flag5, subStreamId, initialState, clock);
    enqueue(buf);
  }

  public final void sendFlagged(int packetType, boolean flag) throws ProtocolException {
    byte[] buf = RequestSender.encodeShortArray2(3, 1, new short[] { (short)packetType }, flag);
    enqueue(buf);
  }

  public final void sendCommand(int packetType) throws ProtocolException {
    byte[] buf = RequestSender.encodeShorts(5, 1, new short[] { (short)packetType });
    enqueue(buf);
  }

  /**
   * Sends a packet straight away, bypassing the queue.
   */
  public final void sendHeartbeat() {
    // Encoding errors are swallowed, so a failed heartbeat has no effect.
    try {
      byte[] buf = RequestSender.encodePing();
      dispatch(buf);
    } catch (ProtocolException exc) {
      // errors are ignored
    }
  }

  public final void sendLongs(int packetType, long[] values) {
    byte[] buf = RequestSender.encodeVersionRequest(packetType, values);
    enqueue(buf);
  }

  public final void sendIntPair(int packetType, int value) {
    byte[] buf = RequestSender.encodeRequest(packetType, value);
    enqueue(buf);
  }

  public final void sendIntBoolInt(int commandId, int mode, boolean flag, int value) {
    byte[] buf = RequestSender.encodeControl(commandId, mode, flag, value);
    enqueue(buf);
  }

  public final void sendShorts(int count, short[] values) throws ProtocolException {
    byte[] buf = RequestSender.encodeShorts(0, count, values);
    enqueue(buf);
  }

  public final void sendShortsType4(int count, short[] values) throws ProtocolException {
    byte[] buf = RequestSender.encodeShorts(4, count, values);
    enqueue(buf);
  }

  public final void sendShortsType1(int count, short[] values) throws ProtocolException {
    byte[] buf = RequestSender.encodeShorts(1, count, values);
    enqueue(buf);
  }

  public final void sendShortsType2(int count, short[] values) throws ProtocolException {
    byte[] buf = RequestSender.encodeShorts(2, count, values);
    enqueue(buf);
  }

  public final void sendBytesAndStrings(int code, boolean flag, byte[] data, String[] strings) throws ProtocolException {
    byte[] buf = RequestSender.encodeStringList(code, flag, data, strings);
    enqueue(buf);
  }

  public final void sendStrings(int code, int extra, String first, String second) throws ProtocolException {
    byte[] buf = RequestSender.encodeStringPair(code, extra, first, second);
    enqueue(buf);
  }

  public final void sendIntArray(int requestId, int elapsed, int count, int[] values, int entrySize) throws ProtocolException {
    byte[] buf = RequestSender.encodeBulkData(requestId, elapsed, count, values, entrySize);
    enqueue(buf);
  }

  public final void sendIntMatrix(int[][] values) {
    byte[] buf = RequestSender.encodePairs(values);
    enqueue(buf);
  }

  public final void sendDoublePair(double lat, double lng) {
    byte[] buf = RequestSender.encodeCoordinates(lat, lng);
    enqueue(buf);
  }

  public final void sendReset(int value) {
    byte[] buf = RequestSender.encodeCommand(0);
    enqueue(buf);
  }

  public final void sendTwoStrings(int commandId, String first, String second) {
    // Any Throwable from encoding drops the message without notice.
    try {
      byte[] buf = RequestSender.encodeTextMessage(commandId, first, second);
      enqueue(buf);
    } catch (Throwable ex) {}
  }

  public final void sendAlternate(int value) {
    byte[] buf = RequestSender.encodeTypeQuery(0);
    enqueue(buf);
  }

  public final synchronized void run() {
    // The thread waits only when the queue is empty and rechecks the stop flag after waking. An
    // interrupt ends the wait, and other exceptions are reported through the session while the
    // loop goes on.
    while (!this.stopped) {
      try {
        byte[] buf;
        if (this.queue.isEmpty()) {
          this.wait();
        }
        if (this.stopped) {
          break;
        }

        if ((buf = (byte[])this.queue.remove()) != null) {
          this.dispatch(buf);
        }

      } catch (OutOfMemoryError oomEx) {
        this.comms.notifyOutOfMemory(oomEx);
      } catch (InterruptedException iExc) {
        // interruption is expected during stop()
      } catch (Exception exc) {
        this.comms.notifyException(exc);
      } finally {
        Thread.yield();
      }
    }
  }

  /**
   * Pending packets are discarded without being sent, unlike stop().
   */
  public final synchronized void resetQueue() {
    this.queue.clear();
    this.sequence = -1;
  }

  private synchronized boolean enqueue(byte[] data) {
    boolean queued = false;
    try {
      if (!this.queue.isFull()) {
        // Keeps the number in 0 to Integer.MAX_VALUE-1: from MAX_VALUE-1 the increment gives
        // MAX_VALUE, and the modulo turns that into 0. The number is used up even if add then
        // fails.
        this.sequence = ++this.sequence % Integer.MAX_VALUE;
        queued = this.queue.add(this.sequence, -1, data);
        // Wakes the transmitter thread if it is waiting on this monitor.
        this.notify();
      }
    } catch (Exception exc) {
      exc.printStackTrace();
    }
    return queued;
  }

  /**
   * Calls the handler on the current thread: the transmitter thread, the heartbeat caller or the
   * thread running stop(). It adds to the global send counters and the send time.
   */
  private synchronized void dispatch(byte[] data) {
    MemoryStats.sentPackets ++;
    MemoryStats.sentBytes += data.length;
    long now = System.currentTimeMillis();
    clientHandler.onData(data, data.length);
    long elapsed = System.currentTimeMillis() - now;
    MemoryStats.sentCount++;
    MemoryStats.sentTime += elapsed;
  }

  private synchronized void drainQueue() {
    try {
      byte[] buf;
      // Any error ends the drain without notice; stop() then clears what remains.
      while (!this.queue.isEmpty()) {
        if ((buf = (byte[])this.queue.remove()) != null) {
          this.dispatch(buf);
        }
      }
    } catch (OutOfMemoryError oomEx) {
      // ignore
    } catch (Exception exc) {
      // ignore
    }
  }
}

/*
 * Runs one client network session: start() loads a transfer handler by reflection and starts a
 * PacketTransmitter thread for it, and the send methods encode outbound requests through that
 * transmitter. Inbound bytes reach receiveBytes, which strips a header ending in a blank line and
 * passes the rest to a PUPUnMarshaller. processPackets cuts that stream into packets and routes
 * each by type to the PacketDispatcher or the CommsListener. The state field (0 created, 1
 * running, 2 paused, 3 closed) is shared by both directions; most inbound packets take effect only
 * while running. Errors during start and receive are reported to the listener rather than thrown.
 */
package net.belralia.client.comms;

import java.io.ByteArrayOutputStream;

import net.belralia.client.ClientUtils;
import net.belralia.client.GameConfig;
import net.belralia.client.MemoryStats;
import net.belralia.client.PacketSegment;
import net.belralia.client.PupBundle;
import net.belralia.client.TransferListener;
import net.belralia.client.comms.protocol.pup.AdvertPlaylistPacket;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPUnMarshaller;
import net.belralia.shared.ProtocolException;

public class CommsSession {
  private PacketDispatcher protocolHandler;
  private String host;
  private int port;
  private int timeoutMillis;
  private int retryCount;
  private TransferListener clientHandler;
  private PacketTransmitter transmitter;
  /**
   * Volatile because pause, markRunning, isClosed and sendHeartbeat read or write it without
   * holding the lock that the receive path holds.
   */
  private volatile int state;
  private String handlerClass;
  private CommsListener listener;
  /**
   * Header bytes collect in headerBuffer until CRLF CRLF is found; the buffer is then set to null.
   * beginSession must run before the first receiveBytes, because the buffer starts out null.
   */
  private boolean headerParsed;
  private ByteArrayOutputStream headerBuffer;
  private long startTime;
  /**
   * Ring of (value, elapsed-ms) pairs written by recordTiming; timingsIndex is the next slot to
   * write and is always even. timingsCopy is the same size and holds the ordered snapshot that
   * reportTimings sends.
   */
  private int[] timings;
  private int[] timingsCopy;
  private int timingsIndex;
  /**
   * Holds inbound bytes between calls so a packet split across reads can still be assembled; it is
   * created once and only cleared by start().
   */
  private PUPUnMarshaller packetBuffer;

  /**
   * @return long - The system time the handler was activated.
   */
  public long getStartTime() {
    return this.startTime;
  }

  /**
   * Creates a new transfer handler from the configured class name and starts a new transmitter for it.
   * Sets the state to running (1).
   */
  public synchronized void start() {
    // Drops buffered input and dispatcher state first, so bytes or fragments from a previous
    // connection are not read as part of the new one.
    this.packetBuffer.clear();
    this.protocolHandler.reset();

    try {
      this.startTime = System.currentTimeMillis();
      // Two ints per entry, so maxRetries 5 gives a 10-int ring holding five pairs before it
      // wraps.
      this.timings = new int[2 * GameConfig.maxRetries];
      this.timingsCopy = new int[2 * GameConfig.maxRetries];
      this.timingsIndex = 0;

      // A handler left from an earlier start is notified and dropped before the replacement is
      // built.
      if (this.clientHandler != null) {
        this.clientHandler.onStart();
        this.clientHandler = null;
      }

      // handlerClass must name a TransferListener class with an accessible no-argument
      // constructor. A missing class gives code -17; any other failure, including a failed cast,
      // gives -18. Both reach the listener through the outer catch.
      try {
        this.clientHandler = (TransferListener)Class.forName(this.handlerClass).newInstance();
      } catch (ClassNotFoundException exc) {
        throw new ProtocolException(-17);
      } catch (Exception exc) {
        throw new ProtocolException(-18);
      }

      this.clientHandler.onHandshake(this, this.host, this.port, this.timeoutMillis, this.retryCount);

      // Stopping the old transmitter sends its queued packets to the handler it was built with
      // before the new transmitter is made.
      if (this.transmitter != null) {
        this.transmitter.stop();
        this.transmitter = null;
      }

      this.transmitter = new PacketTransmitter(this, this.clientHandler);
      // Set before the thread starts. If an earlier step throws, the state keeps its previous
      // value.
      this.state = 1;
      this.transmitter.start();
      this.clientHandler.onStop();
    } catch (OutOfMemoryError oomEx) {
      this.listener.onOutOfMemory(oomEx);
    } catch (Exception exc) {
      this.listener.onException(exc);
    }
  }

  /**
   * Sets the state to paused (2).
   * This method does not stop the declared clientHandler.
   */
  public void pause() {
    // Not synchronized. While the state is 2, processPackets still parses bytes but skips the
    // memory check and drops most packets.
    this.state = 2;
  }

  /**
   * While paused, clears the dispatcher and the transmitter queue.
   * The state is left unchanged.
   */
  public synchronized void resume() {
    // Only acts while paused and does not change the state; markRunning must be called to resume
    // delivery.
    if (this.state == 2) {
      this.protocolHandler.reset();
      this.transmitter.resetQueue();
    }
  }

  /**
   * Sets the state to running (1).
   */
  public void markRunning() {
    this.state = 1;
  }

  /**
   * Sets the state to closed (3) and stops the transmitter and the transfer handler.
   */
  public synchronized void stop() {
    // Closed is set before the transmitter stops, so receive calls that get the lock afterwards
    // return at once. The transmitter's queue is flushed to the handler before onFail is called.
    this.state = 3;

    if (this.transmitter != null) {
      this.transmitter.stop();
    }

    if (this.clientHandler != null) {
      this.clientHandler.onFail();
    }
  }

  /**
   * Queues the session request followed by the login packet.
   * @throws ProtocolException if a packet cannot be encoded
   */
  public void sendLoginPacket(String userName, long timestamp, long nonce, int maxRetries, boolean ssl, int lang, int packetType, int appId, boolean optionFlag, boolean optionBool, int bufSize, int flags, int platformInfo, byte deviceType, int streamId, String countryStr, int flags2, long extraLong, String optBuffer, String version, String extraString, boolean extraFlag, boolean ssoFlag, String locale, long isrc, long secondExtraLong, boolean muxFlag, String muxData, String muxExtra, short trackInfo, boolean provisioned, String licence, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, byte subStreamId, String initialState, boolean clock) throws ProtocolException {
    // Queuing the session request first puts it ahead of the login packet. Both calls need a
    // transmitter, so start() must have succeeded.
    this.transmitter.sendSessionRequest(userName, nonce);
    this.transmitter.sendLoginRequest(userName, 15, timestamp, nonce, maxRetries, ssl, lang, packetType, appId, optionFlag, optionBool, bufSize, flags, platformInfo, deviceType, streamId, countryStr, flags2, extraLong, optBuffer, version, extraString, extraFlag, ssoFlag, locale, isrc, secondExtraLong, muxFlag, muxData, muxExtra, trackInfo, 300000, provisioned, licence, flag1, flag2, flag3, flag4, flag5, subStreamId, initialState, clock);
  }

  public void sendHeartbeat() {
    // State 0 means no start has set the session running, so there may be no transmitter. The
    // heartbeat skips the queue and is dispatched directly.
    if(this.state != 0) {
      this.transmitter.sendHeartbeat();
    }
  }

  /**
   * Reports the timings recorded since the last report and clears them.
   * @param requestId int - Timing request sequence number
   * @throws ProtocolException if the packet cannot be encoded
   */
  public void reportTimings(int requestId) throws ProtocolException {
    // The ring is read oldest-first: from timingsIndex to the end, then from 0 up to timingsIndex.
    // A pair whose first int is 0 counts as empty. Example: with length 6 and timingsIndex 2, the
    // pairs at 2 and 4 are copied before the pair at 0. Each copied pair is zeroed, so the next
    // report holds only newer entries.
    int timingCount = 0;
    synchronized(this) {
      int outIdx = 0;

      int idx;
      for(idx = this.timingsIndex; idx < this.timings.length; idx += 2) {
        if(this.timings[idx] != 0) {
          this.timingsCopy[outIdx++] = this.timings[idx];
          this.timings[idx] = 0;
          this.timingsCopy[outIdx++] = this.timings[idx + 1];
          this.timings[idx + 1] = 0;
          ++timingCount;
        }
      }

      for(idx = 0; idx < this.timingsIndex; idx += 2) {
        if(this.timings[idx] != 0) {
          this.timingsCopy[outIdx++] = this.timings[idx];
          this.timings[idx] = 0;
          this.timingsCopy[outIdx++] = this.timings[idx + 1];
          this.timings[idx + 1] = 0;
          ++timingCount;
        }
      }
    }

    // Milliseconds since start(), narrowed to int.
    int diff = (int)(System.currentTimeMillis() - this.startTime);
    // With nothing recorded, the packet carries count 0, no array and entry size -1; otherwise it
    // carries timingCount pairs of size 2 from timingsCopy.
    if(timingCount == 0) {
      this.transmitter.sendIntArray(requestId, diff, 0, null, -1);
    } else {
      this.transmitter.sendIntArray(requestId, diff, timingCount, this.timingsCopy, 2);
    }
  }

  /**
   * Queues a control packet of mode 0.
   */
  public void sendFlagged(int commandId, boolean flag, int value) {
    this.transmitter.sendIntBoolInt(commandId, 0, flag, value);
  }

  /**
   * Queues a control packet of mode 1.
   */
  public void sendTypeOne(int commandId) {
    this.transmitter.sendIntBoolInt(commandId, 1, false, 0);
  }

  /**
   * Queues a control packet of mode 2.
   */
  public void sendTypeTwo(int commandId) {
    this.transmitter.sendIntBoolInt(commandId, 2, false, 0);
  }

  public void sendLongs(int commandId, long[] values) {
    this.transmitter.sendLongs(commandId, values);
  }

  public void sendIntPair(int code1, int code2) {
    this.transmitter.sendIntPair(code1, code2);
  }

  public void sendBytesAndStrings(int code, boolean flag, byte[] data, String[] strings) throws ProtocolException {
    this.transmitter.sendBytesAndStrings(code, flag, data, strings);
  }

  public void sendStrings(int code, int extra, String first, String second) throws ProtocolException {
    this.transmitter.sendStrings(code, extra, first, second);
  }

  public void sendCommand(int commandId) throws ProtocolException {
    this.transmitter.sendCommand(commandId);
  }

  public void sendShorts(int count, short[] values) throws ProtocolException {
    this.transmitter.sendShorts(count, values);
  }

  public void sendShortsB(int count, short[] values) throws ProtocolException {
    this.transmitter.sendShortsType4(count, values);
  }

  public void sendShortsC(int count, short[] values) throws ProtocolException {
    this.transmitter.sendShortsType1(count, values);
  }

  public void sendShortsD(int count, short[] values) throws ProtocolException {
    this.transmitter.sendShortsType2(count, values);
  }

  public void sendFlag(int commandId, boolean flag) throws ProtocolException {
    this.transmitter.sendFlagged(commandId, flag);
  }

  public void sendTwoStrings(int commandId, String value1, String value2) {
    this.transmitter.sendTwoStrings(commandId, value1, value2);
  }

  public void sendMatrix(int[][] values) {
    this.transmitter.sendIntMatrix(values);
  }

  public void sendCoordinates(double lat, double lng) {
    this.transmitter.sendDoublePair(lat, lng);
  }

  public void sendPingC() {
    this.transmitter.sendAlternate(0);
  }

  public void sendPingB() {
    this.transmitter.sendReset(0);
  }

  /**
   * Starts collecting a new response header and notifies the listener.
   */
  public void beginSession() {
    // Resets header detection so the next bytes received are treated as a new response header.
    this.headerParsed = false;
    this.headerBuffer = new ByteArrayOutputStream();
    this.listener.onStart();
  }

  public void notifyFlag(int flagId, boolean value) {
    this.listener.onFlag(flagId, value);
  }

  public void notifyError(ProtocolException error) {
    this.listener.onProtocolError(error);
  }

  /**
   * Receives bytes from the transfer handler. Until an empty line (CRLF CRLF) has been seen
   * the bytes are buffered as header; everything after it is processed as packets.
   */
  public synchronized void receiveBytes(byte[] data, int len) {
    try {
      // Bytes that arrive after stop() are dropped without notice.
      if(this.state == 3) {
        return;
      }

      if(!this.headerParsed) {
        // The whole accumulated header is rescanned on each call, so a CRLF CRLF split across two
        // reads is still found.
        this.headerBuffer.write(data, 0, len);
        byte[] chunk = this.headerBuffer.toByteArray();
        int chunkLen = chunk.length;
        int scanLimit = chunkLen - 1;
        int firstLfIdx = -1;
        int headerEndIdx = -1;

        // firstLfIdx holds the position of the last CR LF seen. A second CR LF starting exactly
        // two bytes later marks the blank line, and headerEndIdx is its final LF. Example:
        // "A\r\n\r\nXY" finds CR at 1, then at 3, so headerEndIdx is 4 and the body is the 7-4-1 =
        // 2 bytes "XY".
        for(int idx = 0; idx < scanLimit; ++idx) {
          byte ch1 = chunk[idx];
          byte ch2 = chunk[idx + 1];
          if(ch1 == 13 && ch2 == 10) {
            if(firstLfIdx != -1 && firstLfIdx == idx - 2) {
              headerEndIdx = idx + 1;
              break;
            }

            firstLfIdx = idx;
          }
        }

        if(headerEndIdx != -1) {
          this.headerParsed = true;
          // If the header ends exactly at the end of the data, an empty array is still passed on.
          byte[] headerRemaining = new byte[chunk.length - headerEndIdx - 1];
          System.arraycopy(chunk, headerEndIdx + 1, headerRemaining, 0, headerRemaining.length);
          this.processChunk(headerRemaining, headerRemaining.length);
          // Later calls take the else branch and go straight to packet processing.
          this.headerBuffer = null;
        }
      } else {
        this.processChunk(data, len);
      }
    } catch (OutOfMemoryError oomEx) {
      this.listener.onOutOfMemory(oomEx);
    } catch (ProtocolException pcEx) {
      this.listener.onProtocolError(pcEx);
    } catch (Exception exc) {
      this.listener.onException(exc);
    }

  }

  private synchronized void processChunk(byte[] data, int len) throws ProtocolException {
    // Updates the global receive statistics. The time measured covers parsing and every listener
    // or dispatcher callback made for this chunk.
    MemoryStats.receivedBytes += len;
    long start = System.currentTimeMillis();
    this.processPackets(data, len);
    long elapsed = System.currentTimeMillis() - start;
    MemoryStats.receivedCount ++;
    MemoryStats.receivedTime += elapsed;
  }

  public void notifyAttach(PacketSegment packet) {
    this.listener.onAttach(packet);
  }

  public void notifyNotice(PupBundle packet) {
    this.listener.onNotice(packet);
  }

  public void notifyStatus(PayloadPacket packet) {
    this.listener.onStatusPacket(packet);
  }

  public void notifyData(PayloadPacket packet) {
    this.listener.onDataPacket(packet);
  }

  public void notifyAlert(PayloadPacket packet) {
    this.listener.onAlertPacket(packet);
  }

  /**
   * Unlike receiveBytes, this does no header scanning and records no receive statistics.
   */
  public synchronized void receiveBytesIfOpen(byte[] data, int len) {
    try {
      if(this.state != 3) {
        this.processPackets(data, len);
      }
    } catch (OutOfMemoryError oomEx) {
      this.listener.onOutOfMemory(oomEx);
    } catch (ProtocolException pcEx) {
      this.listener.onProtocolError(pcEx);
    } catch (Exception exc) {
      this.listener.onException(exc);
    }

  }

  /**
   * Called when the client runs out of memory during network processing.
   * @param error OutOfMemoryError - Source error that triggered this notification.
   */
  public void notifyOutOfMemory(OutOfMemoryError error) {
    this.listener.onOutOfMemory(error);
  }

  /**
   * Called when a general exception occurs during network processing.
   * @param error Exception - Exception instance that triggered this notification.
   */
  public void notifyException(Exception error) {
    this.listener.onException(error);
  }

  /**
   * @return boolean - true once the session has been stopped.
   */
  public boolean isClosed() {
    if(this.state == 3) {
      return true;
    }
    return false;
  }

  private synchronized void processPackets(byte[] buf, int len) throws ProtocolException {
    PUPPacket packet = null;
    PUPCommsPacket commsPacket = null;
    PUPRawPacket raw = null;

    try {
      // A feed error is passed to PUPPacket.throwWithContext with a label naming this step.
      this.packetBuffer.feed(buf, len);
    } catch (ProtocolException pcExc) {
      PUPPacket.throwWithContext(pcExc, "CommsSys._processBytes");
    }

    // The memory check is skipped only while paused.
    if (this.state != 2) {
      ClientUtils.checkMemory();
    }

    // Each pass asks for one more complete packet and returns as soon as fill() is false or make
    // yields nothing. The length of each packet built is recorded with the unmarshaller.
    while(true) {
      packet = null;
      if(this.packetBuffer.fill() && (packet = PUPPacket.make(this.packetBuffer.getByteBuf())) != null) {
        this.packetBuffer.setLength(packet.length);
      }

      if (packet == null) {
        return;
      }

      MemoryStats.receivedPackets ++;
      // Packets are parsed in any state so the stream stays aligned, but most are acted on only in
      // state 1 and are otherwise dropped.
      switch(packet.type) {
        case 0:
          PayloadPacket payload = (PayloadPacket)packet;
          if(this.state == 1) {
            this.protocolHandler.handleFragment(payload);
          }
          break;

        case 1:
          PUPRawPacket rawPacket = (PUPRawPacket)packet;
          if(this.state == 1) {
            this.listener.onRawPacket(rawPacket);
          }
          break;

        case 2:
          DictionaryPacket dictionary = (DictionaryPacket)packet;
          if(this.state == 1) {
            this.listener.onSequencePacket(dictionary);
          }
          break;

        case 3:
          raw = (PUPRawPacket)packet;
          if(this.state == 1) {
            this.protocolHandler.deliverReply(raw);
          }
          break;

        case 4:
          if(this.state == 1) {
            this.listener.onClose();
          }
          break;

        // Fields are copied to locals before the packet goes to PUPUnMarshaller.release, so
        // nothing reads it afterwards. sessionId selects the action, and messageType is used as
        // the timing value or the state code.
        case 5:
          commsPacket = (PUPCommsPacket)packet;
          int value = commsPacket.messageType;
          int instruction = commsPacket.sessionId;
          boolean firstFlag = commsPacket.urgent;
          boolean secondFlag = commsPacket.compressed;
          boolean thirdFlag = commsPacket.encrypted;
          PUPUnMarshaller.release(commsPacket);
          if(this.state == 1) {
            switch(instruction) {
              case 0:
                break;
              case 1:
                this.listener.onLocationRequest();
                break;
              case 2:
                this.listener.onReady();
                break;
              case 3:
                this.recordTiming(value);
                break;
              case 4:
                this.listener.onState(firstFlag, secondFlag, thirdFlag, value);
                break;
              default:
                // Unknown instructions are rejected only in state 1; in other states they are
                // ignored.
                throw new ProtocolException(-224);
            }
          }
          break;

        case 6:
          // The counter is incremented in every state, even when the packet is not delivered.
          ++MemoryStats.secondaryPacketCount;
          raw = (PUPRawPacket)packet;
          if(this.state == 1) {
            this.protocolHandler.setSecondaryPacket(raw);
          }
          break;

        case 7:
          ++MemoryStats.primaryPacketCount;
          raw = (PUPRawPacket)packet;
          if(this.state == 1) {
            this.protocolHandler.setPrimaryPacket(raw);
          }
          break;

        case 8:
          raw = (PUPRawPacket)packet;
          if(this.state == 1) {
            // Subtype 0 goes to the plain queue and 1 to 7 go to the reply queue; any other
            // subtype fails with -221, but only while running.
            switch(raw.subtype) {
              case 0:
                this.protocolHandler.enqueue(raw);
                break;
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
              case 6:
              case 7:
                this.protocolHandler.enqueueReply(raw);
                break;
              default:
                throw new ProtocolException(-221);
            }
          }
          break;

        case 9:
          commsPacket = (PUPCommsPacket)packet;
          int status = commsPacket.messageType;
          int cacheId = commsPacket.flags;
          long stamp = commsPacket.timestamp;
          int code = commsPacket.fragmentIndex;
          byte flags = commsPacket.priority;
          short version = commsPacket.channelId;
          String message = null;
          // A message is passed only when fragmentCount is positive and tags exists; otherwise the
          // listener gets null.
          if(commsPacket.fragmentCount > 0 && commsPacket.tags != null) {
            message = commsPacket.tags[0];
          }

          PUPUnMarshaller.release(commsPacket);
          if(this.state == 1) {
            this.listener.onRecord(status, cacheId, stamp, code, flags, version, message);
          }
          break;

        case 10:
          commsPacket = (PUPCommsPacket)packet;
          boolean targetFlag = commsPacket.urgent;
          int errorCode = commsPacket.messageType;
          PUPUnMarshaller.release(commsPacket);
          // onIdle does not depend on the state; only onCode requires state 1.
          if(targetFlag) {
            if(this.state == 1) {
              this.listener.onCode(errorCode);
            }
          } else {
            this.listener.onIdle();
          }
          break;

        case 11:
          // extractText releases the packet itself, in every state.
          this.extractText((PUPCommsPacket)packet);
          break;

        case 12:
          AdvertPlaylistPacket playlist = (AdvertPlaylistPacket)packet;
          if(this.state == 1) {
            this.listener.onErrorPacket(playlist);
          }
          break;

        // Type 13 and unknown types throw in every state. The exception leaves the loop, so later
        // packets are not handled in this call.
        case 13:
        default:
          throw new ProtocolException(-220);

        case 14:
          commsPacket = (PUPCommsPacket)packet;
          // Released with no other effect.
          PUPUnMarshaller.release(commsPacket);
          break;

        case 15:
          this.dispatchCommand((PUPCommsPacket)packet);
      }
    }
  }

  /**
   * Stores the value and the elapsed milliseconds, then wraps to 0 so the oldest pair is
   * overwritten next. With a length-4 ring the index goes 0, 2, 4, then back to 0.
   */
  private synchronized void recordTiming(int value) {
    this.timings[this.timingsIndex++] = value;
    int elapsed = (int)(System.currentTimeMillis() - this.startTime);
    this.timings[this.timingsIndex++] = elapsed;
    if(this.timingsIndex == this.timings.length) {
      this.timingsIndex = 0;
    }

  }

  /**
   * messageType 0 completes a request identified by flags, using fragmentCount; 1 to 7 cancel the
   * reply identified by flags. The finally block releases the packet even when it throws or the
   * session is not running.
   */
  private void dispatchCommand(PUPCommsPacket packet) throws ProtocolException {
    try {
      if(this.state == 1) {
        switch(packet.messageType) {
          case 0:
            this.protocolHandler.completeRequest(packet.flags, packet.fragmentCount);
            break;

          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
            this.protocolHandler.cancelReply(packet.flags);
            break;

          default:
            throw new ProtocolException(-222);
        }
      }
    } finally {
      PUPUnMarshaller.release(packet);
    }
  }

  /**
   * flags acts as a length and must be positive. The first tag is trimmed, and a missing, empty or
   * all-whitespace tag gives null.
   */
  private void extractText(PUPCommsPacket packet) {
    int cid = packet.messageType;
    int len = packet.flags;
    String text = null;

    try {
      if(len > 0) {
        boolean valid = true;
        if(packet.tags == null || packet.tags.length == 0) {
          valid = false;
        }

        String raw = valid ? packet.tags[0] : null;
        if(raw == null || raw.trim().length() == 0) {
          valid = false;
        }

        if(valid) {
          text = raw.trim();
        }
      }
    } finally {
      PUPUnMarshaller.release(packet);
    }

    if(this.state == 1) {
      this.listener.onMessage(cid, text);
    }
  }

  /**
   * The dispatcher and unmarshaller are built once and reused by every restart; no transmitter
   * exists until start().
   */
  public CommsSession(String host, int port, int timeoutMs, int maxRetries, String handlerClass, CommsListener listener) {
    this.host = host;
    this.port = port;
    this.timeoutMillis = timeoutMs;
    this.retryCount = maxRetries;
    this.handlerClass = handlerClass;
    this.listener = listener;
    System.currentTimeMillis();
    this.state = 0;
    this.protocolHandler = new PacketDispatcher(this);
    this.packetBuffer = new PUPUnMarshaller(GameConfig.hugeBufferSize, GameConfig.mediumBufferSize);
  }
}

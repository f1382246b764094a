/*
 * Uploads a byte stream to a server in chunks, using a state machine that runStep advances one
 * step at a time and then re-queues through callback.queueRenderTask(this). STATE_SENDING writes
 * an upload header built by RecordCache.sendUpload and switches to STATE_WAITING. STATE_WAITING
 * reads server bytes, reassembles them in a PUPUnMarshaller and decodes messages: type 11 stores
 * an index and sends the first chunk, type 13 sends the next chunk or the closing text record, and
 * types 15 and 16 end the upload. The complete, error and cancelled states close every stream and
 * report through the AlertManager. source, sink, sourceIn, fileName, totalSize and chunkCount are
 * not assigned here and must be ready before STATE_SENDING runs.
 */
package net.belralia.client;

import app.util.RecordCache;
import app.util.SessionController;
import app.util.Task;
import packets.PacketWriter;
import messages.HeaderMessage;
import messages.Message;
import messages.SizeMessage;
import messages.TextPairMessage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import net.belralia.client.comms.MediaConnection;
import net.belralia.client.comms.protocol.pup.PUPUnMarshaller;

public abstract class FileSender implements Task {

  // idle / preparing
  private static final int STATE_IDLE = 0;

  // send the upload header
  private static final int STATE_SENDING = 2;

  // waiting for server messages
  private static final int STATE_WAITING = 3;

  // done - show message
  private static final int STATE_COMPLETE = 4;

  // error occurred
  private static final int STATE_ERROR = 5;

  // user cancelled
  private static final int STATE_CANCELLED = 6;

  // streams closed
  private static final int STATE_CLEANED = 7;

  /**
   * Sent only inside the upload header record.
   */
  private String token;

  protected String address; // server address string

  protected String fileName;

  /**
   * The header, computeChunkCount and the progress figures all read this value.
   */
  protected long totalSize; // total bytes

  /**
   * Adds the bytes actually read, so a short last chunk counts its true length.
   */
  private long bytesSent; // bytes sent so far

  protected short chunkCount; // total chunks to send

  protected SessionController callback;

  protected AlertManager reporter;

  /**
   * Volatile, so a cancel() from another thread is seen by the next runStep.
   */
  protected volatile int state;

  /**
   * File data that sendChunk reads; not opened here.
   */
  protected InputStream source;

  /**
   * Every encoded record is written here and flushed at once.
   */
  protected OutputStream sink;

  /**
   * Server replies that readInput reads; the WAITING state depends on it.
   */
  protected InputStream sourceIn;

  private int chunkSize; // bytes per chunk

  private byte[] sendBuffer; // encoded record goes here

  protected byte[] readBuffer; // raw file data from file input

  /**
   * Gathers server bytes across reads until a whole packet is available.
   */
  private PUPUnMarshaller packetBuffer;

  private PacketWriter cipher;

  protected byte[] inBuffer; // raw bytes from the server

  /**
   * Starts at 0 and is incremented before each send, so the first chunk goes out as 1.
   */
  private int chunkIndex; // current chunk number

  /**
   * Taken from the type 11 message and echoed in every chunk record and in the closing record.
   */
  private int pendingIndex; // index received from the server

  private int errorCode;

  /**
   * On success this holds the "url:title" text that STATE_COMPLETE displays, not an error.
   */
  private String errorMessage;

  protected byte[] data;

  protected int mode;

  public FileSender(
    int assetType,
    String address,
    String token,
    SessionController callback,
    AlertManager errorReporter
  ) {
    this.token = token;

    // With a colon, the text after the first colon must parse as an int or the constructor throws
    // NumberFormatException; the address is stored as given either way.
    if (address.indexOf(":") != -1) {
      String host = address.substring(
        0,
        address.indexOf(":")
      );
      int port = Integer.parseInt(
        address.substring(address.indexOf(":") + 1)
      );
      this.address = address;
    } else {
      this.address = address;
    }

    this.callback = callback;
    this.reporter = errorReporter;
    this.state = STATE_IDLE;
    this.bytesSent = 0;

    // buffer size: large buffer, reduced on memory pressure
    this.chunkSize = chooseChunkSize(GameConfig.largeBufferSize);
    this.readBuffer = new byte[chunkSize];
    // PacketWriter encodes into this array and writeToSink sends from it, so both share it; it
    // holds a full chunk plus 16 extra bytes.
    this.sendBuffer = new byte[chunkSize + 16];

    // read buffer for server responses
    this.inBuffer = new byte[512];

    // packet reassembly buffer
    this.packetBuffer = new PUPUnMarshaller(2048, 1024);

    // codec for outgoing records
    this.cipher = new PacketWriter(sendBuffer);
  }

  /**
   * Halves the size until free memory exceeds size plus 25600 bytes, never going below 512; for
   * example, preferred 8192 with 20000 bytes free steps through 4096, 2048, 1024 and 512, then
   * stops at the floor.
   */
  private static int chooseChunkSize(int preferred) {
    int size = preferred;

    Runtime rt = Runtime.getRuntime();

    // shrink if running low on memory
    while (rt.freeMemory() <= size + 25600) {
      // halve the size
      size >>= 1;
      if (size <= 512) {
        size = 512;
        break;
      }
    }
    return size;
  }

  // read server response bytes into inBuffer
  // returns byte count, or -1 at end of stream
  protected int readInput() throws IOException {
    // InputStream.read blocks until at least one byte arrives or the stream ends.
    return sourceIn.read(inBuffer, 0, inBuffer.length);
  }

  /**
   * Runs one step for the current state; any step that needs another pass re-queues itself, and
   * the terminal states only clean up and report.
   */
  protected final void runStep() {
    try {
      switch (state) {
        case STATE_COMPLETE:
          cleanupStreams();
          reporter.showMessage(
            errorMessage
          );
          break;

        case STATE_ERROR:
          cleanupStreams();
          reporter.reportError(
            errorCode
          );
          break;

        case STATE_SENDING:
          reporter.refreshProgressText();
          // The state changes before the header is written, so the re-queued step reads the
          // server's reply.
          setState(STATE_WAITING);

          // Rewinds the encoder so the record starts at offset 0 of sendBuffer, which is the
          // offset writeToSink sends from.
          cipher.reset();
          int n = RecordCache.sendUpload(
            0,
            token,
            totalSize,
            fileName,
            chunkSize,
            chunkCount,
            cipher
          );
          writeToSink(sendBuffer, 0, n);
          callback.queueRenderTask(this);
          break;

        case STATE_WAITING:
          int count;
          // The server closing the stream before a type 15 or 16 message is reported as error code
          // 1.
          if ((count = readInput()) == -1) {
            errorCode = 1;
            setState(STATE_ERROR);
            callback.queueRenderTask(this);
          } else {
            packetBuffer.feed(
              inBuffer,
              count
            );

            Message pkt;
            do {
              // false means the buffered bytes do not yet make a whole packet; the loop stops and
              // waits for the next read.
              if (!packetBuffer.fill()) {
                pkt = null;
                break;
              }
              if (
                (pkt =
                  MediaConnection.decodeMessage(
                    packetBuffer.getByteBuf()
                  )) ==
                null
              ) {
                pkt = null;
                break;
              }
              // Passes the decoded message's size to the reassembly buffer before the next packet
              // is pulled.
              packetBuffer.setLength(pkt.getSize());

              switch (pkt.type) {
                // Can arrive only once per upload; its value becomes pendingIndex for every record
                // after it.
                case 11:
                  // store the index and send the next chunk
                  HeaderMessage ack = (HeaderMessage) pkt;
                  pendingIndex = ack.value;
                  sendNextChunk();
                  break;

                // With chunkCount 3, the ack sends chunk 1, two type 13 messages send chunks 2 and
                // 3, and a third type 13 sends the closing record.
                case 13:
                  sendNextOrFinish();
                  break;

                case 15:
                  TextPairMessage complete = (TextPairMessage) pkt;
                  state = STATE_COMPLETE;
                  errorCode = 0;
                  // For example, url "u" and title "t" give "u:t", which STATE_COMPLETE passes to
                  // showMessage.
                  errorMessage = new StringBuffer()
                    .append(
                      complete.url
                    )
                    .append(":")
                    .append(complete.title)
                    .toString();
                  callback.queueRenderTask(this);
                  break;

                case 16:
                  SizeMessage err = (SizeMessage) pkt;
                  state = STATE_ERROR;
                  // The server's size field is used as the error code that STATE_ERROR reports.
                  errorCode = err.size;
                  callback.queueRenderTask(this);
                  break;

                default:
                  break;
              }
            } while (state == STATE_WAITING);

            // no more packets but still waiting
            if (pkt == null && state == STATE_WAITING) {
              callback.queueRenderTask(this);
            }
          }
          break;

        case STATE_CANCELLED:
          cleanupStreams();
          reporter.reportError(
            6
          );
          break;

        default:
          break;
      }
    } catch (ClientException e) {
      cleanupStreams();
      reporter.reportError(
        e.getCode(),
        e
      );
    } catch (OutOfMemoryError oom) {
      cleanupStreams();
      reporter.reportOutOfMemory(
        oom
      );
    } catch (Exception e) {
      e.printStackTrace();
      cleanupStreams();
      reporter.reportError(
        1,
        e
      );
    }
  }

  public final void cancel() {
    // Sets the state directly instead of through setState, so cancel works from any state; the
    // next runStep reports code 6.
    state = STATE_CANCELLED;
  }

  protected final void setState(int newState) {
    // cancelled state is terminal
    if (state != STATE_CANCELLED) {
      state = newState;
    }
  }

  protected final void computeChunkCount() {
    // Ceiling division: totalSize 10000 with chunkSize 4096 gives (10000 + 4095) / 4096 = 3
    // chunks.
    chunkCount = (short) (
      (totalSize + chunkSize - 1) / chunkSize
    );
  }

  // send next data chunk or finalize when done
  protected void sendNextOrFinish()
    throws IOException {
    if (chunkIndex < chunkCount) {
      sendNextChunk();
    } else {
      sendFinalChunk();
    }
  }

  // close all streams and release references
  protected void cleanupStreams() {
    // Through setState, so a cancelled task stays cancelled; otherwise later runStep calls fall
    // through to the default case.
    setState(STATE_CLEANED);

    // close file/media source
    closeSource();

    // close output stream
    if (sink != null) {
      try {
        sink.close();
      } catch (IOException e) {
        // ignore
      } finally {
        // Nulling the reference in finally makes a second cleanup skip this stream even if close
        // failed.
        sink = null;
      }
    }

    // close input stream
    if (sourceIn != null) {
      try {
        sourceIn.close();
      } catch (IOException e) {
        // ignore
      } finally {
        sourceIn = null;
      }
    }

    // Asks the VM to reclaim the buffers and streams released above.
    System.gc();
  }

  // close just the input file/media stream
  private void closeSource() {
    if (source != null) {
      try {
        source.close();
      } catch (IOException e) {
        // ignore
      } finally {
        source = null;
      }
    }
  }

  protected void sendNextChunk() {
    sendChunk(readBuffer.length);
  }

  // read next chunk from input and send as record
  protected final void sendChunk(int size) {
    try {
      ++chunkIndex;

      int n = 0;
      int r;
      // read may return fewer bytes than asked for, so the loop keeps reading until size bytes
      // arrive or the stream ends.
      while (n < size && (r = source.read(readBuffer, n, size - n)) != -1) {
        n += r;
      }
      // An empty read means the data ended before chunkCount chunks were sent.
      if (n == 0) {
        throw new IllegalStateException(
          "sendNextChunk : no bytes read from input"
        );
      }

      cipher.reset();
      int len = RecordCache.sendChunk(
        pendingIndex,
        chunkIndex,
        n,
        readBuffer,
        cipher
      );
      writeToSink(sendBuffer, 0, len);

      // update progress
      bytesSent += n;
      // Floors the percentage: 3000 of 10000 bytes gives 30, which maps to stage 2.
      int progressStage =
        (int) Math.floor(
          bytesSent / (double) totalSize * 100.0D
        );

      // map the percentage to a stage from 1 to 5
      if (progressStage < 20) {
        progressStage = 1;
      } else if (progressStage >= 20 && progressStage < 40) {
        progressStage = 2;
      } else if (progressStage >= 40 && progressStage < 60) {
        progressStage = 3;
      } else if (progressStage >= 60 && progressStage < 80) {
        progressStage = 4;
      } else {
        progressStage = 5;
      }

      reporter.updateProgress(bytesSent, totalSize);
      callback.queueRenderTask(this);
    } catch (Throwable t) {
      // Throws t unchanged, checked exceptions included, so runStep's catch blocks see the
      // original type.
      throw rethrow(t);
    }
  }

  // send final "complete" record
  protected final void sendFinalChunk()
    throws IOException {
    // Sent once chunkIndex reaches chunkCount; it carries pendingIndex and fileName instead of
    // data.
    cipher.reset();
    int len = RecordCache.sendText(
      pendingIndex,
      fileName,
      cipher
    );
    writeToSink(sendBuffer, 0, len);
    callback.queueRenderTask(this);
  }

  // write bytes to output and flush
  private void writeToSink(
    byte[] data,
    int offset,
    int len
  ) throws IOException {
    // Flushing after each write sends every record at once instead of leaving it buffered.
    sink.write(data, 0, len);
    sink.flush();
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

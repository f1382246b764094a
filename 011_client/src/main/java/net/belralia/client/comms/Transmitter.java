/*
 * Queues outgoing protocol messages and writes them to a ConnectionHandler from a dedicated
 * thread. Send methods build bytes and hand them to enqueueBytes, which numbers them, adds them to
 * the PacketBuffer and calls notify. run waits on this object's monitor while the buffer is empty,
 * then polls messages one at a time into deliverBytes, which writes them and updates GameStats.
 * stop interrupts the thread, writes whatever remains on the caller's thread and empties the
 * buffer.
 */
package net.belralia.client.comms;

import net.belralia.client.GameStats;
import net.belralia.client.PacketBuffer;
import net.belralia.shared.ProtocolException;

public final class Transmitter implements Runnable {
    // thread reference
    private Thread thread;

    // queued messages
    private PacketBuffer buffer;

    // thread status
    private boolean stopped;

    // message sequence
    private int sequence = -1;

    // our session
    private ClientSession session;

    // our connection
    private ConnectionHandler connection;

    /**
     * stopped starts as true so the first start() creates the thread; until then messages pile up
     * in the buffer (created with 30) and enqueueBytes returns false once it reports full.
     */
    public Transmitter(ClientSession session, ConnectionHandler connection) {
        this.session = session;
        this.connection = connection;
        this.buffer = new PacketBuffer(30);
        this.stopped = true;
    }

    // start the thread
    public final void start() {
        // Only a stopped transmitter spawns a thread, so calling start twice in a row does not
        // create a second sender.
        if (this.stopped) {
            this.stopped = false;

            this.thread = new Thread(this, "Transmitter");
            this.thread.start();
        }
    }

    // stop the thread
    public final void stop() {
        // Setting stopped first lets run see it when interrupt throws InterruptedException out of
        // wait, so the loop ends instead of waiting again.
        this.stopped = true;

        if (this.thread != null) {
            try {
                this.thread.interrupt();
            } catch (Exception e) {
            } finally {
                this.thread = null;
            }
        }

        // send whatever is still queued
        this.drainQueue();

        // destroy the payload buffer
        this.buffer.clear();
        // Back to -1 so the next enqueued message is numbered 0 again.
        this.sequence = -1;
    }

    //  =====================================================
    //   COMMAND INTERFACE
    //  =====================================================

    // http over gateway channel
    public final void sendHttpRequest(
            String gatewayHost,
            long deviceId,
            long loadId,
            int appId,
            boolean reset,
            int screenWidth,
            int screenHeight,
            int clearTypeBits,
            boolean hasJpeg,
            boolean error,
            int major,
            int minor,
            int patch,
            String timezoneId,
            int timezoneOffset,
            long localTime,
            String platformId,
            String homePage,
            String startPage,
            boolean hasLocation,
            boolean crashed,
            String audioEncodings,
            long locLat,
            long locLng,
            boolean hasJad,
            String downloadSource,
            String userAgent,
            boolean minimal
    ) throws ProtocolException {
        byte[] data;

        // minimal selects PacketRouter's plain-text GET request with one header per field;
        // otherwise PacketSender builds the connect request. Both receive 12 and clearTypeBits
        // narrowed to short, e.g. 70000 becomes 4464.
        if (minimal) {
            // Null timezoneId, platformId, homePage, startPage and other text values become empty
            // headers, and the result is US-ASCII bytes ending in a blank line.
            data = PacketRouter.buildHttpRequest(
                    gatewayHost,
                    12,
                    deviceId,
                    loadId,
                    appId,
                    reset,
                    screenWidth,
                    screenHeight,
                    (short) clearTypeBits,
                    hasJpeg,
                    error,
                    major,
                    minor,
                    patch,
                    timezoneId,
                    timezoneOffset,
                    localTime,
                    platformId,
                    homePage,
                    startPage,
                    hasLocation,
                    crashed,
                    audioEncodings,
                    locLat,
                    locLng,
                    hasJad,
                    downloadSource,
                    userAgent);
        } else {
            data = PacketSender.buildConnectRequest(
                    gatewayHost,

                    // protocol version
                    12,

                    // user and device id
                    deviceId,
                    loadId,
                    appId,
                    reset,

                    // screen dimensions
                    screenWidth,
                    screenHeight,

                    // glyph count
                    (short) clearTypeBits,

                    // jpeg support
                    hasJpeg,

                    // application error
                    error,

                    // client version
                    major,
                    minor,
                    patch,

                    // time zone id
                    timezoneId,

                    // time zone offset
                    timezoneOffset,

                    // local time
                    localTime,

                    // platform id
                    platformId,

                    // default home page
                    homePage,

                    // start page
                    startPage,

                    // geo location
                    hasLocation,

                    // crash recovery
                    crashed,

                    // audio encodings
                    audioEncodings,

                    // latitude
                    locLat,

                    // longitude
                    locLng,

                    // has jad parameter
                    hasJad,

                    // download source
                    downloadSource,

                    // user agent
                    userAgent);
        }

        // dispatch
        this.enqueueBytes(data);
    }

    public final void sendBoolCommand(int cmd, boolean arg) throws ProtocolException {
        // cmd is cast to short, so values above 32767 wrap; e.g. 40000 is sent as -25536.
        enqueueBytes(PacketSender.buildFlaggedCommand(3, 1, new short[]{(short) cmd}, arg));
    }

    public final void sendCommand(int cmd) throws ProtocolException {
        enqueueBytes(PacketSender.buildCommand(5, 1, new short[]{(short) cmd}));
    }

    // sent right away, bypassing the queue
    public final void flushQueued() {
        try {
            // Runs on the caller's thread and needs the monitor, so it waits while run is
            // delivering; a ProtocolException from the builder is swallowed and nothing is
            // written.
            deliverBytes(PacketSender.buildDirectMessage());
        } catch (ProtocolException pe) {
        }
    }

    // un-taggable messages
    public final void sendLongArray(int cmd, long[] arg1) {
        // The boolean from enqueueBytes is ignored here and in the other send methods, so a full
        // buffer silently drops the message.
        this.enqueueBytes(PacketSender.buildLongArrayMessage(cmd, arg1));
    }

    public final void sendIntMatrix(int[][] m) {
        this.enqueueBytes(PacketSender.buildMatrixMessage(m));
    }

    public final void sendIntPair(int arg1, int arg2) {
        this.enqueueBytes(PacketSender.buildIntPair(arg1, arg2));
    }

    public final void sendIntPairAlt(int cmd, int arg1) {
        this.enqueueBytes(PacketSender.buildCommandArgument(cmd, arg1));
    }

    public final void sendIntBoolCommand(int cmd, int arg1, boolean arg2) {
        this.enqueueBytes(PacketSender.buildIntBoolMessage(cmd, arg1, arg2));
    }

    // tagged messages
    public final void sendShortArray(int tag, short[] a) throws ProtocolException {
        // The tagged variants differ only in the first argument passed to buildCommand: 0 here,
        // then 4, 1 and 2 in the next three.
        this.enqueueBytes(PacketSender.buildCommand(0, tag, a));
    }

    public final void sendShortArrayAlt(int tag, short[] a) throws ProtocolException {
        this.enqueueBytes(PacketSender.buildCommand(4, tag, a));
    }

    public final void sendShortArrayB(int tag, short[] a)
            throws ProtocolException {
        this.enqueueBytes(PacketSender.buildCommand(1, tag, a));
    }

    public final void sendShortArrayC(int tag, short[] a)
            throws ProtocolException {
        this.enqueueBytes(PacketSender.buildCommand(2, tag, a));
    }

    public final void sendMixedData(int cmd, boolean arg1, byte[] arg2, String[] arg3) throws ProtocolException {
        this.enqueueBytes(PacketSender.buildMixedMessage(cmd, arg1, arg2, arg3));
    }

    public final void sendCoordinates(double lat, double lng) {
        this.enqueueBytes(PacketSender.buildCoordinates(lat, lng));
    }

    public final void sendStringPair(int cmd, String arg1, String arg2) {
        try {
            // Any Throwable from building or queueing is discarded, so the caller gets no sign of
            // failure.
            this.enqueueBytes(PacketSender.buildStringPair(cmd, arg1, arg2));
        } catch (Throwable e) {
        }
    }

    //  =====================================================
    //   RUNNABLE ENTRY POINT
    //  =====================================================
    public final synchronized void run() {
        // while we're running..
        while (!this.stopped) {
            try {
                // any pending messages?
                if (this.buffer.isEmpty()) {
                    // wait releases the monitor so enqueueBytes can add a message and notify;
                    // after waking, the loop re-checks stopped and polls rather than assuming a
                    // message exists.
                    wait();
                }

                // exit ASAP if asked to do so
                if (this.stopped) {
                    return;
                }

                // poll may yield null after a spurious wakeup or an interrupt, in which case
                // nothing is sent this round.
                Object obj;

                // check again, treats spurious wakeups
                if ((obj = this.buffer.poll()) != null) {
                    // send the queued message
                    this.deliverBytes((byte[]) obj);
                }
            } catch (OutOfMemoryError oome) {
                // Memory errors are reported and the loop keeps going; InterruptedException below
                // is ignored because stop has already set stopped.
                this.session.onOutOfMemory(oome);
            } catch (InterruptedException ie) {
            } catch (Exception e) {
                this.session.onException(e);
            } finally {
                // yield does not release the monitor, so enqueueBytes callers block until the
                // buffer is empty and run enters wait.
                Thread.yield();
            }
        }
    }

    //  =====================================================
    //   MESSAGE QUEUE MGMT
    //  =====================================================

    public final synchronized void clearQueue() {
        // Discards pending messages without sending them, unlike stop, and restarts numbering at
        // 0.
        buffer.clear();
        sequence = -1;
    }

    private synchronized boolean enqueueBytes(byte[] bytes) {
        try {
            // Sequence starts at -1, so the first message gets 0; the modulo turns
            // Integer.MAX_VALUE - 1 plus one back into 0, keeping numbers non-negative. When the
            // buffer is full the message is dropped and false returned.
            if (!buffer.isFull()) {
                // circular sequence (thus the mod MAX_VALUE)
                this.sequence = (this.sequence + 1) % Integer.MAX_VALUE;

                // queue the bytes and wake the sender
                boolean a = this.buffer.add(this.sequence, -1, bytes);
                notify();

                return a;
            }
        } catch (Exception e) {
            // Exceptions from the buffer are printed and reach the caller only as a false result.
            e.printStackTrace();
        }

        return false;
    }

    private synchronized void deliverBytes(byte[] bytes) {
        GameStats.sendCount++;

        GameStats.sendBytes += bytes.length;

        // get send start time
        long startT = System.currentTimeMillis();

        // send the data
        this.connection.writeBytes(bytes, bytes.length);

        // update statistics
        GameStats.writeCount++;
        // writeMillis accumulates wall-clock time spent inside writeBytes, e.g. a write started at
        // 1000 and ending at 1012 adds 12.
        GameStats.writeMillis += System.currentTimeMillis() - startT;
    }

    /**
     * Used by stop on the caller's thread; an error ends the loop quietly, and stop then clears
     * whatever was left.
     */
    private synchronized void drainQueue() {
        try {
            // send all of them
            while (!this.buffer.isEmpty()) {
                Object obj;

                if ((obj = this.buffer.poll()) != null) {
                    this.deliverBytes((byte[]) obj);
                }
            }
        } catch (OutOfMemoryError oome) {
        } catch (Exception e) {
        }
    }
}

/*
 * Turns raw bytes from a ByteBuf into pooled PUPCommsPacket objects, and runs a small
 * error-and-recovery state machine for the client connection. Each static decoder reads one fixed
 * bit layout. If too few bytes are available, it returns null and consumes nothing, so a caller
 * can try again once more data arrives. The instance keeps a state of 0 (normal), 1 (error
 * recorded, recovery pending) or 2 (failed). The error handlers move 0 to 1, execute runs recovery
 * while in 1, reportFailure returns 1 to 0, and fail moves to 2; only reset, resetState and cancel
 * bring state 2 back to 0.
 */
package net.belralia.client;

import net.belralia.client.caching.BufferPool;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.PacketCodes;
import net.belralia.shared.ProtocolException;

public class CommsStateMachine
{
    /**
     * Decoded packets come from BufferPool.obtain, so each one should come back through here once
     * the caller is done with it.
     */
    public static synchronized void releasePacket(PUPCommsPacket packet)
    {
        BufferPool.release(packet);
    }

    public static synchronized PUPCommsPacket decodeSimple(ByteBuf byteBuf)
    {
        PUPCommsPacket packet = null;

        // The 4 + 1 + 3 bits read below fill exactly one byte, so any nonzero count is enough.
        int available = byteBuf.available();
        if (available > 0)
        {
            packet = BufferPool.obtain();
            packet.type = byteBuf.readBits(4);
            packet.baseType = packet.type;
            packet.length = 1;
            // zeroFlag is true when the single bit is 0, so it holds the inverse of the bit's
            // value.
            packet.zeroFlag = byteBuf.readBits(1) == 0;
            packet.first = byteBuf.readBits(3);
        }

        return packet;
    }

    public static synchronized PUPCommsPacket decodeSwitchType(ByteBuf byteBuf)
    {
        PUPCommsPacket packet = null;

        int available = byteBuf.available();
        // The peeked value picks the layout before anything is consumed. Values other than 0, 1
        // and 2 fall to default and return null with the buffer untouched.
        int bit3 = byteBuf.peekBits(3, 4);

        switch (bit3)
        {

            case 1:
            case 2:
            {
                // Layouts 1 and 2 take 4 + 3 + 1 bits, which is one byte; the trailing bit is read
                // only to skip it.
                if (available > 0)
                {
                    packet = BufferPool.obtain();
                    packet.type = byteBuf.readBits(4);
                    packet.subType = byteBuf.readBits(3);
                    byteBuf.readBits(1);
                    packet.baseType = packet.type;
                    packet.length = 1;
                }
                break;
            }

            case 0:
            {
                // Layout 0 adds a 9-bit first field: 4 + 3 + 9 = 16 bits, so two bytes must be
                // available.
                if (available >= 2)
                {
                    packet = BufferPool.obtain();
                    packet.type = byteBuf.readBits(4);
                    packet.subType = byteBuf.readBits(3);
                    packet.baseType = packet.type;
                    packet.length = 2;
                    packet.first = byteBuf.readBits(9);
                }

                break;
            }

            default:
            {
                break;
            }

        }

        return packet;
    }

    public static synchronized PUPCommsPacket decodeExtended(ByteBuf byteBuf)
    {
        PUPCommsPacket packet = null;

        int available = byteBuf.available();
        // 13 bytes is the whole record: six 4-bit fields (24 bits), eight raw bytes (64 bits) and
        // a 16-bit trailer, 104 bits in all.
        if (available >= 13)
        {
            packet = BufferPool.obtain();
            packet.type = byteBuf.readBits(4);
            packet.baseType = packet.type;
            packet.length = 13;
            packet.first = byteBuf.readBits(4);
            packet.second = byteBuf.readBits(4);
            packet.third = byteBuf.readBits(4);
            packet.fourth = byteBuf.readBits(4);
            packet.fifth = byteBuf.readBits(4);

            byte [] scratch = new byte[8];
            byteBuf.readBytes(scratch, 8);

            // combine the 8 bytes big-endian into a long
            long total = 0;

            for (int c = 0; c < 8; c++)
            {
                // Masking with 0xFF stops sign extension. Byte 0x80 is -128 and would otherwise
                // set every high bit of the int; after the mask it adds only 0x80 to the low byte.
                // After eight shifts of 8, scratch[0] sits in the top byte.
                total = (total << 8) | (((int) (scratch[c])) & 0xFF);
            }

            packet.longValue = total;

            packet.sixth = byteBuf.readBits(16);
        }

        return packet;
    }

    public static synchronized PUPCommsPacket decodeVariableLength(ByteBuf byteBuf)
    {
        PUPCommsPacket packet = null;

        int available = byteBuf.available();

        // The 3-byte header is a 4-bit type, a 12-bit first field and an 8-bit length. The length
        // is peeked first, so nothing is consumed until the whole body has arrived.
        if (available >= 3)
        {
            int length = byteBuf.peekBits(8, 16);
            // For example, a length of 5 gives a totalLength of 8. With only 7 bytes available,
            // null is returned and the header stays in the buffer.
            int totalLength = length + 3;
            if (available >= totalLength)
            {
                packet = BufferPool.obtain();
                packet.type = byteBuf.readBits(4);
                packet.baseType = packet.type;
                packet.length = totalLength;
                packet.first = byteBuf.readBits(12);
                length = byteBuf.readBits(8);
                packet.second = length;

                // Only a nonzero length reads body bytes and sets strings.
                if (length > 0)
                {
                    byte[] scratch = new byte[length];

                    byteBuf.readBytes(scratch, length);

                    String s = PageFactory.bytesToString(scratch);
                    packet.strings = new String[] {s};
                }

            }
        }

        return packet;
    }

    public static synchronized PUPCommsPacket decodeMedium(ByteBuf byteBuf)
    {
        PUPCommsPacket packet = null;

        int available = byteBuf.available();
        // 4 + 3 + 12 + 5 = 24 bits, which is three bytes.
        if (available >= 3)
        {
            packet = BufferPool.obtain();
            packet.type = byteBuf.readBits(4);
            packet.baseType = packet.type;
            packet.length = 3;
            packet.first = byteBuf.readBits(3);
            packet.second = byteBuf.readBits(12);
            packet.third = byteBuf.readBits(5);
        }

        return packet;
    }

    public static synchronized PUPCommsPacket decodeSmall(ByteBuf byteBuf)
    {
        PUPCommsPacket packet = null;

        int available = byteBuf.available();
        // 4 + 7 bits of data plus 5 skipped bits make 16 bits, which is two bytes.
        if (available >= 2)
        {
            packet = BufferPool.obtain();
            packet.type = byteBuf.readBits(4);
            packet.baseType = packet.type;
            packet.length = 2;
            packet.first = byteBuf.readBits(7);
            byteBuf.readBits(5);
        }

        return packet;
    }

    public static synchronized PUPCommsPacket decodeConditional(ByteBuf byteBuf)
    {
        PUPCommsPacket packet = null;

        int available = byteBuf.available();

        if (available >= 2)
        {
            // A peeked value of 0 selects the long form with a 17-bit fourth field: 4 + 3 + 7 + 1
            // + 17 = 32 bits, four bytes. Any other value ends with one skipped bit instead, for
            // 16 bits, two bytes.
            int bit3 = byteBuf.peekBits(3, 4);
            int requiredBytes = 2;

            if (bit3 == 0)
            {
                requiredBytes = 4;
            }

            if (available >= requiredBytes)
            {
                packet = BufferPool.obtain();
                packet.type = byteBuf.readBits(4);
                packet.baseType = packet.type;
                packet.length = requiredBytes;
                packet.first = byteBuf.readBits(3);
                packet.second = byteBuf.readBits(7);
                packet.third = byteBuf.readBits(1);

                if (bit3 == 0)
                {
                    packet.fourth = byteBuf.readBits(17);
                }
                else
                {
                    byteBuf.readBits(1);
                }
            }
        }

        return packet;
    }

    public CommsStateMachine()
    {
    }

    /**
     * Starts in state 0 with no recorded code or result (-1 each) and a two-slot codeParts array
     * that handlePacket reuses.
     */
    public CommsStateMachine(GameClient transport, GameSession reporter, PacketQueue queue, ConnectionWorker worker)
    {
        this.transport = transport;
        this.reporter = reporter;
        this.queue = queue;
        this.worker = worker;

        this.retryCount = 0;
        this.codeParts = new int[2];
        this.state = 0;
        this.lastCode = -1;
        this.resultType = -1;
        this.resultDetail = -1;
    }

    /**
     * Clears the retry counter and returns to state 0 without touching the queue, so it also
     * leaves the failed state 2.
     */
    public final void reset()
    {
        retryCount = 0;
        state = 0;
    }

    /**
     * Runs the same steps as the -201 branch of handlePacket.
     */
    public final void finishRequest()
    {
        worker.abortCouldNotConnect();
        queue.refresh();
    }

    /**
     * Once state is 2, every handler guarded by a check for state 0 or 1 does nothing until reset,
     * resetState or cancel.
     */
    private void fail()
    {
        state = 2;
        worker.onErrorEnd();
        reporter.onErrorEnd();
        queue.signalFailure();
    }

    /**
     * Acts only in state 0, so an error that arrives while one is pending, or after failure, is
     * dropped. Codes -9, -201 and -208 abort the worker and refresh the queue without changing
     * state. Fatal codes go straight to state 2. Any other code enters state 1 and records a
     * category and detail for execute.
     */
    public final void handlePacket(ProtocolException exception)
    {
        if (state == 0)
        {
            int errorCode = exception.getCode();
            switch (errorCode)
            {
                case -9:
                {
                    releaseAll();
                    break;
                }

                case -201:
                {
                    worker.abortCouldNotConnect();
                    queue.refresh();
                    break;
                }

                case -208:
                {
                    worker.abortNoConnection();
                    queue.refresh();
                    break;
                }

                default:
                {
                    // While the client is exiting, any unlisted code is handled the same way as
                    // -9.
                    if (GameClient.isExiting())
                    {
                        releaseAll();
                    }
                    else if (PacketCodes.isFatal(errorCode))
                    {
                        lastCode = errorCode;
                        failure = exception;
                        transport.markLoading();
                        worker.onErrorStart();
                        reporter.onErrorStart();
                        fail();
                    }
                    else
                    {
                        // State and failure are set under the instance lock, the same lock held by
                        // the synchronized start, flush, retry and execute; recordResult runs
                        // after the lock is released.
                        synchronized (this)
                        {
                            state = 1;
                            lastCode = errorCode;
                            failure = exception;
                            prepareState();
                        }

                        int category;
                        int detail;

                        if (PacketCodes.isFatal(errorCode))
                        {
                            category = 9;
                            detail = 0;
                        }
                        else switch (errorCode)
                        {
                            case -144:
                            {
                                category = 8;
                                detail = 1;
                                break;
                            }

                            case -143:
                            {
                                category = 7;
                                detail = 1;
                                break;
                            }

                            case -124:
                            {
                                category = 6;
                                detail = 2;
                                break;
                            }

                            case -123:
                            {
                                category = 5;
                                detail = 2;
                                break;
                            }

                            case -112:
                            {
                                category = 1;
                                detail = 0;
                                break;
                            }

                            case -106:
                            {
                                category = 4;
                                detail = 0;
                                break;
                            }

                            case -105:
                            {
                                category = 3;
                                detail = 0;
                                break;
                            }

                            case -7:
                            {
                                category = 2;
                                detail = 0;
                                break;
                            }

                            default:
                            {
                                category = 10;
                                detail = 0;
                                break;
                            }

                        }

                        // codeParts is shared instance storage and is overwritten on each call.
                        codeParts[0] = category;
                        codeParts[1] = detail;

                        recordResult(codeParts[0], codeParts[1]);
                    }
                }

            }

        }
    }

    /**
     * Any other exception enters state 1 with lastCode -1 and category 10, the same category that
     * unlisted protocol codes get.
     */
    public final void handleException(Exception exception)
    {
        if (state == 0)
        {
            synchronized (this)
            {
                state = 1;
                lastCode = -1;
                failure = exception;
                prepareState();
            }

            recordResult(10, 0);
        }
    }

    /**
     * Records code -7 and category 2, matching the -7 branch of handlePacket.
     */
    public final void handleOutOfMemory(OutOfMemoryError error)
    {
        if (state == 0)
        {
            synchronized (this)
            {
                state = 1;
                lastCode = -7;
                failure = error;
                prepareState();
            }

            recordResult(2, 0);
        }
    }

    /**
     * Notifies transport, worker, reporter and queue in that order. Every caller holds the lock
     * and has already set state to 1.
     */
    private void prepareState()
    {
        transport.markLoading();
        worker.onErrorStart();
        reporter.onErrorStart();
        queue.onError();
    }

    private void releaseAll()
    {
        worker.abortStartFailed();
        queue.refresh();
    }

    /**
     * Starting the queue clears the retry counter; the call is ignored outside state 0.
     */
    public final synchronized void start()
    {
        if (state == 0)
        {
            queue.start();
            retryCount = 0;
        }
    }

    /**
     * Every third call in state 0 signals a failure to the queue and starts counting again: counts
     * go 1, 2, then 3 resets to 0. The counter is shared with notifyProgress, so calls to either
     * method add up together.
     */
    public final synchronized void notifyWork()
    {
        if (state == 0)
        {
            retryCount++;

            if (retryCount == 3)
            {
                retryCount = 0;
                queue.signalFailure();
            }
        }
    }

    /**
     * Flushing clears the retry counter, just as start does.
     */
    public final synchronized void flush()
    {
        if (state == 0)
        {
            queue.flush();
            retryCount = 0;
        }
    }

    public final synchronized void notifyProgress()
    {
        if (state == 0)
        {
            retryCount++;

            if (retryCount == 3)
            {
                retryCount = 0;
                queue.signalFailure();
            }
        }
    }

    /**
     * Enters state 1 with no exception, so reportFailure will not call reportError. The result is
     * category 0 with resultType as its detail.
     */
    public final void handleError(int resultType)
    {
        if (state == 0)
        {
            synchronized (this)
            {
                state = 1;
                lastCode = -1;
                failure = null;
                prepareState();
            }

            recordResult(0, resultType);
        }
    }

    /**
     * Unlike reset, this also cancels the queue before returning to state 0.
     */
    public final void cancel()
    {
        queue.cancel();
        retryCount = 0;
        state = 0;
    }

    public final void finishPending()
    {
        worker.abortPending();
        queue.refresh();
    }

    /**
     * Stores the pair that execute later passes to the reporter. Every recorded result is counted
     * in Stats, and category 2 is also counted separately.
     */
    private void recordResult(int category, int detail)
    {
        resultDetail = detail;
        resultType = category;

        Stats.errorCount++;

        if (category == 2)
        {
            Stats.outOfMemoryCount++;
        }

        queue.onResultRecorded();
    }

    /**
     * In state 1 this ends in state 2 through fail; it does not run recovery again.
     */
    public final synchronized void retry()
    {
        if (state == 1)
        {
            fail();
        }
    }

    public final synchronized void reportFailure()
    {
        if (state == 1)
        {
            state = 0;
            worker.onErrorEnd();
            reporter.onErrorEnd();

            if (failure != null)
            {
                try
                {
                    // lastCode is -1 for generic errors and -7 for out of memory, so the reported
                    // code is 1 or 7 in those cases. The class name loses its package, so
                    // java.lang.OutOfMemoryError becomes OutOfMemoryError; a name with no dot
                    // stays whole, because lastIndexOf gives -1.
                    int errorCode = Math.abs(lastCode);
                    String text = failure.getMessage();
                    String type = failure.getClass().getName();
                    int dotIndex = type.lastIndexOf('.');
                    type = type.substring(dotIndex + 1);

                    reporter.reportError(errorCode, type, text);
                }
                catch (Throwable throwable)
                {
                    // reporting is best effort
                }
            }
        }
    }

    /**
     * Has the same effect as reset.
     */
    public final void resetState()
    {
        retryCount = 0;
        state = 0;
    }

    /**
     * Runs recovery only in state 1, pausing the transport before and resuming it after. Success
     * does not change state: it stays 1 until reportFailure, retry or a reset. Any error during
     * recovery records its code and moves to state 2.
     */
    public final synchronized void execute()
    {
        try
        {
            if (state == 1)
            {
                transport.onPause();
                worker.abortLoad();
                reporter.onRecoveryStart(resultDetail, resultType);
                // Stats are cleared and a collection is requested before queue.recover runs.
                Stats.clear();
                System.gc();
                queue.recover();
                transport.onResume();
                worker.onIdle();
                reporter.onRecoveryEnd(resultDetail, resultType);
            }
        }
        catch (OutOfMemoryError ae)
        {
            // Uses the same codes as handleOutOfMemory (-7) and handleException (-1).
            lastCode = -7;
            failure = ae;
            fail();
        }
        catch (ProtocolException ae)
        {
            lastCode = ae.getCode();
            failure = ae;
            fail();
        }
        catch (Exception ae)
        {
            lastCode = -1;
            failure = ae;
            fail();
        }
    }

    private GameClient transport;
    private GameSession reporter;
    private PacketQueue queue;
    private ConnectionWorker worker;

    /**
     * handlePacket, handleException, handleOutOfMemory and handleError read this before taking the
     * lock.
     */
    private volatile int state;
    /**
     * Code of the last error, -1 when no protocol code applies; reportFailure reports its absolute
     * value.
     */
    private int lastCode;
    private int resultType;
    private int resultDetail;

    /**
     * Last error kept for reportFailure; handleError sets it to null.
     */
    private Throwable failure;

    /**
     * Holds the [category, detail] pair that handlePacket writes before calling recordResult.
     */
    private int[] codeParts;
    /**
     * Counts calls to notifyWork and notifyProgress and goes back to 0 on reaching 3.
     */
    private volatile int retryCount;
}

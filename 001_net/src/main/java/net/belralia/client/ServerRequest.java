/*
 * Handles a request's failures and retries, and decodes server replies from a DataInput. The
 * static readers rebuild raw packets from length-prefixed blocks, while writeFrame and readFrame
 * copy a PupMessage header and payload in a fixed order. The instance handlers act only while the
 * state is IDLE. They either show a message, reconnect, or mark the request FAILED, notify the
 * host, listener, inventory and view, and ask throttleRetry to schedule a retry. retryOperation
 * then runs recovery, finishOperation returns a FAILED request to IDLE and reports the error, and
 * markDone moves it to DONE and restarts the view.
 */
package net.belralia.client;

import core.Listener;
import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupMessage;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;
import net.belralia.shared.ErrorCodes;

public class ServerRequest
{
    private Game host;
    private Display2 inventory;
    private Controller view;
    private Listener listener;

    public ServerRequest()
    {
    }

    /**
     * All tracking fields start at -1 or zero, so the first failure is never throttled:
     * throttleRetry treats a lastTime of -1 as no previous failure.
     */
    public ServerRequest(Game gameHost, Display2 viewHost, Controller gameDisplay, Listener listener)
    {
        errorCode = -1;
        lastCode = -1;
        lastSubcode = -1;
        lastTime = -1L;
        this.host = gameHost;
        this.inventory = viewHost;
        this.view = gameDisplay;
        this.listener = listener;
        pendingCount = 0;
        codes = new int[2];
        state = IDLE;
    }

    /**
     * Reads the event id, the active flag, a required main packet, then two packets each preceded
     * by a presence boolean, then a status byte. If any read or length check throws, it returns
     * false and leaves the event partly filled.
     */
    public static boolean readResponse(DataInput dataIn, MapData event)
    {
        dataIn.rewind();
        ByteBuf bitBuffer = null;
        try
        {
            bitBuffer = CacheRegistry.obtainByteBuf();
            event.eventId = dataIn.readInt();

            event.active = dataIn.readBoolean();
            byte[] packetData;
            int packetLen = readLength(dataIn);
            // readLength has already bounded packetLen by the input length, so this allocation
            // cannot be larger than the input.
            packetData = new byte[packetLen];
            dataIn.readBytes(packetData, 0, packetData.length);
            bitBuffer.setData(packetData);
            PUPRawPacket galaxyRaw = PUPRawPacket.readFrom(bitBuffer, packetLen);
            bitBuffer.reset();

            PUPRawPacket infestorRaw = null;
            boolean hasArrow = dataIn.readBoolean();
            if (hasArrow)
            {
                packetLen = readLength(dataIn);
                packetData = new byte[packetLen];
                dataIn.readBytes(packetData, 0, packetData.length);
                bitBuffer.setData(packetData);
                infestorRaw = PUPRawPacket.readFrom(bitBuffer, packetLen);
            }

            PUPRawPacket pattern = null;
            boolean hasPattern = dataIn.readBoolean();
            if (hasPattern)
            {
                packetLen = readLength(dataIn);
                packetData = new byte[packetLen];
                dataIn.readBytes(packetData, 0, packetLen);
                bitBuffer.setData(packetData);
                pattern = PUPRawPacket.readFrom(bitBuffer, packetLen);
            }

            event.status = dataIn.readByte();
            event.setPackets(galaxyRaw, infestorRaw, pattern);

            return true;
        }
        catch (Exception e)
        {
        }
        finally
        {
            CacheRegistry.releaseByteBuf(bitBuffer);
        }

        return false;
    }

    /**
     * Uses the same block layout as readResponse, but builds a page item: a main packet, optional
     * secondary and detail packets, then a count followed by that many further packets. Any
     * exception yields null rather than a partly built item.
     */
    public static PageItem readReply(DataInput dataIn)
    {
        PageItem result = null;
        dataIn.rewind();
        ByteBuf bitBuffer = null;
        try
        {
            bitBuffer = CacheRegistry.obtainByteBuf();
            int packetLen;
            byte[] packetData;
            packetLen = readLength(dataIn);
            packetData = new byte[packetLen];
            dataIn.readBytes(packetData, 0, packetData.length);
            bitBuffer.setData(packetData);
            PUPRawPacket mainRaw = PUPRawPacket.readFrom(bitBuffer, packetLen);
            bitBuffer.reset();
            PUPRawPacket secondaryRaw = null;
            boolean hasSecondary = dataIn.readBoolean();
            if (hasSecondary)
            {
                packetLen = readLength(dataIn);
                packetData = new byte[packetLen];
                dataIn.readBytes(packetData, 0, packetData.length);
                bitBuffer.setData(packetData);
                secondaryRaw = PUPRawPacket.readFrom(bitBuffer, packetLen);
            }
            PUPRawPacket detail = null;
            boolean hasDetail = dataIn.readBoolean();
            if (hasDetail)
            {
                packetLen = readLength(dataIn);
                packetData = new byte[packetLen];
                dataIn.readBytes(packetData, 0, packetLen);
                bitBuffer.setData(packetData);
                detail = PUPRawPacket.readFrom(bitBuffer, packetLen);
            }

            // ItemFactory chooses the item type from the main packet; the optional packets are
            // attached only after that.
            result = ItemFactory.createItem(mainRaw);
            if (hasSecondary) result.extraPacket = secondaryRaw;
            if (hasDetail) result.altPacket = detail;

            int count = readLength(dataIn);
            // The array must be sized before the loop fills it by index. The count passes the same
            // bounds check as a length does.
            result.setRawPacketCount(count);
            for (int rawIndex = 0; rawIndex < count; rawIndex++)
            {
                packetLen = readLength(dataIn);
                packetData = new byte[packetLen];
                dataIn.readBytes(packetData, 0, packetData.length);
                bitBuffer.setData(packetData);
                result.getRawPackets()[rawIndex] = PUPRawPacket.readFrom(bitBuffer, packetLen);
                bitBuffer.reset();
            }
        }
        catch (Exception e)
        {
            result = null;
        }
        finally
        {
            CacheRegistry.releaseByteBuf(bitBuffer);
        }
        return result;
    }

    /**
     * Writes only frames whose getSize is at most 25600 and returns 0 otherwise. Multipart types
     * add an index, a count and first/last flags after the six-byte header.
     */
    public static int writeFrame(DataInput dataOut, PupMessage frame)
    {
        int size = 0;
        dataOut.rewind();
        long frameSize = frame.getSize();
        if (frameSize <= 25600L)
        {
            dataOut.writeShort(frame.messageId);
            dataOut.writeByte((byte) frame.channel);
            dataOut.writeByte((byte) frame.type);
            dataOut.writeShort(frame.length);
            if (PupMessage.isMultipart(frame.type))
            {
                dataOut.writeShort(frame.partIndex);
                dataOut.writeShort(frame.partCount);
                dataOut.writeBoolean(frame.firstPart);
                dataOut.writeBoolean(frame.lastPart);
            }
            dataOut.writeBytes(frame.payload, 0, frame.payload.length);
            size = dataOut.getLength();
        }
        return size;
    }

    /**
     * Uses the same field order as writeFrame. A negative length returns false, but only after the
     * header and any multipart fields have already been stored in the buffer.
     */
    public static boolean readFrame(DataInput dataIn, PupMessage buffer)
    {
        dataIn.rewind();
        buffer.messageId = dataIn.readShort();
        buffer.channel = dataIn.readByte();
        buffer.type = dataIn.readByte();
        buffer.length = dataIn.readShort();
        if (PupMessage.isMultipart(buffer.type))
        {
            buffer.partIndex = dataIn.readShort();
            buffer.partCount = dataIn.readShort();
            buffer.firstPart = dataIn.readBoolean();
            buffer.lastPart = dataIn.readBoolean();
        }
        if (buffer.length < 0)
            return false;
        byte[] payload = new byte[buffer.length];
        dataIn.readBytes(payload, 0, payload.length);
        buffer.payload = payload;

        return true;

    }

    /**
     * Rejects a negative length or one larger than the whole input. For example, 500 against 200
     * bytes of input throws IllegalArgumentException, which both readers catch.
     */
    private static int readLength(DataInput dataIn)
    {
        int length = dataIn.readInt();
        if (length < 0 || length > dataIn.getLength())
            throw new IllegalArgumentException("length " + length);
        return length;
    }

    /**
     * The first two calls only count; the third resets the counter to 0 and restarts the view. The
     * method is synchronized, so concurrent calls cannot step past 3.
     */
    private synchronized void countRetry()
    {
        pendingCount++;
        if (pendingCount == 3)
        {
            pendingCount = 0;
            view.restart();
        }
    }

    /**
     * Has the same effect as clearState. It drops the retry count and the last failure time, so
     * the next failure is not throttled; error and errorCode are kept.
     */
    public void resetState()
    {
        pendingCount = 0;
        state = IDLE;
        lastTime = -1L;
    }

    public void clearState()
    {
        pendingCount = 0;
        state = IDLE;
        lastTime = -1L;
    }

    public void onCancel()
    {
        listener.onCancelled();
        view.refresh();
    }

    /**
     * This handler and onRetry, onResume and onRetryCheck act only while no failure is pending.
     */
    public synchronized void onAbandon()
    {
        if (state == IDLE)
        {
            view.abandon();
            pendingCount = 0;
        }
    }

    public synchronized void onRetry()
    {
        if (state == IDLE)
            countRetry();
    }

    public synchronized void onResume()
    {
        if (state == IDLE)
        {
            view.resume();
            pendingCount = 0;
        }
    }

    public synchronized void onRetryCheck()
    {
        if (state == IDLE)
            countRetry();
    }

    /**
     * Unlike the synchronized handlers above, this acts in any state and forces the state back to
     * IDLE.
     */
    public void onHalt()
    {
        view.halt();
        pendingCount = 0;
        state = IDLE;
    }

    public void onCancelRetry()
    {
        listener.onRetryLimit();
        view.refresh();
    }

    /**
     * Routes a failure by code. -208 and -201 only notify the listener, and -9 shows the default
     * message. Other codes are shown while the game is suspended, dropped while closing or for -44
     * to -46, and handled by reconnecting for connection errors. Anything else is recorded as
     * FAILED and retried.
     */
    public void handleFailure(ClientException cex)
    {
        if (state != IDLE) return;

        int code = cex.getCode();
        switch (code)
        {
            case -208:
                {
                    listener.onRejected();
                    view.refresh();
                    return;
                }
            case -201:
                {
                    listener.onCancelled();
                    view.refresh();
                    return;
                }
            case -9:
                {
                    this.reportMessage(null);
                    break;
                }
            default:
                {
                    if (Game.isSuspended())
                    {
                        // Only -47 shows the exception's own message; every other code shows the
                        // default text.
                        if (code == -47)
                        {
                            this.reportMessage(cex.getMessage());
                        }
                        else
                        {
                            this.reportMessage(null);
                        }
                        return;
                    }

                    if (this.host.isClosing())
                        return;

                    switch (code)
                    {
                        case -46:
                        case -45:
                        case -44:
                            return;
                    }

                    if (ErrorCodes.isConnectionError(code))
                    {
                        // When reconnecting is not possible, the request goes straight to DONE and
                        // skips retries.
                        boolean mustQuit = true;
                        if (this.host.canReconnect())
                        {
                            mustQuit = false;
                            Game.reconnect();
                        }
                        if (mustQuit)
                        {
                            this.errorCode = code;
                            this.error = cex;
                            this.host.haltActivity();
                            this.listener.onFailure();
                            this.inventory.onFailure();
                            this.markDone();
                        }
                        return;
                    }

                    // The state change and notifications happen under the lock, so the
                    // synchronized retry and finish methods see a consistent error.
                    synchronized (this)
                    {
                        this.state = FAILED;
                        this.errorCode = code;
                        this.error = cex;
                        this.notifyFailure();
                    }

                    // Maps the code to a retry pair, defaulting to (10, 2). For example, -143
                    // gives (7, 4), and -7 gives (2, 2), the same pair handleOutOfMemory uses.
                    int enumValue = 10;
                    int enumSubValue = 2;
                    if (ErrorCodes.isConnectionError(code))
                    {
                        enumValue = 9;
                        enumSubValue = 2;
                    }
                    else
                    {
                        switch (code)
                        {
                            case -144:
                                enumValue = 8;
                                enumSubValue = 4;
                                break;
                            case -143:
                                enumValue = 7;
                                enumSubValue = 4;
                                break;
                            case -124:
                                enumValue = 6;
                                enumSubValue = 3;
                                break;
                            case -123:
                                enumValue = 5;
                                enumSubValue = 3;
                                break;
                            case -112:
                                enumValue = 1;
                                enumSubValue = 2;
                                break;
                            case -106:
                                enumValue = 4;
                                enumSubValue = 2;
                                break;
                            case -105:
                                enumValue = 3;
                                enumSubValue = 2;
                                break;
                            case -7:
                                enumValue = 2;
                                enumSubValue = 2;
                                break;
                        }
                    }
                    codes[0] = enumValue;
                    codes[1] = enumSubValue;

                    System.out.println("RR = " + enumValue + " RA = " + enumSubValue);
                    this.throttleRetry(codes[0], codes[1]);
                    break;
                }
        }
    }

    /**
     * Exceptions that are not ClientExceptions record errorCode -1. Every exception is retried
     * with the default pair (10, 2).
     */
    public void handleException(Exception e)
    {
        if (state != IDLE) return;
        if (!host.isClosing())
        {
            synchronized (this)
            {
                state = FAILED;
                if (e instanceof ClientException)
                {
                    ClientException clientException = (ClientException) e;
                    error = clientException;
                    errorCode = clientException.getCode();
                }
                else
                {
                    errorCode = -1;
                    error = e;
                }
                notifyFailure();
            }
            throttleRetry(10, 2);
        }
    }

    /**
     * Records errorCode -7 and the pair (2, 2), which throttleRetry counts as a memory retry.
     */
    public void handleOutOfMemory(OutOfMemoryError e)
    {
        if (state != IDLE) return;
        if (!this.host.isClosing())
        {
            synchronized (this)
            {
                state = FAILED;
                errorCode = -7;
                error = e;
                notifyFailure();
            }
            throttleRetry(2, 2);
        }
    }

    /**
     * Records no error object, so finishOperation reports nothing. The caller's sub-code is passed
     * through with code 0.
     */
    public void handleAbort(int clientSubError)
    {
        if (state != IDLE) return;
        synchronized (this)
        {
            state = FAILED;
            errorCode = -1;
            error = null;
            notifyFailure();
        }

        throttleRetry(0, clientSubError);
    }

    /**
     * For example, code 7 at t = 0 schedules a retry and stores t. Code 7 again at t = 8000 ms is
     * refused and the listener is told the limit was reached, while at t = 12000 ms it is retried.
     * A different code is always retried. A refused retry does not update lastTime, so the window
     * runs from the last accepted retry.
     */
    private void throttleRetry(int enumCode, int enumSubCode)
    {
        boolean doRetry = true;
        long currentTime = System.currentTimeMillis();
        // the same failure again within ten seconds is not retried
        if (enumCode == lastCode && lastTime != -1L && currentTime - lastTime <= 10000L)
        {
            doRetry = false;
            listener.onRetryLimit();
            view.refresh();
        }
        if (doRetry)
        {
            lastSubcode = enumSubCode;
            lastCode = enumCode;
            lastTime = currentTime;
            ClientState.retryCount++;
            // code 2 marks an out-of-memory failure
            if (enumCode == 2)
            {
                ClientState.memoryRetryCount++;
            }
            view.scheduleRetry();
        }
    }

    /**
     * Runs the recovery steps in order only when FAILED, freeing memory and requesting garbage
     * collection between the begin and end calls. On success it returns with the state still
     * FAILED, for finishOperation to handle. Any error caught here is recorded, and the request
     * moves to DONE.
     */
    public synchronized void retryOperation()
    {
        try
        {
            if (state == FAILED)
            {
                host.beginRecovery();
                listener.beginRecovery();
                inventory.beginRecovery(lastSubcode, lastCode);
                ClientState.releaseMemory();
                System.gc();
                view.recover();
                host.endRecovery();
                listener.endRecovery();
                inventory.endRecovery(lastSubcode, lastCode);
            }
            return;
        }
        catch (OutOfMemoryError e)
        {
            this.errorCode = -7;
            this.error = e;
        }
        catch (ClientException clientException)
        {
            this.errorCode = clientException.getCode();
            this.error = clientException;
        }
        catch (Exception e)
        {
            if (e instanceof ClientException)
            {
                ClientException clientException = (ClientException) e;
                this.error = clientException;
                this.errorCode = clientException.getCode();
            }
            else
            {
                this.errorCode = -1;
                this.error = e;
            }
        }
        markDone();
    }

    /**
     * Halts host activity first, then tells the listener, inventory and view about the failure.
     */
    private void notifyFailure()
    {
        host.haltActivity();
        listener.onFailure();
        inventory.onFailure();
        view.onFailure();
    }

    private void reportMessage(String message)
    {
        if (message != null)
            listener.showError(message);
        else
            listener.showDefaultError();
        view.refresh();
    }

    /**
     * From DONE, the failure handlers do nothing until onHalt, resetState or clearState sets IDLE
     * again.
     */
    private void markDone()
    {
        state = DONE;
        listener.clearFailure();
        inventory.clearFailure();
        view.restart();
    }

    /**
     * Returns a FAILED request to IDLE and passes the stored code and error to the host. A null or
     * blank message is replaced by the class name, for example java.lang.OutOfMemoryError.
     */
    public synchronized void finishOperation()
    {
        if (state == FAILED)
        {
            state = IDLE;
            listener.clearFailure();
            inventory.clearFailure();
            if (error != null)
            {
                Game tmpHost = host;
                int tmpCode = errorCode;
                Throwable tmpError = error;
                String details = tmpError.getMessage();
                if (details == null || details.trim().length() == 0)
                {
                    Class clazz = tmpError.getClass();
                    details = clazz.getName();
                }
                tmpHost.reportError(tmpCode, details, tmpError);
            }
        }
    }

    /**
     * Ends a request that is still FAILED as DONE instead of reporting its error.
     */
    public synchronized void checkDone()
    {
        if (state == FAILED)
            markDone();
    }

    private int errorCode;
    /**
     * Hold the code pair and time of the last accepted retry for throttleRetry's ten-second
     * window; a lastTime of -1 means there is none.
     */
    private int lastCode;
    private int lastSubcode;
    /**
     * Counts onRetry and onRetryCheck calls toward the view restart on the third call.
     */
    private volatile int pendingCount;
    private long lastTime;
    /**
     * IDLE, FAILED or DONE. The early-return checks read it outside the lock.
     */
    private volatile int state;
    private Throwable error;

    private int[] codes;
    private static final int IDLE = 0;
    private static final int FAILED = 1;
    private static final int DONE = 2;
}

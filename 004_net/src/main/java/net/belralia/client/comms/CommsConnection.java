/*
 * Manages one client connection. open() builds a transport from a class name, connects it and
 * starts a Transmitter, and the many send methods forward to that Transmitter. Incoming bytes
 * arrive through receive(), which first strips a text header ending in a blank line, or through
 * receiveRaw(). Both feed parseFrames, which appends to the static PacketStream and hands each
 * decoded packet by type to the PacketRouter or the PacketListener. The volatile state field gates
 * this flow: 0 until open, 1 active, 2 paused, 3 closed.
 */
package net.belralia.client.comms;

import java.io.ByteArrayOutputStream;

import net.belralia.client.ConfigSettings;
import net.belralia.client.PacketBundle;
import net.belralia.client.PupConnection;
import net.belralia.client.ClientUtils;
import net.belralia.client.Stats;
import net.belralia.client.PupSegment;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PacketStream;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.shared.BufferException;

public class CommsConnection {

    /**
     * Created in the constructor with a back-reference to this connection, and reset by open() and
     * by resume().
     */
    private PacketRouter dispatcher;
    private String host;
    private int timeout;
    private int port;
    private int flags;
    private ConnectionHandler transport;
    private Transmitter sender;
    /**
     * 0 after construction, 1 after open() or unpause(), 2 after pause(), 3 after close(); most
     * incoming callbacks fire only in state 1 and receives are dropped in state 3.
     */
    private volatile int state;
    private String transportClassName;
    private PacketListener listener;
    /**
     * Set false by beginHandshake and true once receive() has seen the blank line that ends the
     * header.
     */
    private boolean headerFound;
    /**
     * Created by beginHandshake and nulled once the header is complete, so receive() must not run
     * with headerFound false before beginHandshake.
     */
    private ByteArrayOutputStream headerBuffer;
    private long startTime;
    /**
     * Ring buffer of (code, milliseconds since startTime) pairs; eventIndex is always even, points
     * at the next pair to write and wraps to 0 at the end.
     */
    private int[] eventLog;
    /**
     * Scratch array reused by every reportStats call; only the first 2*count entries written by
     * that call are current.
     */
    private int[] eventLogCopy;
    private int eventIndex;

    /**
     * Reporting failures to the listener instead of throwing them means callers of open() never
     * see an exception.
     */
    public synchronized void open() {
        // PacketStream is used through static methods, so bytes left from an earlier session are
        // discarded before this one starts.
        PacketStream.reset();
        dispatcher.reset();
        try {
            startTime = System.currentTimeMillis();
            // Room for maxRetries events; for example, maxRetries 5 gives 10 ints, and the sixth
            // event overwrites the oldest.
            eventLog = new int[2 * ConfigSettings.maxRetries];
            eventLogCopy = new int[2 * ConfigSettings.maxRetries];
            eventIndex = 0;
            if (transport != null) {
                transport.flush();
                transport = null;
            }
            try {
                // The class needs a public no-argument constructor; a BufferException thrown here
                // is caught by the outer handler and reaches listener.onException.
                transport = (ConnectionHandler) Class.forName(transportClassName).newInstance();
            } catch (ClassNotFoundException e) {
                throw new BufferException(-17);
            } catch (Exception e) {
                throw new BufferException(-18);
            }
            transport.connect(this, host, timeout, port, flags);
            // The previous sender is stopped only after the new transport has connected.
            if (sender != null) {
                sender.stop();
                sender = null;
            }
            sender = new Transmitter(this, transport);
            // State goes to 1 before the sender starts, so packets parsed from then on are
            // delivered rather than dropped.
            state = 1;
            sender.start();
            transport.disconnect();
        } catch (OutOfMemoryError e) {
            listener.onOutOfMemory(e);
        } catch (Exception e) {
            listener.onException(e);
        }
    }

    /**
     * Not synchronized; a frame already being parsed may still see the old state, and later frames
     * are parsed but mostly not delivered.
     */
    public void pause() {
        state = 2;
    }

    /**
     * Only acts while paused and does not change state; unpause() must follow to deliver packets
     * again.
     */
    public synchronized void resume() {
        if (state == 2) {
            dispatcher.reset();
            sender.reset();
        }
    }

    public void unpause() {
        state = 1;
    }

    public synchronized void close() {
        // Set first so that receive and receiveRaw calls arriving during shutdown return at once.
        state = 3;
        if (sender != null) {
            sender.stop();
        }
        if (transport != null) {
            transport.shutdown();
        }
    }
    
    public void sendMessage(String contextId, long hits, long visitorId, int pageId,
            boolean isFirstHit, int screenWidth, int screenHeight, int screenColorDepth,
            boolean isJavaEnabled, boolean isLastHit, int totalCurrencyUnits,
            int userRegionOrInstallDate, int userCountryIndex, byte userFlag,
            int conversionFlagsInt, String currency, int cookieExpirySeconds,
            long userRevenue, String eventCats, String pageURL, String referrerURL,
            boolean isAcceptCookieFlag, boolean isFlashEnabled, String userName,
            long expireHrs, long cookieExpireHrs, boolean isHttpsFlag,
            String resolutionStr, String userAgentStr, short userAgentID,
            boolean acceptHeaderFlag, String deviceName, boolean benchmarkFlag,
            boolean onClickFlag)
    throws BufferException {
        // The context id and visitor id go out in their own send before the full request that
        // repeats them.
        sender.sendStringAndLong(contextId, visitorId);
        sender.sendLargeRequest(contextId, 14, hits, visitorId, pageId, isFirstHit,
                screenWidth, screenHeight, screenColorDepth, isJavaEnabled, isLastHit,
                totalCurrencyUnits, userRegionOrInstallDate, userCountryIndex, userFlag,
                conversionFlagsInt, currency, cookieExpirySeconds, userRevenue, eventCats,
                pageURL, referrerURL, isAcceptCookieFlag, isFlashEnabled, userName,
                expireHrs, cookieExpireHrs, isHttpsFlag, resolutionStr, userAgentStr,
                userAgentID, 120000, acceptHeaderFlag, deviceName, benchmarkFlag,
                onClickFlag);
    }

    public void flush() {
        // Skips the ping until open() has moved state off 0.
        if (state != 0) {
            sender.sendPing();
        }
    }

    public void reportStats(int requestId)
    throws BufferException {
        int count;
        // The ring is copied and cleared under the lock, and the send happens outside it, so
        // recordEvent is held up only for the copy.
        synchronized (this) {
            count = 0;
            int ridx = 0;
            // copy the ring buffer out oldest first, clearing the slots
            for (int i = eventIndex; i < eventLog.length; i += 2)  {
                // A zero code marks an empty slot, so an event whose code is 0 is never reported.
                if (eventLog[i] != 0) {
                    eventLogCopy[ridx++] = eventLog[i];
                    eventLog[i] = 0;
                    eventLogCopy[ridx++] = eventLog[i + 1];
                    eventLog[i + 1] = 0;
                    count++;
                }
            }
            for (int i = 0; i < eventIndex; i += 2)  {
                if (eventLog[i] != 0) {
                    eventLogCopy[ridx++] = eventLog[i];
                    eventLog[i] = 0;
                    eventLogCopy[ridx++] = eventLog[i + 1];
                    eventLog[i + 1] = 0;
                    count++;
                }
            }
        }
        // Milliseconds since the last open(), cut to int.
        int delta = (int) (System.currentTimeMillis() - startTime);
        if (count == 0) {    
            // With no events the array is null and the last argument is -1 instead of 2.
            sender.sendIntArrayRequest(requestId, delta, 0, null, -1);
        } else {
            sender.sendIntArrayRequest(requestId, delta, count, eventLogCopy, 2);
        }
    }
    
    public void sendIntPair(int tempClickId, int incomingType)
    {
        sender.sendIntPair(tempClickId, incomingType);
    }

    public void sendIntArrays(int array[][])
    {
        sender.sendIntMatrix(array);
    }
    
    /**
     * These three share sendIntPairFlag and differ only in the second argument, 0, 1 or 2; only
     * sendFlag passes a caller-chosen flag, the others pass false.
     */
    public void sendFlag(int tempClickId, boolean flag)
    {
        sender.sendIntPairFlag(tempClickId, 0, flag);
    }
    
    public void sendTypeOne(int tempClickId)
    {
        sender.sendIntPairFlag(tempClickId, 1, false);
    }
    
    public void sendTypeTwo(int tempClickId)
    {
        sender.sendIntPairFlag(tempClickId, 2, false);
    }

    public void sendLongs(int cpagePacket, long longArray[])
    {
        sender.sendLongArray(cpagePacket, longArray);
    }
    
    public void sendTwoInts(int packetCategory, int packetId)
    {
        sender.sendIntPairRaw(packetCategory, packetId);
    }
    
    public void sendBytesAndStrings(int commandId, boolean expected, byte byteArray[], String strings[])
    throws BufferException
    {
        sender.sendBytesAndStrings(commandId, expected, byteArray, strings);
    }

    public void sendId(int packetId)
    throws BufferException
    {
        sender.sendShortValue(packetId);
    }
    
    public void sendShorts(int opcode, short param[])
    throws BufferException
    {
        sender.sendShorts(opcode, param);
    }

    public void sendShortsWithMode(int opcode, short param[])
    throws BufferException
    {
        sender.sendShortsAlt(opcode, param);
    }

    public void sendShortsWithFlag(int opcode, short param[])
    throws BufferException
    {
        sender.sendShortsSecond(opcode, param);
    }    

    public void sendShortsWithTag(int opcode, short param[])
    throws BufferException
    {
        sender.sendShortsThird(opcode, param);
    }
    
    public void sendBoolean(int enabledByte, boolean columnOrder)
    throws BufferException
    {
        sender.sendShortFlag(enabledByte, columnOrder);
    }
    
    public void sendCoordinates(double lat, double lng)
    {
        sender.sendDoublePair(lat, lng); 
    }

    public void sendStrings(int siteId, String timeZone, String utcOffset)
    {
        sender.sendStringPair(siteId, timeZone, utcOffset);
    }
    
    public void clearState() {
        // Sends opcode 0 with no other data.
        sender.sendOpcode(0);
    }

    /**
     * Does not connect; open() must be called before any send method, since sender is null until
     * then.
     */
    public CommsConnection(String host, int timeout, int port, int flags,
            String transportClassName, PacketListener listener) {
        this.host = host;
        this.timeout = timeout;
        this.port = port;
        this.flags = flags;
        this.transportClassName = transportClassName;
        this.listener = listener;
        state = 0;
        dispatcher = new PacketRouter(this);
    }

    /**
     * Restarts header scanning, so the next bytes passed to receive() are treated as header text
     * until a blank line.
     */
    public void beginHandshake() {
        headerFound = false;
        headerBuffer = new ByteArrayOutputStream();
        listener.onConnected();
    }

    public void notifyFlag(int flagId, boolean flagValue) {
        listener.onFlagChanged(flagId, flagValue);
    }
    
    public void reportError(BufferException bex) {
        listener.onProtocolError(bex);
    }

    /**
     * Synchronized with parseFrames, so frames are processed one call at a time and in arrival
     * order.
     */
    public synchronized void receive(byte packet[], int length) {
        try {
            if (state == 3)  {
                return;
            }
            if (!headerFound) {
                // buffer until the header ends with an empty line (CRLF CRLF)
                headerBuffer.write(packet, 0, length);
                int ending = -1;
                byte headerData[] = headerBuffer.toByteArray();
                // Stopping one short keeps headerData[i + 1] in bounds; an empty buffer skips the
                // loop.
                int maxIndex = headerData.length - 1;
                int firstLineEnding = -1;
                for (int i = 0; i < maxIndex; i++) {
                    byte b1 = headerData[i];
                    byte b2 = headerData[i + 1];
                    if (b1 == 13 && b2 == 10) {
                        // Two CRLFs exactly two bytes apart form the blank line; for "A\r\n\r\nXY"
                        // the CRLFs sit at 1 and 3, so ending is 4.
                        if (firstLineEnding != -1 && firstLineEnding == (i - 2)) {
                            ending = i + 1;
                            break;
                        }
                        firstLineEnding = i;
                    }
                }
                if (ending != -1) {
                    headerFound = true;
                    // Bytes after the blank line are passed on; in the "A\r\n\r\nXY" example the
                    // length is 7 - 4 - 1 = 2 and the copy starts at index 5, giving "XY".
                    byte remaining[] = new byte[headerData.length - ending - 1];
                    System.arraycopy(headerData, ending + 1, remaining, 0, remaining.length);
                    // If the header ends exactly at the end of the buffer, this passes an empty
                    // array with length 0.
                    processPayload(remaining, remaining.length);
                    headerBuffer = null;
                }
                // While the header is incomplete nothing reaches the parser.
                return;
            }
            processPayload(packet, length);
        } catch (OutOfMemoryError e) {
            listener.onOutOfMemory(e);
        } catch (BufferException bex) {
            listener.onProtocolError(bex);
        } catch (Exception e) {
            listener.onException(e);
        } 
    }
    
    private synchronized void processPayload(byte packet[], int length)
    throws BufferException {
        // Only bytes that came through receive() are counted here; receiveRaw() skips these
        // counters.
        Stats.receivedCount += length;
        long startTime = System.currentTimeMillis();
        parseFrames(packet, length);
        long delta = System.currentTimeMillis() - startTime;
        Stats.frameCount++;
        // Adds this call's parse time in milliseconds to the running total.
        Stats.lastTime += delta;
    }    

    /**
     * These notify methods forward straight to the listener without checking state.
     */
    public void notifyEvent(PupSegment event) {
        listener.onIncomingResolved(event);
    }

    public void notifyMessage(PacketBundle message) {
        listener.onOutgoingResolved(message);
    }

    public void notifyHeader(PayloadPacket header) {
        listener.onRawPacket(header);
    }
        
    public void notifyAltPacket(PayloadPacket alt) {
        listener.onPacketRouted(alt);
    }

    public void notifyPacket(PayloadPacket packet) {
        listener.onPacketReceived(packet);
    }
    
    /**
     * Unlike receive(), no header is expected and nothing is added to Stats here.
     */
    public synchronized void receiveRaw(byte packet[], int length) {
        try {
            if (state == 3) {
                return;
            }
            parseFrames(packet, length);
        } catch (OutOfMemoryError e) {
            listener.onOutOfMemory(e);
        } catch (BufferException bex) {
            listener.onProtocolError(bex);
        } catch (Exception e) {
            listener.onException(e);
        } 
    }

    public void reportOutOfMemory(OutOfMemoryError e) {
        listener.onOutOfMemory(e);
    }
    
    public void reportException(Exception e) {
        listener.onException(e);
    }

    public boolean isClosed() {
        if (state == 3) {
            return true;
        }
        return false;
    }
    
    private synchronized void parseFrames(byte[] packet, int length) 
    throws BufferException {
        // Bytes are added first and complete packets taken out after, so a packet split across
        // calls is parsed once its remainder arrives.
        PacketStream.append(packet, length);
        if (state != 2) {           
            // The time check is skipped only while paused.
            ClientUtils.checkTime();
        }
        PUPPacket pkt;
        // The loop runs until the stream yields null, so one call can deliver several packets.
        while ((pkt = PacketStream.next()) != null) {
            // Counts each decoded packet, whatever its type.
            Stats.sentCount++; 
            // Each type expects a matching subclass; a mismatch throws ClassCastException, which
            // receive and receiveRaw pass to listener.onException.
            switch (pkt.packetType) {
                case 0:
                    PayloadPacket payload = (PayloadPacket) pkt;
                    if (state == 1) {
                        dispatcher.handleFragment(payload);
                    }
                    break;
                case 1:
                    PUPRawPacket packetV = (PUPRawPacket) pkt;
                    if (state == 1) {
                        listener.onPacketArrived(packetV);    
                    }
                    break;
                case 2:
                    DictionaryPacket message = (DictionaryPacket) pkt;
                    if (state == 1) {
                        listener.onMessage(message);
                    }
                    break;
                case 3:
                    PUPRawPacket pva = (PUPRawPacket) pkt;
                    if (state == 1) {
                        dispatcher.dispatchOutgoing(pva);
                    }
                    break;
                case 4:
                    if (state == 1) {
                        listener.onReady();
                    }                    
                    break;
                case 5:
                    // The fields needed are copied into locals before release, and the packet is
                    // not read after release.
                    PUPCommsPacket jcl = (PUPCommsPacket) pkt;
                    int t = jcl.action;
                    int cpage = jcl.code;
                    PupConnection.release(jcl);
                    if (state == 1) {
                        // Action 3 writes its code into the event ring; any action other than 0 to
                        // 3 throws -224, and only while active.
                        switch (t) {
                            case 0:
                                break;
                            case 1:
                                listener.onTimeout();
                                break;
                            case 2:
                                listener.onClose();
                                break;
                            case 3:
                                recordEvent(cpage);
                                break;
                            default:
                                throw new BufferException(-224);
                        }
                    }
                    break;
                case 6:
                    PUPRawPacket pv2 = (PUPRawPacket) pkt;
                    if (state == 1) {
                        dispatcher.setSecondaryPacket(pv2);
                    }
                    break;
                case 7:
                    PUPRawPacket pv1 = (PUPRawPacket) pkt;
                    if (state == 1) {
                        dispatcher.setPrimaryPacket(pv1);
                    }
                    break;
                case 8:
                    PUPRawPacket pv = (PUPRawPacket) pkt;
                    if (state == 1) {
                        // Subtype 0 goes to the incoming queue and 1 to 7 to the outgoing queue,
                        // the same split handleCommand uses for its codes.
                        switch (pv.packetSubtype) {
                            case 0:
                                dispatcher.queueIncoming(pv);
                                break;
                            case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                                dispatcher.queueOutgoing(pv);
                                break;
                            default:
                                throw new BufferException(-221);
                        }
                    }
                    break;
                case 9:
                    PUPCommsPacket jci = (PUPCommsPacket) pkt;
                    int ctype = jci.code;
                    int cwi = jci.id;
                    long csc = jci.longValue;
                    int cibc = jci.size;
                    byte cibk = jci.byteValue;
                    short cibf = jci.shortValue;
                    int cure = jci.count;
                    String cuerExtra = null;
                    // Only the first string is kept, and only when count is positive and the array
                    // exists; otherwise the listener gets null.
                    if (cure > 0) {
                        if (jci.strings != null) {
                            cuerExtra = jci.strings[0];
                        }
                    }
                    PupConnection.release(jci);
                    if (state == 1) {
                        listener.onSessionInfo(ctype, cwi, csc, cibc, cibk, cibf, cuerExtra);
                    }
                    break;
                case 10:
                    PUPCommsPacket pra = (PUPCommsPacket) pkt;
                    boolean rresult = pra.accepted;
                    int rcpage = pra.code;
                    PupConnection.release(pra);
                    // A rejection reaches onIdle in any state, but an acceptance reaches onCodeAck
                    // only while active.
                    if (!rresult) {
                        listener.onIdle();
                    } else {
                        if (state == 1) {
                            listener.onCodeAck(rcpage);
                        }
                    }
                    break;
                case 11:
                    handleText((PUPCommsPacket) pkt);
                    break;
                case 12:
                    // Code 0 delivers both ints and code 1 only the id; other codes throw -225
                    // while active.
                    PUPCommsPacket ij = (PUPCommsPacket) pkt;
                    int icpage = ij.code;
                    int i1 = ij.id;
                    int i2 = ij.value;
                    PupConnection.release(ij);
                    if (state == 1) {
                        switch (icpage) {
                            case 0:
                                listener.onPairReceived(i1, i2);
                                break;
                            case 1:
                                listener.onCodeReceived(i1);
                                break;
                            default:
                                throw new BufferException(-225);
                        }
                    }
                    break;
                case 14:
                    PUPCommsPacket dtr = (PUPCommsPacket) pkt;
                    // Type 14 is released with no other effect.
                    PupConnection.release(dtr);
                    break;
                case 15:
                    handleCommand((PUPCommsPacket) pkt);
                    break;
                default:
                    // Type 13 and any type outside 0 to 15 end up here; the throw stops this
                    // call's loop, and any packets not yet taken out are not handled in this call.
                    throw new BufferException(-220);
            }
        }
    }
    
    private synchronized void recordEvent(int code) {
        // Each event takes two slots; with maxRetries 2 the ring holds 4 ints, and a third event
        // overwrites slots 0 and 1.
        eventLog[eventIndex++] = code;
        int delta = (int) (System.currentTimeMillis() - startTime);
        eventLog[eventIndex++] = delta;
        // The length is even and eventIndex moves by 2, so this equality is always reached and the
        // index never overruns.
        if (eventIndex == eventLog.length) {
            eventIndex = 0;
        }
    }

    private void handleCommand(PUPCommsPacket jcc)
    throws BufferException {
        try {
            // Code 0 resolves an incoming item by id and count, and codes 1 to 7 resolve an
            // outgoing item by id alone; other codes throw -222 while active.
            if (state == 1) {
                int cpage = jcc.code;
                switch (cpage) {
                    case 0:
                        int clickId = jcc.id;
                        int currentPage = jcc.count;
                        dispatcher.resolveIncoming(clickId, currentPage);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        int tempClickId = jcc.id;
                        dispatcher.resolveOutgoing(tempClickId);
                        break;
                    default:
                        throw new BufferException(-222);
                }
            }   
        } catch (OutOfMemoryError err) {
            throw err;
        } finally {
            PupConnection.release(jcc);            
        }
    }

    private void handleText(PUPCommsPacket jcs) {
        int cpageId = jcs.code;
        int textListSize = jcs.id;
        String text = null;        
        try {
            String rawCode;
            // text stays null when id is not positive, strings is null or empty, or the first
            // string is blank; for example, "  hi " becomes "hi" and "   " becomes null.
            if (textListSize > 0) {
                boolean valid = true;
                if (jcs.strings == null || jcs.strings.length == 0) {
                    valid = false;
                }
                rawCode = valid ? jcs.strings[0] : null;
                if (rawCode == null || rawCode.trim().length() == 0) {
                    valid = false;
                }
                if (valid) {
                    text = rawCode.trim();
                }
            }
        } catch (Exception other) {
            throw other;
        } finally {
            // Released before the listener runs, so the listener gets only the copied code and
            // text.
            PupConnection.release(jcs);           
        }        
        // The packet is released whatever the state, but the listener hears about it only while
        // active.
        if (state == 1) {
            listener.onStringReceived(cpageId, text);
        }
    }
    
}

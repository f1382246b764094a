package net.belralia.client.comms;

import java.io.UnsupportedEncodingException;

import net.belralia.client.ImageCodec;
import net.belralia.client.MessageQueue;
import net.belralia.client.MultiPacketMessage;
import net.belralia.client.PrimaryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupSegment;
import net.belralia.shared.ProtocolException;

/**
 * Reassembles fragmented segments, routes finished segments by type, and tracks whether a primary
 * or secondary message is being built. Every stateful method is synchronized on this object, so
 * calls from different threads are serialized.
 */
public class PacketRouter {
    // state values
    private static final int NONE = 0;
    private static final int HAS_PRIMARY = 1;
    private static final int HAS_SECONDARY = 2;

    // packet dictionaries
    private MessageQueue primaryQueue;
    private MessageQueue secondaryQueue;

    // message being reassembled from fragmented segments
    private PupSegment pending;

    /**
     * Holds the state before the latest transition. There is only one level: each transition
     * overwrites it, and removeSecondary swaps it back.
     */
    private volatile int savedState;
    private volatile int state;

    private ClientSession session;

    public PacketRouter(ClientSession session) {
        this.session = session;

        // Each queue holds two entries. queuePrimary and queueSecondary drop a packet silently
        // when their queue is full.
        this.primaryQueue = new MessageQueue(2);
        this.secondaryQueue = new MessageQueue(2);

        this.savedState = NONE;
        this.state = NONE;
    }

    public final synchronized void reset() {
        // clear the primary packet queue
        this.primaryQueue.clear();

        // clear the secondary packet queue
        this.secondaryQueue.clear();

        // clear the pending message
        this.pending = null;

        this.savedState = NONE;
        this.state = NONE;
    }

    /**
     * A fragmented message must start at segmentNumber 0, and each later piece must carry the same
     * tag and the next number. An out-of-sequence piece with the pending tag is ignored and
     * pending is kept. A piece with another tag is ignored unless it is number 0; then it replaces
     * pending and the partial message is lost.
     */
    public final synchronized void handleSegment(PupSegment segment) {
        // process the segment
        if (segment.fragmented) {
            // check if we have a pending message
            if (pending == null) {
                // message not found

                // is this the first segment?
                if (segment.segmentNumber == 0) {
                    // this is the first segment, just store it and come back for the rest
                    pending = segment;
                }
            } else {
                // first segment present

                // does the segment belong to a message we're processing
                if (segment.tag == pending.tag) {
                    // is this the next segment in sequence?
                    if ((segment.segmentNumber == (pending.segmentNumber + 1))) {
                        // the declared sizes must match the received fragment data
                        int combined = pending.data.length + segment.data.length;
                        // combined < 0 catches int overflow of the two lengths. The size checks
                        // make the declared total equal the received bytes, so the array below
                        // fits both copies. Example: pending size 100 with 100 bytes plus segment
                        // size 40 with 40 bytes gives combined 140 and segment.size 140.
                        if (combined < 0 || pending.size < 0 || segment.size < 0
                                || segment.size + pending.size != combined) {
                            // inconsistent message, drop it
                            pending = null;
                            return;
                        }

                        // carry the header fields over from the earlier fragments
                        segment.totalSegments = pending.totalSegments;
                        segment.sessionId = pending.sessionId;
                        segment.priority = pending.priority;
                        segment.channel = pending.channel;
                        segment.flags = pending.flags;
                        segment.type = pending.type;
                        segment.size += pending.size;

                        byte[] data = new byte[segment.size]; // new combined array

                        // append stuff
                        System.arraycopy(pending.data, 0, data, 0, pending.data.length);
                        System.arraycopy(segment.data, 0, data, pending.data.length, segment.data.length);

                        // save the payload
                        segment.data = data;

                        // check if all fragments have been received
                        if (segment.segmentNumber != (pending.totalSegments - 1)) {
                            // not all pieces, save it and come back for more
                            pending = segment;
                        } else {
                            // message complete, process it
                            dispatchSegment(segment);
                        }
                    }
                } else {
                    // mismatch, check if we can start a new message
                    if (segment.segmentNumber == 0) {
                        // this is the first segment of a new message, save it
                        pending = segment;
                    }
                }
            }
        } else {
            // not a fragment, pass it to the dispatcher
            dispatchSegment(segment);
        }
    }

    /**
     * The packet is dropped when the queue is full, and then state is left unchanged.
     */
    public final synchronized void queuePrimary(PUPRawPacket packet) {
        if (!this.primaryQueue.isFull()) {
            // create a placeholder
            PrimaryPacket p = new PrimaryPacket(packet);

            // add to queue
            this.primaryQueue.put(packet.id, p);

            // set state
            savedState = state;
            state = HAS_PRIMARY;
        }
    }

    /**
     * The packet goes to the current entry of whichever queue the state points at. In NONE it is
     * discarded.
     */
    public final synchronized void attachToPrimary(PUPRawPacket packet) {
        switch (state) {
            case NONE:
                return;

            case HAS_PRIMARY:
                PrimaryPacket p = (PrimaryPacket) this.primaryQueue.current();
                if (p != null) {
                    p.primary = packet;
                }
                break;

            case HAS_SECONDARY:
                MultiPacketMessage mpm = (MultiPacketMessage) this.secondaryQueue.current();
                if (mpm != null) {
                    mpm.primary = packet;
                }
                break;

            default:
                break;
        }
    }

    public final synchronized void attachToPrimaryAlt(PUPRawPacket packet) {
        switch (state) {
            case NONE:
                return;

            case HAS_PRIMARY:
                PrimaryPacket p = (PrimaryPacket) this.primaryQueue.current();
                if (p != null) {
                    p.altPrimary = packet;
                }
                break;

            case HAS_SECONDARY:
                MultiPacketMessage mpm = (MultiPacketMessage) this.secondaryQueue.current();
                if (mpm != null) {
                    mpm.altPrimary = packet;
                }
                break;
        }
    }

    /**
     * Delivers the first queued primary whose pid equals type. Bit 0x10 of ilt sets textFlag: 0x13
     * gives 1 and 0x03 gives 0. State becomes NONE before the callback, and the callback runs
     * while this router's lock is held. When nothing matches, state does not change.
     */
    public final synchronized void completePrimary(int type, int ilt) {
        PrimaryPacket p;
        for (Object obj = this.primaryQueue.next(); obj != null; obj = this.primaryQueue.next()) {
            p = (PrimaryPacket) obj;

            if (p.pid == type) {
                // check if text data is present
                boolean hasText = ((ilt & 0x10) == 0x10);

                // set the flag
                if (hasText) {
                    p.textFlag = 1;
                } else {
                    p.textFlag = 0;
                }

                // set state
                this.savedState = this.state;
                this.state = NONE;

                // send it over
                this.session.onPrimaryPacket(p);
                break;
            }
        }
    }

    /**
     * When ImageCodec returns null, the packet is dropped and state is untouched.
     */
    public final synchronized void queueSecondary(PUPRawPacket packet) {
        if (!this.secondaryQueue.isFull()) {
            // check data type
            MultiPacketMessage mpm = ImageCodec.createMultiPacket(packet);

            if (mpm != null) {
                this.secondaryQueue.put(packet.id, mpm);

                // suspend normal operations
                this.savedState = this.state;
                this.state = HAS_SECONDARY;
            }
        }
    }

    public final synchronized void replySecondary(PUPRawPacket data) {
        MultiPacketMessage mpm = (MultiPacketMessage) this.secondaryQueue.current();
        if (mpm != null) {
            mpm.append(data);
        }
    }

    /**
     * On a match, state and savedState swap. Example: NONE, then queuePrimary (saved NONE, state
     * PRIMARY), then queueSecondary (saved PRIMARY, state SECONDARY); this method then restores
     * PRIMARY.
     */
    public final synchronized void removeSecondary(int type) {
        MultiPacketMessage multi = null, m;
        for (Object obj = this.secondaryQueue.next(); obj != null; obj = this.secondaryQueue.next()) {
            m = (MultiPacketMessage) obj;

            if (m.pid == type) {
                multi = m;
                break;
            }
        }

        // check if it was found
        if (multi != null) {
            // restore previous state
            int cache = this.savedState;
            this.savedState = this.state;
            this.state = cache;

            this.session.onMultiPacket(multi);
        }
    }

    private synchronized void dispatchSegment(PupSegment segment) {
        // just in case
        if (segment.fragmented) {
            // A reassembled message still carries the fragmented flag. Clearing pending here lets
            // the next segment 0 start a fresh message.
            this.pending = null;
        }

        // forward it to the proper place
        switch (segment.type) {
            // Types 0–2 are acks, 3–4 data, 5–8 control, and 9 a decoded payload. Any other type
            // throws ProtocolException(-226) unchecked, so it propagates out of handleSegment even
            // though nothing is declared.
            case 0:
            case 1:
            case 2:
                this.session.onAckSegment(segment);
                return;

            case 3:
            case 4:
                this.session.onDataSegment(segment);
                return;

            case 9:
                sendPayload(segment);
                return;

            case 5:
            case 6:
            case 7:
            case 8:
                this.session.onControlSegment(segment);
                return;

            default:
                throw PacketRouter.<RuntimeException>sneakyThrow(new ProtocolException(-226));
        }
    }

    private synchronized void sendPayload(PupSegment segment) {
        byte[] chars = ImageCodec.decode(segment.data);

        // When decode returns null, the payload is dropped without notice.
        if (chars != null) {
            session.onPayload(chars, chars.length);
        }
    }

    /**
     * An instance built this way has no session and no queues, so its instance methods throw
     * NullPointerException.
     */
    public PacketRouter() {}

    public static byte[] buildHttpRequest(
            String gatewayHost,
            int version,
            long deviceId,
            long loadId,
            int appId,
            boolean reset,
            int screenWidth,
            int screenHeight,
            short clearTypeBits,
            boolean hasJpeg,
            boolean error,
            int major,
            int minor,
            int build,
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
            String userAgent
    ) throws ProtocolException {
        // Headers are written in this fixed order, one per line ending in CRLF. Null text values
        // become empty strings, and the Protocol and Type headers are constants.
        StringBuffer result = new StringBuffer();

        // request line
        result.append("GET / HTTP/1.1").append("\r\n");

        // host name
        result.append("Host").append(": ").append(gatewayHost).append("\r\n");

        // request type
        result.append("Type").append(": ").append(2).append("\r\n");

        // protocol version
        appendIntHeader("Protocol", 12, result);

        // client version
        appendTextHeader("Version", major + "." + minor + "." + build, result);

        // load id
        appendLongHeader("LoadId", loadId, result);

        // device/user id
        appendLongHeader("DeviceId", deviceId, result);

        // app id
        appendIntHeader("AppId", appId, result);

        // crash recovery
        appendFlagHeader("Reconnecting", crashed, result);

        // reset
        appendFlagHeader("Reset", reset, result);

        // has jad
        appendFlagHeader("Has-JAD", hasJad, result);

        // screen dimensions
        appendIntHeader("Screen-Width", screenWidth, result);
        appendIntHeader("Screen-Height", screenHeight, result);

        // jpeg
        appendFlagHeader("Has-JPEG", hasJpeg, result);

        // application error:
        appendFlagHeader("Error", error, result);

        // glyph count:
        result.append("Glyph-Count").append(": ").append(clearTypeBits).append("\r\n");

        // client time:
        appendLongHeader("Local-Time", localTime, result);

        // timezone id:
        appendTextHeader("TimezoneId", timezoneId == null ? "" : timezoneId, result);

        // timezone offset:
        appendIntHeader("Timezone-Offset", timezoneOffset, result);

        // platform:
        appendTextHeader("PlatformId", platformId == null ? "" : platformId, result);

        // default home page:
        appendTextHeader("Home-Page", homePage == null ? "" : homePage, result);

        // user-defined start page:
        appendTextHeader("Start-Page", startPage == null ? "" : startPage, result);

        // location available
        appendFlagHeader("Has-Location", hasLocation, result);

        // latitude
        appendLongHeader("Loc-Lat", locLat, result);

        // longitude
        appendLongHeader("Loc-Lng", locLng, result);

        // audio encodings
        appendTextHeader("Audio-Encodings", audioEncodings, result);

        // install source
        appendTextHeader("Download-Source", downloadSource, result);

        // user agent
        appendTextHeader("Supplied-UA", userAgent, result);

        // The extra CRLF added there forms the empty line that ends the header block. Characters
        // outside ASCII are encoded as '?'.
        return toAsciiBytes(result);
    }

    private static void appendTextHeader(String keyword, String value, StringBuffer buffer) {
        buffer.append(keyword).append(": ").append(value != null ? value : "").append("\r\n");
    }

    private static void appendFlagHeader(String keyword, boolean value, StringBuffer buffer) {
        buffer.append(keyword).append(": ").append(value ? 1 : 0).append("\r\n");
    }

    private static void appendIntHeader(String keyword, int value, StringBuffer buffer) {
        buffer.append(keyword).append(": ").append(value).append("\r\n");
    }

    private static void appendLongHeader(String keyword, long value, StringBuffer buffer) {
        buffer.append(keyword).append(": ").append(value).append("\r\n");
    }

    private static byte[] toAsciiBytes(StringBuffer buffer)
            throws ProtocolException {
        // add text terminator:
        try {
            buffer.append("\r\n");
            String data = buffer.toString();
            return data.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support US-ASCII, so this branch is not expected to run.
            throw new ProtocolException(-19);
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception leaves unchanged and needs no throws
        // clause. The RuntimeException return type only lets callers write throw; the method never
        // returns.
        throw (T) thrown;
    }
}

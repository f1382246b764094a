/*
 * Encodes client requests into byte arrays and routes segments between two geometry queues. Each
 * static builder takes a writer from BitWriter.getInstance, writes a 4-bit packet type and then
 * fixed-width fields, and returns toByteArray; where strings are sent, their byte lengths come
 * first and the UTF-8 bodies follow. The static builders are synchronized on the class, so only
 * one runs at a time. An instance keeps a primary and a secondary queue; activeQueue picks the
 * secondary while it is loaded, and the query, dispatch and routing methods act through that
 * choice.
 */
package net.belralia.client.comms;

import java.io.UnsupportedEncodingException;

import net.belralia.client.AbstractCacheEntry;
import net.belralia.client.ClientSession;
import net.belralia.client.ClientWorker;
import net.belralia.client.ExternalAppSegment;
import net.belralia.client.GeometryManager;
import net.belralia.client.NavigationController;
import net.belralia.client.NavigationService;
import net.belralia.client.PacketBundle;
import net.belralia.client.PupSegment;
import net.belralia.client.SendQueue;
import net.belralia.shared.BitWriter;
import net.belralia.shared.BufferException;

public class PacketBuilder {

    /**
     * Collaborators set only by the five-argument constructor; the no-argument constructor leaves
     * them and both queues null.
     */
    private NavigationController session;
    private SendQueue lookup;
    private NavigationService indexer;
    private ClientSession itemSource;
    private ClientWorker game;
    /**
     * The secondary queue is filled by routeItem and dispatch, and it replaces the primary as the
     * active queue whenever isLoaded reports true.
     */
    private GeometryManager primaryQueue;
    private GeometryManager secondaryQueue;

    /**
     * Leaves every field null, so only the static builders are usable; instance methods that reach
     * a queue or collaborator throw NullPointerException.
     */
    public PacketBuilder() {}

    /**
     * Builds a GET request for the root path; each header line ends in CRLF, an empty CRLF line
     * closes the header block, and loadId is sent as decimal text.
     */
    public static byte[] buildHttpGet(String host, long loadId) throws BufferException {

        String lineBreak = "\r\n";
        String separator = ": ";
        StringBuffer buffer = new StringBuffer();
        buffer.append("GET / HTTP/1.1").append(lineBreak);
        buffer.append("Host").append(separator).append(host).append(lineBreak);
        buffer.append("LoadId").append(separator).append(loadId).append(lineBreak);
        buffer.append("Cache-Control").append(separator).append("max-age=43200").append(lineBreak);
        buffer.append("Connection").append(separator).append("keep-alive").append(lineBreak);
        buffer.append(lineBreak);

        try {

            String text = buffer.toString();
            // An unsupported charset surfaces as BufferException -19.
            return text.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {

            throw new BufferException(-19);
        }
    }

    /**
     * Writes a type-2 login packet in two parts: a header of fixed-width fields that includes the
     * byte lengths of eight optional strings, then those string bodies. Each string is trimmed
     * both when it is measured and when it is written, so each length matches its body; a null
     * string gets length 0 and no body. The username length has only 8 bits, so it must stay under
     * 256 bytes to fit; the other lengths have 16.
     */
    public static synchronized byte[] buildLoginPacket(String token, int protocolId, long sessionId, long stamp, int counter, boolean secure, int screenWidth, int screenHeight, short mode, boolean fullscreen, boolean muted, int levelA, int levelB, int levelC, byte region, int revision, String username, int language, long timeA, String password, String hostName, String clientVersion, boolean debug, boolean testMode, String deviceId, long tokenA, long tokenB, boolean beta, String locale, String country, short build, int sequence, boolean lowMemory, String referrer, boolean guest, boolean trial) throws BufferException {

        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(2, 4);
        writer.writeBits(protocolId, 4);
        writer.writeBits(levelA, 4);
        writer.writeBits(levelB, 4);
        writer.writeBits(levelC, 4);
        writer.writeBits((secure) ? 1 : 0, 1);
        writer.writeBits(screenWidth, 12);
        writer.writeBits(screenHeight, 12);
        writer.writeBits((fullscreen) ? 1 : 0, 1);
        writer.writeBits((lowMemory) ? 1 : 0, 1);
        // Closes the run of bit fields before the 64-bit session id; the same call comes before
        // the token longs further down.
        writer.flushPending();
        writer.writeLong(sessionId);
        writer.writeBits((muted) ? 1 : 0, 1);
        writer.writeBits(mode, 15);
        writer.writeBits(language, 8);
        writer.writeLong(timeA);
        int lenUser = (username == null) ? 0 : utf8Length(username.trim(), -20);
        writer.writeBits(lenUser, 8);

        // A password whose trimmed text is "null" in any letter case counts as absent and is sent
        // with length 0.
        if (password != null && (password.trim().equalsIgnoreCase("null"))) {

            password = null;
        }

        int lenPass = (password == null) ? 0 : utf8Length(password.trim(), -21);
        writer.writeBits(lenPass, 16);
        int lenHost = (hostName == null) ? 0 : utf8Length(hostName.trim(), -22);
        int lenVersion = (clientVersion == null) ? 0 : utf8Length(clientVersion.trim(), -23);
        writer.writeBits(lenHost, 16);
        writer.writeBits(lenVersion, 16);
        writer.writeBits((debug) ? 1 : 0, 1);
        writer.writeBits((testMode) ? 1 : 0, 1);
        writer.writeBits((beta) ? 1 : 0, 1);
        writer.writeBits((guest) ? 1 : 0, 1);
        writer.writeBits((trial) ? 1 : 0, 1);
        writer.flushPending();
        writer.writeLong(tokenA);
        writer.writeLong(tokenB);
        writer.writeLong(stamp);
        int lenDevice = (deviceId == null) ? 0 : utf8Length(deviceId.trim(), -29);
        writer.writeBits(lenDevice, 16);
        writer.writeInt(counter);
        int lenLocale = (locale == null) ? 0 : utf8Length(locale.trim(), -38);
        writer.writeBits(lenLocale, 16);
        int lenCountry = (country == null) ? 0 : utf8Length(country.trim(), -39);
        writer.writeBits(lenCountry, 16);
        writer.writeBits(region, 8);
        writer.writeBits(revision, 16);
        writer.writeBits(build, 16);
        writer.writeInt(sequence);
        int lenReferrer = (referrer == null) ? 0 : utf8Length(referrer.trim(), -40);
        writer.writeBits(lenReferrer, 16);

        // Bodies carry no separators, so they must follow the same order in which their lengths
        // were written above.
        if (lenUser != 0) {

            // Passing the byte length as maxLength always sends the whole trimmed string, because
            // a UTF-8 byte count is never below the char count.
            writeString(username.trim(), writer, -20, lenUser);
        }

        if (lenPass != 0) {

            writeString(password.trim(), writer, -21, lenPass);
        }

        if (lenHost != 0) {

            writeString(hostName.trim(), writer, -22, lenHost);
        }

        if (lenVersion != 0) {

            writeString(clientVersion.trim(), writer, -23, lenVersion);
        }

        if (lenDevice != 0) {

            writeString(deviceId.trim(), writer, -29, lenDevice);
        }

        if (lenLocale != 0) {

            writeString(locale.trim(), writer, -38, lenLocale);
        }

        if (lenCountry != 0) {

            writeString(country.trim(), writer, -39, lenCountry);
        }

        if (lenReferrer != 0) {

            writeString(referrer.trim(), writer, -40, lenReferrer);
        }

        return writer.toByteArray();
    }

    /**
     * Writes a type-11 packet with slot in 9 bits, value as a full int and count in 8 bits, then
     * the first two ints of each stride-sized group. For count 3 and stride 4, total is 12 and the
     * loop sends positions[0], [1], [4], [5], [8] and [9].
     */
    public static synchronized byte[] buildPositionsPacket(int slot, int value, int count, int[] positions, int stride) throws BufferException {

        // Reject position arrays too short for the requested entries.
        if (count > 0) {

            if (positions == null) {

                throw new BufferException(-229);
            }

            if (positions.length < (count * stride)) {

                throw new BufferException(-229);
            }
        }

        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(11, 4);
        writer.writeBits(0, 3);
        writer.writeBits(slot, 9);
        writer.writeInt(value);
        writer.writeBits(count, 8);

        if (positions != null) {

            // With count 0 or below, total is not positive and nothing is written even if
            // positions is non-null.
            int total = count * stride;

            for (int index = 0; index < total; index += stride) {

                writer.writeInt(positions[index]);
                writer.writeInt(positions[index + 1]);
            }
        }

        return writer.toByteArray();
    }

    /**
     * Writes a type-13 packet: the absolute value of channel in 10 bits, the message and target
     * byte lengths in 8 bits each, then the message bytes and the trimmed target bytes. message
     * must be non-null because utf8Length calls getBytes on it, and, unlike the target, it is sent
     * untrimmed.
     */
    public static synchronized byte[] buildChatPacket(int channel, String message, String target) throws BufferException {

        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(13, 4);
        writer.writeBits(Math.abs(channel), 10);
        writer.flushPending();
        int messageLength = utf8Length(message, -30);
        writer.writeBits(messageLength, 8);
        int targetLength = (target == null) ? 0 : utf8Length(target.trim(), -30);
        writer.writeBits(targetLength, 8);
        writeString(message, writer, -30, messageLength);

        if (targetLength != 0) {

            writeString(target.trim(), writer, -30, targetLength);
        }

        return writer.toByteArray();
    }

    /**
     * Packs type 1, the enabled bit, kind in 2 bits, a zero bit and value in 16 bits, so kind
     * needs to be 0 to 3 and value 0 to 65535 to fit.
     */
    public static synchronized byte[] buildFlagPacket(int value, int kind, boolean enabled) {

        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(1, 4);
        writer.writeBits((enabled) ? 1 : 0, 1);
        writer.writeBits(kind, 2);
        writer.writeBits(0, 1);
        writer.writeBits(value, 16);
        return writer.toByteArray();
    }

    /**
     * Type 4 with kind in 3 bits and value in 4 bits, 11 bits in total.
     */
    public static synchronized byte[] buildTypePacket(int kind, int value) {

        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(4, 4);
        writer.writeBits(kind, 3);
        writer.writeBits(value, 4);
        return writer.toByteArray();
    }

    /**
     * Carries only the 4-bit type 3 and no payload.
     */
    public static synchronized byte[] buildPingPacket() {

        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(3, 4);
        return writer.toByteArray();
    }

    /**
     * values needs at least eight entries: indexes 0 to 7 are sent as full longs after the 3-bit
     * opcode, and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static synchronized byte[] buildLongsPacket(int opcode, long[] values) {

        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(0, 4);
        writer.writeBits(opcode, 3);
        writer.flushPending();
        writer.writeLong(values[0]);
        writer.writeLong(values[1]);
        writer.writeLong(values[2]);
        writer.writeLong(values[3]);
        writer.writeLong(values[4]);
        writer.writeLong(values[5]);
        writer.writeLong(values[6]);
        writer.writeLong(values[7]);
        return writer.toByteArray();
    }

    /**
     * Each pair sends its first int in 8 bits and its second in 24; the count has 8 bits, so more
     * than 255 pairs won't fit, and a null array or an inner array shorter than 2 throws.
     */
    public static synchronized byte[] buildPairsPacket(int[][] pairs) {

        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(8, 4);
        int count = pairs.length;
        writer.writeBits(0, 4);
        writer.writeBits(count, 8);

        for (int i = 0; i < count; i++) {

            int[] pair = pairs[i];
            writer.writeBits(pair[0], 8);
            writer.writeBits(pair[1], 24);
        }

        return writer.toByteArray();
    }

    /**
     * Same as buildShortListFlagged with the flag bit set to 0.
     */
    public static synchronized byte[] buildShortList(int opcode, int count, short[] values) throws BufferException {

        return buildShortListFlagged(opcode, count, values, false);
    }

    public static synchronized byte[] buildShortListFlagged(int opcode, int count, short[] values, boolean flag) throws BufferException {

        // count must be 1 to values.length; zero, negative counts and counts past the array end
        // give -36, and a null values array throws NullPointerException only when count is
        // positive.
        if (count <= 0 || (count > values.length)) {

            throw new BufferException(-36);
        }

        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(5, 4);
        writer.writeBits(opcode, 3);
        writer.writeBits((flag) ? 1 : 0, 1);
        writer.writeBits(count, 8);

        for (int index = 0; index < count; index++) {

            // Only the first count entries are sent, 16 bits each.
            writer.writeBits(values[index], 16);
        }

        return writer.toByteArray();
    }

    /**
     * Type-9 packet: flag bit, string count in 3 bits (so at most 7 strings fit), id in 16 bits,
     * each data byte as a 4-bit field, then every string's UTF-8 length in 16 bits, then all
     * string bodies.
     */
    public static synchronized byte[] buildStringListPacket(int id, boolean flag, byte[] data, String[] strings) throws BufferException {

        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(9, 4);
        int stringCount = (strings != null) ? strings.length : 0;
        writer.writeBits((flag) ? 1 : 0, 1);
        writer.writeBits(stringCount, 3);
        writer.writeBits(id, 16);

        if (data != null) {

            for (int index = 0; index < data.length; index++) {

                // Each data entry has to be 0 to 15 to fit its 4-bit field.
                writer.writeBits(data[index], 4);
            }
        }

        writer.flushPending();

        for (int i = 0; i < stringCount; i++) {

            // Every length is measured before any body is written, so a null entry anywhere aborts
            // the packet with -35 before a single body goes out.
            if (strings[i] == null) {

                throw new BufferException(-35);
            }

            try {

                int length = strings[i].getBytes("UTF-8").length;
                writer.writeBits(length, 16);
            } catch (UnsupportedEncodingException e) {

                throw new BufferException(-30);
            }
        }

        for (int j = 0; j < stringCount; j++) {

            // maxLength -1 makes writeString send the full UTF-8 bytes, which matches the length
            // written above.
            writeString(strings[j], writer, -30, -1);
        }

        return writer.toByteArray();
    }

    /**
     * Type 7 with id in 7 bits, a zero bit and value in 17 bits.
     */
    public static synchronized byte[] buildIdPacket(int id, int value) {

        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(7, 4);
        writer.writeBits(id, 7);
        writer.writeBits(0, 1);
        writer.writeBits(value, 17);
        return writer.toByteArray();
    }

    /**
     * Sends the IEEE 754 bit patterns of x and y; doubleToLongBits maps every NaN to the single
     * canonical NaN pattern.
     */
    public static synchronized byte[] buildCoordinatesPacket(double x, double y) {

        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(12, 4);
        writer.writeBits(0, 3);
        writer.flushPending();
        writer.writeLong(Double.doubleToLongBits(x));
        writer.writeLong(Double.doubleToLongBits(y));
        return writer.toByteArray();
    }

    /**
     * Type 14 with only a 3-bit opcode.
     */
    public static synchronized byte[] buildSinglePacket(int opcode) {

        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(14, 4);
        writer.writeBits(opcode, 3);
        return writer.toByteArray();
    }

    /**
     * Writes the UTF-8 bytes of text and returns how many it wrote. maxLength -1, or any value
     * above the char count, sends the whole string; otherwise only the first maxLength chars are
     * encoded, so the cut counts chars, not bytes. For "abcdef" with maxLength 3, "abc" is sent
     * and 3 is returned.
     */
    private static int writeString(String text, BitWriter writer, int errorCode, int maxLength) throws BufferException {

        byte[] bytes;

        try {

            // A missing string is reported with the caller's error code.
            if (text == null) {

                throw new BufferException(errorCode);
            }

            if ((maxLength > text.length()) || (maxLength == -1)) {

                bytes = text.getBytes("UTF-8");
            } else {

                bytes = text.substring(0, maxLength).getBytes("UTF-8");
            }

            writer.writeBytes(bytes, bytes.length);
        } catch (UnsupportedEncodingException e) {

            throw new BufferException(errorCode);
        }

        return bytes.length;
    }

    /**
     * Keeps the five collaborators and creates a new primary and secondary queue, so each instance
     * owns its own pair.
     */
    public PacketBuilder(NavigationController session, SendQueue sendQueue, NavigationService indexer, ClientSession itemSource, ClientWorker worker) {

        this.session = session;
        lookup = sendQueue;
        this.indexer = indexer;
        this.itemSource = itemSource;
        game = worker;
        primaryQueue = new GeometryManager(10, 30, true);
        secondaryQueue = new GeometryManager(1, 10, false);
    }

    /**
     * Clears both queues; the worker's enterIdle runs only when the secondary was loaded, since
     * clearSecondaryQueue is called just in that case.
     */
    public synchronized void flushQueues() {

        if (secondaryQueue.isLoaded()) {

            clearSecondaryQueue();
        }

        primaryQueue.clear();
        secondaryQueue.clear();
    }

    /**
     * Returns the indexer's getLength for index; unlike the queue methods it is not synchronized.
     */
    public int lookupIndex(int index) {

        return indexer.getLength(index);
    }

    /**
     * The secondary takes precedence whenever it is loaded, and the primary is the fallback for
     * every query below.
     */
    public synchronized GeometryManager activeQueue() {

        if (secondaryQueue.isLoaded()) {

            return secondaryQueue;
        }

        return primaryQueue;
    }

    public synchronized void addPrimary(PupSegment segment) {

        primaryQueue.load(segment);
    }

    /**
     * A loaded secondary is cleared first, which also puts the worker into idle.
     */
    public synchronized void addSecondary(PupSegment segment) {

        if (secondaryQueue.isLoaded()) {

            clearSecondaryQueue();
        }

        primaryQueue.load(segment);
    }

    /**
     * Picks the secondary queue when the send queue resolves the bundle index to 1, and the
     * primary otherwise. The alternate packet is loaded only when a raw packet is present as well,
     * and only after handlePacket has taken that raw packet.
     */
    public synchronized void routeItem(PacketBundle bundle) {

        GeometryManager queue = primaryQueue;
        int lane;

        if ((lane = lookup.resolveIndex(bundle.index)) == 1) {

            queue = secondaryQueue;
        }

        if (bundle.hasRawPacket()) {

            queue.handlePacket(bundle.index, bundle.rawPacket);
        }

        if (bundle.hasAltPacket() && bundle.hasRawPacket()) {

            queue.loadPacket(bundle.index, bundle.altRawPacket);
        }
    }

    /**
     * Returns whether the active queue selects something at (x, y); isPendingUpdate makes the same
     * call.
     */
    public synchronized boolean isPendingCommand(int x, int y) {

        GeometryManager queue;
        boolean result;

        return result = (queue = activeQueue()).selectAt(x, y);
    }

    public synchronized boolean isPendingUpdate(int x, int y) {

        GeometryManager queue;
        boolean result;

        return result = (queue = activeQueue()).selectAt(x, y);
    }

    /**
     * This method and the three after it call a movement method on the active queue and return its
     * result, so which queue moves depends on whether the secondary is loaded at that moment.
     */
    public synchronized boolean isBusy() {

        return activeQueue().movePrevious();
    }

    public synchronized boolean isReady() {

        return activeQueue().moveNext();
    }

    public synchronized boolean isConnected() {

        return activeQueue().moveToPreviousLevel();
    }

    public synchronized boolean isFull() {

        return activeQueue().moveToNextLevel();
    }

    public synchronized byte readStatus() {

        return activeQueue().getCurrentDepth();
    }

    public synchronized int getCount(int x, int y) {

        return activeQueue().getDepthAt(x, y);
    }

    /**
     * Sets the first entry of both arrays to -1 as a not-found marker, lets the active queue fill
     * them, and returns true only when both entries were changed. Mode 99 skips the search, so it
     * always returns false; both arrays need at least one element.
     */
    public synchronized boolean fillSlots(int mode, int[] primarySlots, int[] secondarySlots) {

        primarySlots[0] = -1;
        secondarySlots[0] = -1;

        GeometryManager queue = activeQueue();

        if (mode != 99) {

            queue.findPosition(mode, primarySlots, secondarySlots);
        }

        boolean found;

        return found = primarySlots[0] != -1 && secondarySlots[0] != -1;
    }

    /**
     * True for mode 2 with id 1, or for mode 1 when the record has cacheKey 6 and kind 1; any
     * other case, a missing record, or an exception during lookup or the cast gives false.
     */
    public boolean isFlagged(int id, int mode) {

        boolean flagged = false;

        try {

            if (mode == 2) {

                if (id == 1) {

                    flagged = true;
                }
            } else {

                AbstractCacheEntry entry;
                ExternalAppSegment segment;

                if (mode == 1 && ((entry = itemSource.getRecord(id)) != null)) {

                    if (entry.cacheKey == 6 && ((segment = (ExternalAppSegment) entry).kind == 1)) {

                        flagged = true;
                    }
                }
            }
        } catch (Exception e) {

        }

        return flagged;
    }

    /**
     * True only for mode 2 with id 2.
     */
    public static boolean isTwoPlayer(int id, int mode) {

        boolean result = false;

        if (mode == 2 && (id == 2)) {

            result = true;
        }

        return result;
    }

    /**
     * Acts on id according to op and returns true for op 0, 1 or 2; an id or op of -1 does nothing
     * and returns false. An active secondary queue is cleared before the switch, even when op
     * matches none of the cases.
     */
    public synchronized boolean dispatch(int id, int op) throws BufferException {

        boolean handled = false;

        if (op != -1 && id != -1) {

            GeometryManager queue;

            if ((queue = activeQueue()) == secondaryQueue) {

                clearSecondaryQueue();
            }

            switch (op) {

                case 0: {

                    handled = true;
                    session.requestEntry(id);
                    break;
                }

                case 2: {

                    handled = true;

                    switch (id) {

                        default:
                            break;

                        case 0: {

                            // If the secondary was active, it was already cleared above, so this
                            // path runs clearSecondaryQueue and enterIdle a second time.
                            clearSecondaryQueue();
                            break;
                        }

                        case 1: {

                            session.shutdown();
                            break;
                        }

                        case 2: {

                            game.tryNext();
                            break;
                        }
                    }

                    break;
                }

                // Records with cacheKey 1 are placed in the secondary queue at the position the
                // send queue gives and then acknowledged to the worker; records with cacheKey 6
                // are cast to ExternalAppSegment, and their kind chooses update, shutdown, clear
                // or revert. handled stays true even when no record is found.
                case 1: {

                    handled = true;
                    int itemId = id;
                    PacketBuilder self = this;
                    PacketBundle entry;
                    if ((entry = itemSource.getRecord(itemId)) != null) {
                        if (entry.cacheKey == 1) {
                            int[] pos = new int[2];
                            self.lookup.lookupPosition(itemId, pos);
                            PacketBundle bundleCopy = entry;
                            int[] posCopy = pos;
                            PacketBuilder selfCopy = self;
                            // lookupPosition fills pos before its two entries are used as the
                            // coordinates of the new state.
                            self.secondaryQueue.setState(posCopy[0], posCopy[1], bundleCopy);
                            selfCopy.game.ackPacket(bundleCopy);
                        } else {
                            if (entry.cacheKey == 6) {
                                ExternalAppSegment segment;
                                switch ((segment = (ExternalAppSegment) entry).kind) {
                                    case 0:
                                        self.session.applyUpdate(segment);
                                        break;
                                    case 1:
                                        self.session.shutdown();
                                        break;
                                    case 2:
                                        self.clearSecondaryQueue();
                                        break;
                                    case 3:
                                        self.session.revertUpdate(segment);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Counts UTF-8 bytes rather than chars, so "é" gives 2 and "abc" gives 3; this byte count is
     * what the length fields carry.
     */
    private static int utf8Length(String text, int errorCode) throws BufferException {

        try {

            return text.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {

            throw new BufferException(errorCode);
        }
    }

    /**
     * Pairs the clear with the worker's enterIdle; flushQueues also clears the secondary directly
     * without this call when it isn't loaded.
     */
    private void clearSecondaryQueue() {

        secondaryQueue.clear();
        game.enterIdle();
    }
}

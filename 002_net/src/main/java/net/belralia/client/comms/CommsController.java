/*
 * Bridges the client's listener, a transport object created from a class name, and a
 * ServerConnection session, and builds the bit-packed request packets the session sends. Incoming
 * events arrive through the ClientListener2 methods; each is filtered by the volatile phase field,
 * updates ClientStats, CacheTables or the transport, and is forwarded to the listener. Outgoing
 * requests go from the public methods to the session, which the two-argument constructor creates
 * with this object as its listener. Most handlers act only after connect or flush has set phase to
 * 1; markStopped and reset move phase on again.
 */
package net.belralia.client.comms;

import java.io.UnsupportedEncodingException;

import bits.BitWriter;
import net.belralia.client.BaseResponse;
import net.belralia.client.ClientApi;
import net.belralia.client.ClientListener;
import net.belralia.client.ClientListener2;
import net.belralia.client.ClientStats;
import net.belralia.client.CompositePacket;
import net.belralia.client.Controller;
import net.belralia.client.DeviceInfo;
import net.belralia.client.ImageTile;
import net.belralia.client.ServerConnection;
import net.belralia.client.Settings;
import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.caching.CacheTables;
import net.belralia.client.comms.protocol.pup.IntArrayPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.TileImagePacket;
import net.belralia.shared.BitReadException;

public class CommsController
        implements Controller, ClientListener2 {
    private ClientListener callbacks;
    /**
     * Lifecycle marker. It is set to 0 on construction and by onClose2, to 1 by connect and flush,
     * to 2 by reset and to 3 by markStopped. Most incoming handlers act only in 1 and onReset only
     * in 2, and outgoing lists and strings are dropped in 3. It is volatile so a write on one
     * thread is seen by handler calls on another.
     */
    private volatile int phase;

    private ClientApi transport;

    private ServerConnection session;
    private DeviceInfo config;
    /**
     * Value last passed to onClose2 as callbackFirst and reported by getState; connect sets it to
     * -1.
     */
    private int firstPending;
    /**
     * The earlier latestPending, saved by deleteAt and reported by getLimit.
     */
    private int previousPending;
    /**
     * Index that showDialog and setVisible send with, replaced by deleteAt; onRequestComplete and
     * onFinish compare results against it.
     */
    private int latestPending;
    /**
     * Index last passed to dismiss; deleteAt clears it to -1 when that same index is deleted.
     */
    private int retryPending;

    /**
     * Leaves callbacks, transport and session null; only the two-argument constructor sets them,
     * and the forwarding methods use them.
     */
    public CommsController() {
    }

    /**
     * Packs the login request: a 4-bit type of 2, then the settings fields at the widths passed to
     * writeBits, the two longs, and four 8-bit string lengths. After flush, the ASCII bytes of
     * each non-empty string follow in that same order. Lengths come from the trimmed strings but
     * bytes from the untrimmed ones, so " 2.1" gives a length of 3 against 4 bytes and throws that
     * string's own code. A missing ASCII charset throws -19.
     */
    public static byte[] buildLoginPacket(int negotiatedScreenWidth, long startTime, boolean showDialog, int cookie, int secondaryCode, short navigationTypeCode, boolean fetchHtml, boolean noImage, int imageSizeBound, int jpegQuality, int gzipLevel, int retryCount, int loadTimeout, String platformVersion, int debugMode, long timeZoneOffset, String platformStr, String mime_magic, String appVersion)
            throws BitReadException {
        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(2, 4);
        writer.writeBits(negotiatedScreenWidth, 4);
        writer.writeBits(imageSizeBound, 4);
        writer.writeBits(jpegQuality, 4);
        writer.writeBits(gzipLevel, 4);
        writer.writeBits(showDialog ? 1 : 0, 1);
        writer.writeBits(cookie, 9);
        writer.writeBits(secondaryCode, 9);
        writer.writeBits(fetchHtml ? 1 : 0, 1);
        writer.writeLong(startTime);
        writer.writeBits(noImage ? 1 : 0, 1);
        writer.writeBits(navigationTypeCode, 15);
        writer.writeBits(retryCount, 8);
        writer.writeBits(loadTimeout, 8);
        writer.writeBits(debugMode, 8);
        writer.writeLong(timeZoneOffset);
        // A null string counts as length 0 and its bytes are skipped below.
        int platformVersionLength = platformVersion == null ? 0 : platformVersion.trim().length();
        writer.writeBits(platformVersionLength, 8);
        // a literal "null" platform string is sent as absent
        if (platformStr != null && platformStr.trim().equalsIgnoreCase("null")) {
            platformStr = null;
        }
        int platformStrLength = platformStr == null ? 0 : platformStr.trim().length();
        writer.writeBits(platformStrLength, 8);
        int mimeMagicLength = mime_magic == null ? 0 : mime_magic.trim().length();
        int appVersionLength = appVersion == null ? 0 : appVersion.trim().length();
        writer.writeBits(mimeMagicLength, 8);
        writer.writeBits(appVersionLength, 8);
        writer.flush();
        if (platformVersionLength != 0) {
            try {
                byte[] bytes = platformVersion.getBytes("US-ASCII");
                if (bytes.length != platformVersionLength) {
                    throw new BitReadException(-20);
                }
                writer.writeBytes(bytes, bytes.length);
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                throw new BitReadException(-19);
            }
        }
        if (platformStrLength != 0) {
            try {
                byte[] bytes = platformStr.getBytes("US-ASCII");
                if (bytes.length != platformStrLength) {
                    throw new BitReadException(-21);
                }
                writer.writeBytes(bytes, bytes.length);
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                throw new BitReadException(-19);
            }
        }
        if (mimeMagicLength != 0) {
            try {
                byte[] bytes = mime_magic.getBytes("US-ASCII");
                if (bytes.length != mimeMagicLength) {
                    throw new BitReadException(-22);
                }
                writer.writeBytes(bytes, bytes.length);
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                throw new BitReadException(-19);
            }
        }
        if (appVersionLength != 0) {
            try {
                byte[] bytes = appVersion.getBytes("US-ASCII");
                if (bytes.length != appVersionLength) {
                    throw new BitReadException(-23);
                }
                writer.writeBytes(bytes, bytes.length);
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                throw new BitReadException(-19);
            }
        }
        byte[] result = writer.toByteArray();
        return result;
    }

    /**
     * Type 1, one flag bit, three zero bits, then the code in 16 bits: 24 bits in all.
     */
    public static byte[] buildCommandPacket(int code, boolean enabled) {
        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(1, 4);
        writer.writeBits(enabled ? 1 : 0, 1);
        writer.writeBits(0, 3);
        writer.writeBits(code, 16);
        writer.flush();
        byte[] result = writer.toByteArray();
        return result;
    }

    /**
     * Type 4, then the code in 3 bits and the id in 4 bits: 11 bits before flush.
     */
    public static byte[] buildRequestPacket(int code, int id) {
        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(4, 4);
        writer.writeBits(code, 3);
        writer.writeBits(id, 4);
        writer.flush();
        byte[] result = writer.toByteArray();
        return result;
    }

    /**
     * Holds only the 4-bit type 3.
     */
    public static byte[] buildPingPacket() {
        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(3, 4);
        writer.flush();
        byte[] result = writer.toByteArray();
        return result;
    }

    /**
     * Type 8, four zero bits and an 8-bit row count, then for each row its first entry in 8 bits
     * and its second in 24. stats must not be null, and each row needs at least two entries or an
     * array exception is thrown. Example: {{1, 500}} writes a count of 1, then 1 and 500.
     */
    public static byte[] buildStatsPacket(int[][] stats) {
        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(8, 4);
        int[] stat = null;
        int length = stats.length;
        writer.writeBits(0, 4);
        writer.writeBits(length, 8);
        for (int i = 0; i < length; ++i) {
            stat = stats[i];
            writer.writeBits(stat[0], 8);
            writer.writeBits(stat[1], 24);
        }
        writer.flush();
        byte[] result = writer.toByteArray();
        return result;
    }

    /**
     * The count argument, not values.length, sets how many shorts are written, so values must hold
     * at least count entries. Each value is written in 16 bits after type 5, the 3-bit code and
     * the 9-bit count.
     */
    public static byte[] buildShortListPacket(int code, int count, short[] values) {
        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(5, 4);
        writer.writeBits(code, 3);
        writer.writeBits(count, 9);
        for (int i = 0; i < count; ++i) {
            writer.writeBits(values[i], 16);
        }
        writer.flush();
        byte[] result = writer.toByteArray();
        return result;
    }

    /**
     * Writes type 9, the flag bit, a 3-bit string count and the 16-bit code, then each string's
     * UTF-8 byte length in 8 bits, then all the bytes. A null array sends a count of 0. Example:
     * {"ab", "é"} gives lengths 2 and 2, since é takes two bytes in UTF-8.
     */
    public static byte[] buildStringListPacket(int code, boolean enabled, String[] values)
            throws BitReadException {
        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(9, 4);
        int length = values == null ? 0 : values.length;
        writer.writeBits(enabled ? 1 : 0, 1);
        writer.writeBits(length, 3);
        writer.writeBits(code, 16);
        // All lengths are written before any bytes; the second loop encodes each string again
        // rather than keeping the bytes from this one.
        for (int i = 0; i < length; ++i) {
            try {
                byte[] utf8 = values[i].getBytes("UTF-8");
                int lengthUtf8 = utf8.length;
                writer.writeBits(lengthUtf8, 8);
            } catch (UnsupportedEncodingException ex) {
                throw new BitReadException(-19);
            }
        }
        for (int i = 0; i < length; ++i) {
            try {
                byte[] utf8 = values[i].getBytes("UTF-8");
                int lengthUtf8 = utf8.length;
                writer.writeBytes(utf8, lengthUtf8);
            } catch (UnsupportedEncodingException ex) {
                throw new BitReadException(-19);
            }
        }
        writer.flush();
        byte[] result = writer.toByteArray();
        return result;
    }

    /**
     * Type 7, the code in 7 bits, one zero bit, then the index in 17 bits.
     */
    public static byte[] buildMovePacket(int code, int index) {
        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(7, 4);
        writer.writeBits(code, 7);
        writer.writeBits(0, 1);
        writer.writeBits(index, 17);
        writer.flush();
        byte[] result = writer.toByteArray();
        return result;
    }

    /**
     * Type 11, three zero bits, then the index in 9 bits.
     */
    public static byte[] buildSelectPacket(int index) {
        BitWriter writer = BitWriter.getInstance();
        writer.writeBits(11, 4);
        writer.writeBits(0, 3);
        writer.writeBits(index, 9);
        writer.flush();
        byte[] result = writer.toByteArray();
        return result;
    }

    /**
     * The notify methods only forward to the listener, each under a different callback name, so
     * the mapping has to be read from the bodies.
     */
    public void notifyStart() {
        this.callbacks.onRefresh();
    }

    public void notifyStop() {
        this.callbacks.onHide();
    }

    public void notifyPause() {
        this.callbacks.onShow();
    }

    /**
     * Calls onJoin and then onLeave, in that order.
     */
    public void notifyReset() {
        this.callbacks.onJoin();
        this.callbacks.onLeave();
    }

    /**
     * Both out-of-memory entry points end in onFinish and both protocol-error entry points in
     * onFault, so either listener route has the same effect.
     */
    public void onOutOfMemory(OutOfMemoryError error) {
        this.callbacks.onFinish();
    }

    public void onProtocolError(BitReadException ex) {
        this.callbacks.onFault(ex);
    }

    public void onError(Exception exception) {
        this.callbacks.onException(exception);
    }

    /**
     * Creates the transport from the class named in config.platform, so that class needs a public
     * no-argument constructor. A missing class throws -15 and any other creation failure throws
     * -16. The transport is connected with a "width.height.colors" string, so 240, 320 and 4096
     * give "240.320.4096". The session is then built with this object as its listener.
     */
    public CommsController(ClientListener callbacks, DeviceInfo config)
            throws BitReadException {
        this.config = config;
        this.callbacks = callbacks;
        try {
            this.transport = (ClientApi) Class.forName(config.platform).newInstance();
        } catch (ClassNotFoundException ex) {
            throw new BitReadException(-15);
        } catch (Exception ex) {
            throw new BitReadException(-16);
        }
        this.transport.connect(new StringBuffer().append(config.deviceWidth).append(".").append(config.deviceHeight).append(".").append(config.colorCount).toString(), config.sessionId, config.timestamp, this);
        this.phase = 0;
        this.session = new ServerConnection(config.locale, config.version, config.heapSize, config.userAgent, this);
    }

    /**
     * Clears the four pending indices to -1 and sets up the caches first. Phase becomes 1 before
     * transport.open and session.connect, so any handler called from then on passes the phase
     * check.
     */
    public void connect() throws BitReadException {
        this.firstPending = -1;
        this.previousPending = -1;
        this.latestPending = -1;
        this.retryPending = -1;
        CacheRegistry.initPools();
        CacheTables.initialize();
        this.phase = 1;
        this.transport.open();
        this.callbacks.onTick();
        this.session.connect();
    }

    /**
     * The four getters expose the pending indices under other names: getState gives firstPending,
     * getCount gives latestPending, getPosition gives retryPending and getLimit gives
     * previousPending.
     */
    public int getState() {
        return this.firstPending;
    }

    public int getCount() {
        return this.latestPending;
    }

    public int getPosition() {
        return this.retryPending;
    }

    public int getLimit() {
        return this.previousPending;
    }

    /**
     * Reply time is the transport's start time, or its end time when that is 0. getScores must
     * return at least four entries: [1] is the failed count, [2] equal to 1 turns fetchHtml on,
     * and [3] equal to 1 turns automatic image loading off. The success count adds the failed
     * count to the cache's free space, so 3 and 120 give 123.
     */
    public void sendLogin() throws BitReadException {
        long replyTime = this.transport.getStartTime();
        replyTime = replyTime != 0 ? replyTime : this.transport.getEndTime();
        int tilesTransfered = CacheTables.getFreeSpace();
        int[] stats = this.transport.getScores();
        int failedCount = stats[1];
        boolean fetchHtml = stats[2] == 1;
        boolean usePartialImages = stats[3] == 1;
        int successCount = failedCount + tilesTransfered;
        boolean autoLoadImages = !usePartialImages;
        ClientStats.tilesFailed = failedCount;
        this.callbacks.onUnload();
        this.session.sendLogin(replyTime, fetchHtml, this.config.networkType, this.config.batteryLevel, successCount, this.config.debugMode, autoLoadImages, this.config.deviceWidth, this.config.deviceHeight, this.config.colorCount, 75, 10, this.config.zoneId, this.config.zoneOffset, System.currentTimeMillis(), this.config.vendor, this.config.imei, this.config.model);
    }

    /**
     * A mode of 0 is ignored and never reaches the transport.
     */
    public void setMode(int mode) {
        if (mode != 0) {
            this.transport.setMode(mode);
        }
    }

    /**
     * Sends the strings tagged with latestPending; does nothing once markStopped has run.
     */
    public void showDialog(boolean pause, String[] info) throws BitReadException {
        if (this.phase != 3) {
            this.session.sendStrings(this.latestPending, pause, info);
        }
    }

    /**
     * Records the index as retryPending before sending, so a later onRequestComplete for it raises
     * onClose; also counts a restart.
     */
    public void dismiss(int index) {
        this.retryPending = index;
        this.session.sendAction(index);
        ClientStats.restartCount = ClientStats.restartCount + 1;
    }

    /**
     * Drops retryPending if it is the deleted index, then shifts latestPending into
     * previousPending. With latest 4, deleteAt(7) leaves previous 4 and latest 7.
     */
    public void deleteAt(int index) {
        if (index == this.retryPending) {
            this.retryPending = -1;
        }
        this.previousPending = this.latestPending;
        this.latestPending = index;
    }

    /**
     * The flag is sent for latestPending, not for an index passed in.
     */
    public void setVisible(boolean visible) {
        this.session.sendFlag(this.latestPending, visible);
    }

    public void close() {
        this.session.close();
    }

    public void select(int index) {
        this.session.sendSelect(index);
    }

    /**
     * The four short-list methods differ only in the session call they reach; each is skipped in
     * phase 3.
     */
    public void sendShortList(int code, short[] values) {
        if (this.phase != 3) {
            this.session.sendShortList(code, values);
        }
    }

    public void appendShortList(int code, short[] values) {
        if (this.phase != 3) {
            this.session.appendShortList(code, values);
        }
    }

    public void queueShortList(int code, short[] values) {
        if (this.phase != 3) {
            this.session.queueShortList(code, values);
        }
    }

    public void postShortList(int code, short[] values) {
        if (this.phase != 3) {
            this.session.postShortList(code, values);
        }
    }

    // phase 3 stops further outgoing lists and strings
    public void markStopped() {
        this.phase = 3;
    }

    public void begin() {
        this.session.writeShortsAll();
    }

    public void end() {
        this.session.disconnect();
    }

    /**
     * Does nothing in phase 3. When the transport reports ready, five counters become a stats grid
     * through ClientStats, which is stored back in the transport, and nothing is sent. Otherwise
     * any grid the transport holds is sent with sendMatrix, and the transport is updated even when
     * there is no grid.
     */
    public void clearAll() {
        int entryCount;
        int freeCount;
        int usedCount;
        int idleTime;
        int totalTime;
        int[][] stats;
        if (this.phase == 3) {
            return;
        }
        if (this.transport.isReady()) {
            // Casting the transport's long values to int keeps only their low 32 bits for larger
            // counts.
            totalTime = (int) this.transport.getTotal();
            idleTime = (int) this.transport.getElapsed();
            usedCount = (int) this.transport.getUsed();
            freeCount = (int) this.transport.getFree();
            entryCount = CacheTables.getEntryCount();
            stats = ClientStats.getStats(totalTime, idleTime, usedCount, freeCount, entryCount);
            this.transport.setGrid(stats);
            return;
        }
        stats = this.transport.getGrid();
        if (stats != null) {
            this.session.sendMatrix(stats);
        }
        this.transport.update();
    }

    public void setEnabled(boolean enabled) {
        this.transport.setEnabled(enabled);
    }

    public void stop() {
        this.transport.finish();
    }

    public void resume() {
        this.transport.cancel();
    }

    /**
     * These getters return the transport's objects directly and do no phase check.
     */
    public IntArrayPacket getRecord(int index) {
        IntArrayPacket rec = this.transport.getSlot(index);
        return rec;
    }

    public BaseResponse getOption(int slot) {
        BaseResponse obj = this.transport.getResponse(slot);
        return obj;
    }

    public CompositePacket getPacket(int tag) {
        CompositePacket msg = this.transport.getCommsAt(tag);
        return msg;
    }

    public ImageTile getScroll(int slot) {
        ImageTile entry = this.transport.getImage(slot);
        return entry;
    }

    public TileImagePacket getItem(int id) {
        TileImagePacket info = this.transport.getInfo(id);
        return info;
    }

    /**
     * The connected argument is not read. The listener gets onLoad before the login is built, and
     * a packing error goes to onFault instead of escaping.
     */
    public void onLoginSuccess(boolean connected) {
        try {
            this.callbacks.onLoad();
            this.sendLogin();
        } catch (BitReadException ex) {
            this.callbacks.onFault(ex);
        }
    }

    /**
     * A status of 0 returns to phase 0 and reports tagId. If any of zoneOffset, saveTileCount or
     * imageId is non-zero, phase also returns to 0 and the cookie is reported. Only with a
     * non-zero status and those three at 0 does the close sequence run: onSave, the timeout set on
     * the transport, onFlush, transport close, then callbackFirst stored and reported. That last
     * path leaves phase unchanged.
     */
    public void onClose2(int status, int tagId, int zoneOffset, int saveTileCount, int imageId, long cookie, int callbackFirst) {
        try {
            if (status == 0) {
                this.phase = 0;
                this.callbacks.onSetting(tagId);
                return;
            }
            if (zoneOffset != 0 || saveTileCount != 0 || imageId != 0) {
                this.phase = 0;
                this.callbacks.onTime(cookie);
                return;
            }
            this.callbacks.onSave();
            this.transport.setTimeout(status, cookie);
            this.callbacks.onFlush();
            this.transport.close();
            this.firstPending = callbackFirst;
            this.callbacks.onCode(callbackFirst);
        } catch (BitReadException ex) {
            this.callbacks.onFault(ex);
        }
    }

    /**
     * Like most handlers below, this is ignored unless phase is 1.
     */
    public void onMessage(int level, String msg) {
        if (this.phase != 1) {
            return;
        }
        ClientStats.markActivity();
        this.callbacks.onNotice(level, msg);
    }

    /**
     * Counts the result, checks its index against retryPending and latestPending, and tells the
     * transport whether either matched. A latest match wins: with both indices 5 and a result of
     * 5, only onOpen runs.
     */
    public void onRequestComplete(CompositePacket result) {
        if (this.phase != 1) {
            return;
        }
        ClientStats.tilesCached = ClientStats.tilesCached + 1;
        boolean foundRetry = result.index == this.retryPending;
        boolean foundLatest = result.index == this.latestPending;
        boolean found = foundRetry || foundLatest;
        this.transport.setState(found, result);
        if (foundLatest) {
            ClientStats.markActivity();
            this.callbacks.onOpen();
        } else if (foundRetry) {
            this.callbacks.onClose();
        }
    }

    public void onResponseReceived(BaseResponse opt) {
        if (this.phase != 1) {
            return;
        }
        this.transport.addResponse(opt);
        this.callbacks.onEvent(opt);
    }

    /**
     * No phase check: the index goes to the session at any time.
     */
    public void onCode(int idx) {
        this.session.sendCommand(idx);
    }

    /**
     * Sends the stored value for this setting id; when Settings returns -1, nothing is sent.
     */
    public void onClose(int id) {
        if (this.phase != 1) {
            return;
        }
        int value = Settings.getSetting(id);
        if (value == -1) {
            return;
        }
        this.session.sendIntPair(id, value);
    }

    /**
     * The transport's begin runs only when setSetting reports a change, so repeating the same
     * value does nothing.
     */
    public void onAcknowledge(int slot, int num) {
        if (this.phase != 1) {
            return;
        }
        boolean changed = Settings.setSetting(slot, num);
        if (changed) {
            this.transport.begin();
        }
    }

    /**
     * The message is stored in the transport first and then forwarded.
     */
    public void onMessageReceived(TileImagePacket msg) {
        if (this.phase != 1) {
            return;
        }
        this.transport.addInfo(msg);
        this.callbacks.onRaw(msg);
    }

    /**
     * Differs from onMessageReceived only in counting a dropped tile and calling onRawReply.
     */
    public void onRawMessage(TileImagePacket msg) {
        if (this.phase != 1) {
            return;
        }
        ClientStats.tilesDropped = ClientStats.tilesDropped + 1;
        this.transport.addInfo(msg);
        this.callbacks.onRawReply(msg);
    }

    public void onMode(int count) {
        if (this.phase != 1) {
            return;
        }
        ClientStats.packetsReceived = ClientStats.packetsReceived + 1;
        this.callbacks.onDelta(count);
    }

    /**
     * The only handler that acts in phase 2, which lasts from reset until flush sets phase 1
     * again.
     */
    public void onReset() {
        if (this.phase != 2) {
            return;
        }
        this.callbacks.onReset();
    }

    /**
     * Enters phase 2 before suspending the session and resetting the transport, so handlers that
     * need phase 1 stop acting at once. reset, setRange, setSize and flush share the object's
     * lock.
     */
    public synchronized void reset() {
        this.phase = 2;
        this.session.suspend();
        this.transport.reset();
    }

    /**
     * Resumes the session and sets the transport level from first, running the garbage collector
     * before and after setLevel.
     */
    public synchronized void setRange(int first, int last) {
        this.session.resume();
        System.gc();
        this.transport.setLevel(first);
        System.gc();
    }

    public synchronized void setSize(int oldWidth, int oldHeight) {
        this.session.sendSecondPair(oldWidth, oldHeight);
    }

    /**
     * Returns to phase 1 before pausing the transport and restoring the session.
     */
    public synchronized void flush() {
        this.phase = 1;
        this.transport.pause();
        this.session.restore();
    }

    /**
     * Marks the shared sequencer ready and reads its value while holding its lock, so both happen
     * together; onIdle fires only when that value equals latestPending.
     */
    public void onFinish() {
        if (this.phase != 1) {
            return;
        }
        int target;
        synchronized (CacheRegistry.pupSequencer) {
            CacheRegistry.pupSequencer.ready = true;
            target = CacheRegistry.pupSequencer.value;
        }
        if (target == this.latestPending) {
            this.callbacks.onIdle();
        }
    }

    /**
     * Counts every packet, but clears the transport's scores and calls onStat only when
     * CacheTables reports the id as newly added.
     */
    public void onPacket(PUPRawPacket packet) {
        if (this.phase != 1) {
            return;
        }
        ClientStats.tilesLoaded = ClientStats.tilesLoaded + 1;
        boolean added = CacheTables.putRawPacket(packet.id, packet);
        if (added) {
            this.transport.clearScores();
            this.callbacks.onStat(packet.id);
        }
    }

    /**
     * Stores the record in the transport before reporting its id.
     */
    public void onNotice(IntArrayPacket rec) {
        if (this.phase != 1) {
            return;
        }
        this.transport.setSlot(rec);
        this.callbacks.onCount(rec.id);
    }

    /**
     * The same forwarding as onOutOfMemory, onProtocolError and onError, for the second listener
     * route.
     */
    public void onOutOfMemory2(OutOfMemoryError error) {
        this.callbacks.onFinish();
    }

    public void onProtocolError2(BitReadException ex) {
        this.callbacks.onFault(ex);
    }

    public void onException(Exception exception) {
        this.callbacks.onException(exception);
    }
    
}

package net.belralia.client;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * Routes segments and input between a main and a secondary GeometryState. When the secondary one
 * is loaded, it takes input first.
 */
public class SegmentRouter {

    private NavigationManager owner;
    private ObjectManager objects;
    private Session pageState;
    private ConnectionManager connection;
    private app.util.SessionController session;
    private GeometryState mainQueue;
    private GeometryState secondaryQueue;
    private int[] scratch;

    public SegmentRouter(NavigationManager owner, ObjectManager objects, Session pageState, ConnectionManager connection, app.util.SessionController session) {
        // Two-slot buffer for object locations, reused by handleAction under the instance lock.
        this.scratch = new int[2];
        this.owner = owner;
        this.objects = objects;
        this.pageState = pageState;
        this.connection = connection;
        this.session = session;

        // Unit sizes are read from GameConfig here, so DeviceProfile.updateLayout must run before
        // this constructor to take effect.
        this.mainQueue = new GeometryState(GameConfig.baseUnit, GameConfig.unitSize, true, objects);
        this.secondaryQueue = new GeometryState(1, 10, false, objects);
    }

    public final synchronized void flushQueues() {
        // Leaving the secondary view also calls enterMain on the session, before both queues are
        // cleared.
        if (this.secondaryQueue.isLoaded()) {
            this.resetSecondary();
        }
        this.mainQueue.clear();
        this.secondaryQueue.clear();
    }

    public final int getLayoutValue(int index) {
        return this.pageState.getValue(index);
    }

    public final synchronized GeometryState activeQueue() {
        if (this.secondaryQueue.isLoaded()) {
            return this.secondaryQueue;
        } else {
            return this.mainQueue;
        }
    }

    /**
     * Loading a frame discards the secondary view without calling enterMain, unlike queueDeferred.
     */
    public final synchronized void queueFrame(PacketSegment frame) {
        this.mainQueue.loadFrame(frame);
        this.secondaryQueue.clear();
    }

    public final synchronized void queueDeferred(PacketSegment frame) {
        if (this.secondaryQueue.isLoaded()) {
            this.resetSecondary();
        }
        this.mainQueue.loadFrame(frame);
    }

    public final synchronized void routeSegment(PupBundle bundle) {
        GeometryState queue = this.mainQueue;
        // Objects at index 1 get their packets in the secondary queue; all others go to main.
        int type = objects.findObjectIndex(bundle.pupId);
        if (type == 1) {
            queue = this.secondaryQueue;
        }
        if (bundle.hasSecondaryPacket()) {
            queue.onSegmentPacket(bundle.pupId, bundle.secondaryPacket);
        }
        // The tertiary packet is applied only when a secondary one is present, and only after it.
        if (bundle.hasTertiaryPacket() && bundle.hasSecondaryPacket()) {
            queue.applyPacket(bundle.pupId, bundle.tertiaryPacket);
        }
    }

    /**
     * Returns whether the query hit a position; applyStatus decides what to do with the hit.
     */
    public final boolean place(int x, int y) throws ProtocolException {
        StatusTracker status = activeQueue().queryAt(x, y);
        applyStatus(status);
        return status.hasPosition();
    }

    public final boolean sendCommand(int code) throws ProtocolException {
        int selType = -1;
        boolean selFlag = false;
        GeometryState queue = activeQueue();
        Area sel;
        // Code 18 acts on the currently selected area, if any
        if (code == 18 && (sel = queue.getSelectedArea()) != null) {
            // The code is replaced by the queue's active type, and the selected area's type and
            // fill flag are passed along.
            code = this.activeQueue().getActiveType();
            selType = sel.type;
            selFlag = sel.filled;
        }
        StatusTracker status = queue.buildSelection(code, selType, selFlag);
        applyStatus(status);
        return status.hasPosition();
    }

    public final synchronized boolean handleAction(int pupId, int type, int value) throws ProtocolException {
        boolean acted = false;
        // -1 in either argument means there is nothing to act on, and false is returned.
        if (type != -1 && pupId != -1) {
            GeometryState queue = this.activeQueue();
            // Any action taken while the secondary view is showing first returns to main.
            if (queue == this.secondaryQueue) {
                this.resetSecondary();
            }
            switch (type) {
                // Type 0 shows a linked item, type 1 acts on a stored bundle, type 2 uses pupId as
                // a command and type 3 aborts loading. Other types return false.
                case 0:
                    acted = true;
                    this.owner.showLinked(pupId, value);
                    break;
                case 1:
                    acted = true;
                    PupBundle bundle;
                    // A missing bundle still counts as handled.
                    if ((bundle = this.connection.getEntryAt(pupId)) != null) {
                        // Bundles of type 1 and type 2 are both loaded into the secondary view.
                        if (bundle.type == 1) {
                            this.objects.getLocation(pupId, this.scratch);
                            this.routeWithLocation(this.scratch, bundle);
                        } else if (bundle.type == 2) {
                            this.objects.getLocation(pupId, this.scratch);
                            this.routeWithLocation(this.scratch, bundle);
                        } else if (bundle.type == 6) {
                            ExternalAppSegment app = (ExternalAppSegment) bundle;
                            switch (app.appType) {
                                case 0:
                                    this.owner.applyChange(app);
                                    break;
                                case 1:
                                    this.owner.shutdown();
                                    break;
                                case 2:
                                    this.resetSecondary();
                                    break;
                                case 3:
                                    this.owner.applyRemove(app);
                                    break;
                                case 4:
                                    this.owner.sendRequest(app);
                                    break;
                                case 5:
                                    this.owner.applyMerge(app);
                                    break;
                                case 6:
                                    // Case 6 passes the app name and version to setPort.
                                    this.pageState.setPort(app.appName, app.appVersion);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                case 2:
                    acted = true;
                    switch (pupId) {
                        case 0:
                            this.resetSecondary();
                            break;
                        case 1:
                            this.owner.shutdown();
                            break;
                        case 2:
                            this.session.advanceLoad();
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    acted = true;
                    this.session.abortLoad();
                    break;
                default:
                    break;
            }
        }
        return acted;
    }

    /**
     * Special targets run at once, and so does everything while navigation is not busy. When busy,
     * type 0 hits and type 2 id 2 are queued; other hits and all misses make the owner process its
     * next item.
     */
    private void applyStatus(StatusTracker status) throws ProtocolException {
        int pupId;
        // Stamps the time of every input, hit or miss.
        MemoryStats.markNow();
        if (status.hasPosition()) {
            pupId = status.getLastX();
            int type = status.getLastY();
            int value = status.getLastZ();
            if (this.isSpecialTarget(pupId, type)) {
                this.handleAction(pupId, type, value);
            } else if (!NavigationManager.isBusy()) {
                this.handleAction(pupId, type, value);
            } else if ((type == 0)) {
                this.owner.enqueueId(pupId, type);
            } else if (isExactMatch(pupId, type)) {
                this.owner.enqueueId(pupId, type);
            } else {
                this.owner.processNext();
            }
        } else if (NavigationManager.isBusy()) {
            this.owner.processNext();
        }
    }

    /**
     * Type 2 id 1, and type 1 bundles of segment type 6 with appType 1, both lead to shutdown in
     * handleAction, so they bypass the busy check.
     */
    private boolean isSpecialTarget(int pupId, int type) {
        boolean flag = false;
        try {
            if (type == 2) {
                if (pupId == 1) {
                    flag = true;
                }
            } else {
                if (type == 1) {
                    BaseSegment seg;
                    if ((seg = this.connection.getEntryAt(pupId)) != null && seg.type == 6) {
                        ExternalAppSegment app = (ExternalAppSegment) seg;
                        if (app.appType == 1) {
                            flag = true;
                        }
                    }
                }
            }
            return flag;
        } catch (Exception ex) {
            // Any failed lookup counts as not special.
            return flag;
        }
    }

    private static boolean isExactMatch(int pupId, int type) {
        boolean flag = false;
        if ((type == 2) && (pupId == 2)) {
            flag = true;
        }
        return flag;
    }

    /**
     * The bundle is loaded into the secondary view before it is removed from the session.
     */
    private void routeWithLocation(int[] input, PupBundle bundle) {
        this.secondaryQueue.loadBundle(bundle);
        this.session.removeEntity(bundle);
    }

    private void resetSecondary() {
        this.secondaryQueue.clear();
        this.session.enterMain();
    }

    /**
     * All fields stay null here, so only the static methods work on such an instance.
     */
    public SegmentRouter() {
    }

    /**
     * Stored layout is an int sequence, a boolean flag, then an int length and the primary bytes.
     * Secondary and tertiary each follow as a presence boolean, then length and bytes; a single
     * byte segment index ends it. Any exception returns false.
     */
    public static boolean readSegment(PacketBuffer in, PacketSegment seg) {
        boolean ok = false;
        in.reset();
        ByteBuf buf = null;
        try {
            buf = PoolRegistry.acquireBuffer();
            int len = in.readInt();
            seg.sequence = len;
            boolean replace = in.readBoolean();
            seg.flagD = replace;
            // The second int is the primary packet's byte length.
            byte[] data = new byte[len = in.readInt()];
            in.readBytes(data, 0, data.length);
            buf.setBytes(data);
            PUPRawPacket primary = PUPRawPacket.make(buf, len);
            buf.reset();
            PUPRawPacket secondary = null;
            replace = in.readBoolean();
            if (replace) {
                len = in.readInt();
                data = new byte[len];
                in.readBytes(data, 0, data.length);
                buf.setBytes(data);
                secondary = PUPRawPacket.make(buf, len);
            }
            PUPRawPacket segType = null;
            replace = in.readBoolean();
            if (replace) {
                len = in.readInt();
                data = new byte[len];
                in.readBytes(data, 0, len);
                buf.setBytes(data);
                segType = PUPRawPacket.make(buf, len);
            }
            len = in.readByte();
            seg.segmentIndex = len;
            // Packets are set last, so a failed read changes sequence and flagD but keeps the old
            // packets.
            seg.setPackets(primary, secondary, segType);
            ok = true;

        } catch (Exception ex) {
        } finally {
            PoolRegistry.releaseBuffer(buf);
        }
        return ok;
    }

    /**
     * Same layout as readSegment without the leading sequence and flag or the trailing index. An
     * int count follows, then that many length-prefixed sub-packets. Any exception yields null.
     */
    public static PupBundle readBundle(PacketBuffer in) {
        PupBundle result = null;
        in.reset();
        ByteBuf buf = null;
        try {
            buf = PoolRegistry.acquireBuffer();
            int len = in.readInt();
            byte[] data = new byte[len];
            in.readBytes(data, 0, data.length);
            buf.setBytes(data);
            PUPRawPacket primary = PUPRawPacket.make(buf, len);
            buf.reset();
            PUPRawPacket second = null;
            boolean secondFlag = in.readBoolean();
            if (secondFlag) {
                len = in.readInt();
                data = new byte[len];
                in.readBytes(data, 0, data.length);
                buf.setBytes(data);
                second = PUPRawPacket.make(buf, len);
            }
            PUPRawPacket third = null;
            boolean thirdFlag = in.readBoolean();
            if (thirdFlag) {
                len = in.readInt();
                data = new byte[len];
                in.readBytes(data, 0, len);
                buf.setBytes(data);
                third = PUPRawPacket.make(buf, len);
            }
            // The bundle's concrete class is chosen from the primary packet.
            result = ClientUtils.createPacket(primary);
            if (secondFlag) {
                result.secondaryPacket = second;
            }
            if (thirdFlag) {
                result.tertiaryPacket = third;
            }

            len = in.readInt();
            // Storage is sized from the count before the loop writes into it by index.
            result.allocatePackets(len);
            for (int i = 0; i < len; i++) {
                int cmdLen = in.readInt();
                byte[] cmdData = new byte[cmdLen];
                in.readBytes(cmdData, 0, cmdData.length);
                buf.setBytes(cmdData);
                PUPRawPacket pkt = PUPRawPacket.make(buf, cmdLen);
                result.getPackets()[i] = pkt;
                buf.reset();
            }
        } catch (Exception ex) {
            result = null;
        } finally {
            PoolRegistry.releaseBuffer(buf);
        }
        return result;
    }

    /**
     * Returns the bytes written, or 0 when the payload exceeds 25600 and nothing is written. The
     * field order must match readPayload.
     */
    public static int writePayload(PacketBuffer out, PayloadPacket payload) {
        int written = 0;
        out.reset();
        // Payloads above this size are not written
        if (payload.getSize() <= 25600) {
            out.writeShort(payload.sequence);
            out.writeByte((byte) payload.type);
            out.writeByte((byte) payload.payloadType);
            out.writeShort(payload.payloadLength);
            // Basic kinds carry two extra shorts and two booleans; readPayload branches on the
            // same test, so both sides must agree.
            if (PayloadPacket.isBasicKind(payload.payloadType)) {
                out.writeShort(payload.detailX);
                out.writeShort(payload.detailY);
                out.writeBoolean(payload.hasTrailer);
                out.writeBoolean(payload.hasPadding);
            }
            out.writeBytes(payload.payload, 0, payload.payload.length);
            written = out.getWriteOffset();
        }
        return written;
    }

    /**
     * Always returns true. The payload array is sized from the payloadLength just read.
     */
    public static boolean readPayload(PacketBuffer in, PayloadPacket target) {
        in.reset();
        target.sequence = in.readShort();
        target.type = in.readByte();
        target.payloadType = in.readByte();
        target.payloadLength = in.readShort();
        if (PayloadPacket.isBasicKind(target.payloadType)) {
            target.detailX = in.readShort();
            target.detailY = in.readShort();
            target.hasTrailer = in.readBoolean();
            target.hasPadding = in.readBoolean();
        }
        byte[] data = new byte[target.payloadLength];
        in.readBytes(data, 0, data.length);
        target.payload = data;
        return true;
    }

}

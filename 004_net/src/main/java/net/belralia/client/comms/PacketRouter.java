package net.belralia.client.comms;

import net.belralia.client.ByteBuffer;
import net.belralia.client.ClientUtils;
import net.belralia.client.ObjectPool;
import net.belralia.client.PacketBundle;
import net.belralia.client.PupSegment;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

/**
 * Handles packet buffering, handle to internal packet entries
 * and selected functions required by the binary protocol.
 */
public class PacketRouter {
    private CommsConnection listener;
    private ObjectPool incoming;
    private ObjectPool outgoing;
    /** Used to rebuild a fragmented packet from its parts. */
    private PayloadPacket partialPacket;
    private volatile int incomingState;
    private volatile int previousIncomingState;
    private final static int STATE_NONE     = 0;
    private final static int STATE_SERVER   = 1;
    private final static int STATE_CLIENT   = 2;

    /**
     * Initializes this instance.
     * @param listener The callback object to use.
     */
    public PacketRouter(CommsConnection listener) {
        this.listener = listener;
        incoming            = new ObjectPool(2);
        outgoing            = new ObjectPool(2);
        previousIncomingState     = STATE_NONE;
        incomingState       = STATE_NONE;
    }

    /**
     * Reclaims resources attached to this instance.
     */
    public final synchronized void reset() {
        incoming.clear();
        outgoing.clear();
        partialPacket = null;
        previousIncomingState = STATE_NONE;
        incomingState = STATE_NONE;
    }

    /**
     * Routes a payload packet to its destination. Some packets will be ignored or reassembled
     * depending on the options set in the payload header.
     * @param packet The PUP-X Payload Packet.
     */
    public final synchronized void handleFragment(PayloadPacket packet) throws BufferException {
        if (!packet.isCompact) {
            // Non-compact packets are routed directly.
            routePacket(packet);
        } else if (packet.base == 0 && packet.start == 1) {
            // A group of one fragment is complete.
            routePacket(packet);
        } else {
            if (partialPacket == null) {
                // Reassembly only starts with the first fragment.
                if (packet.base == 0) {
                    partialPacket = packet;
                }
            } else {
                // Fragments must arrive in order and match the ID of the packet being rebuilt.
                if (packet.packetId != partialPacket.packetId) {
                    if (packet.base == 0) {
                        partialPacket = packet;
                    }
                } else {
                    if (packet.base == (partialPacket.base + 1) ) {
                        packet.start = partialPacket.start;
                        packet.glyphWidth = partialPacket.glyphWidth;
                        packet.glyphHeight = partialPacket.glyphHeight;
                        packet.bold = partialPacket.bold;
                        packet.italic = partialPacket.italic;
                        packet.mode = partialPacket.mode;
                        packet.length += partialPacket.length;
                        byte[] buffer = new byte[partialPacket.data.length + packet.data.length];
                        // Put the earlier fragments' data in front of the new data.
                        System.arraycopy(partialPacket.data, 0, buffer, 0, partialPacket.data.length);
                        System.arraycopy(packet.data, 0, buffer, partialPacket.data.length, packet.data.length);
                        packet.data = buffer;
                        // The last fragment completes the packet, so route it.
                        if (packet.base == (partialPacket.start - 1)) {
                            routePacket(packet);
                        } else {
                            partialPacket = packet;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a new incoming segment built from the given packet.
     *
     * @param primary The primary frame.
     */
    public final synchronized void queueIncoming(PUPRawPacket primary) {
        if (!incoming.isFull()) {
            PupSegment segment = new PupSegment(primary);
            incoming.push(primary.packetId, segment);
            previousIncomingState = incomingState;
            incomingState = STATE_SERVER;
        }
    }

    /**
     * Assigns a primary frame to the current segment or bundle.
     *
     * @param packet The new packet.
     */
    public final synchronized void setPrimaryPacket(PUPRawPacket packet) {
        switch (this.incomingState) {
            case STATE_SERVER: {
                PupSegment segment = (PupSegment) incoming.peekObject();
                if (segment != null) {
                    segment.rawPacket = packet;
                }
                break;
            }
            case STATE_CLIENT: {
                PacketBundle bundle = (PacketBundle) outgoing.peekObject();
                if (bundle != null) {
                    bundle.rawPacket = packet;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Assigns a secondary frame to the current segment or bundle.
     *
     * @param packet The new packet.
     */
    public final synchronized void setSecondaryPacket(PUPRawPacket packet) {
        switch (this.incomingState) {
            case STATE_SERVER: {
                PupSegment segment = (PupSegment) incoming.peekObject();
                if (segment != null) {
                    segment.altRawPacket = packet;
                }
                break;
            }
            case STATE_CLIENT: {
                PacketBundle bundle = (PacketBundle) outgoing.peekObject();
                if (bundle != null) {
                    bundle.altRawPacket = packet;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Finalizes a segment in the pool and passes it to the listener.
     *
     * @param slot The index of the segment to finalize.
     * @param count The value stored on the segment.
     */
    public final synchronized void resolveIncoming(int slot, int count) {
        PupSegment entry = (PupSegment) incoming.popObject();
        PupSegment found = null;
        while (entry != null) {
            if (entry.index == slot) {
                found = entry;
                break;
            }
            entry = (PupSegment) incoming.popObject();
        }
        if (found != null) {
            found.count = count;
            previousIncomingState = incomingState;
            incomingState = STATE_NONE;
            listener.notifyEvent(found);
        }
    }

    /**
     * Adds a new outgoing bundle built from the given packet.
     *
     * @param packet The message.
     */
    public final synchronized void queueOutgoing(PUPRawPacket packet) throws BufferException {
        if (!outgoing.isFull()) {
            PacketBundle bundle = ClientUtils.fromRawPacket(packet);
            if (bundle != null) {
                outgoing.push(packet.packetId, bundle);
                previousIncomingState = incomingState;
                incomingState = STATE_CLIENT;
            }
        }
    }

    /**
     * Adds a packet to the current outgoing bundle.
     *
     * @param packet The new packet.
     */
    public final synchronized void dispatchOutgoing(PUPRawPacket packet) {
        PacketBundle bundle = (PacketBundle) outgoing.peekObject();
        if (bundle != null) {
            bundle.addPacket(packet);
        }
    }

    /**
     * Finalizes an entry in the outgoing pool and passes it to the listener.
     *
     * @param slot The index of the entry to finalize.
     */
    public final synchronized void resolveOutgoing(int slot) {
        PacketBundle entry = (PacketBundle) outgoing.popObject();
        PacketBundle found = null;
        while (entry != null) {
            if (entry.index == slot) {
                found = entry;
                break;
            }
            entry = (PacketBundle) outgoing.popObject();
        }
        if (found != null) {
            int tmp = previousIncomingState;
            previousIncomingState = incomingState;
            incomingState = tmp;
            listener.notifyMessage(found);
        }
    }

//  ##########################
//          PRIVATE METHODS
//  ##########################

    /**
     * Delivers a complete payload packet to the listener according to its mode.
     * @param packet The PUP-X Payload Packet.
     */
    private synchronized void routePacket(PayloadPacket packet) throws BufferException {
        partialPacket = null;
        if (packet.mode == 0 || packet.mode == 1 || packet.mode == 2) {
            listener.notifyHeader(packet);
        } else if (packet.mode == 3 || packet.mode == 4) {
            listener.notifyAltPacket(packet);
        } else if (packet.mode == 9) {
            sendRaw(packet);
        } else if (packet.mode >= 5 && packet.mode <= 8) {
            listener.notifyPacket(packet);
        } else {
            throw new BufferException(-226);
        }
    }

    /**
     * Decodes the packet data and delivers it to the listener.
     * @param packet The PUP-X Payload Packet.
     */
    private synchronized void sendRaw(PayloadPacket packet) {
        byte[] data = ClientUtils.gunzip(packet.data);
        if (data != null) {
            listener.receiveRaw(data, data.length);
        }
    }

//  ########################################################################################################
//      Utility methods
//  ########################################################################################################

    public PacketRouter() {};

    /**
     * Reads a stored segment from the buffer.
     * @return true if the segment was read completely.
     */
    public static boolean readIncoming(ByteBuffer buffer, PupSegment segment) {
        boolean status     = false;
        buffer.reset();
        ByteBuf buf  = null;
        try {
            buf     = CacheManager.getByteBuf();
            segment.slot   = buffer.readInt();
            segment.flagged  = buffer.readBoolean();
            int len;
            byte[] raw = new byte[len=buffer.readInt()];
            buffer.readBytes(raw, 0, raw.length);
            buf.setData(raw);
            PUPRawPacket raw1 = PUPRawPacket.make(buf, len);
            buf.reset();
            PUPRawPacket raw2 = null;
            boolean has_2 = buffer.readBoolean();
            if (has_2) {
                raw = new byte[len = buffer.readInt()];
                buffer.readBytes(raw, 0, raw.length);
                buf.setData(raw);
                raw2 = PUPRawPacket.make(buf, len);
            }
            PUPRawPacket raw3 = null;
            boolean has_3 = buffer.readBoolean();
            if (has_3) {
                raw = new byte[len=buffer.readInt()];
                buffer.readBytes(raw, 0, len);
                buf.setData(raw);
                raw3 = PUPRawPacket.make(buf, len);
            }
            segment.count = buffer.readByte();
            segment.setPackets(raw1, raw2, raw3);
            status = true;
        } catch (Exception ex) {
        } finally {
            CacheManager.setByteBuf(buf);
        }
        return status;
    }

    /**
     * Reads a stored outgoing bundle from the buffer.
     * @return The bundle, or null if none could be built.
     */
    public static PacketBundle readOutgoing(ByteBuffer buffer) {
        PacketBundle packet = null;
        buffer.reset();
        ByteBuf buf  = null;
        try {
            buf     = CacheManager.getByteBuf();
            int len;
            byte[] raw = new byte[len=buffer.readInt()];
            buffer.readBytes(raw, 0, raw.length);
            buf.setData(raw);
            PUPRawPacket raw1 = PUPRawPacket.make(buf, len);
            buf.reset();
            PUPRawPacket raw2 = null;
            boolean has_2 = buffer.readBoolean();
            if (has_2) {
                raw = new byte[len = buffer.readInt()];
                buffer.readBytes(raw, 0, raw.length);
                buf.setData(raw);
                raw2 = PUPRawPacket.make(buf, len);
            }
            PUPRawPacket raw3 = null;
            boolean has_3 = buffer.readBoolean();
            if (has_3) {
                raw = new byte[len=buffer.readInt()];
                buffer.readBytes(raw, 0, len);
                buf.setData(raw);
                raw3 = PUPRawPacket.make(buf, len);
            }

            packet = ClientUtils.fromRawPacket(raw1);

            if (has_2) {
                packet.rawPacket = raw2;
            }
            if (has_3) {
                packet.altRawPacket = raw3;
            }

            int count = buffer.readInt();
            packet.allocate( count );
            for (int i=0; i<count; i++) {
                raw = new byte[len=buffer.readInt()];
                buffer.readBytes(raw, 0, raw.length);
                buf.setData(raw);
                packet.getPackets()[i] = PUPRawPacket.make(buf, len);
                buf.reset();
            }
        } catch (Exception ex) {
        } finally {
            CacheManager.setByteBuf(buf);
        }
        return packet;
    }

    /**
     * Writes a payload packet to the buffer.
     * @return The write position after writing, or 0 if the packet is too large.
     */
    public static int writePacket(ByteBuffer buffer, PayloadPacket packet) {
        int status  = 0;
        buffer.reset();
        long bits = packet.bitLength();
        if (bits <= (100 << 8) ) {
            buffer.writeShort(packet.packetId);
            buffer.writeByte((byte) packet.packetType);
            buffer.writeByte((byte) packet.mode);
            buffer.writeShort(packet.length);
            if (PayloadPacket.isCompactMode(packet.mode) ) {
                buffer.writeShort(packet.glyphWidth);
                buffer.writeShort(packet.glyphHeight);
                buffer.writeBoolean(packet.bold);
                buffer.writeBoolean(packet.italic);
            }
            buffer.writeBytes(packet.data, 0, packet.data.length);
            status = buffer.getWritePos();
        }
        return status;
    }

    /**
     * Reads a payload packet from the buffer.
     * @return Always true.
     */
    public static boolean readPacketHeader(ByteBuffer buffer, PayloadPacket packet) {
        buffer.reset();
        packet.packetId  = buffer.readShort();
        packet.packetType = buffer.readByte();
        packet.mode = buffer.readByte();
        packet.length = buffer.readShort();
        if (PayloadPacket.isCompactMode(packet.mode)) {
            packet.glyphWidth  = buffer.readShort();
            packet.glyphHeight = buffer.readShort();
            packet.bold  = buffer.readBoolean();
            packet.italic = buffer.readBoolean();
        }
        byte[] data = new byte[packet.length];
        buffer.readBytes(data, 0, data.length);
        packet.data = data;
        return true;
    }
}

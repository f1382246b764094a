package net.belralia.client.comms;

import net.belralia.client.PacketBundle;
import net.belralia.client.PupSegment;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.BufferException;

/**
 * Defines a group of callbacks for network events.
 */
public interface PacketListener {

    /**
     * Invoked when the connection has been established.
     */
    void onConnected();

    /**
     * @param slot  The slot concerned.
     * @param mark The new flag value.
     */
    void onFlagChanged(int slot, boolean mark);

    /**
     * Invoked with session information.
     */
    void onSessionInfo(int userID,
                           int sequenceNumber,
                           long timeStamp,
                           int byteCount,
                           byte width,
                           int height,
                           String display);

    /**
     * Takes no arguments, so an implementation cannot tell from the call alone what timed out.
     */
    void onTimeout();

    /**
     * Carries no reason for the close; any state about the connection must be kept by the
     * implementation.
     */
    void onClose();

    /**
     * @param requestUID The received code.
     */
    void onCodeReceived(int requestUID);

    /**
     * Both values are plain ints; the parameter names are all that tells them apart, so argument
     * order must be kept.
     */
    void onPairReceived(int delay, int sequenceID);

    /**
     * @param connectionID    The connection ID.
     * @param caption  The received string.
     */
    void onStringReceived(int connectionID, String caption);

    /**
     * Invoked with a finalized incoming segment.
     * @param entry The PUP Segment.
     */
    void onIncomingResolved(PupSegment entry);

    /**
     * @param packet The PUP X Packet.
     */
    void onPacketRouted(PayloadPacket packet);

    /**
     * @param packet The PUP X Packet.
     */
    void onRawPacket(PayloadPacket packet);

    /**
     * @param packet The PUP X Packet.
     */
    void onPacketReceived(PayloadPacket packet);

    /**
     * Invoked with a finalized outgoing bundle.
     * @param bundle The PUP segment bundle.
     */
    void onOutgoingResolved(PacketBundle bundle);

    /**
     * @param code The response code.
     */
    void onCodeAck(int code);

    /**
     * Neither this nor onReady carries data, so the implementation must track any state it needs
     * across them.
     */
    void onIdle();

    void onReady();

    /**
     * @param packet The packet.
     */
    void onPacketArrived(PUPRawPacket packet);

    /**
     * @param packet The packet.
     */
    void onMessage(DictionaryPacket packet);

    /**
     * Invoked when an OutOfMemoryError has occurred.
     * @param error The memory error.
     */
    void onOutOfMemory(OutOfMemoryError error);

    /**
     * Invoked when a buffer error has occurred.
     * @param error The buffer exception.
     */
    void onProtocolError(BufferException error);

    /**
     * Invoked when an exception has occurred.
     * @param error The exception.
     */
    void onException(Exception error);
}

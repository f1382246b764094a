/*
 * Declares the callbacks a listener implements to receive client events: connection and lifecycle
 * changes (connected, reset, started, idle, jump, quit, timeout), flag, code-value and text
 * events, session position updates, PUP data, ack and control segments, primary and multi-packet
 * messages, raw packets and notices. Failures arrive through three separate methods, so memory
 * exhaustion, protocol errors and other exceptions can be handled apart.
 */
package net.belralia.client.comms;

import net.belralia.client.MultiPacketMessage;
import net.belralia.client.PrimaryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupNotice;
import net.belralia.client.comms.protocol.pup.PupSegment;
import net.belralia.shared.ProtocolException;

public interface ClientListener {
    public void onConnected();

    public void onFlagChanged(int flag, boolean state);

    public void onSessionUpdate(int latitude, int longitude, int altitude, int speed, long timestamp, int sessionId);

    public void onReset();

    public void onStarted();

    public void onIdle(int count);

    public void onCodeValue(int code, int value);

    public void onTextEvent(int event, String text);

    public void onPrimaryPacket(PrimaryPacket packet);

    public void onDataSegment(PupSegment segment);

    public void onAckSegment(PupSegment segment);

    public void onControlSegment(PupSegment segment);

    public void onMultiPacket(MultiPacketMessage message);

    public void onJumpTo(int linkId);

    public void onQuit();

    public void onTimeout();

    public void onRawPacket(PUPRawPacket packet);

    public void onNotice(PupNotice notice);

    public void onOutOfMemory(OutOfMemoryError error);

    public void onProtocolError(ProtocolException protocolException);

    public void onException(Exception exception);
}

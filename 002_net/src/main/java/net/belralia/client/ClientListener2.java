/*
 * Declares the callbacks through which a listener receives connection state, session details,
 * status, close and acknowledgement codes, text messages, completed requests, tile image packets,
 * decoded responses, raw packets and notices. Errors arrive through three separate callbacks, so
 * memory exhaustion, BitReadException protocol failures and any other exception can each be
 * handled on its own.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.IntArrayPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.TileImagePacket;
import net.belralia.shared.BitReadException;

public interface ClientListener2 {
	void setConnected(boolean connected);
	void onSessionInfo(int version, int sessionId, int mode, int playerId, int tick,
	                   long timestamp, int capacity);
	void onStatus(int statusCode);
	void onClose(int code);
	void onAcknowledge(int tick, int reason);
	void onMessage(int messageId, String text);
	void onRequestComplete(CompositePacket packet);
	void onMessageReceived(TileImagePacket packet);
	void onRawMessage(TileImagePacket packet);
	void onResponseReceived(BaseResponse response);
	void onMode(int mode);
	void onReset();
	void onFinish();
	void onPacket(PUPRawPacket packet);
	void onNotice(IntArrayPacket notice);
	void onOutOfMemory(OutOfMemoryError exception);
	void onProtocolError(BitReadException exception);
	void onError(Exception exception);
}

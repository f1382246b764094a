package net.belralia.client.comms;

import net.belralia.client.PacketSegment;
import net.belralia.client.PupBundle;
import net.belralia.client.comms.protocol.pup.AdvertPlaylistPacket;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ProtocolException;

/**
 * Callbacks made by CommsSession. Packet callbacks run inside the session's synchronized receive
 * methods, so the session lock is held while they execute.
 */
public interface CommsListener {
  void onStart();

  void onFlag(int flagId, boolean value);

  /**
   * message is the first tag of the type 9 packet, or null when the packet carries none.
   */
  void onRecord(int status, int cacheId, long stamp, int code, byte flags, int version, String message);

  void onState(boolean flag, boolean secondFlag, boolean thirdFlag, int errCode);

  void onReady();

  /**
   * @param statusMsg String - Trimmed text of the packet, or null if it carries none.
   */
  void onMessage(int statusCode, String statusMsg);

  void onAttach(PacketSegment segment);

  void onDataPacket(PayloadPacket packet);

  void onStatusPacket(PayloadPacket packet);

  void onAlertPacket(PayloadPacket packet);

  void onNotice(PupBundle notice);

  void onCode(int errCode);

  /**
   * Unlike most callbacks, this one is also made when the session is not running.
   */
  void onIdle();

  void onLocationRequest();

  void onClose();

  void onRawPacket(PUPRawPacket packet);

  void onSequencePacket(DictionaryPacket packet);

  void onErrorPacket(AdvertPlaylistPacket packet);

  /**
   * Called when the client runs out of memory during network processing.
   * @param exc OutOfMemoryError - Source error that triggered this notification.
   */
  void onOutOfMemory(OutOfMemoryError exc);

  /**
   * Called when a protocol error occurs during network processing.
   * @param exc ProtocolException - Protocol error that triggered this notification.
   */
  void onProtocolError(ProtocolException exc);

  /**
   * Called when a general exception occurs during network processing.
   * @param exc Exception - Exception instance that triggered this notification.
   */
  void onException(Exception exc);
}

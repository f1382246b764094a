/*
 * Callbacks for a transfer: start, handshake with session and endpoint details, data of len bytes,
 * stop, and failure.
 */
package net.belralia.client;

import net.belralia.client.comms.CommsSession;

public interface TransferListener {
  void onStart();

  void onHandshake(
    CommsSession session,
    String host,
    int port,
    int fallbackPort,
    int priority
  );

  void onStop();

  void onData(byte[] data, int len);

  void onFail();
}

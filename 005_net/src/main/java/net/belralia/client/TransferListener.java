package net.belralia.client;

import net.belralia.client.comms.CommsSession;

public interface TransferListener {
  void onStart();

  void onHandshake(
    CommsSession session,
    String host,
    int port,
    int assetType,
    int fileSize
  );

  void onStop();

  void onData(byte[] data, int len);

  void onFail();
}

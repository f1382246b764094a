package net.belralia.client;

import net.belralia.client.comms.protocol.pup.TileImagePacket;
import net.belralia.shared.BitReadException;

public interface ClientListener {
  void onCode(int flag);
  void onNotice(int value,String name);
  void onOpen( );
  void onClose( );
  void onRaw(TileImagePacket packet);
  void onRawReply(TileImagePacket packet);
  void onEvent(BaseResponse resp);
  void onStat(int sessions);
  void onCount(int time);
  void onIdle( );
  void onDelta(int packets);
  void onReset();
  void onSetting(int lag);
  void onTime(long drift);
  void onTick();
  void onFlush();
  void onRefresh();
  void onHide();
  void onShow();
  void onJoin( );
  void onLeave();
  void onLoad();
  void onUnload();
  void onSave();
  void onFault(BitReadException bre);
  void onException(Exception ex);
  void onFinish();
}

/*
 * Declares the callbacks a client component reports to: two count queries the listener answers,
 * then notifications for errors, lifecycle steps such as start, pause and stop, game values like
 * score, health and level, packet headers, cached views, positions, and numeric codes with
 * optional text.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PupHeader;
import net.belralia.shared.ClientException;

public interface ClientListener {
    public int getCountA();
    public int getCountB();
    public void onException(Exception e);
    public void onError(ClientException e);
    public void onTime(long now);
    public void onScore(int newScore);
    public void onHealth(int health);
    public void onLevel(int level);
    public void onState(int state);
    public void onStart();
    public void onEnd();
    public void onStop();
    public void onPause();
    public void onResume();
    public void onPacket(PupHeader header);
    public void onPacketReply(PupHeader header);
    public void onHide();
    public void onShow();
    public void onLoad();
    public void onSave();
    public void onReset();
    public void onUpdate();
    public void onRefresh();
    public void onTick();
    public void onFinish();
    public void onView(CachedPacket packet);
    public void onPosition(int x, int y);
    public void onCode(int code);
    public void onCodeText(int code, String msg);
}

/*
 * Callback contract through which page, item, message and entry events reach a controller;
 * NavigationController implements it by queuing page targets for its worker thread or forwarding
 * calls to its connection and dispatcher.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.BufferException;

public interface NavigationListener {

    void showPage(int status, int type) throws BufferException;

    void selectItem(int index);

    void refresh();

    void setBusy(boolean busy);

    void handleMessage(PayloadPacket msg);

    void sendMessage(PayloadPacket msg);

    void handleEvent(PacketBundle event);

    void removeEntry(int entry);

    void loadEntry(int entry);

    void setEntryState(int entry, boolean syncFlag);

    void deleteEntry(int code);

    void start();

    void stop();

    void pause();

    void resume();

    void close();

    void onFailure(BufferException e);

    void onException(Exception e);

    void onOutOfMemory(OutOfMemoryError e);

    /**
     * NavigationController answers these two with its connection's panel width and height.
     */
    int getPendingCount();

    int getActiveCount();

}

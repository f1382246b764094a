/*
 * Callback interface through which CommsManager and its helpers report connection changes, decoded
 * server packets, status values and errors to the client. Packet callbacks fire only while the
 * manager is ACTIVE. onDisconnect, onConnectionChanged and the error callbacks are passed on in
 * other states too.
 */
package net.belralia.client.comms;

import net.belralia.client.InventoryList;
import net.belralia.client.PacketGroup;
import net.belralia.client.comms.protocol.pup.CachedPacket;
import net.belralia.client.comms.protocol.pup.CachedRawPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ClientException;

public interface CommsListener
{

    void onConnectionChanged(boolean flag);

    void onStatusUpdate(int i, int j, int k, int l, int i1, long l1, int j1);

    void onCode(int i);

    void onStart();

    void onStop();

    void onRemoteValue(int i);

    void onPairValue(int i, int j);

    void onNamed(int i, String s);

    void onInventory(InventoryList inventoryList);

    void onPacket(PUPRawPacket packet);

    void onRawPacket(CachedRawPacket packet);

    /**
     * Also reached from the Transmitter thread, so this and onException may run on a different
     * thread from the packet callbacks.
     */
    void onOutOfMemory(OutOfMemoryError error);

    void onClientError(ClientException exception);

    void onException(Exception exception);

    void onGroup(PacketGroup group);

    void onCachedReply(CachedPacket packet);

    void onCachedBlock(CachedPacket packet);

    void onCachedEntry(CachedPacket packet);

    void onLevel(int i);

    void onDisconnect();

    void onReady();
}

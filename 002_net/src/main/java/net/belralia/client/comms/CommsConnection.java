/*
 * Contract for a transport: configure it with session, host, port and thread priority, open it,
 * send bytes, then close or shut it down.
 */
package net.belralia.client.comms;

import net.belralia.client.ServerConnection;

public interface CommsConnection {
    public void configure(ServerConnection session, String host, int port, int priority);
    public void open();
    public void send(byte[] data, int length);
    public void close2();
    public void shutdown();
}

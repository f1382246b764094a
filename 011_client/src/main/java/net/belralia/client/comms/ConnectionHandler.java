/*
 * Transport contract: connect a ClientSession to a host and port with options, write bytes with a
 * length, open, close, disconnect.
 */
package net.belralia.client.comms;

public interface ConnectionHandler {
    public void connect(ClientSession sessionHandler, String hostName, int port, int proxyType, int authMode, boolean esn);
    public void disconnect();
    public void writeBytes(byte[] bytes, int length);
    public void open();
    public void close();
}

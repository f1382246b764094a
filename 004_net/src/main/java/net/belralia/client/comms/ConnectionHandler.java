package net.belralia.client.comms;

/**
 * Defines a connection through which data is sent.
 *
 * @see CommsConnection
 */
public interface ConnectionHandler {
    void connect(CommsConnection proxis, String host, int port, int socketTimeout, int flags);

    void disconnect();

    /**
     * Transmitter always passes the whole array, so length equals data.length.
     */
    void receiveBytes(byte[] data, int length);

    void flush();

    void shutdown();
}

package net.belralia.client;

import net.belralia.client.comms.CommsHandler;

/**
 * Receives the stages of a transfer: start, connection details, each block of data with its valid
 * length, finish and stop.
 */
public interface TransferListener {

	void onStart();

	void onConnect(CommsHandler host, String address, int port, int timeout, int retries);

	void onStop();

	void onData(byte[] data, int length);

	void onFinish();

}

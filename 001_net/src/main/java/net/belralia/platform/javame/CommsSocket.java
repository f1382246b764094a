/*
 * Keeps one socket connection to host:port open for a comms handler on a background thread, and
 * tries the alternative port once if opening fails. onConnect stores the settings and must come
 * first; onStop starts the worker thread in the connecting state. run opens the socket, then keeps
 * reading bytes into a shared buffer and hands them to the handler, while onData writes outgoing
 * bytes. Errors pass through reportFailure, which closes everything and tells the handler, except
 * for code -206. The volatile state and stopRequested fields are shared between the worker and its
 * callers.
 */
package net.belralia.platform.javame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import net.belralia.client.TransferListener;
import net.belralia.client.comms.CommsHandler;
import net.belralia.shared.ClientException;

public class CommsSocket implements Runnable, TransferListener {
	private CommsHandler handler;

	private String url;

	private static final int STATE_IDLE = 0;

	private static final int STATE_STOPPING = 1;

	private static final int STATE_CONNECTING = 2;

	private static final int STATE_CONNECTED = 3;

	private volatile int state;

	private volatile boolean stopRequested;

	private SocketConnection connection;

	private InputStream input;

	private OutputStream output;

	private Thread thread;

	private int priority;

	private String host;

	private int port;

	private int altPort;

	private boolean useAltPort;

	private byte[] buffer;

	/**
	 * Leaves stopRequested true and the state idle, so nothing runs until onStop starts the
	 * thread.
	 */
	public final void onConnect(CommsHandler commsHandler, String host,
			int port, int altPort, int threadPriority) {
		this.handler = commsHandler;
		this.host = host;
		this.port = port;
		this.altPort = altPort;
		buildUrl(port);
		stopRequested = true;
		state = STATE_IDLE;
		priority = threadPriority;
		useAltPort = false;

		// Connected reads never take more than this length, so each onDataReceived call gets at
		// most 2144 bytes.
		buffer = new byte[2144];
	}

	private void buildUrl(final int portNumber) {
		url = new StringBuffer("socket://").append(host).append(":")
				.append(portNumber).toString();
	}

	private boolean isConnected() {
		return state == STATE_CONNECTED;
	}

	public final synchronized void onStart() {
		shutdown();
	}

	/**
	 * Clears stopRequested before starting the thread; otherwise run's loop would exit at once.
	 */
	public final void onStop() {
		if (!isConnected()) {
			stopRequested = false;
			useAltPort = false;
			state = STATE_CONNECTING;

			thread = new Thread(this, "CommsThread");

			thread.setPriority(priority);
			thread.start();
		}
	}

	public void run() {
		// Ends once shutdown sets stopRequested or the handler reports that it has stopped.
		while (!(stopRequested || handler.isStopped())) {
			switch (state) {
			case STATE_IDLE:
			case STATE_STOPPING:
				Thread.yield();
				break;

			case STATE_CONNECTING:

				try {
					handler.onConnecting();

					connection = (SocketConnection) Connector.open(url,
							Connector.READ_WRITE, true);
					connection.setSocketOption(SocketConnection.RCVBUF, 8192);

					output = ((OutputConnection) connection).openOutputStream();
					input = ((InputConnection) connection).openInputStream();

					state = STATE_CONNECTED;
					handler.onConnected(useAltPort ? altPort : port, useAltPort);
				} catch (SecurityException securityException) {
					reportError(-208);
				} catch (Exception e) {
					// Retry once on the alternative port before giving up
					if (useAltPort) {
						reportError(-201);
					} else {
						// The state stays CONNECTING, so the next pass of the loop retries on
						// altPort; a second failure there reports -201.
						buildUrl(altPort);
						useAltPort = true;
					}
				}

				Thread.yield();

				break;

			case STATE_CONNECTED:
				try {
					int bytesRead;
					final int available = input.available();

					// Takes whatever is already buffered, capped at the buffer length (5000
					// available gives 2144). When nothing is buffered, it blocks for a single byte
					// so the loop waits on the socket instead of spinning.
					if (available > 0) {
						bytesRead = input.read(buffer, 0, Math.min(available,
								buffer.length));
					} else {
						bytesRead = input.read(buffer, 0, 1);
					}

					if (bytesRead == -1) {
						// EOS
						throw new ClientException(-205);
					}

					// The same buffer is overwritten by the next read.
					handler.onDataReceived(buffer,
							bytesRead);
				} catch (IOException e) {
					// A socket closed from within shutdown() reports the
					// ignored code -206
					if (stopRequested) {
						reportError(-206);
					} else {
						reportError(-203);
					}
				} catch (OutOfMemoryError error) {
					handler.onOutOfMemory(error);
				} catch (ClientException e) {
					reportFailure(e);
				} catch (Exception e) {
					reportError(-206);
				}

				break;
			}
		}
	}

	public final synchronized void onFinish() {
		if (isConnected()) {
			shutdown();
		}
	}

	/**
	 * Writes are dropped silently when no socket is open; a failed write reports -202, which
	 * closes the connection.
	 */
	public final synchronized void onData(byte[] bytes, int length) {
		if (connection == null) {
			return;
		}

		if (!isConnected()) {
			return;
		}

		try {
			output.write(bytes, 0, length);
			output.flush();
		} catch (Exception e) {
			reportError(-202);
		}
	}

	private void reportError(final int errorCode) {
		reportFailure(new ClientException(errorCode));
	}

	private void reportFailure(final ClientException e) {
		// Errors with code -206 are silently dropped
		if ((!handler.isStopped())
				&& (e.getCode() != -206)) {
			// Closes the socket before onError, so the handler is told only after the connection
			// is down.
			shutdown();
			handler.onError(e);
		}
	}

	private void shutdown() {
		// Set before closing, so a read that fails because of this close reports -206, which
		// reportFailure ignores. Each stream is nulled even when its close throws.
		stopRequested = true;
		state = STATE_STOPPING;

		try {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					// Not interested.
				} finally {
					output = null;
				}
			}

			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// Not interested.
				} finally {
					input = null;
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
					// Not interested.
				} finally {
					connection = null;
				}
			}
		} catch (Exception e) {
			// Not interested.
		}

		if (thread != null) {
			try {
				thread.interrupt();
			} catch (Exception e) {
				// Not interested.
			}
		}

		thread = null;
	}
}

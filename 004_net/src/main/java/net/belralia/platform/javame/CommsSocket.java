/*
 * Runs one socket connection on its own worker thread as a small state machine. connect() only
 * stores the listener, host, ports and priority and builds the URL. A later disconnect() call
 * starts the worker in the connect state. The worker opens the socket, retrying once on the
 * fallback port, then repeatedly reads into a shared buffer and hands each chunk to the listener,
 * while receiveBytes writes outgoing data. Failures become BufferException codes sent to the
 * listener, and teardown closes the streams and connection and stops the loop through the shared
 * stopped and state fields.
 */
package net.belralia.platform.javame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import net.belralia.client.comms.CommsConnection;
import net.belralia.client.comms.ConnectionHandler;
import net.belralia.shared.BufferException;

public class CommsSocket implements Runnable, ConnectionHandler
{
	private static final int STATE_NONE        = 0;
	private static final int STATE_DISCONNECT  = 1;
	private static final int STATE_CONNECT     = 2;
	private static final int STATE_READ        = 3;
	
	private int priority;
	private int port;
	private int fallbackPort;
	private boolean useFallback;
	private Thread thread;
	private String host;
	private String url;
	/**
	 * Volatile because the worker thread reads these in its loop while other threads change them
	 * in disconnect and teardown.
	 */
	private volatile boolean stopped;
	private volatile int state;
	
	private InputStream input;
	private OutputStream output;
	private SocketConnection connection;
	private byte[] buffer;
	
	private CommsConnection listener;
	
	public CommsSocket()
	{
	}
	
	public final void connect(CommsConnection master, String host, int port, int fallback, int priority)
	{
		listener = master;
		this.host = host;
		this.port = port;
		fallbackPort = fallback;
		buildUrl(port);
		// Starts stopped, so no worker runs until disconnect() clears this and starts a thread.
		stopped = true;
		state = STATE_NONE;
		this.priority = priority;
		useFallback = false;
		
		// Reads fill at most this many bytes per loop pass.
		buffer = new byte[2144];
	}
	
	private void buildUrl(int port)
	{
		url = new StringBuffer("socket://").append(host).append(":").append(port).toString();
	}
	
	private boolean isConnected()
	{
		return (state == STATE_READ);
	}
	
	public final synchronized void flush()
	{
		teardown();
	}
	
	public final void disconnect()
	{
		// A worker is started whenever the state is anything other than STATE_READ, including
		// after a teardown.
		if (!isConnected())
		{
			stopped = false;
			useFallback = false;
			state = STATE_CONNECT;
			thread = new Thread(this, "CommsThread");
			thread.setPriority(priority);
			thread.start();
		}
	}

	public void run()
	{
		// The loop ends once teardown sets stopped or the listener reports itself closed.
		while (!stopped && !listener.isClosed())
		{
			switch (state)
			{
				case STATE_NONE:
				case STATE_DISCONNECT:
					Thread.yield(); // give up time slice
					break;
					
				case STATE_CONNECT:
					try
					{
						listener.beginHandshake();
						connection = (SocketConnection)Connector.open(url, Connector.READ_WRITE, true);
						output = connection.openOutputStream();
						input = connection.openInputStream();
						state = STATE_READ;
						// Tells the listener which port succeeded and whether the fallback was
						// needed.
						listener.notifyFlag(useFallback ? fallbackPort : port, useFallback);
					}
					catch (SecurityException e)
					{
						reportError(-208);
					}
					catch (Exception e)
					{
						// retry once on the fallback port before reporting failure
						if (useFallback)
							reportError(-201);
						else
						{
							// State stays STATE_CONNECT, so the next loop pass retries with the
							// rebuilt fallback URL; a second failure then reports -201.
							buildUrl(fallbackPort);
							useFallback = true;
						}
					}
					Thread.yield();
					break;
					
				case STATE_READ:
					try
					{
						int bytesread = 0;
						// Takes every byte available, capped at the buffer size, so 5000 available
						// bytes give a 2144-byte read. With none reported available, it reads one
						// byte, which waits for data or end of stream.
						int available = input.available();
						if (available > 0)
							bytesread = input.read(buffer, 0, Math.min(available, buffer.length));
						else
							bytesread = input.read(buffer, 0, 1);
						
						// A result of -1 means end of stream, which becomes error -205 and goes
						// through notifyError.
						if (bytesread != -1)
							listener.receive(buffer, bytesread);
						else
							throw new BufferException(-205);
					}
					catch (IOException e)
					{
						// If teardown already set stopped, the read failed because the stream was
						// closed under it, so -206 is used, which notifyError ignores.
						if (stopped)
							reportError(-206);
						else
							reportError(-203);
					}
					catch (OutOfMemoryError e)
					{
						listener.reportOutOfMemory(e);
					}
					catch (BufferException e)
					{
						notifyError(e);
					}
					catch (Exception e)
					{
						reportError(-206);
					}
					break;
			}
		}
	}
	
	public final synchronized void shutdown()
	{
		if (isConnected())
			teardown();
	}
	
	/**
	 * Synchronized with flush and shutdown so teardown cannot null the stream mid-write. Data is
	 * dropped when there is no connection or the socket is not in the read state.
	 */
	public final synchronized void receiveBytes(byte[] data, int length)
	{
		if (connection == null)
			return;
		
		if (!isConnected())
			return;
			
		try
		{
			output.write(data, 0, length);
			output.flush();
		}
		catch (Exception e)
		{
			reportError(-202);
		}
	}
	
	private void reportError(int code)
	{
		notifyError(new BufferException(code));
	}
	
	private void notifyError(BufferException error)
	{
		if (!listener.isClosed())
		{
			// Code -206 is ignored, so a read failing after a local close neither tears down again
			// nor reaches the listener.
			if (error.getCode() != -206)
			{
				teardown();
				listener.reportError(error);
			}
		}
	}

	private void teardown()
	{
		// Set before closing anything, so the run loop exits on its next check.
		stopped = true;
		state = STATE_DISCONNECT;
		
		try
		{
			// teardown all our resources
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (IOException e)
				{
				}
				finally
				{
					output = null;
				}
			}
			
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
				}
				finally
				{
					input = null;
				}
			}
			
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (IOException e)
				{
				}
				finally
				{
					connection = null;
				}
			}
		}
		catch (Exception e)
		{
		}
		
		// The worker is interrupted and its reference dropped, and the loop itself ends through
		// the stopped flag.
		if (thread != null)
		{
			try
			{
				thread.interrupt();
			}
			catch (Exception e)
			{
			}
		}
		
		thread = null;
	}
}

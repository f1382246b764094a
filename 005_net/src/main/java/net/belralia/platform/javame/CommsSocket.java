/*
 * Runs one client socket connection on a worker thread and hands every byte read to the
 * CommsSession, which also receives connection, error and out-of-memory notices. onHandshake must
 * run first: it stores the host, both ports, thread priority and read buffer, and leaves the
 * socket closed. onStop starts the worker, which tries the primary port once and then the fallback
 * port, and then keeps reading while connected. onData writes outgoing bytes, and onStart and
 * onFail close the connection. The state and stopped fields are shared between the worker and
 * these callers.
 */
package net.belralia.platform.javame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import net.belralia.client.TransferListener;
import net.belralia.client.comms.CommsSession;
import net.belralia.shared.ProtocolException;

public class CommsSocket implements Runnable, TransferListener {
	
	private CommsSession listener;
	
	private String url;
		
	/**
	 * State codes are 0 closed, 1 closing, 2 connecting and 3 connected; both fields are volatile
	 * because the worker reads them while other threads change them.
	 */
	private volatile int state;
	private volatile boolean stopped;
		
	private SocketConnection connection;
		
	private InputStream inputStream;
	
	private OutputStream outputStream;
		
	private Thread thread;
		
	private int priority;
	
	private String host;
	private int port;
	private int fallbackPort;
		
	/**
	 * Reset on each onStop, so every new start tries the primary port first.
	 */
	private boolean useFallbackPort;
	
	private byte[] buffer;
		
	public CommsSocket() { }

	public final void onHandshake(CommsSession listener, String host, int primary, 
			int fallback, int priority) {
		
		this.listener = listener;
		
		this.host = host;	
		this.port = primary;
		this.fallbackPort = fallback;
		
		buildUrl(primary);				
		
		this.stopped = true;
		
		// Closed.
		this.state = 0;
		
		this.priority = priority;
		
		this.useFallbackPort = false;
		
		// Each read is capped at this length, for example 5000 available bytes yield a read of at
		// most 2144.
		this.buffer = new byte[2144];
	}	

	private void buildUrl(int port) {
		this.url = new StringBuffer().append("socket://")
				.append(this.host).append(":")
				.append(port).toString();
	}
	
	private boolean isConnected() {
		return this.state == 3;
	}	
	
	public final synchronized void onStart() {
		closeConnection();
	}
	
	public final void onStop() {		
		if (!isConnected()) {			
			this.stopped = false;
			
			this.useFallbackPort = false;
			// Connecting.
			this.state = 2;
		
			this.thread = new Thread(this, "CommsThread");
			this.thread.setPriority(this.priority);
			
			this.thread.start();
		}		
	}
	
	public void run() {		
		// The loop ends once stopped is set by closeConnection or onFail, or once the session
		// reports itself closed.
		while (!this.stopped && !this.listener.isClosed()) {			
			switch (this.state) {		        
				// Closing or closed.
				case 1:					
				case 0:
					Thread.yield();										
					break;
					
				// Connecting.
				case 2:					
					try {													
						this.listener.beginSession();					
						this.connection = (SocketConnection) Connector.open(
							this.url, Connector.READ_WRITE, true);
						
						this.connection.setSocketOption(SocketConnection.RCVBUF, 
							8192);
						
						this.outputStream = this.connection.openOutputStream();
							this.inputStream = this.connection.openInputStream();					
						
						// Connector.open may block, and onFail or onStart can set stopped
						// meanwhile; checking under the lock closes a socket that opened too late
						// instead of marking it connected.
						synchronized (this) {
							if (this.stopped) {
								closeConnection();
								break;
							}
							this.state = 3;
						}
												
						this.listener.notifyFlag(
							this.useFallbackPort ? this.fallbackPort : this.port, 
							this.useFallbackPort);						
					} catch (SecurityException security) {
						reportError(-208);						
					} catch (Exception error) {
						// With the primary port failing, the first exception rebuilds the URL and
						// state stays 2, so the next pass retries on the fallback port; a second
						// failure reports -201, which closes and stops the loop.
						if (this.useFallbackPort) {
							// Failed to establish connection.
							reportError(-201);
						} else {
							// Switch to fallback port.
							buildUrl(this.fallbackPort);							
							this.useFallbackPort = true;
						}
					}				
										
					Thread.yield();					
					break;
				// Connected.
				case 3:										
					try {
						int len, read = -1;		
						// Reading only what is available avoids blocking on a large read; with
						// nothing available, the one-byte read blocks until data arrives instead
						// of spinning.
						if ((len = this.inputStream.available()) > 0) {
						// Read up to [len] bytes from the stream.								
							read = this.inputStream.read(this.buffer, 
									0, Math.min(len, this.buffer.length));
						} else {
						// No data available, block until a byte is read.
							read = this.inputStream.read(this.buffer, 0, 1);
						}
						
						if (read != -1) {
							this.listener.receiveBytes(this.buffer, read);						
						} else {							
							throw new ProtocolException(-205);							
						}												
					} catch (IOException ioerror) {
						// An I/O error after stopping comes from the close itself and maps to
						// -206, which reportError drops.
						if (this.stopped) {
							// Normal termination. Abort and do not process the error.
							reportError(-206);
						} else {
							reportError(-203);
						}						
					} catch (OutOfMemoryError oom) {
						// The connection stays open, so the loop reads again on the next pass.
						this.listener.notifyOutOfMemory(oom);						
					} catch (Exception error) {
						reportError(-206);						
					}						
			}
		}
	}
	    
    public final synchronized void onFail() {
        if (isConnected()) {
        	closeConnection();
        } else if (this.state == 2) {
        	this.stopped = true;
        	this.state = 1;
        }
    }
    
    public final synchronized void onData(byte[] data, int len) {
    	if (this.connection == null) {
    		// Not connected.
    		return;
    	}
    	
		if (isConnected()) {
			try {
				this.outputStream.write(data, 0, len);
				// Flushing after each write sends the bytes at once; a failure reports -202, which
				// closes the connection.
				this.outputStream.flush();
			} catch (Exception error) {
				// Write error.
				reportError(-202);
			}
		}
    }
    
    private void reportError(int code) {
    	ProtocolException error = new ProtocolException(code);    	
    
    	// Once the session is closed, nothing is reported and the connection is left as it is.
    	if (!this.listener.isClosed()) {
    		// Aborted connections are not reported.
    		if (error.getCode() != -206) {
    			closeConnection();
    			this.listener.notifyError(error);    			
    		}    		    		    		
    	}
    }
	
	private void closeConnection() {
		// stopped is set before the streams close, so the worker's loop ends and the read error
		// this causes counts as -206.
		this.stopped = true;
		
        // Closing.
        this.state = 1;
		
        try {
	        if (this.outputStream != null) {
	        	try {
					this.outputStream.close();					
				} catch (IOException ignored) { }
				finally {
		        	this.outputStream = null;	        						
				}
	        }
	        if (this.inputStream != null) {
	        	try {
					this.inputStream.close();					
				} catch (IOException ignored) { }
				finally {
		        	this.inputStream = null;
				}
	        }	        
	        if (this.connection != null) {
	        	try {
					this.connection.close();					
				} catch (IOException ignored) { }
				finally {
		        	this.connection = null;
				}
	        }	        
        } catch (Exception ignored) { }
        
        if (this.thread != null) {
        	try {
        		this.thread.interrupt();
        	} catch (Exception ignored) { }
        }
        this.thread = null;
	}	
}

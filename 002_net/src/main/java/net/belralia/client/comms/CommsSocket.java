/*
 * Keeps one socket connection to host:port, with a reader thread that hands received bytes to the
 * ServerConnection. configure must run first to set the session, URL and priority. open then
 * starts the thread in CONNECTING, and the thread connects and moves to CONNECTED. send writes on
 * the caller's thread and shares the object's lock with shutdown, close2 and the connecting step.
 * Connect, read and write failures close everything and report a code to the session through
 * reportError.
 */
package net.belralia.client.comms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import net.belralia.client.ServerConnection;
import net.belralia.shared.BitReadException;

public class CommsSocket implements Runnable, CommsConnection {
    /**
     * State values. state is volatile because the reader thread and callers of open, send and
     * shutdown all read and write it.
     */
    private final static int IDLE = 0;
    private final static int CLOSED = 1;
    private final static int CONNECTING = 2;
    private final static int CONNECTED = 3;

    private ServerConnection session;
    private String url;
    /**
     * Loop flag for the reader thread; closeConnection sets it, and so does shutdown while
     * connecting.
     */
    private volatile boolean stopped;
    private volatile int state;
    private Thread thread;
    private int priority;
    private int port;
    private boolean retrying;
    private SocketConnection connection;
    private InputStream input;
    private OutputStream output;
    private String host;

    /**
     * Does nothing when already connected; otherwise it starts a new reader thread at the
     * configured priority in CONNECTING state.
     */
    public void open() {
        if (this.isConnected()) {
            return ;
        }
        this.stopped = false;
        this.retrying = false;
        this.state = CONNECTING;
        this.thread = new Thread(this,"CommsThread");
        this.thread.setPriority(this.priority);
        this.thread.start();
    }

    private boolean isConnected() {
        if (this.state == CONNECTED) {
            return true;
        }
        return false;
    }

    public final void configure(ServerConnection session, String host, int port, int priority) {
        this.session = session;
        this.host = host;
        this.port = port;
        this.url = new StringBuffer().append("socket://").append(this.host).append(":").append(this.port).toString();
        this.stopped = true;
        this.state = 0;
        this.priority = priority;
        this.retrying = false;
    }

    public void run() {
        // Runs until stopped is set or the session is closed; closeConnection sets stopped, which
        // ends this loop.
        while (this.stopped == false && !this.session.isClosed()) {
            switch (this.state) {
                case CONNECTING : {
                    try {
                        this.connection = (SocketConnection)Connector.open(this.url);
                        this.output = this.connection.openOutputStream();
                        this.input = this.connection.openInputStream();
                        // shutdown may have run while Connector.open was blocking. Under the lock,
                        // a set stopped flag makes the new connection close at once, and the break
                        // leaves the switch without notifying the session.
                        synchronized (this) {
                            if (this.stopped) {
                                this.closeConnection();
                                break;
                            }
                            this.state = CONNECTED;
                        }
                        this.session.onFlag(this.port, false);
                    } catch (SecurityException e) {
                        this.reportError(-208);
                    } catch (IOException e) {
                        this.reportError(-201);
                    }
                    Thread.yield();
                    break;
                }
                case CONNECTED : {
                    try {
                        int length;
                        int available = 0;
                        // A fresh buffer is made on each pass, so an array passed to receive is
                        // never overwritten by a later read. Bytes already available are read at
                        // once, up to 2144, so 5000 available gives 2144; with none available, the
                        // read blocks for a single byte.
                        byte[] data = new byte[2144];
                        length = 0;
                        available = this.input.available();
                        if (available > 0) {
                            length = this.input.read(data,0,Math.min(available,data.length));
                        } else {
                            length = this.input.read(data,0,1);
                        }
                        // A read of -1 marks end of stream and is turned into code -205.
                        if (length != -1) {
                            this.session.receive(data, length);
                        } else {
                            throw new BitReadException(-205);
                        }
                    } catch (IOException e) {
                        // A read failure after stopping is reported as -206, which reportError
                        // ignores; otherwise -203 closes the connection.
                        if (this.stopped) {
                            this.reportError(-206);
                        } else {
                            this.reportError(-203);
                        }
                    } catch (BitReadException ex) {
                        this.reportError(ex.getCode());
                    } catch (OutOfMemoryError e) {
                        // Out-of-memory goes to the session, and the loop keeps running in the
                        // same state.
                        this.session.reportOutOfMemory(e);
                    } catch (Exception e) {
                        this.reportError(-206);
                    }
                    break;
                }
                // These states do no connection work; the thread yields and loops until stopped.
                case IDLE : 
                case CLOSED : {
                    Thread.yield();
                    break;
                }
                default : {
                    break;
                }
            }
        }
        return ;
    }

    /**
     * Drops data silently unless connected; a write or flush failure closes the connection with
     * code -202. Holding the lock keeps writes from overlapping shutdown or close2.
     */
    public final synchronized void send(byte[] data, int length) {
        if (this.connection == null) {
            return ;
        }
        if (!this.isConnected()) {
            return ;
        }
        try {
            this.output.write(data,0,length);
            this.output.flush();
        } catch (Exception e) {
            this.reportError(-202);
        }
    }

    /**
     * While connecting, only the flags are set; the reader thread closes the socket itself once
     * Connector.open returns.
     */
    public final synchronized void shutdown() {
        if (this.isConnected()) {
            this.closeConnection();
        } else if (this.state == CONNECTING) {
            this.stopped = true;
            this.state = CLOSED;
        }
    }

    /**
     * Closes and reports only while the session is open and the code is not -206.
     */
    private void reportError(int code) {
        if (!this.session.isClosed() && code != -206) {
            this.closeConnection();
            this.session.reportError(code);
        }
    }

    /**
     * Closes output, input and connection separately so one failure does not skip the rest,
     * nulling each in finally, then interrupts and drops the reader thread.
     */
    private void closeConnection() {
        this.stopped = true;
        this.state = CLOSED;
        try {
            if (this.output != null) {
                try {
                    this.output.close();
                } catch (IOException e) {
                    // ignored while closing
                } finally {
                    this.output = null;
                }
            }
            if (this.input != null) {
                try {
                    this.input.close();
                } catch (IOException e) {
                    // ignored while closing
                } finally {
                    this.input = null;
                }
            }
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (IOException e) {
                    // ignored while closing
                } finally {
                    this.connection = null;
                }
            }
        } catch (Exception e) {
            // ignored while closing
        }
        if (this.thread != null) {
            try {
                this.thread.interrupt();
            } catch (Exception e) {
                // ignored while closing
            }
        }
        this.thread = null;
    }    

    public final synchronized void close2() {
        this.closeConnection();
    }    
}

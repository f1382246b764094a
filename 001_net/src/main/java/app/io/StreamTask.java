package app.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;

import app.event.Listener;
import net.belralia.client.CancelException;
import net.belralia.client.ChunkedTransfer;
import net.belralia.client.UploadManager;

/**
 * An upload that sends a file, a byte array or the contents of a byte stream
 * to the server over a socket connection.
 */
public final class StreamTask
extends ChunkedTransfer
{
	private SocketConnection socket;
	private FileConnection file;
	private String url; 
	private ByteArrayOutputStream buffer;
	
	/**
	 * Create an upload request for the file at the given URL.  
	 * 
	 * @param requestID The request ID of the upload
	 * @param dataURL URL of the file to be uploaded
	 * @param lifebuoy Not used
	 * @param req The request data of the upload
	 * @param address The address of the server
	 * @param queue The task queue that runs the upload
	 * @param notifier The upload manager that owns the upload
	 */
	public StreamTask(long requestID, String dataURL, long lifebuoy, String req, String address, 
			Listener queue, UploadManager notifier)
	{
		super(9, requestID, req, address, queue, notifier);
		this.url = dataURL;
		// pendingCount picks the source opened in state 0: 0 is a file URL, 1 a byte array, 2 a
		// byte stream.
		this.pendingCount = 0;
	}
	
	
	/**
	 * Create an upload request for the contents of the buffer.
	 * 
	 * @param requestID The request ID of the upload
	 * @param dataBuffer The byte buffer containing the data to be uploaded
	 * @param lifebuoy Not used
	 * @param encoding The name given to the uploaded data
	 * @param req The request data of the upload
	 * @param address The address of the server
	 * @param queue The task queue that runs the upload
	 * @param notifier The upload manager that owns the upload
	 */
	public StreamTask(long requestID, byte[] dataBuffer, long lifebuoy, String encoding, String req, String address, 
			Listener queue, UploadManager notifier)
	{
		super(9, requestID, req, address, queue, notifier);
		this.scratchBuffer = dataBuffer;
		this.token = encoding;
		this.pendingCount = 1;
	}
	
	/**
	 * Create an upload request for the contents of the stream.  
	 * 
	 * @param requestID The request ID of the upload
	 * @param unsafe The stream whose contents are uploaded
	 * @param lifebuoy Not used
	 * @param encoding The name given to the uploaded data
	 * @param req The request data of the upload
	 * @param address The address of the server
	 * @param queue The task queue that runs the upload
	 * @param notifier The upload manager that owns the upload
	 */
	public StreamTask(long requestID, ByteArrayOutputStream unsafe, long lifebuoy, String encoding, String req, String address, 
			Listener queue, UploadManager notifier)
	{
		super(9, requestID, req, address, queue, notifier);
		this.buffer = unsafe;
		this.token = encoding;
		this.pendingCount = 2;
	}
	
	/**
	 * Reads the bytes available on the input stream, or at least one byte, into the read buffer.
	 * 
	 * @return number of bytes read
	 */
	@Override
	protected final int readInput() throws IOException
	{
		int bytesRead = 0;
		// available() may report 0 while data is still coming, so the else branch reads one byte
		// and blocks until it arrives. read returns -1 at end of stream.
		int ready = this.inputStream.available();
		if (ready > 0) {
			// Capped at the buffer length so a large available count cannot overrun readBuffer.
			bytesRead = this.inputStream.read(this.readBuffer, 0, Math.min(ready, this.readBuffer.length));
		}
		else {
			bytesRead = this.inputStream.read(this.readBuffer, 0, 1);
		}
		return bytesRead;
	}
	
	@Override
	public final void execute()
	{
		try {
			// state 0 opens the source, state 1 connects to the server, later states are handled by the base class
			switch(this.state) {
				case 0:
					switch(this.pendingCount) {
					case 0:
						//STREAM
						this.file = (FileConnection)Connector.open(this.url, 1);
						this.token = this.file.getName();
						this.totalSize = this.file.fileSize();
						// Every branch must set totalSize before computeChunkCount runs.
						computeChunkCount();
						this.sourceStream = this.file.openInputStream();
						break;
					case 1:
						//BYTE[]
						this.totalSize = this.scratchBuffer.length;
						computeChunkCount();
						this.sourceStream = new ByteArrayInputStream(this.scratchBuffer);
						break;
					case 2:
						//BAOS
						this.totalSize = this.buffer.size();
						computeChunkCount();
						// toByteArray copies the current contents, so later writes to the stream
						// are not uploaded. totalSize from size() matches that copy.
						this.sourceStream = new ByteArrayInputStream(this.buffer.toByteArray());
						break;
					default:
						break;
					}
					// Each step advances state and re-queues the task, so opening the source and
					// connecting run as separate queue tasks.
					this.setState(1);
					this.listener.enqueue(this);
					break;
				case 1:
					this.callback.onConnect();
					// Mode 3 is READ_WRITE, and the final true asks for timeout exceptions.
					this.socket = ((SocketConnection)Connector.open(new StringBuffer().append("socket://").append(
							this.address).toString(), 3, true));
					// Option 0 is SocketConnection.DELAY, and 0 turns off small-packet coalescing.
					this.socket.setSocketOption((byte)0, 0);
					this.outputStream = ((OutputConnection)this.socket).openOutputStream();
					this.inputStream = ((InputConnection)this.socket).openInputStream();
					this.setState(2);
					this.listener.enqueue(this);
					break;
				default:
					super.process();
			}
		}
		catch (CancelException cancel) {
			// Every failure path closes resources before reporting. A cancel reports 0, other
			// exceptions report 1, and OutOfMemoryError goes to handleError.
			cleanup();
			this.callback.onError(0);
		}
		catch(OutOfMemoryError e) {
			cleanup();
			this.callback.handleError(e);
		}
		catch(Exception fatal) {
			cleanup();
			this.callback.onError(1);
		}
	}
	
	@Override
	protected final void cleanup()
	{
		// Each resource is closed even if close throws, then nulled, so a repeated cleanup skips
		// it.
		if (this.file != null) {
			try {
				this.file.close();
			}
			catch (IOException ignored) { }
			finally {
				this.file = null;
			}
		}
		super.cleanup();
		if (this.socket != null) {
			try {
				this.socket.close();
			}
			catch (IOException ignored) { }
			finally {
				this.socket = null;
			}
		}
	}
}

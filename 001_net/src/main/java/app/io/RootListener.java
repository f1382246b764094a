package app.io;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import app.event.Task;

/**
 * Starts the file browser. The first run registers the browser for file system root
 * events and queues itself again; the next run lists the roots and shows the start
 * directory, or the root list when there is no start directory.
 */
final class RootListener implements Task
{
	private ErrorHandler errorHandler;
	/**
	 * True until the first run, and it picks which of the two runs execute performs.
	 */
	private boolean listening;
	private final FileBrowser browser;
	
	public RootListener(final FileBrowser browser, int taskID, final ErrorHandler handler)
	{
		this.browser = browser;
		this.errorHandler = handler;
		this.listening = true;
	}
	
	//============================================= PUBLIC INTERFACE ======================================================
	
	public final void execute() 
	{
		try {
			if (this.listening == true) {
				//Start listening for roots events
				FileSystemRegistry.addFileSystemListener(this.browser);
				this.listening = false;
				// Re-queued so the listing happens in a later run of the task queue, after
				// registration.
				FileBrowser.getTaskQueue(this.browser).enqueue(this);
			} else {
				String printout = FileBrowser.getRootDirectory(this.browser, FileBrowser.getRootType(this.browser));
				
				//Do a root list
				FileBrowser.refreshRoots(this.browser);
				if (printout != null) {
					// Mode 1 is Connector.READ. A null start directory shows the root list
					// instead.
					FileBrowser.setConnection(this.browser, (FileConnection)Connector.open(printout, 1));
					FileBrowser.listDirectory(this.browser);
				} else {
					FileBrowser.showRootList(this.browser);
				}
			}
		} catch (SecurityException securityException) {
			this.errorHandler.handleError(securityException);
		}
		catch (OutOfMemoryError outOfMemoryError) {
			this.errorHandler.handleError(outOfMemoryError);
		}
		catch (Exception exception) {
			this.errorHandler.handleError(exception);
		}
	}
}

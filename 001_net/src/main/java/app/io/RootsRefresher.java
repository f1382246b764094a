/*
 * Queued task that rebuilds the browser's root list and then shows it; a failure in either step
 * goes to the error handler, and a failed rebuild skips showing the list.
 */
package app.io;

import app.event.Task;

public class RootsRefresher  implements Task
{	
	private FileBrowser browser;
	private ErrorHandler errorHandler;
	
	/**
	 * Private, so each instance gets a browser and a handler; the public constructor does not keep
	 * taskID.
	 */
	@SuppressWarnings("unused")
	private RootsRefresher()
	{
		
		//invisible constructor
		
	}

	public RootsRefresher(final FileBrowser browser, int taskID, ErrorHandler errorHandler)
	{
		this.browser = browser;
		this.errorHandler = errorHandler;
	}
	
	//============================================= PUBLIC INTERFACE ======================================================

	public final void execute() 
	{
		try {
			FileBrowser.refreshRoots(this.browser);
			FileBrowser.showRootList(this.browser);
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

package app.io;

import app.event.Task;

/**
 * A utility task used to open and navigate to the children of a directory.
 */
final class EntryOpener implements Task
{
	private ErrorHandler errorHandler;
	private final FileBrowser owner;
	
	/**
	 * Create a new instance of the entry opener.
	 * @param owner The parent file browser
	 * @param taskID The task ID of the message
	 * @param handler The error handler by which to handle exceptions caught during execution
	 */
	public EntryOpener(final FileBrowser owner, int taskID, final ErrorHandler handler)
	{
		this.owner = owner;
		this.errorHandler = handler;
	}
	
	//============================================= PUBLIC INTERFACE ======================================================
	
	
	public final void execute() 
	{
		// Separate catches give each handleError call its own static type, so the matching
		// overload is chosen. OutOfMemoryError is an Error, so the Exception catch would not take
		// it.
		try {
			FileBrowser.openSelected(this.owner);
		}
		catch (SecurityException e) {
			this.errorHandler.handleError(e);
		}
		catch(OutOfMemoryError e) {
			this.errorHandler.handleError(e);
		}
		catch(Exception e) {
			this.errorHandler.handleError(e);
		}
	}
}

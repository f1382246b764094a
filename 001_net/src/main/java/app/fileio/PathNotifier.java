/*
 * Queued task that asks FileManager to pass the current directory URL, or null if no directory is
 * open, to its view; any failure goes to the handler given at construction.
 */
package app.fileio;

import app.util.Task;

final class PathNotifier implements Task 
{
	private ErrorHandler errorHandler;
	private final FileManager owner;
	
	public PathNotifier(FileManager owner, int taskID, final ErrorHandler handler)
	{
		this.owner = owner;
		this.errorHandler = handler;
	}
	
	@Override
	public final void execute() 
	{
		try {
			FileManager.notifyPath(this.owner);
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

package app.io;

import app.event.Task;

final class PathNotifier implements Task 
{
	private ErrorHandler errorHandler;
	private final FileBrowser owner;
	
	public PathNotifier(FileBrowser owner, int taskID, final ErrorHandler handler)
	{
		this.owner = owner;
		this.errorHandler = handler;
	}
	
	@Override
	public final void execute() 
	{
		try {
			FileBrowser.notifyPath(this.owner);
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

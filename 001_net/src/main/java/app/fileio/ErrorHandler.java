/*
 * Receives failures caught by file browser tasks, with one overload per kind of failure.
 */
package app.fileio;

public abstract interface ErrorHandler
{
	
	public abstract void handleError(SecurityException securityException);
	
	public abstract void handleError(OutOfMemoryError outOfMemoryError);
	
	public abstract void handleError(Exception exception);
}

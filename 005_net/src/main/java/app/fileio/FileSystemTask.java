package app.fileio;

import app.util.Task;

final class FileSystemTask implements Task
{
	private ErrorHandler handler;
	private final FileManager fileSystem;


	public FileSystemTask(FileManager fs, int taskType, ErrorHandler eh)
	{
		fileSystem = fs;
		handler = eh;
	}
	
	
	/**
	 * OutOfMemoryError is an Error, not an Exception, so it needs its own catch to reach the
	 * handler.
	 */
	public final void execute()
	{
		try {
			FileManager.update(fileSystem);
		} catch (SecurityException e) {
			handler.handleError(e);
		} catch (OutOfMemoryError e) {
			handler.handleError(e);
		} catch (Exception e) {
			handler.handleError(e);
		}
	}
}

package app.fileio;

import app.util.Task;

public class FileInitTask implements Task
{
	private ErrorHandler handler;
	private FileManager fileSystem;


	public FileInitTask(FileManager fs, int taskType, ErrorHandler eh)
	{
		fileSystem = fs;
		handler = eh;
	}
	
	
	/**
	 * Closes any open connection before listing the roots; every failure, including
	 * OutOfMemoryError, goes to the handler.
	 */
	public final void execute()
	{
		try {
			FileManager.closeConnection(fileSystem);
			FileManager.showRoots(fileSystem);
		} catch (SecurityException e) {
			handler.handleError(e);
		} catch (OutOfMemoryError e) {
			handler.handleError(e);
		} catch (Exception e) {
			handler.handleError(e);
		}
	}
	
	
	private FileInitTask()
	{
	}
}

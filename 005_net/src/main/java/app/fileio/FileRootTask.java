package app.fileio;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import app.util.Task;

/**
 * Runs twice: first to register the file system listener, then, from the queue, to open the
 * selected path.
 */
final class FileRootTask implements Task
{
	private ErrorHandler handler;
	private boolean started;
	private final FileManager root;


	public FileRootTask(FileManager r, int taskType, ErrorHandler eh)
	{
		root = r;
		handler = eh;
		started = true;
	}
	
	
	public final void execute()
	{
		try {
			if (started) {
				// first run only registers the listener and queues itself again
				FileSystemRegistry.addFileSystemListener(root);
				started = false;
				FileManager.getTaskQueue(root).enqueue(this);
			} else {
				String path = FileManager.resolvePath(root, FileManager.getSelection(root));
				// The previous connection is closed before a new one replaces it; a null path
				// falls back to the root list.
				FileManager.closeConnection(root);
				if (path != null) {
					FileManager.setConnection(root, (FileConnection) Connector.open(path, Connector.READ));
					FileManager.showDirectory(root);
				} else {
					FileManager.showRoots(root);
				}
			}
		} catch (SecurityException e) {
			handler.handleError(e);
		} catch (OutOfMemoryError e) {
			handler.handleError(e);
		} catch (Exception e) {
			handler.handleError(e);
		}
	}
}

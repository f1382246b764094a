package app.fileio;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;

import app.util.SessionController;

/**
 * A file browser that runs its steps as tasks on the task queue and shows the results
 * through a {@link FileListener}.
 */
public final class FileManager 
implements ErrorHandler, FileSystemListener
{
	//The file FOLDER_SUFFIX, taken from the 'file.FOLDER_SUFFIX' system property, or '/' where the property is not set.
	public static final String FOLDER_SUFFIX = System.getProperty("file.FOLDER_SUFFIX") != null ? System.getProperty("file.FOLDER_SUFFIX") : "/";
	
	private byte[] history;
	
	private int depth;
	
	private Vector rootList;
	
	private FileConnection dirConnection;
	
	private FileListener view;
	
	private SessionController taskQueue;
	
	private int rootType;
	
	private FileSystemTask rootLoader;
	
	/**
	 * Creates a new instance of the embedded file browser.
	 * @param navTarget The start directory: 1 photos, 2 videos, 3 recordings; any other value 
	 * starts at the list of roots.
	 * @param taskListener The event queue for use with the file browser.
	 * @param uiListener The user interface for use with the file browser
	 */
	public FileManager(int navTarget, SessionController taskListener, FileListener uiListener)
	{
		this.rootType = navTarget;
		this.taskQueue = taskListener;
		this.view = uiListener;
		this.history = new byte[10];
		this.rootList = new Vector();
		this.rootLoader = new FileSystemTask(this,4,this);
		taskListener.enqueue(new FileRootTask(this,2,this));
	}
	
	//============================================= PUBLIC INTERFACE ======================================================
	
	/**
	 * The default exception handler for the file browser
	 * @param e the error
	 */
	public final void handleError(SecurityException e)
	{
		close();
		this.view.handleSecurity(e);
	}
	
	/**
	 * The default exception handler for the file browser
	 * @param e the error
	 */
	public final void handleError(OutOfMemoryError e)
	{
		close();
		this.view.handleOutOfMemory(e);
	}
	
	/**
	 * The default exception handler for the file browser
	 * @param e the error
	 */
	public final void handleError(Exception e)
	{
		close();
		this.view.handleError(e);
	}
	
	/**
	 * Refreshes the root list when a file system root is added or removed.
	 */
	public final void rootChanged(int state, String rootName)
	{
		this.taskQueue.enqueue(new FileInitTask(this,3,this));
	}
	
	/**
	 * Closes the open connection, drops the browser state and stops listening for root changes.
	 */
	public final void close()
	{
		if (this.dirConnection != null) {
			try {
				this.dirConnection.close();
			}
			catch (IOException ignored) {}
		}
		this.history = null;
		this.rootList = null;
		this.rootLoader = null;
		System.gc();
		FileSystemRegistry.removeFileSystemListener(this);
	}
	
	/**
	 * See {@link app.io.FileSystemTask FileSystemTask}
	 */
	public final void openSelected()
	{
		this.taskQueue.enqueue(this.rootLoader);
	}
	
	/**
	 * See {@link app.io.PathNotifier PathNotifier }
	 */
	public final void goUp()
	{
		this.taskQueue.enqueue(new PathNotifier(this,8,this));
	}
	
	/**
	 * Returns the list index remembered for the current depth, or 0 if there is none.
	 * @return saved list index
	 */
	public final int getSelectedPosition()
	{
		byte b = 0;
		if (this.depth < this.history.length) {
			b = this.history[this.depth];
		}
		return (int)b;
	}
	
	//============================================= MODULE VISIBILITY ======================================================
	
	/**
	 * Shows the list of file system roots.
	 */
	private void showRootsView()
	{
		this.view.showRoots(this.rootList.elements());
		if (this.dirConnection != null) {
			try {
				this.dirConnection.close();
			}
			catch (IOException ignored) {}
		}
		this.dirConnection = null;
	}
	
	/**
	 * Shows the contents of the current directory.
	 */
	private void showDirectory() throws IOException
	{
		Enumeration directories = this.dirConnection.list("*", false);
		Enumeration files = this.dirConnection.list("*.*", false);
		this.view.showListing(this.dirConnection.getName(), directories, files);
	}
	
	/**
	 * Passes the URL of the current directory, or null, to the view.
	 */
	static void notifyPath(FileManager browser)
	{
		String url = null;
		if (browser.dirConnection != null) {
			url = browser.dirConnection.getURL();
		}
		browser.view.startDownload(url);
	}
	
	/**
	 * Opens the entry selected in the view: a directory, the [..] back link or a file.
	 */
	static void update(FileManager browser) throws IOException
	{
		//Get the selected index
		int index = browser.view.selectedIndex();
		String printout = null;
		if (index >= 0) {
			//Get the file browser item selected
			printout = browser.view.itemAt(index);
			if (printout.endsWith(FOLDER_SUFFIX)) {
				//Process a directory
				if (browser.depth < 10) {
					//Remember the selected index, up to 10 levels deep
					browser.history[(browser.depth++)] = (byte)index;
				}
				if (browser.dirConnection == null) {
					browser.dirConnection = ((FileConnection)Connector.open("file:///".concat(printout), 1));
				} else {
					browser.dirConnection.setFileConnection(printout);
				}
				browser.showDirectory();
			} else if (printout.equals("..")) {
				//Process [..] back link
				if (browser.depth > 0) {
					browser.depth -= 1;
				}
				if (browser.rootList.contains(new StringBuffer().append(browser.dirConnection.getPath()).append(browser.dirConnection.getName()).toString())) {
					browser.showRootsView();
				} else {
					browser.dirConnection.setFileConnection("..");
					browser.showDirectory();
				}
			} else {
				//File selected.  Pass to callback
				browser.view.setPath(printout);
			}
		}
	}
	
	/**
	 * Rebuilds the root list from the file system registry.
	 */
	static void closeConnection(FileManager browser)
	{
		if (!browser.rootList.isEmpty())
		{
			browser.rootList.removeAllElements();
			System.gc();
		}
		for (Enumeration roots = FileSystemRegistry.listRoots(); roots.hasMoreElements();) {
			String root = (String)roots.nextElement();
			browser.rootList.addElement(new StringBuffer().append(FOLDER_SUFFIX).append(root).toString());
		}
		System.gc();
	}
	
	static void showRoots(FileManager browser)
	{
		browser.showRootsView();
	}
	
	static SessionController getTaskQueue(FileManager browser)
	{
		return browser.taskQueue;
	}
	
	static int getSelection(FileManager browser)
	{
		return browser.rootType;
	}
	
	/**
	 * Returns the device's directory for the given root type, or null if there is none.
	 */
	static String resolvePath(FileManager browser, int type)
	{
		String directory = null;
		switch (type) {
			case 1:
				directory = System.getProperty("fileconn.dir.photos");
				break;
			case 2:
				directory = System.getProperty("fileconn.dir.videos");
				break;
			case 3:
				directory = System.getProperty("fileconn.dir.recordings");
				break;
			default:
				break;
		}
		return directory;
	}
	
	static FileConnection setConnection(FileManager browser, FileConnection connection)
	{
		browser.dirConnection = connection;
		return connection;
	}
	
	static void showDirectory(FileManager browser) throws IOException
	{
		browser.showDirectory();
	}
}

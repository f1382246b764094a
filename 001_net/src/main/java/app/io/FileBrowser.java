package app.io;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;

import app.event.Listener;

/**
 * A file browser that runs its steps as tasks on the task queue and shows the results
 * through a {@link BrowserView}.
 */
public final class FileBrowser 
implements ErrorHandler, FileSystemListener
{
	//The file separator, taken from the 'file.separator' system property, or '/' where the property is not set.
	public static final String separator = System.getProperty("file.separator") != null ? System.getProperty("file.separator") : "/";
	
	private byte[] history;
	
	private int depth;
	
	private Vector rootList;
	
	private FileConnection dirConnection;
	
	private BrowserView view;
	
	private Listener taskQueue;
	
	private int rootType;
	
	private EntryOpener rootLoader;
	
	/**
	 * Creates a new instance of the embedded file browser.
	 * @param navTarget The start directory: 1 photos, 2 videos, 3 recordings; any other value 
	 * starts at the list of roots.
	 * @param taskListener The event queue for use with the file browser.
	 * @param uiListener The user interface for use with the file browser
	 */
	public FileBrowser(int navTarget, Listener taskListener, BrowserView uiListener)
	{
		this.rootType = navTarget;
		this.taskQueue = taskListener;
		this.view = uiListener;
		this.history = new byte[10];
		this.rootList = new Vector();
		this.rootLoader = new EntryOpener(this,4,this);
		taskListener.enqueue(new RootListener(this,2,this));
	}
	
	//============================================= PUBLIC INTERFACE ======================================================
	
	/**
	 * The default exception handler for the file browser
	 * @param e the error
	 */
	public final void handleError(SecurityException e)
	{
		release();
		this.view.handleError(e);
	}
	
	/**
	 * The default exception handler for the file browser
	 * @param e the error
	 */
	public final void handleError(OutOfMemoryError e)
	{
		release();
		this.view.handleError(e);
	}
	
	/**
	 * The default exception handler for the file browser
	 * @param e the error
	 */
	public final void handleError(Exception e)
	{
		release();
		this.view.handleError(e);
	}
	
	/**
	 * Refreshes the root list when a file system root is added or removed.
	 */
	public final void rootChanged(int state, String rootName)
	{
		this.taskQueue.enqueue(new RootsRefresher(this,3,this));
	}
	
	/**
	 * Closes the open connection, drops the browser state and stops listening for root changes.
	 */
	public final void release()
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
	 * See {@link app.io.EntryOpener EntryOpener}
	 */
	public final void refresh()
	{
		this.taskQueue.enqueue(this.rootLoader);
	}
	
	/**
	 * See {@link app.io.PathNotifier PathNotifier }
	 */
	public final void schedulePathNotify()
	{
		this.taskQueue.enqueue(new PathNotifier(this,8,this));
	}
	
	/**
	 * Returns the list index remembered for the current depth, or 0 if there is none.
	 * @return saved list index
	 */
	public final int savedIndex()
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
		this.dirConnection = null;
	}
	
	/**
	 * Shows the contents of the current directory.
	 */
	private void showDirectory() throws IOException
	{
		Enumeration directories = this.dirConnection.list("*", false);
		Enumeration files = this.dirConnection.list("*.*", false);
		this.view.showDirectory(this.dirConnection.getName(), directories, files);
	}
	
	/**
	 * Passes the URL of the current directory, or null, to the view.
	 */
	static void notifyPath(FileBrowser browser)
	{
		String url = null;
		if (browser.dirConnection != null) {
			url = browser.dirConnection.getURL();
		}
		browser.view.saveAs(url);
	}
	
	/**
	 * Opens the entry selected in the view: a directory, the [..] back link or a file.
	 */
	static void openSelected(FileBrowser browser) throws IOException
	{
		//Get the selected index
		int index = browser.view.currentIndex();
		String printout = null;
		if (index >= 0) {
			//Get the file browser item selected
			printout = browser.view.itemAt(index);
			if (printout.endsWith(separator)) {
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
				browser.view.chooseFile(printout);
			}
		}
	}
	
	/**
	 * Rebuilds the root list from the file system registry.
	 */
	static void refreshRoots(FileBrowser browser)
	{
		if (!browser.rootList.isEmpty())
		{
			browser.rootList.removeAllElements();
			System.gc();
		}
		for (Enumeration roots = FileSystemRegistry.listRoots(); roots.hasMoreElements();) {
			String root = (String)roots.nextElement();
			browser.rootList.addElement(new StringBuffer().append(separator).append(root).toString());
		}
		System.gc();
	}
	
	static void showRootList(FileBrowser browser)
	{
		browser.showRootsView();
	}
	
	static Listener getTaskQueue(FileBrowser browser)
	{
		return browser.taskQueue;
	}
	
	static int getRootType(FileBrowser browser)
	{
		return browser.rootType;
	}
	
	/**
	 * Returns the device's directory for the given root type, or null if there is none.
	 */
	static String getRootDirectory(FileBrowser browser, int type)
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
	
	static FileConnection setConnection(FileBrowser browser, FileConnection connection)
	{
		browser.dirConnection = connection;
		return connection;
	}
	
	static void listDirectory(FileBrowser browser) throws IOException
	{
		browser.showDirectory();
	}
}

/*
 * Implicit list screen that shows the root and directory listings passed to its view methods and
 * starts the upload of a chosen file. chooseFile stores the file name and shows a message; saveAs
 * appends that name to a directory URL and queues a StreamTask. Commands go to the browser, to the
 * platform or to the manager's dialogs. Each error handler first calls reset, which drops
 * settings, manager and browser, and then reports through the manager.
 */
package app.ui;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import app.event.Listener;
import app.io.BrowserView;
import app.io.FileBrowser;
import app.io.StreamTask;
import net.belralia.client.AppCore;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.UploadManager;
import net.belralia.platform.javame.ImageLoader;
import net.belralia.platform.javame.MidletPlatform;
import net.belralia.platform.javame.binu;

public final class FileBrowserScreen
extends List
implements BrowserView, CommandListener
{
	private final Image folderIcon = ImageLoader.getFolderIcon();
	private final Image fileIcon = ImageLoader.getFileIcon();
	private final Image defaultIcon = this.folderIcon;
	private Command selectCommand;
	private Command backCommand;
	private binu midlet;
	private int depth;
	private MidletPlatform platform;
	private NativeScreenSegment settings;
	private String currentPath;
	private FileBrowser browser;
	private UploadManager menu;
	
	public FileBrowserScreen(int stackDepth, long downloadDir, binu parentMidlet, MidletPlatform platform, Listener queue, NativeScreenSegment config)
	{
		// List type 3 is Choice.IMPLICIT, so picking an item fires the select command set below.
		super(config.name, 3);
		this.depth = stackDepth;
		this.midlet = parentMidlet;
		this.platform = platform;
		this.settings = config;
		try {
			this.menu = new UploadManager(downloadDir, stackDepth, config, parentMidlet, platform, this, this);
			// Command types 8 (ITEM) and 2 (BACK); the labels come from the config's url and path
			// fields.
			this.selectCommand = new Command(config.url, 8, 1);
			this.backCommand = new Command(config.path, 2, 1);
			this.addCommand(this.selectCommand);
			this.addCommand(this.backCommand);
			this.setSelectCommand(this.selectCommand);
			this.setCommandListener(this);
			// The browser is created last, so if an earlier step throws it stays null and reset
			// skips release.
			FileBrowser fileBrowser = new FileBrowser(config.subtype, queue, this);
			this.browser = fileBrowser;
		}
		catch (OutOfMemoryError error) {
			handleError(error);
		}
		catch (SecurityException securityException) {
			handleError(securityException);
		}
		catch (Exception exception) {
			handleError(exception);
		}
	}
	
	public final void commandAction(Command command, Displayable displayable)
	{
		try {
			if (command == this.selectCommand) {
				this.browser.refresh();
			}
			else if (command == this.backCommand) {
				// Back resets this screen first, then hands action 6 to the platform with no
				// arguments.
				runAction(6, null, null);
			}
			else if ((command == this.menu.getCancelCommand()) || (command == this.menu.getConfirmCommand())) {
				// Cancel and confirm both return to this list; only confirm asks the browser to
				// notify the path.
				this.midlet.getDisplay().setCurrent(this);
				if (command == this.menu.getConfirmCommand()) {
					this.browser.schedulePathNotify();
				}
			} else if (command == this.menu.getCloseCommand()) {
				this.menu.close();
			}
		}
		catch (OutOfMemoryError error) {
			handleError(error);
		}
		catch (SecurityException securityException) {
			handleError(securityException);
		}
		catch (Exception exception) {
			handleError(exception);
		}
	}
	
	public final void chooseFile(String fileName)
	{
		try {
			// Kept for saveAs, which appends it to the directory URL.
			this.currentPath = fileName;
			// Platform string 300 is formatted with the file name as its only argument.
			this.menu.showMessage(this.settings.name, MidletPlatform.formatMessage(this.platform.getString(300), new String[] { fileName }));
		}
		catch (OutOfMemoryError error) {
			handleError(error);
		}
	}
	
	public final void saveAs(String directoryUrl)
	{
		try {
			String fileUrl = new StringBuffer().append(directoryUrl).append(this.currentPath).toString();
			String fileName = this.currentPath;
			this.menu.setFileName(fileName);
			AppCore session = this.platform.getSession();
			Listener queue = session.getTaskQueue();
			session.prepareUpload();
			// With a URL, StreamTask opens the file when first run and takes its name and size
			// from it; -1L fills the unused lifebuoy argument.
			StreamTask transfer = new StreamTask(this.menu.getRequestId(), fileUrl, -1L, this.menu.getRequestHeader(), this.menu.getServerAddress(), queue, this.menu);
			this.menu.setTransfer(transfer);
			queue.enqueue(transfer);
		}
		catch (Exception exception) {
			handleError(exception);
		}
	}
	
	public final void handleError(OutOfMemoryError error)
	{
		// reset() drops the manager, so keep it for the report
		UploadManager manager = this.menu;
		reset();
		manager.handleError(error);
	}
	
	public final void handleError(Exception exception)
	{
		UploadManager manager = this.menu;
		reset();
		manager.handleException(exception);
	}
	
	public final void handleError(SecurityException securityException)
	{
		UploadManager manager = this.menu;
		reset();
		manager.handleError(securityException);
	}
	
	public final void runAction(int action, String first, String second)
	{
		// Resets before the platform call, so this screen no longer holds its browser or manager
		// when control moves on.
		reset();
		System.gc();
		this.platform.handleAction(this.depth, action, first, second);
	}
	
	public final void showRoots(Enumeration roots)
	{
		setTitle(new StringBuffer().append(this.settings.name).append(" - [Roots]").toString());
		deleteAll();
		System.gc();
		while (roots.hasMoreElements()) {
			String root = (String)roots.nextElement();
			append(root.substring(1), this.defaultIcon);
		}
		restoreSelection();
	}
	
	public final void showDirectory(String path, Enumeration directories, Enumeration files)
	{
		setTitle(new StringBuffer().append(this.settings.name).append(" ").append(path).toString());
		deleteAll();
		System.gc();
		// ".." is always item 0, so the listed entries start at index 1.
		append("..", this.folderIcon);
		while (directories.hasMoreElements()) {
			String entry = (String)directories.nextElement();
			if (entry.endsWith(FileBrowser.separator)) {
				append(entry, this.folderIcon);
			}
		}
		while (files.hasMoreElements()) {
			String entry = (String)files.nextElement();
			// Files need no trailing separator and a type that MediaDownloader accepts for the
			// configured subtype.
			if ((!entry.endsWith(FileBrowser.separator)) && (MediaDownloader.isSupportedType(this.settings.subtype, entry))) {
				append(entry, this.fileIcon);
			}
		}
		restoreSelection();
	}
	
	public final int currentIndex()
	{
		return getSelectedIndex();
	}
	
	public final String itemAt(int index)
	{
		String item = null;
		// Negative indexes, such as -1 from an empty list, give null.
		if (index >= 0) {
			item = getString(index);
		}
		return item;
	}
	
	// ============================================= MODULE VISIBILITY ======================================================
	
	private void reset()
	{
		// After this the screen holds no settings, manager, path or browser; release runs only
		// when a browser exists.
		this.settings = null;
		this.menu = null;
		this.currentPath = null;
		if (this.browser!= null) {
			this.browser.release();
		}
		this.browser = null;
		System.gc();
	}
	
	private void restoreSelection()
	{
		int index = this.browser.savedIndex();
		// setSelectedIndex would throw on an empty list, so the saved index is applied only when
		// there are items.
		if (size() != 0) {
			setSelectedIndex(index, true);
		}
	}
}

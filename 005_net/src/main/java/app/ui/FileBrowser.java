/*
 * Presents a file system as an implicit list and hands the list to a FileManager as its listener.
 * showRoots and showListing refill the list, selectedIndex and itemAt expose the selection, and
 * the select command asks the manager to open the current item. setPath stores a path and asks for
 * confirmation; startDownload streams host plus that path through a FileStreamTask queued on the
 * session controller. reset drops the segment, alert manager, path and manager, and runs on finish
 * and in every error handler.
 */
package app.ui;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import app.fileio.FileListener;
import app.fileio.FileManager;
import app.fileio.FileStreamTask;
import app.util.SessionController;
import net.belralia.client.AlertManager;
import net.belralia.client.NavigationManager;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.RequestController;
import net.belralia.platform.javame.ImageLoader;
import net.belralia.platform.javame.MidletPlatform;
import net.belralia.platform.javame.binu;

public final class FileBrowser extends List implements FileListener,
    CommandListener {
  private NativeScreenSegment segment;
  private int sessionId;

  private FileManager navigator;

  private AlertManager actions;
  private Command backCommand;
  private Image fileIcon;
  private Image folderIcon;

  private Command selectCommand;

  private binu midlet;

  private MidletPlatform app;
  private String currentPath;

  private Image rootIcon;

  public FileBrowser(final int sessionId, final boolean compactMode,
      final binu midlet, final MidletPlatform app,
      final SessionController cb, final NativeScreenSegment segment) {
    super(segment.title, List.IMPLICIT);

    this.sessionId = sessionId;
    this.midlet = midlet;
    this.app = app;
    this.segment = segment;

    try {
      final Image image = ImageLoader.loadInfoIcon(compactMode);

      folderIcon = ImageLoader.eighthFrame(image);
      fileIcon = ImageLoader.seventhFrame(image);
      // Root entries reuse the folder image.
      rootIcon = folderIcon;

      actions = new AlertManager(sessionId, segment, midlet, app, this, this);

      // The select label comes from segment.extra and the back label from segment.label;
      // setSelectCommand makes item activation fire selectCommand.
      selectCommand = new Command(segment.extra, Command.ITEM, 0x1);
      backCommand = new Command(segment.label, Command.BACK, 0x1);

      this.addCommand(selectCommand);
      this.addCommand(backCommand);
      this.setSelectCommand(selectCommand);
      this.setCommandListener(this);

      // segment.paramA also serves as the media filter in showListing.
      navigator = new FileManager(segment.paramA, cb, this);
    } catch (final OutOfMemoryError e) {
      handleOutOfMemory(e);
    } catch (final SecurityException e) {
      handleSecurity(e);
    } catch (final Exception e) {
      handleError(e);
    }
  }

  public final void commandAction(final Command command,
      final Displayable displayable) {
    try {
      if (command == selectCommand) {
        navigator.openSelected();

      } else if (command == backCommand) {
       this.finish(0x06, null, null);

      } else if (command == actions.getNegativeCommand()) {
        // negative action
        midlet.getDisplay().setCurrent(this);

      } else if (command == actions.getPositiveCommand()) {
        // positive action
        midlet.getDisplay().setCurrent(this);
        // The positive answer to the setPath confirmation returns to the list and calls goUp on
        // the manager.
        navigator.goUp();

      } else if (command == actions.getDismissCommand()) {
        // Cancel
        actions.cancelPendingTask();
      }
    } catch (final OutOfMemoryError e) {
      handleOutOfMemory(e);
    } catch (final SecurityException e) {
      handleSecurity(e);
    } catch (final Exception e) {
      handleError(e);
    }
  }

  public final void setPath(final String path) {
    try {
      currentPath = path;

      // Label 300 is a message pattern whose placeholder receives the path.
      final String s = MidletPlatform.formatMessage(app.getLabel(300), new String[] { path });
      actions.showConfirmation(segment.title, s);
    } catch (final OutOfMemoryError e) {
      handleOutOfMemory(e);
    }
  }

  public final void startDownload(final String host) {
    try {
      // The stored path is appended verbatim to the host, so setPath must have stored a path
      // first.
      final String url = new StringBuffer().append(host).append(currentPath).toString();

      actions.setPendingText(currentPath);

      final NavigationManager mgr = app.getClient();
      final SessionController cb = mgr.getChannel();
      mgr.releaseMemory();

      final FileStreamTask fileStreamTask = new FileStreamTask(url, -1L,
          actions.getSubtitle(),
          actions.getDetail(), cb,
          actions);
      // Registering the task lets the dismiss command cancel it through cancelPendingTask.
      actions.setPendingTask(fileStreamTask);
      cb.queueRenderTask(fileStreamTask);
    } catch (final Exception e) {
      handleError(e);
    }
  }

  /**
   * When the failure came from the constructor before an AlertManager existed, a fresh one is
   * built while segment is still set.
   */
  public final void handleOutOfMemory(final OutOfMemoryError e) {
    // reset() drops the alert manager, so keep it for the report
    final AlertManager alerts = actions != null ? actions
        : new AlertManager(sessionId, segment, midlet, app, this, this);
    reset();
    alerts.reportOutOfMemory(e);
  }

  public final void handleError(final Exception e) {
    final AlertManager alerts = actions != null ? actions
        : new AlertManager(sessionId, segment, midlet, app, this, this);
    reset();
    alerts.reportMessageError(e);
  }

  public final void handleSecurity(final SecurityException e) {
    final AlertManager alerts = actions != null ? actions
        : new AlertManager(sessionId, segment, midlet, app, this, this);
    reset();
    alerts.reportSecurityError(e);
  }

  public final void finish(final int success, final String extra,
      final String error) {
    reset();
    System.gc();

    app.handleCommand(sessionId, success, extra, error);
  }

  public final void showRoots(final Enumeration fsRoots) {
    setTitle(new StringBuffer().append(segment.title).append(" - [Roots]").toString());
    deleteAll();
    System.gc();

    while (fsRoots.hasMoreElements()) {
      // Each root name loses its first character before display.
      append(((String) fsRoots.nextElement()).substring(1), rootIcon);
    }
    restoreSelection();
  }

  public final void showListing(final String currentDir, final Enumeration dirs,
      final Enumeration fileList) {
    setTitle(new StringBuffer().append(segment.title).append(" ").append(currentDir)
        .toString());
    deleteAll();
    System.gc();

    // ".." is always the first row of a directory listing, so a listing is never empty.
    append("..", folderIcon);

    while (dirs.hasMoreElements()) {

      final String name;
      // Only directory entries ending with FOLDER_SUFFIX are listed; the rest of dirs is skipped.
      if ((name = (String) dirs.nextElement()).endsWith(FileManager.FOLDER_SUFFIX)) {
        append(name, folderIcon);
      }
    }

    while (fileList.hasMoreElements()) {

      final String name;
      // Files are listed only if they do not end with FOLDER_SUFFIX and pass isMediaFile for
      // segment.paramA.
      if (!(name = (String) fileList.nextElement()).endsWith(FileManager.FOLDER_SUFFIX)
          && RequestController.isMediaFile(segment.paramA, name)) {
        append(name, fileIcon);
      }
    }

    restoreSelection();
  }

  public final int selectedIndex() {
    return getSelectedIndex();
  }

  public final String itemAt(final int index) {
    // A negative index, such as -1 from an empty list, gives null.
    return index >= 0 ? getString(index) : null;
  }

  /**
   * A null navigator, as after a constructor failure, is not closed.
   */
  private void reset() {
    segment = null;
    actions = null;
    currentPath = null;

    if (navigator != null) {
      navigator.close();
    }

    navigator = null;
    System.gc();
  }

  private void restoreSelection() {
    final int index = navigator.getSelectedPosition();

    // An empty list has no valid index, so an empty root list gets no selection.
    if (size() != 0) {
      setSelectedIndex(index, true);
    }
  }
}

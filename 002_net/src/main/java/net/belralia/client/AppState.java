package net.belralia.client;

import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;

import app.render.FormSpec;
import app.render.Lifecycle;
import app.render.MultiFieldScreen;
import app.render.SplashCanvas;
import app.render.TextInputScreen;
import bits.BitConfig;
import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.caching.CacheTables;
import net.belralia.client.comms.CommsController;
import net.belralia.client.comms.SegmentCache;
import net.belralia.client.comms.protocol.pup.IndexedValuesPacket;
import net.belralia.client.comms.protocol.pup.IntArrayPacket;
import net.belralia.client.comms.protocol.pup.TileImagePacket;
import net.belralia.shared.BitReadException;

public final class AppState implements CommandListener, ClientListener {

	// Application state; once STATE_FAULT is reached it no longer changes
	private static volatile int state;

	// Application state constants
	private static final int STATE_INIT         = 0x00;
	private static final int STATE_FAULT        = 0x01;
	private static final int STATE_CONNECTING   = 0x02;
	private static final int STATE_HIDDEN       = 0x03;
	private static final int STATE_SHOWN        = 0x04;
	private static final int STATE_LOADING      = 0x05;
	private static final int STATE_FETCHING     = 0x06;
	private static final int STATE_PARSING      = 0x07;
	private static final int STATE_FILTERING    = 0x08;
	private static final int STATE_COMPOSING    = 0x09;
	private static final int STATE_RENDERING    = 0x0A;
	private static final int STATE_EXITING      = 0x0B;
	private static final int STATE_REFRESHING   = 0x0C;
	private static final int STATE_SUSPENDED    = 0x0D;
	private static final int STATE_LOWMEMORY    = 0x0E;

	// Event types of an update packet
	private static final int EVENT_OPEN     = 0;
	private static final int EVENT_MESSAGE  = 1;
	private static final int EVENT_FEEDBACK = 2;

	// Segment kinds handled for EVENT_MESSAGE
	private static final int PACKET_VALUES    = 1;
	private static final int PACKET_COMPONENT = 6;

	// Codes of a component message
	private static final int MESSAGE_EXTERNAL = 0;
	private static final int MESSAGE_EXIT     = 1;
	private static final int MESSAGE_CLEAR    = 2;

	// Values of EVENT_FEEDBACK
	private static final int FEEDBACK_CLEAR = 0;
	private static final int FEEDBACK_EXIT  = 1;
	private static final int FEEDBACK_IDLE  = 2;

	private binu midlet;
	private RequestWorker controller;

	private SegmentCache comms;
	private SplashCanvas canvas;
	// Form screen currently shown, if any
	private Lifecycle screen;

	// Page to open once the user confirms a notice, or -1
	private int pendingCode;
	private boolean pendingFlag;

	// Application mode, changed only through setMode except on start
	private static volatile int mode;

	private Controller session;
	// Why the session could not be made, reported when loading starts
	private BitReadException sessionFault;
	// If true, components are re-initialised on the next event and it is reset to false
	private volatile boolean paused;

	// valid values of mode
	private static final int MODE_UPLOADING   = 0;
	private static final int MODE_OPERATING   = 1;
	private static final int MODE_FAULT       = 2;
	private static final int MODE_ABORTED     = 3;
	private static final int MODE_TERMINATING = 4;

	/**
	 * Main constructor, invoked by binu class.
	 * 
	 * @param midlet the main MIDlet class, in order to query parameters, show
	 *           and hide the canvas, and manage application life cycle
	 * @param canvas the client canvas
	 */
	public AppState(binu midlet, SplashCanvas canvas) {

		state = STATE_INIT;
		// Setup object globals
	    this.midlet = midlet;
    	this.canvas = canvas;
    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		int clientPriority = Thread.currentThread().getPriority();
		int storagePriority = clientPriority - 1;
		int commsPriority = storagePriority - 1;
		int controllerPriority = commsPriority - 1;

		Settings.loadSettings(midlet);
		// Load build details from app descriptor
		PersistentStore properties = new PersistentStore();
		String midletVersion = midlet.getAppProperty("MIDlet-Version");
		int majorPos = midletVersion.indexOf('.');
		int minorPos = midletVersion.lastIndexOf('.');
		properties.major = Integer.parseInt(midletVersion.substring(0, majorPos));
		properties.minor = Integer.parseInt(midletVersion.substring(
				majorPos + 1, minorPos));
		String build = midletVersion.substring(minorPos + 1);
		if (build.endsWith("s")) {
			build = build.substring(0, build.length() - 1);
		}
		properties.build = Integer.parseInt(build);
		// Load the server address
		String address = midlet.getAppProperty("ServerAddress");
		if (address == null || address.trim().length() == 0) {
			address = "pup.server.example";
		}
		properties.serverAddress = address;
		// Load the server port
		properties.serverPort = ArrayUtil.readIntSetting(midlet, "ServerPort", 80);
		// Load the home and start pages
		properties.homePage = midlet.getAppProperty("HomePage");
		properties.startPage = midlet.getAppProperty("StartPage");
		properties.homePageFallback = midlet.getAppProperty("HomePageFallback");
		properties.startPageFallback = midlet.getAppProperty("StartPageFallback");

		// Without an OTA id, use the fallback port and pages
		if (!isOta()) { 
			properties.serverPort = 2096;
			properties.homePage = properties.homePageFallback;
			properties.startPage = properties.startPageFallback;
		}

		properties.backgroundImage = ImageLoader.testBackgroundImage();

		properties.screenWidth = canvas.getWidth();
		properties.screenHeight = canvas.getHeight();
		String userAgent = midlet.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
		if(userAgent == null) {
			userAgent = System.getProperty("microedition.platform");
		}
		properties.userAgent = userAgent;
		// Setup the object relations
		properties.commsPriority = commsPriority;
		properties.storagePriority  = storagePriority;
		properties.commsClassName = "net.belralia.client.comms.CommsSocket";
		properties.storageClassName = "net.belralia.client.caching.StorageSys";
		properties.bid = ArrayUtil.readLongSetting(midlet, "Bid", 0L);

		pendingCode = -1;
 		try {
 			session = new CommsController(this, properties);
 		} catch (BitReadException e) {
 			sessionFault = e;
		}

		// Start the client statistics reporting component
		ClientStats.initTable();
		comms = new SegmentCache(this);
		controller = new RequestWorker(this, comms, controllerPriority);

	}

	/**
	 * Get application name by querying app descriptor properties. If this
	 * is an OTA app, then load corresponding properties.
	 */
	  public final String getTitle() {
		  String title = (isOta() ? midlet.getAppProperty("App-Desc1") :
			  midlet.getAppProperty("MIDlet-Name"));
		return title;
	}

	/**
	 * Get application description (2nd line) by querying app descriptor
	 * properties. Only an OTA app has one.
	 * @return text for description line 2, or null
	 */
	public final String getSubtitle() {
		return (isOta() ? midlet.getAppProperty("App-Desc2") : null);
	}

	/**
	 * Check if application has an OTA id
	 * @return true if over the air, else false
	 */
	private boolean isOta() {
		return midlet.getAppProperty("OTAId") != null;
	}

	public final Display getDisplay() {
		return midlet.getDisplay();
	}

	public final int getState() {
		return state;
	}
	
	/**
	 * Start loading content from server 
	 */
	private void startLoading() {
		try {
			setState(STATE_INIT);
			mode = MODE_UPLOADING;
			
			canvas.start(this, comms);
			if (sessionFault != null) {
				throw sessionFault;
			}
			session.start();
		} catch (Exception e) {
			onFault(new BitReadException(-9, e.getMessage()));
		}		
	}

	/**
	 * Helper, shows the canvas and starts or restarts loading
	 */
	public final void resume() {
		try {
			
			midlet.show(canvas);
			if (state == STATE_INIT) {
				startLoading();
			} else if (state == STATE_SUSPENDED) {
				restart();
			}
		} catch (Exception e) {
		}
	}

	public final void onTickA() {
		setState(STATE_CONNECTING);
	}

	public final void onTickB() {
		setState(STATE_FETCHING);
	}

	public final void onTickC() {
		setState(STATE_PARSING);
	}

	public final void onTickD() {
		setState(STATE_FILTERING);
	}

	public final void onTickE() {
		setState(STATE_COMPOSING);
	}

	public final void onFlush() {
		setState(STATE_RENDERING);
	}

	public final void onRefresh() {
		controller.flush();
		setState(STATE_REFRESHING);
	}

	public final void onHide() {
		setState(STATE_HIDDEN);
	}

	public final void onShow() {
		setState(STATE_SHOWN);
	}

	public final void onJoin() {
		setState(STATE_LOADING);
	}

	public final void refresh() {
		session.refresh();
	}

	public final void onCode(int code) {
		openItem(code, false);
	}

	public final void onOpen() {
		openItem(session.getCurrentPage(), false);
	}

	public final void onClose() {
		openItem(session.getLastPage(), pendingFlag);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.OK) {
			if (pendingCode != -1) {
				openItem(pendingCode, false);
				pendingCode = -1;
			} else {
				openDefault();
			}
		} else {
			exitMidlet();
		}
	}

	public final void onNotice(int code, String notice) {
		if (screen != null) {
			screen.close();
			screen = null;
		}
		if (notice != null) {
			Display display = midlet.getDisplay();
			Displayable displayable = display.getCurrent();
			if (displayable instanceof Alert) {
				pendingCode = -1;
				return;
			}
			pendingCode = code;
			Alert alert = new Alert(null);
			alert.setString(notice);
			alert.setType(AlertType.CONFIRMATION);
			alert.addCommand(new Command("Ok", Command.OK, 1));
			alert.addCommand(new Command("Exit", Command.EXIT, 1));
			alert.setCommandListener(this);
			midlet.getDisplay().setCurrent(alert, displayable);
		} else {
			openItem(code, false);
		}
	}

	public final void dispatch(ImageTile entry) {
		canvas.applyUpdate(entry);
	}

	public final void sync() {
		session.sync();
	}

	/**
	 * Run when application idle.
	 * Shows the next waiting page or repaints the canvas.
	 */
	public final synchronized void onIdle() {
		idleUpdate();
	}

	/**
	 * Helper, called from handlePacket only to clear client display.
	 */
	private void clearDisplay() {
		comms.clear();
		canvas.clearScreen();
	}

	/**
	 * Helper, handles the event stored for the given segment
	 */
	private void handlePacket(int segmentId) {
		try {
			IndexedValuesPacket updatePacket = comms.getUpdatePacket();
			int index;
			if (updatePacket == null ||
					(index = ArrayUtil.findIndex(segmentId, updatePacket)) < 0) return;
			int eventCode = updatePacket.eventTypes[index];
			int eventId = updatePacket.eventValues[index];
			switch (eventCode) {
			case EVENT_OPEN:
				openItem(eventId, false);
				break;
			case EVENT_MESSAGE:
				BaseResponse seg = comms.getSegment(eventId);
				if (seg != null && seg.kind == PACKET_COMPONENT) {
					ChunkPacket message = (ChunkPacket) seg;
					switch (message.code) {
					case MESSAGE_EXTERNAL:
						openUrl(ArrayUtil.normalizeUrl(message.text));
						break;
					case MESSAGE_EXIT:
						exitMidlet();
						break;
					case MESSAGE_CLEAR:
						clearDisplay();
						break;
					}
				} else if (seg != null && seg.kind == PACKET_VALUES) {
					if (comms.addSegment(seg)) {
						canvas.applyData(seg);
					}
				}
				break;
			case EVENT_FEEDBACK:
				switch (eventId) {
				case FEEDBACK_CLEAR:
					clearDisplay();
					break;
				case FEEDBACK_EXIT:
					exitMidlet();
					break;
				case FEEDBACK_IDLE:
					idleUpdate();
					break;
				}
			}
		} catch (BitReadException e) {
		}
	}

	public final void onRaw2(int segmentId) {
		if (paused) {
			pauseAll();
		}
		switch (mode) {
		case MODE_OPERATING:
			handlePacket(segmentId);
			break;
		}
	}

	public final void onTickF(int segmentId) {
		if (paused) {
			pauseAll();
		}
		switch (mode) {
		case MODE_OPERATING:
			handlePacket(segmentId);
			break;
		}
	}

	public final void onDelta(int segmentId) {
		if (paused) {
			pauseAll();
		}
		switch (mode) {
		case MODE_OPERATING:
			handlePacket(segmentId);
			break;
		}
	}

	public final void onStatus(int segmentId) {
		if (paused) {
			pauseAll();
		}
		switch (mode) {
		case MODE_UPLOADING:
			openDefault();
			break;
		case MODE_OPERATING:
			handlePacket(segmentId);
			break;
		case MODE_ABORTED:
			if (state == STATE_FAULT) {
				exitMidlet();
			} else {
				openDefault();
			}
			break;
		}
	}

	public final void onReset2(int segmentId) {
		if (paused) {
			pauseAll();
		}
		switch (mode) {
		case MODE_OPERATING:
			handlePacket(segmentId);
			break;
		}
	}

	/**
	 * Helper.
	 * Opens a URL using the underlying platform. If the platform asks for it,
	 * an information message is shown on screen.
	 * @param url complete absolute URL
	 */
	private void openUrl(String url) {
		try {
			if (url != null && url.trim().length() != 0) {
				if (midlet.platformRequest(url)) {
					String message = getMessage(15);
					Display display = midlet.getDisplay();
					Displayable displayable = display.getCurrent();
					if (!(displayable instanceof Alert)) {
						Alert alert = new Alert(null);
						alert.setString(message);
						alert.setType(AlertType.INFO);
						midlet.getDisplay().setCurrent(alert, displayable);
					}
				}
			}
		} catch (ConnectionNotFoundException e) {
		}
	}

	/**
	 * Handles a failure such as running out of memory by treating it as an
	 * abort, unless already faulted or terminating.
	 */
	public final void onFinish() {
		try {
			if (mode != MODE_FAULT && mode != MODE_TERMINATING) {
				handleErrorCode(-7);
			}
		} catch (OutOfMemoryError e) {
			System.out.println("*** MIDlet reset failed with OOM");
			e.printStackTrace();
		}
	}

	public final void onException(Exception e) {
		boolean logged = true;
		// Except for certain errors
		if (e instanceof NullPointerException) {
			logged = false;
		} else if (e instanceof InterruptedException) {
			logged = false;			
		}
		String message = e.getClass().getName();
		if (logged) {
			BitReadException fault = CacheRegistry.glyphStoreException;
			fault.setCode(-1);
			fault.setMessage(message + " : " + e.getMessage());
			onFault(fault);
		}
	}

	/**
	 * Handles a fault. Codes with their own handling are passed to
	 * handleErrorCode; any other fault is shown as a message.
	 * @param exception the fault that has occurred
	 */
	 public final void onFault(BitReadException exception) {
		int code = exception.getCode();
		if (mode == MODE_TERMINATING || state == STATE_LOWMEMORY) {
			return;
		}  if (handleErrorCode(code)) {
			return;
		}
		boolean retry = exception.isRetryable();
		if (retry) {
			state = STATE_FAULT;
			if (session != null) {
				session.reportState(state);
			}
		}
		controller.cancel();
		setMode(MODE_ABORTED);
		String key = null;
		boolean exitHandler = true;
		if (SlotStack.isErrorCode(code)) {
			switch (code) {
			case -208:
				key = getMessage(17);
				exitHandler = false;
				break;
			case -207:
				key = getMessage(12);
				break;
			case -201:
				key = getMessage(9);
				break;
			default:
				key = getMessage(13);
			}
		} else {
			key = exception.getMessage();
			if (key == null) {
				String specificError = getMessage(14);
				int position = specificError.indexOf('*');
				key = specificError.substring(0, position) + exception.getCode() +
					specificError.substring(position + 1);
			}
		}
		canvas.setMessage(key, exitHandler);
		if (code == -208) {
			try { // Run the task after 3 seconds
				KeepAliveTask task = new KeepAliveTask(this);
				Timer timer = new Timer();
				timer.schedule(task, 3000);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Run when application shuts down.
	 * Stops the components and releases the caches.
	 */
	public final synchronized void shutdown() {
		try {
			paused = true;
			session.stopRequests();
			session.closeComms();
			session.saveSession(true);
			canvas.dispose();
			comms.reset();
			CacheTables.flush();
			CacheRegistry.clear();
			setState(STATE_EXITING);
			session.finish();
		} catch(Exception e) {
		}
	}

	/**
	 * Re-initiate after pause.
	 * Restarts loading and resumes the controller.
	 */
	private synchronized void pauseAll() {
		restart();
		controller.resume();
		paused = false;
	}

	/**
	 * Helper, used for shutdown and from fault.
	 */
	private void exitMidlet() {
		setMode(MODE_TERMINATING);
		midlet.exitApp();
	}

	/**
	 * Run when the application is suspended.
	 * Sets state to STATE_SUSPENDED and calls cleanup(true).
	 */
	public final void suspendApp() {
		setMode(MODE_TERMINATING);
		setState(STATE_SUSPENDED);
		try {
			cleanup(true);
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Restarts loading after a suspension.
	 */
	private void restart() {
		try {
			startLoading();
		} catch (Exception e) {
		}
	}

	/**
	 * Run when low memory detected.
	 * Sets state to STATE_LOWMEMORY and calls cleanup(false) in order to
	 *           free some memory.
	 */
	public final void onLowMemory() {
		setMode(MODE_TERMINATING);
		setState(STATE_LOWMEMORY);
		try {
			cleanup(false);
		} catch (Exception e) {
		} 
	}

	/**
	 * Called from onLowMemory and suspendApp.
	 * Releases components that occupy most of the memory, unless paused.
	 */
	private void cleanup(boolean shuttingDown) {
		try {
			controller.pause();
			if (!paused) {
				session.stopRequests();
				session.clearCache();
				canvas.releaseResources();
				session.closeStorage();
				CacheTables.releaseTables();
				session.saveSession(shuttingDown);
				if (!shuttingDown) {
					setState(STATE_EXITING);
				}
				session.finish();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the application state and shows its message, unless the state
	 * is STATE_FAULT.
	 * @param newState a constant corresponding to the new state
	 */
	private void setState(int newState) {
		if (state == STATE_FAULT) {
			return;
		}
		state = newState;
		String message = null;
		switch(newState) {
		case STATE_INIT:
			message = "";
			break;
		case STATE_CONNECTING:
			message = getMessage(0);
			break;
		case STATE_HIDDEN:
			message = getMessage(1);
			break;
		case STATE_SHOWN:
			message = getMessage(2);
			break;
		case STATE_LOADING:
			message = getMessage(3);
			break;
		case STATE_FETCHING:
			message = getMessage(4);
			break;
		case STATE_PARSING:
			message = getMessage(5);
			break;
		case STATE_FILTERING:
			message = getMessage(7);
			break;
		case STATE_COMPOSING:
			message = getMessage(6);
			break;
		case STATE_RENDERING:
			message = getMessage(8);
			break;
		}

		session.reportState(newState);
		if (message != null) {
			canvas.showStatus(message);
		}
	}

	/**
	 * Run when a segment has been received; refreshes the view if the
	 * segment cache asks for it.
	 */
	public final void onEvent(BaseResponse event) {
		if (comms.segmentArrived(event.segmentId)) {
			refreshView();
		}
	}

	public final void onRaw(TileImagePacket entry) {
		if (comms.tileArrived(entry.id)) {
			refreshView();
		}
	}

	public final void onRawReply(TileImagePacket entry) {
		if (comms.tileReplyArrived(entry.id)) {
			refreshView();
		}		
	}

	public final void onCount(int sequenceId) {
		if (comms.countArrived(sequenceId)) {
			refreshView();
		}
	}

	public final void onStat(int key) {
		if (comms.statArrived(key)) {
			refreshView();
		}
	}

	/**
	 * Helper, refreshes client view after a received segment.
	 */
	private void refreshView() {
		if (canvas.isShown()) {
			canvas.hideBusy();
			synchronized (this) {
				setMode(MODE_OPERATING);
			}
			canvas.repaint();
		}
	}

	/**
	 * Return true if client is stopped and program is terminated
	 * @return true if mode is MODE_TERMINATING
	 */
	public static final boolean isFinished() {
		return (mode == MODE_TERMINATING);
	}

	/**
	 * Gets the current mode
	 */
	public static final int getMode() {
		return mode;
	}

	/**
	 * Gets the current state
	 */
	public static final int getStaticState() {
		return state;
	}
	/**
	 * Passes a new entry to the controller.
	 * @param entry the new entry
	 */
	public final void addEntry(int key, ImageTile entry) {
		controller.addEntry(key, entry);
	}

	public final void setValuesA(int id, short[] status) {
		session.setValuesA(id, status);
	}

	public final void setValuesB(int id, short[] status) {
		session.setValuesB(id, status);
	}

	public final void setValuesC(int id, short[] status) {
		session.setValuesC(id, status);
	}

	public final void setValuesD(int id, short[] status) {
		session.setValuesD(id, status);
	}

	public final BaseResponse getItem(int id) {
		return session.getItem(id);
	}

	public final IntArrayPacket getSection(int id) {
		return session.getSection(id);
	}

	public final ImageTile getEntry(int id) {
		return session.getEntry(id);
	}

	public final TileImagePacket getRecord(int id) {
		return session.getRecord(id);
	}

	/**
	 * Helper, called from onIdle and handlePacket. Opens the next waiting
	 * page if the sequencer is ready, else shows the busy indicator and
	 * reloads the current page.
	 */
	private void idleUpdate() {
		if (!isFinished()) {			
			boolean idle = false;
			synchronized (CacheRegistry.pupSequencer) {
				if (CacheRegistry.pupSequencer.ready) {
					int countWaiting = CacheRegistry.pupSequencer.slotStack.size();
					if (countWaiting > 0) {
						openItem(CacheRegistry.pupSequencer.slotStack.next(), true);
					} else {
						canvas.repaint();
					}
				} else {
					idle = true;
				}
			}
			if (idle) {
				canvas.showBusy();
				int currentEntry = session.getCurrentPage();
				session.reloadPage(currentEntry);
			}
		}
	}

	/**
	 * Helper.
	 * Shows the page with the given id if it is already available, either
	 *           as a form screen or on the canvas; otherwise requests it.
	 * @param spot the id of the page to open
	 * @param ignoreForm if false, the sequencer is marked as not ready
	 */
	private void openItem(int spot, boolean ignoreForm) {
		if (!isFinished()) {
			try {
				if (!ignoreForm) {
					synchronized (CacheRegistry.pupSequencer) {
						CacheRegistry.pupSequencer.ready = false;
					}
				}
				CompositePacket entry = session.getPage(spot);
				if (entry != null) {
					controller.cancel();
					boolean isCurrent = (spot == session.getCurrentPage());
					session.setCurrentPage(spot);
					// Mode 1 pages are shown as a form screen
					if (entry.mode == 1) {
						ClientStats.pageViews++;
						setMode(MODE_OPERATING);
						canvas.hideBusy();
						int[] imageIds = entry.getSegmentIds();
						if (imageIds.length > 1) {
							int imageId = imageIds[1];
							BaseResponse seg = comms.getSegment(imageId);
							if (seg != null) {
								TextRecord form = (TextRecord)seg;
								FormSpec spec = FormSpec.parse(form);
								if (spec.secure) {
									screen = new TextInputScreen(spec, this);
								} else {
									screen = new MultiFieldScreen(spec, this);
								}
								midlet.getDisplay().setCurrent((Screen)screen);
								screen.open();
							}
						}
					} else {
						ClientStats.pageViews++;
						controller.pageShown();
						comms.setPage(entry);
						canvas.showPage(entry);
						synchronized (this) {
							setMode(MODE_OPERATING);
						}
						canvas.hideBusy();
						if (!canvas.isShown()) {
							midlet.show(canvas);
						}
						canvas.repaint();
					}
					if (!isCurrent) {
						session.addToHistory(ignoreForm);
					}
				} else {
					pendingFlag = ignoreForm;
					setMode(MODE_UPLOADING);
					canvas.showBusy();
					controller.waitForPage();
					session.fetchPage(spot);
				}
			} catch (OutOfMemoryError e) {
				onFinish();
			} catch (BitReadException e) {
				onFault(e);
			} catch (Exception e) {
				onException(e);
			}
		}
	}

	/**
	 * Helper, after login or reset.
	 * Opens the saved page, or the home page if there is none.
	 */
	private void openDefault() {
		int currentEntry = session.getSavedPage();
		if (currentEntry == -1) {
			currentEntry = session.getHomePage();
		}
		if (currentEntry != -1) {
			setMode(MODE_UPLOADING);
			openItem(currentEntry, false);
		}
	}
	/**
	 * Sets the application mode, if allowed from the current mode.
	 * From MODE_UPLOADING and MODE_OPERATING any mode may follow; from
	 *           MODE_FAULT only MODE_ABORTED, MODE_UPLOADING or
	 *           MODE_TERMINATING; from MODE_ABORTED only MODE_UPLOADING or
	 *           MODE_TERMINATING; MODE_TERMINATING is final.
	 * @param newMode the new mode code
	 */
	private synchronized void setMode(int newMode) {
		switch (mode) {
		case MODE_FAULT:
			if (newMode == MODE_ABORTED || newMode == MODE_UPLOADING ||
					newMode == MODE_TERMINATING) {
				mode = newMode;
			}
			break;
		case MODE_ABORTED:
			if (newMode == MODE_UPLOADING || newMode == MODE_TERMINATING) {
				mode = newMode;
			}
			break;
		case MODE_UPLOADING:
		case MODE_OPERATING:
			mode = newMode;
			break;
		}
	}

	/**
	 * Applies new client settings and updates the server.
	 */
	public final void applySettings(boolean debug, String[] settings) {
		try {
			if (paused) {
				pauseAll();
			}
			session.applySettings(debug, settings);
		} catch (BitReadException e) {
			onFault(e);
		}
	}

	/**
	 * Gets the localized message for the specified ID from the jad
	 * properties. If the localized one is missing, the English one is used.
	 * @param id ID of the requested message
	 * @return localized message text
	 */
	public final String getMessage(int id) {
		String text = midlet.getAppProperty("Msg" + id);
		if (text == null) {
			text = midlet.getAppProperty("MsgEN" + id);
		}
		return text;
	}

	/**
	 * Reports an unsupported setting as a fault.
	 * @param setting
	 */
	public final void onSetting(int setting) {
		try {
			String message = getMessage(10);
			int start = message.indexOf('*');
			int end = message.indexOf('#');
			String specific = message.substring(0, start) + BitConfig.defaultWidth +
				message.substring(start + 1, end) + setting;
			throw new BitReadException(-12, specific);
		} catch (BitReadException e) {
			onFault(e);
		}
	}

	/**
	 * Opens the client web page for the given bid in the platform browser
	 * after 3 seconds and shows a message.
	 * @param time value appended to the page URL
	 */
	public final void onTime(long time) {
		try {
			String url = midlet.getAppProperty("ClientWebPage");
			if (url == null || url.trim().length() == 0) {
				url = "http://client.server.example/?bid=";
			}
			url = url + time;
			PlatformUrlTask task = new PlatformUrlTask(this, url);
			Timer timer = new Timer();
			timer.schedule(task, 3000);
			throw new BitReadException(-12, getMessage(11));
		} catch (BitReadException e) {
			onFault(e);
		}
	}

	/**
	 * Helper.
	 * Clears any error message.
	 */
	private void clearAll() {
		canvas.clearMessage();
		session.clearMessages();
	}

	private boolean handleErrorCode(int code) {
		boolean handled = true;
		int newMode = 0;
		int newState = 0;
		switch (code) {
		case -144:
			clearAll();
			newMode = 1;
			newState = 8;
			break;
		case -143:
			clearAll();
			newMode = 1;
			newState = 7;
			break;
		case -124:
			clearAll();
			newMode = 2;
			newState = 6;
			break;
		case -123:
			clearAll();
			newMode = 2;
			newState = 5;
			break;
		case -112:
			clearAll();
			newMode = 0;
			newState = 1;
			break;
		case -106:
			clearAll();
			newMode = 0;
			newState = 4;
			break;
		case -105:
			clearAll();
			newMode = 0;
			newState = 3;
			break;
		case -7:
			clearAll();
			// Track number of server aborts
			++ClientStats.serverAborts;
			newMode = 0;
			newState = 2;
			break;
		default:
			handled = false;
			break;
		}
		if (handled) {
			// Track number of handled error codes
			++ClientStats.errorCount;
			changeState(newMode, newState);
		}
		return handled;
	}

	/**
	 * Reconfigures the controller with the given value and no reason code.
	 */
	public final void onReload(int newMode) {
		changeState(newMode, 0);
	}

	/**
	 * Run when encounters a reset event on the client.
	 */
	public final void onReset() {
		setMode(MODE_UPLOADING);
		session.reset();
		canvas.resetView();
	}

	/**
	 * Helper, called from onReload and handleErrorCode.
	 * Switches to MODE_FAULT and, if that succeeded, reconfigures the
	 *           controller with the given values.
	 */
	private void changeState(int newMode, int newState) {
		if (mode != MODE_FAULT) {
			setMode(MODE_FAULT);
			if (mode == MODE_FAULT) {
				controller.reconfigure(newMode, newState);
			}
		}
	}
	
	/**
	 * Sets new client configuration.
	 * @param width requested screen width in pixels
	 * @param height requested screen height in pixels
	 */
	public final synchronized void applyConfig(int width, int height) {
		try {
			session.prepareConfig(width, height);
			System.gc();
			canvas.dispose();
			System.gc();
			comms.reset();
			System.gc();
			ClientStats.reset();		
			System.gc();
			session.applyConfig(width, height);
		} catch (OutOfMemoryError e) {
			onFinish();
		} catch (Exception e) {
			onException(e);
		}
	}
	
	// Helpers

	static binu getMidlet(AppState client) {
		return client.midlet;
	}
	
	static void exitFromStatic(AppState client) {
		client.exitMidlet();
	}
	
}

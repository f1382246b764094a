/*
 * Connects the client engine to the MIDP environment. It reads JAD attributes into the shared
 * Constants and a ClientInfo, shows dialogs and alerts on the MIDlet's display, opens platform
 * requests and maps key codes. The engine arrives after construction through setClient, and the
 * package helper classes reach it through the static accessors at the end. pendingCode carries the
 * code of the confirmation alert from setEntryName to AlertCommandListener, with -1 meaning none.
 * Application exit and URL launches are delayed three seconds through one-shot Timer tasks.
 */
package net.belralia.platform.javame;

import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

import net.belralia.client.ChatMessage;
import net.belralia.client.ClientCache;
import net.belralia.client.ClientInfo;
import net.belralia.client.ClientUtil;
import net.belralia.client.Constants;
import net.belralia.client.DisplayEntry;
import net.belralia.client.GameClient;
import net.belralia.client.TickCallback;
import net.belralia.client.comms.DialogPacket;
import net.belralia.shared.ClientException;
import ui.EntryForm;
import ui.GameCanvas;
import ui.MessageScreen;

public final class PlatformHost implements ClientCache
{
	private GameCanvas canvas;
	private GameClient engine;
	private binu midlet;
	private Alert progressAlert;
	/**
	 * Code reported with an Ok press on the confirmation alert; -1 when no alert is pending.
	 */
	private int pendingCode;

	public PlatformHost(binu midlet, GameCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
		this.pendingCode = -1;
	}

	/**
	 * Must run before notifyResult, the alert listener or the delayed tasks use the engine, since
	 * they read this field directly.
	 */
	public final void setClient(GameClient engine) {
		this.engine = engine;
	}

	/**
	 * Builds the start-up ClientInfo and, as a side effect, overwrites the tuning values in
	 * Constants from JAD attributes, each falling back to a default when absent or not a number.
	 */
	public final ClientInfo getEntry(int display2, int outages) {
		// The splash colours try the main attribute, then its Fallback variant, then the value
		// already in Constants.
		Constants.splashBackground = getHexProperty(midlet, "SplashBackground", getHexProperty(midlet, "SplashBackgroundFallback", Constants.splashBackground));
		Constants.splashText = getHexProperty(midlet, "SplashText", getHexProperty(midlet, "SplashTextFallback", Constants.splashText));
		Constants.glyphCacheMaxSize = getIntProperty(midlet, "GlyphCacheMaxSize", 100);
		Constants.maxRawGlyphSubCaches = getIntProperty(midlet, "MaxRawGlyphSubCaches", 10);
		Constants.lowMemoryThreshold = getIntProperty(midlet, "LowMemoryThreshold", 75);
		Constants.minResourceQueueWaitTime = getIntProperty(midlet, "MinResourceQueueWaitTime", 1500);

		Constants.maxDictionaryCacheSize = getIntProperty(midlet, "MaxDictionaryCacheSize", 5);
		Constants.maxPageCacheSize = getIntProperty(midlet, "MaxPageCacheSize", 5);
		Constants.maxSegmentCacheSize = getIntProperty(midlet, "MaxSegmentCacheSize", 10);
		Constants.maxImageCacheSize = getIntProperty(midlet, "MaxImageCacheSize", 4);
		Constants.localImageCacheMaxSize = getIntProperty(midlet, "LocalImageCacheMaxSize", 10);
		Constants.l2ImageQueueMaxSize = getIntProperty(midlet, "L2ImageQueueMaxSize", 10);
		Constants.l2SessionQueueMaxSize = getIntProperty(midlet, "L2SessionQueueMaxSize", 60);
		Constants.resourceQueueMaxPayloadRequests = getIntProperty(midlet, "ResourceQueueMaxPayloadRequests", 10);
		Constants.resourceQueueMaxSegmentRequests = getIntProperty(midlet, "ResourceQueueMaxSegmentRequests", 20);
		Constants.resourceQueueMaxGlyphRequests = getIntProperty(midlet, "ResourceQueueMaxGlyphRequests", 50);
		Constants.resourceQueueMaxDictionaryRequests = getIntProperty(midlet, "ResourceQueueMaxDictionaryRequests", 10);

		ClientInfo info;
		
		info = new ClientInfo();

		// The version parts are only parsed, which fails on a malformed version.
		String ver = ((MIDlet)midlet).getAppProperty("MIDlet-Version");
		// With no dot index0 is -1 and the first substring throws; with one dot, as in 1.2, the
		// middle substring(2, 1) starts past its end and throws.
		int index0 = ver.indexOf('.');
	    int index1 = ver.lastIndexOf('.');
		Integer.parseInt(ver.substring(0, index0));
		Integer.parseInt(ver.substring(index0+1, index1));
	    ver = ver.substring(index1+1);
		
		// A trailing s is dropped before the last part is parsed, so 1.2.3s yields 3.
		if (ver.endsWith("s"))
			ver = ver.substring(0, ver.length() - 1);
	    Integer.parseInt(ver);

		String address = ((MIDlet)midlet).getAppProperty("ServerAddress");
		// A missing or blank ServerAddress falls back to the built-in host name.
		if (address == null || address.trim().length() == 0)
			address = "server.example";
		info.serverAddress = address;
		info.serverPort = getIntProperty(midlet, "ServerPort", 80);

		info.homePage = ((MIDlet)midlet).getAppProperty("HomePage");
		info.startPage = ((MIDlet)midlet).getAppProperty("StartPage");
		info.homePageFallback = ((MIDlet)midlet).getAppProperty("HomePageFallback");
		info.startPageFallback = ((MIDlet)midlet).getAppProperty("StartPageFallback");

		// Installs without an OTA id use port 2096 and the fallback pages.
		if (isOtaInstall() == false) {
			info.serverPort = 2096;
			info.homePage = info.homePageFallback;
			info.startPage = info.startPageFallback;
		}

		info.deviceInfo = DeviceInfo.query();
		info.screenWidth = canvas.getWidth();
		info.screenHeight = canvas.getHeight();

		// The user agent recorded at download time is preferred; otherwise the platform property
		// is used, which is null if the device does not define it.
		String userAgent = ((MIDlet)midlet).getAppProperty ("DOWNLOADED_WITH_USER_AGENT");
		if (userAgent == null)
			userAgent = System.getProperty("microedition.platform");
		
		System.getProperty("microedition.locale");
		info.userAgent = userAgent;
		info.display2 = display2;
		info.outages = outages;
		// Implementation classes are handed over by fully qualified name rather than as instances.
		info.commsClassName = "net.belralia.platform.javame.CommsSocket";
		info.storageClassName = "net.belralia.platform.javame.storage.StorageSys";
		info.bid = getLongProperty(midlet, "Bid", 0);
		// Location support is inferred from the presence of the Location API version property.
		info.locationSupported = System.getProperty("microedition.location.version") != null;
		info.locationClassName = "net.belralia.platform.javame.LocationRetriever";
		info.audioEncodings = ClientUtil.parseEncodings(System.getProperty("audio.encodings"));
		info.audioClassName = "net.belralia.platform.javame.AudioEngine";
		info.nativeDialogs = true;
		// HTTP comms is on only for the exact value 1; any other number, or text, leaves it off.
		info.useHttpComms = getIntProperty(midlet, "Use-HTTP-Comms", 0) == 1;
		
		return info;
	}

	/**
	 * Puts the game canvas back on screen only when another displayable, such as a dialog or
	 * alert, is current.
	 */
	public final void reload() {
		if (canvas.isShown() == false)
			midlet.showDisplayable(canvas);
	}

	public final String getName() {
		String name;
		// OTA installs take the name from App-Desc1, others from MIDlet-Name.
		if (isOtaInstall())
			name = ((MIDlet)midlet).getAppProperty("App-Desc1");
		else
			name = ((MIDlet)midlet).getAppProperty("MIDlet-Name");
		return name;
	}

	public final String getVersion() {
		String version = null;
		// Non-OTA installs get null.
		if (isOtaInstall())
			version = ((MIDlet)midlet).getAppProperty("App-Desc2");
		return version;
	}

	/**
	 * Shows the dialog as an EntryForm when its packet has entry fields, else as a MessageScreen,
	 * both reporting back through this host; the screen is made current before show() is called.
	 * Any exception while converting, building or showing it yields false.
	 */
	public final boolean handleMessage(int i, ChatMessage arrResult) {
		boolean result;
		try {
			DialogPacket packet = DialogPacket.fromDialog(arrResult);

			TickCallback screen;
			if (packet.hasEntries)
				screen = new EntryForm(i, packet, this);
			else
				screen = new MessageScreen(i, packet, this);
			
			Display display = midlet.getDisplay();
			// Both screen types must be Screen subclasses for this cast; a failed cast is caught
			// below and gives false.
			display.setCurrent((Screen)screen);
			screen.show ();

			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}		

	public final void notifyResult(int i, boolean result, String[] value) {
		engine.onDialogResult(i, result, value);
	}

	/**
	 * Shows a confirmation alert with the given text over the current screen and stores code for
	 * the Ok handler. When an alert is already current, nothing is shown and the pending code is
	 * set to -1.
	 */
	public final void setEntryName(int code, String name) {
		Display display = midlet.getDisplay();
		Displayable current = display.getCurrent();
		if (!(current instanceof Alert)) {
			pendingCode = code;
			Alert alert = new Alert(null);
			alert.setString(name);
			alert.setType(AlertType.CONFIRMATION);
			alert.addCommand(new Command("Ok", Command.OK, 1));
			alert.addCommand(new Command("Exit", Command.EXIT, 1));
			alert.setCommandListener(new AlertCommandListener(this));
			// The two-argument setCurrent returns to the previous screen once the alert is
			// dismissed.
			display.setCurrent(alert, current);
		} else
			pendingCode = -1;
	}

	/**
	 * Ends the application: binu.exit stops the engine, which saves its state, and then notifies
	 * destruction.
	 */
	public final void save() {
		midlet.exit();
	}

	/**
	 * Schedules save, and so application exit, three seconds from now on a new Timer; errors while
	 * scheduling are ignored.
	 */
	public final void flushCache() {
		try	{
			ExitTask timerTask = new ExitTask(this);
			Timer timer = new Timer();
			timer.schedule(timerTask, 3000);
		} catch (Exception ex) {
		}
	}

	/**
	 * Appends bid to the ClientWebPage attribute, or to the built-in portal address when that is
	 * blank; with the default, bid 42 gives a URL ending in bid=42. DelayedCallbackTask opens it
	 * three seconds later and then disconnects the engine.
	 */
	public final void setTime(long bid) {
		String feature = ((MIDlet)midlet).getAppProperty("ClientWebPage");
		if (feature == null ||  feature.trim().length() == 0)
			feature = "http://portal.example/?bid=";

		feature = feature + bid;
		DelayedCallbackTask delayedCallbackTask = new DelayedCallbackTask(this, feature);
		Timer timer = new Timer();
		timer.schedule(delayedCallbackTask, 3000);
		// The page opens later; the caller is stopped with message 11.
		throw new ClientException(-12, getLabel(11));
	}

	/**
	 * Reads user-facing text from the JAD attribute Msg followed by the number, e.g. Msg11; null
	 * when absent.
	 */
	public final String getLabel(int msgNum) {
		return ((MIDlet)midlet).getAppProperty("Msg" + msgNum);
	}

	/**
	 * Does nothing while an alert is already current, so an earlier alert is never replaced;
	 * otherwise the error alert returns to the current screen when dismissed.
	 */
	public final void showErrorAlert(String title, String message)
	{
		Display display = midlet.getDisplay();
		Displayable current = display.getCurrent();
		if (!(current instanceof Alert))
	    	display.setCurrent(new Alert(title, message, null, AlertType.ERROR), current);
	}

	/**
	 * Shows an alert with an indefinite, continuously running gauge over toDisplay. Timeout -2 is
	 * Alert.FOREVER, so it stays until the listener handles Cancel or dismissAlert replaces it.
	 */
	public final void showProgressAlert(String text, CommandListener listener, Displayable toDisplay) {
		progressAlert = new Alert(text, null, null, AlertType.INFO);
		Gauge gauge = new Gauge(null, false, -1, Gauge.CONTINUOUS_RUNNING);
		progressAlert.setIndicator(gauge);
		progressAlert.setTimeout(-2);
		progressAlert.addCommand(new Command("Cancel", Command.CANCEL, 1));
		progressAlert.setCommandListener(listener);
		midlet.getDisplay().setCurrent(progressAlert, toDisplay);
	}

	/**
	 * Drops the progress alert reference and shows toDisplay directly, which takes the current
	 * alert off the screen.
	 */
	public final void dismissAlert(Displayable toDisplay) {
		progressAlert = null;
		midlet.getDisplay().setCurrent(toDisplay);
	}

	/**
	 * Treats i as a URL and asks the platform to open it; a null or blank string does nothing, and
	 * ConnectionNotFoundException is ignored.
	 */
	public final void setFlag(String i, boolean flag) {
		try
		{
			if (i != null && i.trim().length() != 0) {
				// platformRequest runs even when flag is false; flag only decides whether the
				// Msg15 notice is shown. The notice appears when the platform answers true,
				// meaning the MIDlet must exit before the request proceeds, and no alert is
				// already current.
				if (midlet.platformRequest(i) && flag) {
					String str = getLabel(15);
					if (str != null && str.length() > 0) {
						Display display = midlet.getDisplay();
						Displayable current = display.getCurrent();	
						if (!(current instanceof Alert)) {
							Alert alert = new Alert(null);
							alert.setString(str);
							alert.setType(AlertType.INFO);
							display.setCurrent(alert, current);
						}
					}
				}
			}
		} catch (ConnectionNotFoundException ex) {
		}
	}

	// Maps a key code to the client's key number; 99 means unmapped.
	public final int getCount(int keyCode)
	{
		int result = 99;
		// Digit keys map to their value, e.g. '7' (code 55) gives 7; star gives 10 and pound gives
		// 11.
		if (keyCode >= '0' && keyCode <= '9') {
			result = keyCode - 48;
		} else if (keyCode == '*') {
			result = 10;
		} else if (keyCode == '#') {
			result = 11;
		} else {			
			// Other keys are tried as game actions: fire 18, up 16, down 17, left 14, right 15.
			// getGameAction throws on an invalid key code; the catch lets the soft-key check still
			// run.
			try {
				switch (canvas.getGameAction(keyCode)) {
				case Canvas.FIRE:
					result = 18;
					break;
				case Canvas.UP:
					result = 16;
					break;
				case Canvas.DOWN:
					result = 17;
					break;
				case Canvas.LEFT:
					result = 14;
					break;
				case Canvas.RIGHT:
					result = 15;
					break;
				}
			} catch (Exception e) { }
			if (result == 99) {
				// Soft keys: 12 for the left one, 13 for the right one.
				if (keyCode == -202 || keyCode == -21 || keyCode == -6 || keyCode == 9) {
					result = 12;
				} else	if (keyCode == -203 || keyCode == -22 || keyCode == -7 || keyCode == 10) {
					result = 13;
				}
			}
		} 
		return result;
	}

	public final void addEntry(DisplayEntry entry) {
		canvas.addEntry(entry);
	}

	public final void closeCache() {
		canvas.closeCache();
	}

	/**
	 * A JAD counts as an OTA install whenever the OTAId attribute exists, whatever its value, even
	 * an empty one.
	 */
	private boolean isOtaInstall() {
		if (((MIDlet)midlet).getAppProperty("OTAId") != null)
			return true;
		return false;
	}

	/**
	 * Parses a base-16 attribute, e.g. FF8800 gives 0xFF8800; a missing or unparsable value gives
	 * defaultValue.
	 */
	private static int getHexProperty(MIDlet midlet, String str, int defaultValue)
	{
		int result = defaultValue;
		String value = midlet.getAppProperty(str);
		if (value != null) {
			try	{
				result = Integer.parseInt(value, 16);
			} catch (NumberFormatException e) {
				result = defaultValue;
			}
		}
		return result;
	}


	/**
	 * Parses a decimal attribute; a missing or malformed value, such as 10k, gives defaultValue.
	 */
	private static int getIntProperty(MIDlet midlet, String str, int defaultValue)
	{
		int result = defaultValue;
		String value = midlet.getAppProperty(str);
		if (value != null) {
			try	{
				result = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				result = defaultValue;
			}
		}
		return result;
	}

	private static long getLongProperty(MIDlet midlet, String str, long defaultValue)
	{
		// Parses a decimal long, e.g. Bid=12345 gives 12345L; a missing or malformed value gives
		// 0.
		long result = 0L;
		String value = midlet.getAppProperty(str);
		if (value != null) {
			try	{
				result = Long.parseLong(value);
			} catch (NumberFormatException e) {
				result = 0L;
			}
		}
		return result;
	}

	// Accessors used by the helper classes of this package.

	static int getPendingCode(PlatformHost host) {
		return host.pendingCode;
	}

	static GameClient getEngine(PlatformHost host) {
		return host.engine;
	}

	/**
	 * Resets the pending code to the -1 no-alert marker and returns -1.
	 */
	static int clearPendingCode(PlatformHost host, int newValue) {
		host.pendingCode = -1;
		return -1;
	}

}

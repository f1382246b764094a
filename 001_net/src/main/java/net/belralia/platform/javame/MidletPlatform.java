/*
 * Adapts the client core to a MIDP device by reading the application descriptor properties into a
 * ClientConfig and the static ClientSettings, and by driving the midlet's Display between the main
 * canvas, alerts and feature screens. The constructor loads the string table that getString and
 * the alert helpers rely on. The session must be set through setSession before the methods that
 * forward to it or read its config run, since they use it without a null check. Key codes and
 * Command types are translated here into the small integer codes the client works with.
 */
package net.belralia.platform.javame;

import app.ui.AudioFormats;
import app.ui.AudioPlayer;
import app.ui.AudioRecorder;
import app.ui.CanvasWrapper;
import app.ui.FileBrowserScreen;
import app.ui.ImageScreen;
import app.ui.MediaDownloader;
import app.ui.ParamForm;
import app.ui.PlayerCanvas;

import common.Listener;
import common.StringTable;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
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
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import net.belralia.client.AppCore;
import net.belralia.client.ClientConfig;
import net.belralia.client.ClientSettings;
import net.belralia.client.Connectivity;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.ServerSession;
import net.belralia.client.Tickable;
import net.belralia.shared.ClientException;
import net.belralia.shared.ErrorCodes;

public final class MidletPlatform implements ServerSession
{
	/**
	 * Null until setSession is called; handleAction, openRestricted, openAudioRestricted,
	 * showMainCanvas and openPage dereference it directly, so calling them earlier throws
	 * NullPointerException.
	 */
	private AppCore session;
	private binu midlet;
	private CanvasWrapper canvas;
	/**
	 * Holds the alert built by showCancelableAlert; restoreScreen clears it, and a new call
	 * replaces it.
	 */
	private Alert alert;
	/**
	 * Created inside loadStrings before the resource is read, so a missing or unreadable resource
	 * leaves this object in place rather than null.
	 */
	private StringTable strings;
	
	public MidletPlatform(binu midlet, CanvasWrapper canvas)
	{
		this.midlet = midlet;
		this.canvas = canvas;
		loadStrings();
	}
	
	public final void setSession(AppCore session)
	{
		this.session = session;
	}
	
	public final AppCore getSession()
	{
		return session;
	}
	
	/**
	 * The width and height arguments become screenWidth and screenHeight, while setScreenInfo
	 * takes the canvas's own size, so the two pairs can differ. ClientSettings is written as a
	 * side effect, so this call also changes static state.
	 */
	public final ClientConfig buildConfig(int width, int height)
	{
		// override splash screen settings with settings from jar file
		ClientSettings.splashBackground = getHexIntProperty(midlet, "SplashBackground", getHexIntProperty(midlet, "SplashBackgroundFallback", ClientSettings.splashBackground));
		ClientSettings.splashText = getHexIntProperty(midlet, "SplashText", getHexIntProperty(midlet, "SplashTextFallback", ClientSettings.splashText));
		
		ClientConfig config = new ClientConfig();
		
		// parse version label; the parts are only validated
		String version = midlet.getAppProperty("MIDlet-Version");
		// Expects exactly major.minor.build with an optional trailing "s" on the build, e.g.
		// "1.2.345s" splits into "1", "2" and "345". With no dot at all, indexOf returns -1 and
		// substring throws out of buildConfig.
		int majorVerSep = version.indexOf('.');
		int minorVerSep = version.lastIndexOf('.');
		Integer.parseInt(version.substring(0, majorVerSep));
		Integer.parseInt(version.substring(majorVerSep + 1, minorVerSep));
		String build = version.substring(minorVerSep + 1);
		if (build.endsWith("s"))
			build = build.substring(0, build.length() - 1);
		Integer.parseInt(build);
		
		// retrieve settings from jar file
		String serverAddress = midlet.getAppProperty("ServerAddress");
		// A missing value or one made only of whitespace falls back to the built-in host.
		if (serverAddress == null || serverAddress.trim().length() == 0)
			serverAddress = "gateway.example";

		config.serverAddress = serverAddress;
		config.serverPort = getIntProperty(midlet, "ServerPort", 2096);
		config.fallbackPort = getIntProperty(midlet, "FallbackPort", 80);
		config.setScreenInfo(canvas.getWidth(), canvas.getHeight(), Runtime.getRuntime().totalMemory());
		config.homePage = midlet.getAppProperty("HomePage");
		config.startPage = midlet.getAppProperty("StartPage");
		config.homePageFallback = midlet.getAppProperty("HomePageFallback");
		config.startPageFallback = midlet.getAppProperty("StartPageFallback");
		// Only the presence of OTAId counts; any value, even an empty one, enables it.
		config.otaEnabled = midlet.getAppProperty("OTAId") != null;
				
		int pingInitDelaySecs = getIntProperty(midlet, "Ping-Init-Delay-Secs", 15);
		int pingPeriodSecs = getIntProperty(midlet, "Ping-Period-Secs", 15);
		int statsInitDelaySecs = getIntProperty(midlet, "Stats-Init-Delay-Secs", 60 * 60);
		int statsPeriodSecs = getIntProperty(midlet, "Stats-Period-Secs", 60 * 60);
		int statusInitDelaySecs = getIntProperty(midlet, "Status-Init-Delay-Secs", 60 * 60);
		int statusPeriodSecs = getIntProperty(midlet, "Status-Period-Secs", 60 * 60);
		// Seconds become milliseconds in int arithmetic, e.g. the default 3600 s gives 3,600,000
		// ms; values above about 2,147,483 s overflow.
		ClientSettings.pingInitDelayMs = pingInitDelaySecs * 1000;
		ClientSettings.pingPeriodMs = pingPeriodSecs * 1000;
		ClientSettings.statsInitDelayMs = statsInitDelaySecs * 1000;
		ClientSettings.statsPeriodMs = statsPeriodSecs * 1000;
		ClientSettings.statusInitDelayMs = statusInitDelaySecs * 1000;
		ClientSettings.statusPeriodMs = statusPeriodSecs * 1000;
		ClientSettings.maxServerPings = getIntProperty(midlet, "Max-Server-Pings", ClientSettings.maxServerPings);
		ClientSettings.maxLocalImageCacheSize = getIntProperty(midlet, "MaxLocalImageCacheSize", ClientSettings.maxLocalImageCacheSize);
		
		// Runs after the property reads so it overrides them: without OTAId the port is always 80
		// whatever ServerPort says, and the fallback pages replace the primary ones even when the
		// fallbacks are null.
		if (!config.otaEnabled)
		{
			config.serverPort = 80;
			config.homePage = config.homePageFallback;
			config.startPage = config.startPageFallback;
		}
		
		// detect available features
		config.imageSupported = ImageLoader.isImageSupported();
		config.fileConnectionSupported = System.getProperty("microedition.io.file.FileConnection.version") != null;
		String videoCap = System.getProperty("supports.video.capture");
		// Only a case-insensitive "true" enables capture; an absent property or any other value
		// leaves it false.
		config.videoCaptureSupported = videoCap == null ? false : videoCap.equalsIgnoreCase("true");
		String audioCap = System.getProperty("supports.audio.capture");
		config.audioCaptureSupported = audioCap == null ? false : audioCap.equalsIgnoreCase("true");
		config.smsSupported = System.getProperty("wireless.messaging.sms.smsc") != null;
		
		// build user-agent
		StringBuffer userAgent = new StringBuffer("v");
		userAgent.append(version).append('|');
		userAgent.append("JavaME").append('|');
		userAgent.append("").append('|');
		userAgent.append("").append('|');
		userAgent.append("").append('|');
		userAgent.append("").append('|');
		userAgent.append("").append('|');
		String platform = System.getProperty("microedition.platform");
		// A missing or blank platform, or the literal "null" or "j2me" in any case, is replaced by
		// "generic"; otherwise the trimmed value is used.
		if (platform != null && platform.trim().length() != 0 && !platform.equalsIgnoreCase("null") && !platform.equalsIgnoreCase("j2me"))
			userAgent.append(platform.trim());
		else
			userAgent.append("generic");
		config.userAgent = userAgent.toString();
		
		// misc settings
		config.downloadedWithUserAgent = midlet.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
		config.downloadSource = midlet.getAppProperty("DOWNLOAD_SOURCE");
		System.getProperty("microedition.locale");
		config.screenWidth = width;
		config.screenHeight = height;
		config.commsSocketClass = "net.belralia.platform.javame.CommsSocket";
		config.storageClass = "net.belralia.platform.javame.storage.StorageSys";
		config.deviceId = getLongProperty(midlet, "Client-DeviceId", 0);
		config.appId = getIntProperty(midlet, "Client-AppId", 0);
		config.locationSupported = System.getProperty("microedition.location.version") != null;
		// Pointer input is reported only when the canvas supports both presses and drags.
		config.pointerEvents = canvas.hasPointerEvents() && canvas.hasPointerMotionEvents();
		
		config.streamFormats = AudioFormats.buildStreamFormats();
		config.extra = null;
		config.enabled = true;
		
		return config;
	}
	
	/**
	 * Skips setScreen when the canvas is already current, so repeated calls do not switch screens
	 * again.
	 */
	public final void showDisplayable()
	{
		if (!canvas.isShown())
			midlet.setScreen(canvas);
	}
	
	public final String getAppName()
	{
		return midlet.getAppProperty("MIDlet-Name");
	}
	
	/**
	 * Builds url?cd=<id>&did=<deviceId>&cv=<version>&lc=<locale> with no encoding of the values.
	 * Nothing happens without a SupportUrl, and every Exception and Error is discarded, so failure
	 * is silent.
	 */
	public final void sendSupportInfo(int id, long deviceId)
	{
		try
		{
			String url = midlet.getAppProperty("SupportUrl");
			if (url != null)
			{
				StringBuffer buffer = new StringBuffer(url);
				buffer.append("?cd=").append(id);
				buffer.append("&did=").append(deviceId);
				buffer.append("&cv=").append(midlet.getAppProperty("MIDlet-Version"));
				buffer.append("&lc=").append(System.getProperty("microedition.locale"));
				openUrl(buffer.toString());
			}
		}
		catch (Exception ex){}
		catch (Error err){}
	}
	
	public final String getString(int stringId)
	{
		return this.strings.lookup(stringId);
	}
	
     /**
      * Each '%' takes the next argument and the character after it is dropped. For "Open %s now"
      * with {"App"}, offset 5 gives "Open App", lastOffset becomes 7, and the rest appends " now".
      * When the arguments run out, the rest of the format is copied verbatim. A null format yields
      * "", and a null argument throws NullPointerException.
      */
     public static String formatMessage(String format, Object[] arguments)
     {
         int index = 0;
         int offset = 0;
         int lastOffset = 0;
         boolean done = false;
         StringBuffer result = new StringBuffer();

         if (format != null)
         {
             while (!done)
             {
                  offset = format.indexOf('%', lastOffset + 1);
                  if (offset == -1)
                  {
                      result.append(format.substring(lastOffset));
                      done = true;
                      continue;
                  }
                  else if (index == arguments.length)
                  {
                      result.append(format.substring(lastOffset));
                      done = true;
                      continue;
                  }

                  Object temp = arguments[index];
                  String text;
                  if (temp instanceof Long)
                      text = ((Long) temp).toString();
                  else if (temp instanceof Integer)
                      text = ((Integer) temp).toString();
                  else if (temp instanceof Short)
                      text = ((Short) temp).toString();
                  else if (temp instanceof Byte)
                      text = ((Byte) temp).toString();
                  else if (temp instanceof Character)
                      text = ((Character) temp).toString();
                  else
                      text = temp.toString();

                  result.append(format.substring(lastOffset, offset));
                  result.append(text);
                  // skip the two-character placeholder
                  lastOffset = offset + 2;

                  index++;
             }
         }
         return result.toString();
     }
	
	/**
	 * ErrorCodes decides between an image screen and a parameter form; the result is cast to
	 * Screen, so a failure there or anywhere else in the block returns false rather than throwing.
	 * Errors are not caught.
	 */
	public final boolean showScreen(int errorCode, NativeScreenSegment segment)
	{
		boolean success = false;
		try
		{
			// find resource bundle
			ErrorCodes resourceBundle = ErrorCodes.forSegment(segment);
			Tickable screen;
			if (resourceBundle.useImageScreen)
			{
				screen = new ImageScreen(errorCode, resourceBundle, this);
			}
			else
			{
				screen = new ParamForm(errorCode, resourceBundle, this);
			}
			
			// show the display
			Display display = midlet.getDisplay();
			display.setCurrent((Screen)screen);
			// tick runs after setCurrent, so the screen's first update happens once it is current.
			screen.tick();
			
			success = true;
		}
		catch(Exception ex)
		{
			success = false;
		}
		
		return success;
	}
	
	public final boolean openPage(int returnCode, long browseId, NativeScreenSegment segment)
	{
		// Returns whatever switchToDisplayable returns, which is true in both of its paths.
		return switchToDisplayable(new FileBrowserScreen(returnCode, browseId, midlet, this, session.getListener(), segment));
	}
	
	/**
	 * On devices without video capture, an error alert is shown before the ClientException is
	 * thrown, so the user sees a message and the caller still gets the failure.
	 */
	public final boolean openRestricted(int returnCode, long recordHandle, NativeScreenSegment segment) throws ClientException
	{
		ClientConfig config = session.getContext().getConfig();
		if (!config.videoCaptureSupported)
		{
			showError(getAppName(), getString(10));
			throw new ClientException(-45);
		}
		
		return switchToDisplayable(new PlayerCanvas(returnCode, recordHandle, midlet, this, session.getListener(), segment));
	}
	
	/**
	 * Same pattern as openRestricted, gated on audio capture instead of video capture.
	 */
	public final boolean openAudioRestricted(int returnCode, long streamDataId, NativeScreenSegment segment) throws ClientException
	{
		ClientConfig config = session.getContext().getConfig();
		Listener handler = session.getListener();
		if (!config.audioCaptureSupported)
		{
			showError(getAppName(), getString(400));
			throw new ClientException(-46);
		}
		
		return switchToDisplayable(new AudioRecorder(returnCode, streamDataId, midlet, this, handler, config, segment));
	}
	
	/**
	 * Clears the session's pending work and checks memory again; if memory is still short, it
	 * reports out of memory instead of showing the screen. Returns true either way, so callers
	 * cannot tell whether the switch happened.
	 */
	private boolean switchToDisplayable(Displayable disp)
	{
		if (!Connectivity.hasFreeMemory())
			session.clearPending();
		
		if (!Connectivity.hasFreeMemory())
		{
			reportOutOfMemory();
		}
		else
		{
			Display display = midlet.getDisplay();
			display.setCurrent(disp);
		}
		
		return true;
	}
	
	public final void handleAction(int actionMethod, int actionCode, String url, String actionBody)
	{
		// For code 7, any Throwable from the session is discarded and out of memory is then
		// reported unconditionally.
		if (actionCode == 7)
		{
			try {
				session.handleAction(actionMethod, actionCode, null, null);
			} catch (Throwable err) {}
			
			reportOutOfMemory();
		}
		else if (actionCode == 0)
		{
			// Only code 0 passes the url and body on; every other code sends nulls.
			session.handleAction(actionMethod, actionCode, url, actionBody);
		}
		else if (actionCode == 6)
		{
			session.handleAction(actionMethod, actionCode, null, null);
		}
		else
		{
			getString(MediaDownloader.toMediaCode(actionCode));
			session.handleAction(actionMethod, actionCode, null, null);
		}
	}
	
	/**
	 * If building the error or handling it raises OutOfMemoryError, that error goes to handleError
	 * a second time; a second failure propagates.
	 */
	private void reportOutOfMemory()
	{
		try
		{
			this.session.handleError(new OutOfMemoryError());
		}
		catch(OutOfMemoryError oom)
		{
			this.session.handleError(oom);
		}
	}
	
	public final void forwardResponse(int webPageId, boolean terminated, byte[] body, String[] headers)
	{
		session.forwardResponse(webPageId, terminated, body, headers);
	}
	
	public final void resumeApp()
	{
		midlet.resume();
	}
	
	/**
	 * Does nothing while an Alert is already current, so an earlier alert is never replaced and
	 * this message is dropped. After dismissal the display returns to the previous screen.
	 */
	public final void showError(String title, String text)
	{
		Display display = midlet.getDisplay();
		Displayable previous = display.getCurrent();
		if (!(previous instanceof Alert))
		{
			Alert errorAlert = new Alert(title, text, null, AlertType.ERROR);
			display.setCurrent(errorAlert, previous);
		}
	}
	
	public final void showInfo(String title, String text)
	{
		Display display = midlet.getDisplay();
		Displayable previous = display.getCurrent();
		if (!(previous instanceof Alert))
		{
			Alert infoAlert = new Alert(title, text, null, AlertType.INFO);
			display.setCurrent(infoAlert, previous);
		}
	}
	
	/**
	 * The alert never times out and shows a continuously running indefinite gauge. The STOP
	 * command reaches the given controller, and restoreScreen is the counterpart that clears the
	 * field and shows the saved screen again. Unlike showError, it does not check for an alert
	 * that is already current.
	 */
	public final void showCancelableAlert(String message, CommandListener controller, Displayable previous)
	{
		// create alert
		alert = new Alert(null, message, null, AlertType.INFO);
		
		// create indicator
		Gauge indicator = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		alert.setIndicator(indicator);
		
		// create cancel button
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(new Command ("Cancel", Command.STOP, 1));
		
		alert.setCommandListener (controller);
		
		// restore saved screen on close
		midlet.getDisplay().setCurrent(alert, previous);
	}
	
	public final void restoreScreen(Displayable previous)
	{
		alert = null;
		midlet.getDisplay().setCurrent(previous);
	}
	
	public final void showStatusBar(boolean offline, boolean showClock, boolean vibrate, int milliseconds)
	{
		Display display = midlet.getDisplay();
		// A new FeedbackPlayer is built on every call, bound to the current Display.
		FeedbackPlayer player = new FeedbackPlayer(display);
		player.play(offline, showClock, vibrate, milliseconds);
	}
	
	/**
	 * Does nothing unless both address and body are non-blank; both are trimmed before use. Any
	 * Exception shows an error built from string 306, " : ", and the exception's message, or its
	 * class name when the message is null. The connection is closed whether or not sending
	 * succeeded.
	 */
	public final void sendSms(String destAddress, String body)
	{
		MessageConnection smsconn = null;
		try
		{
			if (destAddress != null && destAddress.trim().length() != 0 && body != null && body.trim().length() != 0)
			{
				smsconn = (MessageConnection)Connector.open("sms://" + (destAddress.trim()));
				TextMessage txtmessage = (TextMessage)smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
				txtmessage.setPayloadText(body.trim());
				smsconn.send(txtmessage);
				showInfo(getAppName(), getString(305/*SMS_SENT*/));
			}
		}
		catch (Exception e)
		{
			showError(getAppName(), getString(306/*SMS_FAILED*/) + " : " + (e.getMessage() == null ? e.getClass().getName() : e.getMessage()));
		}
		finally
		{
			if (smsconn != null)
			{
				try
				{
					((Connection) smsconn).close();
				}
				catch (IOException e) {}
			}
		}
	}
	
	public final void dialPhone(String phoneNumber)
	{
		try
		{
			if (phoneNumber != null && phoneNumber.trim().length() != 0)
			{
				String url = "tel:" + phoneNumber.trim();
				// The boolean returned by platformRequest is ignored here, and a
				// ConnectionNotFoundException is discarded.
				midlet.platformRequest(url);
			}
		}
		catch (ConnectionNotFoundException e) {}
	}
	
	public final void showTextScreen(String screenName, int num)
	{
		try
		{
			ClientConfig config = session.getContext().getConfig();
			Listener handler = session.getListener();
			// Resets the listener before the audio player takes the display; showMainCanvas
			// restores it when returning to the canvas. Exceptions are swallowed.
			handler.reset();
			AudioPlayer audioPlayer = new AudioPlayer(midlet, handler, config, this, screenName);
			Display display = midlet.getDisplay();
			display.setCurrent(audioPlayer);
		}
		catch (Exception ex) {}
	}
	
	public final void showMainCanvas()
	{
		Listener handler = session.getListener();
		handler.restore();
		Display display = midlet.getDisplay();
		display.setCurrent(canvas);
	}
	
	public final void openUrl(String url)
	{
		try
		{
			if (url != null && url.trim().length() != 0)
			{
				// In MIDP, true means the request is handled only after the MIDlet exits, so the
				// user gets an info alert built from string 303 with the app name substituted.
				boolean found = midlet.platformRequest(url);
				if (found)
				{
					String appName = getAppName();
					showInfo(appName, formatMessage(getString(303), new String[]{appName}));
				}
			}
		}
		catch (ConnectionNotFoundException e) {}
	}
	
	/**
	 * Digits map to 0–9, '*' to 10 and '#' to 11, e.g. '5' (53) gives 5. Digits are tested before
	 * game actions, so '2' stays 2 even on devices where getGameAction reports it as UP (16).
	 * Anything else unmatched stays 99.
	 */
	public final int mapKeyCode(int keyCode)
	{
		// 99 marks an unmapped key
		int mappedKey = 99;
		
		// first handle numeric keys
		if (keyCode >= '0' && keyCode <= '9')
		{
			mappedKey = keyCode - '0';
		}
		else if (keyCode == '*')
		{
			mappedKey = 10;
		}
		else if (keyCode == '#')
		{
			mappedKey = 11;
		}
		else // use phone specific mappings
		{
			// try map game actions
			try
			{
				int gameKey = canvas.getGameAction(keyCode);
				switch (gameKey)
				{
				case Canvas.LEFT:
					mappedKey = 14;
					break;
				case Canvas.DOWN:
					mappedKey = 17;
					break;
				case Canvas.UP:
					mappedKey = 16;
					break;
				case Canvas.FIRE:
					mappedKey = 18;
					break;
				case Canvas.RIGHT:
					mappedKey = 15;
					break;
				}
			}
			catch (Exception e) {}
			
			// Raw device codes for the two soft keys, mapped to 12 and 13 when no game action
			// matched.
			if (mappedKey == 99)
			{
				switch(keyCode)
				{
				case 9:
				case -202:
				case -21:
				case -6:
					mappedKey = 12;
					break;
				case 10:
				case -203:
				case -22:
				case -7:
					mappedKey = 13;
					break;
				}
			}
		}
		
		return mappedKey;
	}
	
	/**
	 * Several Command types share a code: CANCEL and ITEM give 3, EXIT and SCREEN give 2, OK and
	 * STOP give 1. Unknown types give 0.
	 */
	public static int mapSoftKey(int command)
	{
		int mapped = 0;
		
		switch (command)
		{
		case Command.BACK:
			mapped = 5;
			break;
		case Command.CANCEL:
			mapped = 3;
			break;
		case Command.EXIT:
			mapped = 2;
			break;
		case Command.HELP:
			mapped = 4;
			break;
		case Command.ITEM:
			mapped = 3;
			break;
		case Command.OK:
			mapped = 1;
			break;
		case Command.SCREEN:
			mapped = 2;
			break;
		case Command.STOP:
			mapped = 1;
			break;
		}
		
		return mapped;
	}
	
	/**
	 * A missing resource leaves the stream null, and what load does with that is up to
	 * StringTable. Any Exception is swallowed, and the stream is closed in finally.
	 */
	private boolean loadStrings()
	{	      
	      boolean loaded = false;
	      InputStream stream = null;
	      try
	      {
	    	  this.strings = new StringTable();
	      	  stream = getClass().getResourceAsStream("/strings.properties");
	          
	          // load string table
	    	  loaded = strings.load(stream);
	      }
	      catch (Exception ex)
	      {
	      }
	      finally
	      {
	          if (stream != null) { try { stream.close();} catch (IOException ioe) {} }
	      }
	      
	      return loaded;
	}
	
	/**
	 * Radix 16 without a prefix, so "0xFF" fails to parse; values above 7FFFFFFF overflow int,
	 * e.g. "FF000000" throws and the default is returned.
	 */
	private static int getHexIntProperty(MIDlet midlet, String iPropertyName, int iDefault)
	{
		int result = iDefault;
		
		String property = midlet.getAppProperty(iPropertyName);
		if (property != null)
		{
			try
			{
				result = Integer.parseInt(property, 16);
			}
			catch (NumberFormatException nfe)
			{
				result = iDefault;
			}
		}
				
		return result;
	}
	
	/**
	 * The value is not trimmed, so " 80" with a leading space fails to parse and returns the
	 * default.
	 */
	private static int getIntProperty(MIDlet midlet, String iPropertyName, int iDefault)
	{
		int result = iDefault;
		
		String property = midlet.getAppProperty(iPropertyName);
		if (property != null)
		{
			try
			{
				result = Integer.parseInt(property);
			}
			catch (NumberFormatException nfe)
			{
				result = iDefault;
			}
		}
				
		return result;
	}
	
	private static long getLongProperty(MIDlet midlet, String iPropertyName, long iDefault)
	{
		long result = 0;
		
		String property = midlet.getAppProperty(iPropertyName);
		if (property != null)
		{
			try
			{
				result = Long.parseLong(property);
			}
			catch (NumberFormatException nfe)
			{
				result = 0;
			}
		}
				
		return result;
	}
}

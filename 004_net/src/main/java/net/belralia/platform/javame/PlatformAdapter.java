package net.belralia.platform.javame;

import app.ui.FormScreen;
import app.ui.GameCanvas;
import app.ui.TextEntryScreen;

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
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import net.belralia.client.ConfigSettings;
import net.belralia.client.NavigationController;
import net.belralia.client.ClientConfig;
import net.belralia.client.Refreshable;
import net.belralia.client.NavigationService;
import net.belralia.client.Endpoint;
import net.belralia.shared.GameEntry;

/**
 * <p>Implements the {@link net.belralia.client.NavigationService} interface for the JavaME platform,
 * and<br>exposes the {@link #attachEngine(NavigationController) client attachment} method.
 *
 * @see net.belralia.platform.javame.binu
 */
public final class PlatformAdapter implements NavigationService {
    // Fields.
    private NavigationController client;
    private binu midlet;
    private GameCanvas canvas;
    private Alert alert;

    /**
     * <p>Creates a JavaME adapter.
     *
     * @param  midlet    the JavaME MIDlet instance
     * @param  aCanvas the main view screen
     */
    public PlatformAdapter(binu midlet, GameCanvas aCanvas) {
        this.midlet = midlet;
        this.canvas = aCanvas;
    }

    /**
     * <p>Attaches an abstract client instance. Events passed to
     * {@link #dispatchMessage(int, boolean, byte[], String[]) dispatchMessage} are forwarded to it.
     *
     * @param  client    the abstract client instance
     */
    public final void attachEngine(NavigationController client) {
        this.client = client;
    }

    //## Configuration API ##

    /**
     * <p>Builds the client configuration from the application properties, the system
     * properties and the capabilities of the main canvas.
     *
     * @param  startIndex stored in the configuration as {@code port}
     * @param  maxCount stored in the configuration as {@code retries}
     * @return the populated client configuration
     */
    public final ClientConfig getEntry(int startIndex, int maxCount) {
        // Promote color scheme.
        ConfigSettings.flagZero = PlatformAdapter.getHexProperty(midlet,
                "SplashBackground", PlatformAdapter.getHexProperty(midlet,
                        "SplashBackgroundFallback", ConfigSettings.flagZero));
        // The primary property wins, then the fallback property, then the value already in
        // ConfigSettings.
        ConfigSettings.colorMask = PlatformAdapter.getHexProperty(midlet, "SplashText",
                PlatformAdapter.getHexProperty(midlet,
                        "SplashTextFallback", ConfigSettings.colorMask));

        // Build Client entry.
        ClientConfig configPackage = new ClientConfig();
        String versionString = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
        // For "1.2.3s" the dots sit at 1 and 3, giving parts "1", "2" and "3s". A version with no
        // dot gives -1 for both, so substring(0, -1) throws.
        int dotIndex1 = versionString.indexOf('.');
        int dotIndex2 = versionString.lastIndexOf('.');
        // With a single dot both searches agree, so the minor part runs to the end: "1.2" yields
        // "1", "2" and bugfix "0".
        if (dotIndex2 == dotIndex1)
            dotIndex2 = versionString.length();
        // The version parts are only validated here; a malformed version throws.
        Integer.parseInt(versionString.substring(0, dotIndex1));
        Integer.parseInt(versionString.substring(dotIndex1 + 1, dotIndex2));
        String bugfixString = (dotIndex2 < versionString.length()) ?
                versionString.substring(dotIndex2 + 1) : "0";
        // A single trailing "s" is dropped before parsing, so "3s" checks as 3, while "3ss" still
        // throws.
        if (bugfixString.endsWith("s"))
            bugfixString = bugfixString.substring(0, bugfixString.length() - 1);
        Integer.parseInt(bugfixString);
        String appTitle = ((MIDlet) midlet).getAppProperty("ServerAddress");
        configPackage.title = ((appTitle == null) || (appTitle.trim().length() == 0)) ?
                "server.example" : appTitle;

        // This value is kept only when OTAId is present; see the override below.
        configPackage.width = PlatformAdapter.getIntProperty(midlet, "ServerPort", 2096);
        configPackage.height = 2468;

        configPackage.serverName = ((MIDlet) midlet).getAppProperty("HomePage");
        configPackage.serverHost = ((MIDlet) midlet).getAppProperty("StartPage");
        configPackage.helpPage = ((MIDlet) midlet).getAppProperty("HomePageFallback");
        configPackage.logPath = ((MIDlet) midlet).getAppProperty("StartPageFallback");
        // This is true whenever the OTAId property exists, even with an empty value.
        configPackage.sound = ((MIDlet) midlet).getAppProperty("OTAId") != null;

        // Adjust distribution settings.
        int pingIntervalSec = PlatformAdapter.getIntProperty(midlet,
                "Ping-Init-Delay-Secs", 0xF);
        int pingIntervalSec2 = PlatformAdapter.getIntProperty(midlet,
                "Ping-Period-Secs", 0xF);
        int pingIntervalSec3 = PlatformAdapter.getIntProperty(midlet,
                "Stats-Init-Delay-Secs", 0xe10);
        int pingIntervalSec4 = PlatformAdapter.getIntProperty(midlet,
                "Stats-Period-Secs", 0xe10); //3600
        int pingIntervalSec5 = PlatformAdapter.getIntProperty(midlet,
                "Status-Init-Delay-Secs", 0xe10);
        int pingIntervalSec6 = PlatformAdapter.getIntProperty(midlet,
                "Status-Period-Secs", 0xe10);
        // Seconds become milliseconds in int arithmetic, so any property above 2147483 seconds
        // overflows. The defaults 0xF and 0xe10 give 15000 and 3600000.
        ConfigSettings.readTimeout = pingIntervalSec * 1000;     // 15 sec
        ConfigSettings.writeTimeout = pingIntervalSec2 * 1000;    // 15 sec
        ConfigSettings.sessionLimit =
                pingIntervalSec3 * 1000; // 1 hour
        ConfigSettings.maxCacheSize =
                pingIntervalSec4 * 1000; // 1 hour
        ConfigSettings.cacheTtl = pingIntervalSec5 * 1000;        // 1 hour
        ConfigSettings.cacheTtlMax = pingIntervalSec6 * 1000;     // 1 hour
        // The current maxRetries is the default, so a missing or non-numeric property leaves it
        // unchanged.
        ConfigSettings.maxRetries = PlatformAdapter.getIntProperty(midlet,
                "Max-Server-Pings", ConfigSettings.maxRetries);

        // Without an OTA id, use the fixed port and the fallback pages.
        if (!configPackage.sound) {
            // Without an OTA id, the ServerPort property is never used: the width read from it
            // above is always replaced by this fixed value, and the page fields take the fallback
            // properties.
            configPackage.width = 2468;
            configPackage.serverName = configPackage.helpPage;
            configPackage.serverHost = configPackage.logPath;
        }
        configPackage.debugMode = PlatformFeatures.hasToken();

        // These system properties are defined only where the optional package is present, so their
        // existence is the capability test.
        configPackage.legacyMode =
                System.getProperty("microedition.io.file.FileConnection.version") != null;
        // These are read when getEntry runs, so they reflect the canvas size at that moment.
        configPackage.colorDepth = (int) ((Displayable) canvas).getWidth();
        configPackage.fontSize = (int) ((Displayable) canvas).getHeight();
        configPackage.secure = true;

        // With version "1.2.3" and no usable platform name this yields
        // "v1.2.3|JavaME||||||generic". The five empty fields keep the platform name in the eighth
        // pipe-separated field, and dropping one shifts it.
        StringBuffer urlBuffer;
        String platformName;
        (urlBuffer = new StringBuffer("v")).append(versionString).append('|');
        urlBuffer.append("JavaME").append('|');
        urlBuffer.append("").append('|');
        urlBuffer.append("").append('|');
        urlBuffer.append("").append('|');
        urlBuffer.append("").append('|');
        urlBuffer.append("").append('|');
        // A missing or blank name, or the literal "null" or "j2me" in any case, is reported as
        // "generic". Any other name is trimmed.
        if (((platformName = System.getProperty("microedition.platform")) == null) ||
                (platformName.trim().length() == 0) ||
                (platformName.equalsIgnoreCase("null")) ||
                (platformName.equalsIgnoreCase("j2me")))
            urlBuffer.append("generic");
        else
            urlBuffer.append(platformName.trim());
        configPackage.language = urlBuffer.toString();

        configPackage.country = ((MIDlet) midlet).getAppProperty("DOWNLOADED_WITH_USER_AGENT");
        configPackage.userAgent = ((MIDlet) midlet).getAppProperty("DOWNLOAD_SOURCE");
        System.getProperty("microedition.locale");
        configPackage.port = startIndex;
        configPackage.retries = maxCount;
        // Class names are kept as strings, so renaming or moving those classes does not update
        // these values.
        configPackage.token = "net.belralia.platform.javame.CommsSocket";
        configPackage.loginName = "net.belralia.platform.javame.storage.StorageSys";
        // getLongProperty ignores its default argument, so a missing or invalid id becomes 0.
        configPackage.lastUpdate = PlatformAdapter.getLongProperty(midlet, "Client-DeviceId", 0);
        configPackage.depth = PlatformAdapter.getIntProperty(midlet, "Client-AppId", 0);
        configPackage.compressed =
                System.getProperty("microedition.location.version") != null;
        configPackage.displayName = "net.belralia.platform.javame.LocationRetriever";
        // This requires both pointer presses and pointer drags.
        configPackage.fullscreen = canvas.hasPointerEvents() &&
                canvas.hasPointerMotionEvents();
        configPackage.homePage = "net.belralia.platform.javame.AudioEngine";
        PlatformAdapter.fillMediaTypes(configPackage);
        return configPackage;
    }

    /**
     * <p>Populates the media capabilities fields of the given client configuration block.<p>
     * @param  configPackage the client configuration payload to fill with media capabilities
     */
    private static void fillMediaTypes(ClientConfig configPackage) {
        try {
            StringBuffer audioBuffer = new
                    StringBuffer();
            StringBuffer videoBuffer = new
                    StringBuffer();
            int videoCount = 0;
            int audioCount = 0;
            // A null protocol asks for content types across all protocols.
            String[] types = Manager.getSupportedContentTypes(null);
            for (int p = 0; p < types.length; p++) {
                boolean matchesVideo = false;
                boolean matchesAudio = false;
                String typeName = types[p];
                // Video types also set matchesAudio so they enter the protocol scan below, and
                // matchesVideo then routes them to the video list. Types that are neither are
                // skipped.
                if (typeName.startsWith("video")) {
                    matchesVideo = matchesAudio = true;
                } else if (typeName.startsWith("audio")) {
                    matchesAudio = true;
                    matchesVideo = false;
                }
                if (matchesAudio) {
                    String[] fmts = Manager.getSupportedProtocols(typeName);
                    StringBuffer entryBuffer = new StringBuffer();
                    for (int j = 0; j < fmts.length; j++) {
                        String protocolName = fmts[j];
                        // Local file, capture and device protocols are dropped, and only the
                        // remaining ones are listed.
                        if ((!protocolName.startsWith("file")) &&
                                (!protocolName.startsWith("capture")) &&
                                (!protocolName.startsWith("device"))) {
                            // Each protocol follows a comma, and entries are joined by "|", e.g.
                            // "audio/amr,http,rtsp|audio/mpeg,http".
                            entryBuffer.append(",").append(protocolName);
                        }
                    }
                    // A type with no remaining protocol is left out entirely.
                    if (entryBuffer.length() > 0) {
                        if (matchesVideo) {
                            if (videoCount > 0) videoBuffer.append("|");
                            videoBuffer.append(typeName).append(entryBuffer.toString());
                            videoCount++;
                        } else {
                            if (audioCount > 0) audioBuffer.append("|");
                            audioBuffer.append(typeName).append(entryBuffer.toString());
                            audioCount++;
                        }
                    }
                }
            }
            // Both fields are set only after the full scan, so any exception leaves them as they
            // were rather than half-filled.
            configPackage.skin = audioBuffer.toString();
            configPackage.theme = videoBuffer.toString();
        } catch (Exception ex) { /* Harmless. */
        }
    }

    //## User Interface API ##

    /**
     * <p>Shows the main canvas if it is not already visible.
     */
    public final void prepare() {
        if (!canvas.isShown()) midlet.showDisplayable(canvas);
    }

    /**
     * <p>Opens the support page with the given code, device id, client version and locale.
     */
    public final void setTimestamp(int objectId, long handle) {
        try {
            // For code 7 and handle 42 this appends "?cd=7&did=42&cv=" plus the MIDlet version and
            // "&lc=" plus the locale. Nothing happens when SupportUrl is missing, and both
            // exceptions and errors are swallowed.
            String supportUrl = ((MIDlet) midlet).getAppProperty("SupportUrl");
            StringBuffer urlBuffer;
            if (supportUrl != null) {
                (urlBuffer = new StringBuffer(supportUrl)).append("?cd=").append(objectId);
                urlBuffer.append("&did=").append(handle);
                urlBuffer.append("&cv=").append(((MIDlet) midlet).getAppProperty("MIDlet-Version"));
                urlBuffer.append("&lc=").append(System.getProperty("microedition.locale"));
                logMessage(urlBuffer.toString());
            }
        } catch (Exception ex) {
            /* ignore */
        } catch (Error err) {
            /* ignore */
        }
    }

    /**
     * <p>Retrieves the application property that holds the message for the given index:
     * 0-3 for error messages 600-603, 4 for the touch message and 5 for the key message.
     *
     * @param  keyValue  the message index
     * @return the text of the matching application property
     */
    public final String getName(int keyValue) {
        // Any index outside 0 to 5 leaves resId null, which getAppProperty rejects with a
        // NullPointerException.
        String resId = null;
        switch (keyValue) {
            case 0:
                resId = "ErrMsg600";
                break;
            case 1:
                resId = "ErrMsg601";
                break;
            case 2:
                resId = "ErrMsg602";
                break;
            case 3:
                resId = "ErrMsg603";
                break;
            case 4:
                resId = "ErrMsgTouch";
                break;
            case 5:
                resId = "ErrMsgKey";
        }
        return ((MIDlet) midlet).getAppProperty(resId);
    }

    /**
     * <p>Shows a text entry or form screen for the given endpoint.
     *
     * @param  eventCode  the input value associated with this endpoint
     * @param  endpoint the endpoint to show
     * @return {@code true} if the screen was shown, and {@code false} if it failed
     */
    public final boolean canAccept(int eventCode, Endpoint endpoint) {
        int pc = 0;
        try {
            GameEntry entry = GameEntry.parse(endpoint);
            Refreshable screen;
            // Complete entries get a text entry screen and others get a form. Both must be Screen
            // subclasses for the cast below.
            if (entry.complete) {
                screen =
                        new TextEntryScreen(eventCode, entry, this);
            } else {
                screen = new FormScreen(eventCode, entry, this);
            }
            Display display;
            (display = midlet.getDisplay()).setCurrent(((Screen) screen));
            screen.refresh();
            // This is reached only after the screen is current and refreshed. Any exception from
            // parsing or building the screen yields false.
            pc = 1;
        } catch (Exception mex) {
        }
        return pc != 0;
    }

    /**
     * <p>Forwards the specified event to the attached client.
     *
     * @param  event the event code
     * @param  args1 the flag passed with the event
     * @param  values1 the payload of the event
     * @param  args2 the string arguments of the event
     */
    public final void dispatchMessage(int event, boolean args1, byte[] values1,
                                      String[] args2) {
        // The client stays null until attachEngine runs, so dispatching earlier throws a
        // NullPointerException.
        this.client.dispatchEvent(event, args1, values1, args2);
    }

    //## Collaboration API ##

    /**
     * <p>Terminates the application instance.
     */
    public final void quit() {
        this.midlet.quit();
    }

    public final void showError(String title, String message) {
        Display display;
        Displayable screen;
        // An error is dropped while any Alert is current, so alerts never stack. The new one
        // returns to the screen that was current.
        if (!((screen = (display = midlet.getDisplay()).getCurrent()) instanceof Alert)) {
            display.setCurrent(new Alert(title, message, null, AlertType.ERROR), screen);
        }
    }

    public final void showProgressAlert(String message, CommandListener commandListener, Displayable displayable) {
        alert = new Alert(null, message, null, AlertType.INFO);
        // MIDP accepts only an indicator gauge that is non-interactive and has no label; otherwise
        // setIndicator throws IllegalArgumentException.
        Gauge progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        alert.setIndicator(progressGauge);
        // With no timeout and its own listener, the alert stays until the listener handles Cancel
        // or another screen is set.
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(new Command("Cancel", Command.STOP, 1));
        alert.setCommandListener(commandListener);
        midlet.getDisplay().setCurrent(alert, displayable);
    }

    public final void showDisplayable(Displayable displayable) {
        // This clears the progress alert kept by showProgressAlert.
        alert = null;
        midlet.getDisplay().setCurrent(displayable);
    }

    // Places a call to the given phone number.
    public final void setTitle(String anArtifact) {
        try {
            if ((anArtifact != null) && (anArtifact.trim().length() != 0)) {
                // The number is trimmed before "tel:" is added, so " 5551234 " dials
                // "tel:5551234". Blank input does nothing.
                String resPath = "tel:".concat(((anArtifact = anArtifact.trim())));
                ((MIDlet) midlet).platformRequest(resPath);
            }
        } catch (ConnectionNotFoundException cnfe) { /* ignore */ }
    }

    // Hands the given URL to the platform.
    public final void logMessage(String anArtifact) {
        try {
            // Blank input is ignored, and the URL itself is passed untrimmed.
            if ((anArtifact != null) && (anArtifact.trim().length() != 0))
                ((MIDlet) midlet).platformRequest(anArtifact);
        } catch (ConnectionNotFoundException cnfe) {
            // Ignore.
        }
    }

    //## Endpoint handling ##

    /**
     * <p>Determines the numeric key code for the given platform code.<br>The return value is
     * one of:
     * <dl>
     *     <dt><u>0-9</u></dt>
     *     <dd>Represents a numeric key with this value</dd>
     *     <dt><u>10</u></dt>
     *     <dd>Represents the key <em>*</em></dd>
     *     <dt><u>11</u></dt>
     *     <dd>Represents the key <em>#</em></dd>
     *     <dt><u>12</u></dt>
     *     <dd>Represents the left soft key</dd>
     *     <dt><u>13</u></dt>
     *     <dd>Represents the right soft key</dd>
     *     <dt><u>14</u></dt>
     *     <dd>Represents the action <em>LEFT</em></dd>
     *     <dt><u>15</u></dt>
     *     <dd>Represents the action <em>RIGHT</em></dd>
     *     <dt><u>16</u></dt>
     *     <dd>Represents the action <em>UP</em></dd>
     *     <dt><u>17</u></dt>
     *     <dd>Represents the action <em>DOWN</em></dd>
     *     <dt><u>18</u></dt>
     *     <dd>Represents the action <em>FIRE</em></dd>
     *     <dt><u>99</u></dt>
     *     <dd>Used for keys that are not mapped</dd>
     * </dl>
     *
     * @param  aCode a platform key identifying this event
     * @return one of the key values above, or {@code 99} for unmapped keys
     */
    public final int getLength(int aCode) {
        int keyCode = 99;
        // Character codes '0' to '9' (48 to 57) give 0 to 9, '*' (42) gives 10 and '#' (35) gives
        // 11.
        if ((aCode >= 48) && (aCode <= 57)) {
            keyCode = aCode - 48;
        } else if (aCode == 42) {
            keyCode = 0xA;
        } else if (aCode == 35) {
            keyCode = 0xB;
        } else {
            try {
                // Canvas constants UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 map to 16, 14, 15, 17
                // and 18. getGameAction throws for invalid key codes, which leaves 99.
                switch (((Canvas) canvas).getGameAction(aCode)) {
                    case 1:
                        keyCode = 0x10;
                        break;
                    case 2:
                        keyCode = 0xE;
                        break;
                    case 5:
                        keyCode = 0xF;
                        break;
                    case 6:
                        keyCode = 0x11;
                        break;
                    case 8:
                        keyCode = 0x12;
                }
            } catch (Exception ignore) { /* nop */ }
            // The raw soft key codes are checked only when no game action matched, so a code the
            // device also assigns to a game action reports the action.
            if (keyCode == 99) {
                switch (((int) aCode)) {
                    case -202:
                    case -21:
                    case -6:
                    case 9:
                        keyCode = 0xC;
                }
                switch (((int) aCode)) {
                    case -203:
                    case -22:
                    case -7:
                    case 10:
                        keyCode = 0xD;
                }

            }
        }
        return keyCode;
    }

    /**
     * <p>Maps a command code from 1 to 8 to a value from 1 to 5.
     *
     * @param  action the command code
     * @return the mapped value, or {@code 0} for unknown codes
     */
    public static int mapGameAction(int action) {
        int g_action = 0x0;
        // Several codes share a result: 1 and 7 give 2, 3 and 8 give 3, and 4 and 6 give 1. Code 2
        // gives 5 and code 5 gives 4.
        switch (action) {
            case 1:
                g_action = 0x2;
                break;
            case 2:
                g_action = 0x5;
                break;
            case 3:
                g_action = 0x3;
                break;
            case 4:
                g_action = 0x1;
                break;
            case 5:
                g_action = 0x4;
                break;
            case 6:
                g_action = 0x1;
                break;
            case 7:
                g_action = 0x2;
                break;
            case 8:
                g_action = 0x3;
        }
        return g_action;
    }

    //## Helper methods ##

    /**
     * <p>Reads a hexadecimal numeric value from a key.
     *
     * @param  midlet        the MIDlet hosting this application
     * @param  key           key to read
     * @param  defaultValue  value to return if no property exists
     * @return System property value if property exists and is valid, or the
     * default
     * value if property does not exist or is invalid
     */
    private static int getHexProperty(MIDlet midlet, String key, int defaultValue) {
        String tempValue = midlet.getAppProperty(key);
        if (tempValue != null) {
            try {
                // The value is parsed as bare hex with no trimming. "FF8800" gives 16746496, while
                // "0xFF8800", " FF8800" or anything above 7FFFFFFF keeps the default.
                defaultValue = Integer.parseInt(tempValue, 16);
            } catch (NumberFormatException nfe) { /* ignore */ }
        }
        return defaultValue;
    }

    /**
     * <p>Reads a decimal numeric value from a key.
     *
     * @param  midlet        the MIDlet hosting this application
     * @param  key           key to read
     * @param  defaultValue  value to return if no property exists
     * @return System property value if property exists and is valid, or the
     * default
     * value if property does not exist or is invalid
     */
    private static int getIntProperty(MIDlet midlet, String key, int defaultValue) {
        String tempValue = midlet.getAppProperty(key);
        if (tempValue != null) {
            try {
                // Surrounding spaces make the parse fail and keep the default.
                defaultValue = Integer.parseInt(tempValue);
            } catch (NumberFormatException nfe) { /* ignore */ }
        }
        return defaultValue;
    }

    /**
     * <p>Reads a decimal long value from a key.
     *
     * @param  midlet        the MIDlet hosting this application
     * @param  aKey          key to read
     * @param  result_io  ignored; {@code 0} is used as the default
     * @return the property value if property exists and is valid, or {@code 0}
     * if property does not exist or is invalid
     */
    private static long getLongProperty(MIDlet midlet, String aKey, long result_io) {
        long result = 0L;
        String midletKey = midlet.getAppProperty(aKey);
        if (midletKey != null) {
            try {
                result = Long.parseLong(midletKey);
            } catch (NumberFormatException nfe) {
                result = 0L;
            }
        }
        return result;
    }
}

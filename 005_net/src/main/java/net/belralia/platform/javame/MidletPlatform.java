package net.belralia.platform.javame;

import app.ui.AudioSupport;
import app.ui.ExportScreen;
import app.ui.FieldForm;
import app.ui.FileBrowser;
import app.ui.GameScreen;
import app.ui.InputBox;
import app.ui.PlaybackScreen;
import app.ui.RecordScreen;
import app.ui.VideoCaptureScreen;

import java.io.IOException;
import java.io.InputStream;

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

import app.util.SessionController;
import app.util.StringTable;

import net.belralia.client.BaseScreen;
import net.belralia.client.ClientUtils;
import net.belralia.client.DeviceProfile;
import net.belralia.client.GameConfig;
import net.belralia.client.NavigationManager;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.RequestController;
import net.belralia.client.Session;
import net.belralia.client.Timetable;

import net.belralia.shared.ProtocolException;

/**
 * Java ME platform integration layer implementing the {@link Session} interface.
 *
 * <p>This class bridges the client application core with the Java ME runtime,
 * providing device information, screen management, messaging
 * and multimedia capabilities. It is instantiated by {@link binu} (the MIDlet)
 * and passed to {@link NavigationManager} during initialization.</p>
 *
 * @see binu
 * @see NavigationManager
 */
public final class MidletPlatform implements Session {

    //-------------------------------------------------------------------------
    // Fields
    //-------------------------------------------------------------------------

    /** Reference to the client application core. Set via {@link #setContext}. */
    private NavigationManager client;

    /** Reference to the MIDlet. */
    private binu midlet;

    /** Reference to the rendering canvas. */
    private GameScreen canvas;

    /** Alert showing the cancelable waiting indicator. */
    private Alert alert;

    /** Localized string table for UI labels and messages. */
    private StringTable strings;

    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------

    /**
     * Initializes the platform layer with references to the MIDlet and canvas
     * and loads the string table.
     *
     * @param midlet the MIDlet instance
     * @param canvas the rendering canvas
     */
    public MidletPlatform(binu midlet, GameScreen canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        loadStrings();
    }

    //-------------------------------------------------------------------------
    // Lifecycle and Context
    //-------------------------------------------------------------------------

    /**
     * Sets the client core reference.
     *
     * @param client the NavigationManager instance
     */
    public final void setContext(NavigationManager client) {
        this.client = client;
    }

    /**
     * Returns the client core instance.
     *
     * @return the NavigationManager instance, or null if not yet set
     */
    public final NavigationManager getClient() {
        return this.client;
    }

    /**
     * Collects device capabilities, hardware characteristics
     * and runtime environment information.
     *
     * <p>It queries the Java ME runtime for device properties, retrieves
     * the descriptor attributes, and populates a {@link DeviceProfile}
     * instance for the connecting client.</p>
     *
     * @param networkType value stored in the profile's network type
     * @param carrierCode value stored in the profile's carrier code
     * @return a fully populated DeviceProfile instance
     */
    public final DeviceProfile lookup(int networkType, int carrierCode) {
        DeviceProfile profile = new DeviceProfile();

        // Version components are queried but not currently used
        String appVersion = this.midlet.getAppProperty("MIDlet-Version");
        // MIDlet-Version must contain a dot and numeric parts. Without a dot, substring(0, -1)
        // throws, and any non-numeric part makes parseInt throw out of this method. "1.2.3s" gives
        // 1, 2 and 3 with the trailing "s" dropped; "1.2" gives build 0.
        int dotPos1 = appVersion.indexOf('.');
        int dotPos2 = appVersion.lastIndexOf('.');
        int majorVersion = Integer.parseInt(appVersion.substring(0, dotPos1));
        int minorVersion = Integer.parseInt(appVersion.substring(dotPos1 + 1, dotPos2 > dotPos1 ? dotPos2 : appVersion.length()));
        String buildSegment = dotPos2 > dotPos1 ? appVersion.substring(dotPos2 + 1) : "0";
        if (buildSegment.endsWith("s")) {
            buildSegment = buildSegment.substring(0, buildSegment.length() - 1);
        }
        int patchVersion = Integer.parseInt(buildSegment);

        // Image support detection
        profile.imagesSupported = ImageLoader.canLoadImages();

        // Build user agent string: "v<version>|JavaME|||||<platform>"
        StringBuffer agentBuilder = new StringBuffer("v");
        agentBuilder.append(appVersion).append('|');
        agentBuilder.append("JavaME").append('|');
        agentBuilder.append("").append('|');
        agentBuilder.append("").append('|');
        agentBuilder.append("").append('|');
        agentBuilder.append("").append('|');
        agentBuilder.append("").append('|');
        String platform = System.getProperty("microedition.platform");
        // A missing or blank platform name, or the literal "null" or "j2me" in any case, is
        // replaced by "generic"; otherwise the trimmed name is used.
        if (platform != null && platform.trim().length() != 0 && !platform.equalsIgnoreCase("null") && !platform.equalsIgnoreCase("j2me")) {
            agentBuilder.append(platform.trim());
        } else {
            agentBuilder.append("generic");
        }
        profile.userAgent = agentBuilder.toString();

        String locale = System.getProperty("microedition.locale");
        profile.deviceLocale = (locale != null) ? locale : "";

        profile.networkType = networkType;
        profile.carrierCode = carrierCode;
        profile.commsClassName = "net.belralia.platform.javame.CommsSocket";
        profile.storageClassName = "net.belralia.platform.javame.storage.StorageSys";
        // The location class is named only when the location API version property exists;
        // otherwise the field keeps whatever DeviceProfile gave it.
        if (System.getProperty("microedition.location.version") != null) {
            profile.locationClassName = "net.belralia.platform.javame.LocationRetriever";
        }
        profile.audioClassName = "net.belralia.platform.javame.AudioEngine";

        // Pointer support is reported only when the canvas has both press and motion events.
        profile.pointerSupported = canvas.hasPointerEvents() && canvas.hasPointerMotionEvents();
        profile.playerTypes = AudioSupport.collectPlayerTypes();
        profile.recordTypes = null;
        profile.enabledByDefault = true;
        profile.disabledByDefault = false;
        profile.fileApiSupported = System.getProperty("microedition.io.file.FileConnection.version") != null;
        String captureVideo = System.getProperty("supports.video.capture");
        // The capture flags are true only for a property equal to "true" ignoring case; a missing
        // property means false.
        profile.videoCaptureSupported = captureVideo != null ? captureVideo.equalsIgnoreCase("true") : false;
        String captureAudio = System.getProperty("supports.audio.capture");
        profile.audioCaptureSupported = captureAudio != null ? captureAudio.equalsIgnoreCase("true") : false;
        // SMS support follows from the presence of the SMSC property, not from its value.
        profile.smsSupported = System.getProperty("wireless.messaging.sms.smsc") != null;
        String pimVersion = System.getProperty("microedition.pim.version");
        // Only the exact version string "1.0" counts as PIM support, and canCreate refuses to open
        // the export screen when it is false.
        profile.pimSupported = pimVersion != null && pimVersion.equals("1.0");

        int pingDelaySecs = getIntProperty(this.midlet, "Ping-Init-Delay-Secs", 15);
        int pingPeriodSecs = getIntProperty(this.midlet, "Ping-Period-Secs", 15);
        int statsDelaySecs = getIntProperty(this.midlet, "Stats-Init-Delay-Secs", 3600);
        int statsPeriodSecs = getIntProperty(this.midlet, "Stats-Period-Secs", 3600);
        int statusDelaySecs = getIntProperty(this.midlet, "Status-Init-Delay-Secs", 3600);
        int statusPeriodSecs = getIntProperty(this.midlet, "Status-Period-Secs", 3600);
        // Descriptor values are in seconds and GameConfig holds milliseconds, so 15 becomes 15000.
        // Values above 2147483 seconds overflow int.
        GameConfig.pingDelay = pingDelaySecs * 1000;
        GameConfig.pingPeriod = pingPeriodSecs * 1000;
        GameConfig.statusDelay = statusDelaySecs * 1000;
        GameConfig.statusPeriod = statusPeriodSecs * 1000;
        GameConfig.statsDelay = statsDelaySecs * 1000;
        GameConfig.statsPeriod = statsPeriodSecs * 1000;
        GameConfig.maxRetries = getIntProperty(this.midlet, "Max-Server-Pings", GameConfig.maxRetries);
        GameConfig.maxItems = getIntProperty(this.midlet, "MaxLocalImageCacheSize", GameConfig.maxItems);

        String otaIdVal = this.midlet.getAppProperty("OTAId");
        profile.otaInstall = otaIdVal != null;

        // The presence of OTAId alone decides which key set is read. In the other branch every key
        // carries the MF suffix, and the fallback port default is 2469 instead of 80.
        if (profile.otaInstall) {
            // OTA download mode: use JAD properties
            profile.serverAddress = this.midlet.getAppProperty("ServerAddress");
            profile.screenHeight = getIntProperty(this.midlet, "ServerPort", 2468);
            profile.fallbackPort = getIntProperty(this.midlet, "FallbackPort", 80);
            profile.homePage = this.midlet.getAppProperty("HomePage");
            profile.startPage = this.midlet.getAppProperty("StartPage");
            profile.supportUrl = this.midlet.getAppProperty("SupportUrl");
            // Colours are parsed as hex without a prefix: "FF0000" gives 16711680, and the text
            // default 16777215 is FFFFFF. A leading "#" or "0x" fails parsing and yields the
            // default.
            GameConfig.splashBackground = getHexIntProperty(this.midlet, "SplashBackground", 0);
            GameConfig.splashText = getHexIntProperty(this.midlet, "SplashText", 16777215);
            profile.signType = (byte) getIntProperty(this.midlet, "SignType", 0);
            profile.downloadUserAgent = this.midlet.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
            profile.downloadSource = this.midlet.getAppProperty("DOWNLOAD_SOURCE");
            // Client identifiers from JAD
            profile.deviceId = getLongProperty(this.midlet, "Client-DeviceId", 0L);
            profile.screenWidth = getIntProperty(this.midlet, "Client-AppId", 0);
        } else {
            // Otherwise: use MF-suffixed properties
            profile.serverAddress = this.midlet.getAppProperty("ServerAddressMF");
            profile.screenHeight = getIntProperty(this.midlet, "ServerPortMF", 2468);
            profile.fallbackPort = getIntProperty(this.midlet, "FallbackPortMF", 2469);
            profile.homePage = this.midlet.getAppProperty("HomePageMF");
            profile.startPage = this.midlet.getAppProperty("StartPageMF");
            profile.supportUrl = this.midlet.getAppProperty("SupportUrlMF");
            GameConfig.splashBackground = getHexIntProperty(this.midlet, "SplashBackgroundMF", 0);
            GameConfig.splashText = getHexIntProperty(this.midlet, "SplashTextMF", 16777215);
            // Builds without OTAId always report sign type 0 and no download user agent.
            profile.signType = 0;
            profile.downloadUserAgent = null;
            profile.downloadSource = this.midlet.getAppProperty("DOWNLOAD_SOURCEMF");
            // Client identifiers from the MF properties
            profile.deviceId = getLongProperty(this.midlet, "Client-DeviceIdMF", 0L);
            profile.screenWidth = getIntProperty(this.midlet, "Client-AppIdMF", 0);
        }

        profile.updateLayout(this.canvas.getWidth(), this.canvas.getHeight(), Runtime.getRuntime().totalMemory());

        boolean isMaui;
        int opMode;
        if (profile.otaInstall) {
            opMode = getIntProperty(this.midlet, "OpMode", 0);
        } else {
            opMode = getIntProperty(this.midlet, "OpModeMF", 0);
        }

        // Unknown modes fall back to 0
        switch (opMode) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            default:
                opMode = 0;
                break;
        }

        // Mode 1 forces MAUI off, mode 2 forces it on, mode 0 detects it from the platform name
        if (opMode == 1) {
            isMaui = false;
        } else if (opMode == 2) {
            isMaui = true;
        } else {
            // Detection is a case-insensitive search for MAUI anywhere in the trimmed platform
            // name; a missing property counts as not MAUI.
            platform = System.getProperty("microedition.platform");
            if (platform != null) {
                int mauiPos = platform.trim().toUpperCase().indexOf("MAUI");
                isMaui = (mauiPos != -1);
            } else {
                isMaui = false;
            }
        }

        profile.mauiPlatform = isMaui;
        return profile;
    }

    /**
     * Shows the canvas if it is not already on screen.
     */
    public final void reset() {
        if (!canvas.isShown()) {
            // isShown is false while any other displayable, including an alert, is current, so
            // this brings the canvas back from forms and dialogs.
            midlet.setScreen(canvas);
        }
    }

    /**
     * Returns the MIDlet name from the application descriptor.
     *
     * @return the MIDlet-Name property value
     */
    public final String getName2() {
        return this.midlet.getAppProperty("MIDlet-Name");
    }

    //-------------------------------------------------------------------------
    // Support Page
    //-------------------------------------------------------------------------

    /**
     * Opens the support URL, if one is configured, with the given code, the
     * device id, the client version and the locale appended as query parameters.
     * Any exception or error is ignored.
     *
     * @param mcc code sent as the cd parameter
     * @param mnc device id sent as the did parameter
     */
    public final void setSize(int mcc, long mnc) {
        try {
            DeviceProfile profile = this.client.getPipeline().getProfile();
            String baseUrl = profile.supportUrl;
            // A missing support URL makes this a no-op. The base must not already carry a query,
            // since "?" is always appended, giving for example base +
            // "?cd=5&did=42&cv=1.2.3&lc=en-US". A null locale is appended as "null".
            if (baseUrl != null) {
                // Append client identification parameters to the support URL
                StringBuffer loc = new StringBuffer(baseUrl);
                loc.append("?cd=").append(mcc);
                loc.append("&did=").append(mnc);
                loc.append("&cv=").append(this.midlet.getAppProperty("MIDlet-Version"));
                loc.append("&lc=").append(System.getProperty("microedition.locale"));
                setHost(loc.toString());
            }
            return;
        } catch (Exception ex) {
            // Any exception or Error, including a null client before setContext, ends the call
            // silently.
            return;
        } catch (Error ex) {
            return;
        }
    }

    //-------------------------------------------------------------------------
    // Localization
    //-------------------------------------------------------------------------

    /**
     * Returns a localized string for the given key.
     *
     * @param key the string key from the string table
     * @return the localized string value
     */
    public final String getLabel(int key) {
        return this.strings.getString(key);
    }

    /**
     * Formats a message by replacing two-character % placeholders with provided arguments.
     *
     * <p>Each placeholder found after the first character of the format string
     * is replaced sequentially by the next argument in the array. Once the
     * arguments run out, the rest of the format string is copied unchanged.</p>
     *
     * @param format the format string containing % placeholders
     * @param args   the arguments to substitute
     * @return the formatted string, or an empty string if the format was null
     */
    public static String formatMessage(String format, Object[] args) {
        StringBuffer output = new StringBuffer();
        if (format != null) {
            boolean done = false;
            int lastEnd = 0;
            for (int paramIndex = 0; !done; paramIndex++) {
                // The search starts at lastEnd + 1, so a '%' at index 0 is never a placeholder,
                // and a '%' directly after a replaced placeholder is copied literally. For "a%s%d"
                // with {1, 2} the result is "a1%d".
                int placeholderPos = format.indexOf('%', lastEnd + 1);
                if (placeholderPos == -1) {
                    output.append(format.substring(lastEnd));
                    done = true;
                } else if (paramIndex == args.length) {
                    output.append(format.substring(lastEnd));
                    done = true;
                } else {
                    Object param = args[paramIndex];
                    String replacement;
                    if (param instanceof Long) {
                        replacement = ((Long) param).toString();
                    } else if (param instanceof Integer) {
                        replacement = ((Integer) param).toString();
                    } else if (param instanceof Short) {
                        replacement = ((Short) param).toString();
                    } else if (param instanceof Byte) {
                        replacement = ((Byte) param).toString();
                    } else if (param instanceof Character) {
                        replacement = ((Character) param).toString();
                    } else {
                        replacement = param.toString();
                    }
                    output.append(format.substring(lastEnd, placeholderPos));
                    output.append(replacement);
                    // Every placeholder is taken as exactly two characters, '%' plus the one after
                    // it: "Open %s now" with {"x"} gives "Open x now".
                    lastEnd = placeholderPos + 2;
                }
            }
        }
        return output.toString();
    }

    //-------------------------------------------------------------------------
    // Form Display
    //-------------------------------------------------------------------------

    /**
     * Displays a form with the provided field structure.
     *
     * <p>Creates either an InputBox (for flagged segment data) or a
     * FieldForm (default) based on the segment data.</p>
     *
     * @param contextId the context identifier
     * @param segment    the native screen segment containing field definitions
     * @return true if the form was displayed successfully
     */
    public final boolean hasAccess(int contextId, NativeScreenSegment segment) {
        boolean success = false;
        try {
            Timetable segmentData = Timetable.fromPackets(segment);
            BaseScreen form;
            if (segmentData.flagged) {
                form = new InputBox(contextId, segmentData, this);
            } else {
                form = new FieldForm(contextId, segmentData, this);
            }
            Display display = this.midlet.getDisplay();
            // The chosen form must be a Screen. A failed cast, or a failure while building the
            // segment data, is caught and reported as false. notifyShown runs only after the form
            // is current.
            display.setCurrent((Screen) form);
            form.notifyShown();
            success = true;
        } catch (Exception ex) {
            success = false;
        }
        return success;
    }

    //-------------------------------------------------------------------------
    // Native Screens
    //-------------------------------------------------------------------------

    /**
     * Opens the FileBrowser screen.
     *
     * @param contextId the context identifier
     * @param segment    the native screen segment
     * @return always true
     */
    public final boolean canRead(int contextId, NativeScreenSegment segment) {
        DeviceProfile profile = this.client.getPipeline().getProfile();
        return showScreen(new FileBrowser(contextId, profile.isCompactMode(),
                                            this.midlet, this, this.client.getChannel(), segment));
    }

    /**
     * Opens the VideoCaptureScreen for video capture.
     *
     * @param contextId the context identifier
     * @param segment    the native screen segment
     * @return always true
     * @throws ProtocolException if video capture is not supported
     */
    public final boolean canWrite(int contextId, NativeScreenSegment segment) throws ProtocolException {
        DeviceProfile profile = this.client.getPipeline().getProfile();
        if (!profile.videoCaptureSupported) {
            // The error dialog is queued before throwing so the user sees why the screen did not
            // open. It is skipped if an alert is already showing.
            putPair(getName2(), getLabel(10));
            throw new ProtocolException(-45);
        }
        return showScreen(new VideoCaptureScreen(contextId, profile.isCompactMode(),
                                                  this.midlet, this, this.client.getChannel(), segment));
    }

    /**
     * Opens the RecordScreen for audio recording.
     *
     * @param contextId the context identifier
     * @param segment    the native screen segment
     * @return always true
     * @throws ProtocolException if audio capture is not supported
     */
    public final boolean canDelete(int contextId, NativeScreenSegment segment) throws ProtocolException {
        DeviceProfile profile = this.client.getPipeline().getProfile();
        SessionController channel = this.client.getChannel();
        if (!profile.audioCaptureSupported) {
            putPair(getName2(), getLabel(400));
            throw new ProtocolException(-46);
        }
        String title = getLabel(409);
        return showScreen(new RecordScreen(title, contextId, this.midlet, this, channel, profile, segment));
    }

    /**
     * Opens the ExportScreen.
     *
     * @param contextId the context identifier
     * @param segment    the native screen segment
     * @return always true
     * @throws ProtocolException if PIM 1.0 is not available
     */
    public final boolean canCreate(int contextId, NativeScreenSegment segment) throws ProtocolException {
        DeviceProfile profile = this.client.getPipeline().getProfile();
        if (!profile.pimSupported) {
            putPair(getName2(), getLabel(430));
            throw new ProtocolException(-57);
        }
        return showScreen(new ExportScreen(contextId, profile.isCompactMode(), this.midlet, this,
                        this.client.getChannel(), segment));
    }

    /**
     * Transitions to a UI screen, handling memory constraints.
     *
     * <p>If insufficient memory exists, the client is asked to release memory.
     * If memory remains insufficient, the low-memory callback
     * is invoked rather than displaying the screen.</p>
     *
     * @param screen the screen to display
     * @return true (always succeeds)
     */
    private boolean showScreen(Displayable screen) {
        // Memory is released only when the first check fails, and the second check decides. On
        // failure the low-memory callback runs instead of showing the screen; true is returned
        // either way, so callers cannot tell the two apart.
        if (!ClientUtils.hasFreeMemory()) {
            this.client.releaseMemory();
        }
        if (!ClientUtils.hasFreeMemory()) {
            reportOutOfMemory();
        } else {
            Display display = this.midlet.getDisplay();
            display.setCurrent(screen);
        }
        return true;
    }

    //-------------------------------------------------------------------------
    // Command Dispatch
    //-------------------------------------------------------------------------

    /**
     * Forwards a status to the client.
     *
     * <p>Status 7 is forwarded and then reported as out of memory, status 0
     * is forwarded with both strings, status 6 without them, and any other
     * status first shows the screen belonging to that status.</p>
     *
     * @param id     the identifier passed to the client
     * @param status the status
     * @param first  first string, passed only for status 0
     * @param second second string, passed only for status 0
     */
    public final void handleCommand(int id, int status, String first, String second) {
        if (status == 7) {
            // The client call is guarded so that a failure while forwarding status 7 still leads
            // to the out-of-memory report below.
            try {
                this.client.navigateText(id, status, null, null);
            } catch (Throwable t) {
                // Ignore
            }
            reportOutOfMemory();
        } else if (status == 0) {
            this.client.navigateText(id, status, first, second);
        } else if (status == 6) {
            this.client.navigateText(id, status, null, null);
        } else {
            getLabel(RequestController.mapErrorCode(status));
            this.client.navigateText(id, status, null, null);
        }
    }

    /**
     * Invokes the client's low-memory callback.
     */
    private void reportOutOfMemory() {
        try {
            // Allocating the OutOfMemoryError can itself fail when the heap is exhausted; the
            // error thrown by that allocation is then passed to the client in its place.
            this.client.onOutOfMemory(new OutOfMemoryError());
        } catch (OutOfMemoryError ex) {
            this.client.onOutOfMemory(ex);
        }
    }

    /**
     * Forwards a result to the client.
     *
     * @param id     the identifier
     * @param success true if the operation succeeded
     * @param result the result data
     * @param xdata   additional strings
     */
    public final void forwardResult(int id, boolean success, byte[] result, String[] xdata) {
        this.client.navigateData(id, success, result, xdata);
    }

    //-------------------------------------------------------------------------
    // Application Lifecycle
    //-------------------------------------------------------------------------

    /**
     * Terminates the MIDlet.
     */
    public final void close3() {
        this.midlet.exit();
    }

    /**
     * Displays an error dialog with the specified title and message.
     *
     * <p>If an alert is already displayed, the call is ignored.</p>
     *
     * @param title dialog title
     * @param message dialog message
     */
    public final void putPair(String title, String message) {
        Display display = this.midlet.getDisplay();
        Displayable current = display.getCurrent();
        if (!(current instanceof Alert)) {
            Alert dlg = new Alert(title, message, null, AlertType.ERROR);
            // Display.setCurrent(Alert, Displayable) rejects an Alert as the screen to return to,
            // so the instanceof check drops a second dialog while one is already showing. On
            // dismissal the dialog returns to whatever was current when it was raised.
            display.setCurrent(dlg, current);
        }
    }

    /**
     * Displays an informational dialog with the specified title and message.
     *
     * <p>If an alert is already displayed, the call is ignored.</p>
     *
     * @param title dialog title
     * @param message dialog message
     */
    public final void showInfoAlert(String title, String message) {
        Display display = this.midlet.getDisplay();
        Displayable current = display.getCurrent();
        if (!(current instanceof Alert)) {
            Alert dlg = new Alert(title, message, null, AlertType.INFO);
            display.setCurrent(dlg, current);
        }
    }

    /**
     * Displays a cancelable waiting indicator.
     *
     * <p>A gauge indefinitely cycles to indicate background processing.
     * The user may cancel the operation with the "Cancel" command, which
     * is delivered to the callback. Popup duration is infinite.</p>
     *
     * @param message waiting state message
     * @param callback listener for the alert's commands
     * @param displayable displayable to show after the alert
     */
    public final void showCancelableAlert(String message, CommandListener callback,
                                            Displayable displayable) {
        this.alert = new Alert(null, message, null, AlertType.INFO);
        Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        try {
            this.alert.setIndicator(gauge);
        } catch (IllegalArgumentException hostRefusesGauge) {
            // MicroEmulator 2.0.4 refuses every Gauge as an indicator; the alert shows without it
        }
        this.alert.setTimeout(Alert.FOREVER);
        // Adding a command to an Alert removes its implicit dismiss command, so with the FOREVER
        // timeout the only way out is Cancel reaching the callback. The callback has to change the
        // current displayable itself, for instance through showDisplayable.
        this.alert.addCommand(new Command("Cancel", Command.STOP, 1));
        this.alert.setCommandListener(callback);
        this.midlet.getDisplay().setCurrent(this.alert, displayable);
    }

    /**
     * Drops the waiting alert and displays the given displayable.
     *
     * @param displayable the displayable to show
     */
    public final void showDisplayable(Displayable displayable) {
        // Clearing the field drops the only reference this class keeps to the waiting alert.
        this.alert = null;
        this.midlet.getDisplay().setCurrent(displayable);
    }

    /**
     * Passes the given settings to a new {@link ProgressDialog}.
     *
     * @param showBlank first setting
     * @param showAlways second setting
     * @param showActivity third setting
     * @param timeoutSecs numeric setting
     */
    public final void configure(boolean showBlank, boolean showAlways, boolean showActivity,
                                int timeoutSecs) {
        FeedbackPlayer player = new FeedbackPlayer(this.midlet.getDisplay());
        player.play(showBlank, showAlways, showActivity, timeoutSecs);
    }

    //-------------------------------------------------------------------------
    // Device Feedback
    //-------------------------------------------------------------------------

    /**
     * Triggers device vibration feedback.
     *
     * <p>Delegates to {@link Display#vibrate(int)}.</p>
     *
     * @param durationMs vibration duration in milliseconds
     */
    public final void setTimeout(long durationMs) {
        Display display = this.midlet.getDisplay();
        // The cast keeps only the low 32 bits, so durations above Integer.MAX_VALUE wrap.
        // Display.vibrate rejects a negative duration with IllegalArgumentException.
        display.vibrate((int) durationMs);
    }

    /**
     * Triggers device backlight flash feedback.
     *
     * <p>Delegates to {@link Display#flashBacklight(int)}.</p>
     *
     * @param durationMs flash duration in milliseconds
     */
    public final void setDelay(long durationMs) {
        Display display = this.midlet.getDisplay();
        // Same narrowing as for vibration; Display.flashBacklight also rejects a negative
        // duration.
        display.flashBacklight((int) durationMs);
    }

    /**
     * Plays the informational alert sound.
     */
    public final void flush() {
        Display display = this.midlet.getDisplay();
        AlertType.INFO.playSound(display);
    }

    //-------------------------------------------------------------------------
    // Communication
    //-------------------------------------------------------------------------

    /**
     * Sends an SMS message to the specified phone number.
     *
     * @param phoneNumber destination phone number
     * @param message SMS message payload
     */
    public final void setHeader(String phoneNumber, String message) {
        MessageConnection messageConnection = null;
        try {
            // Nothing is sent and no dialog is shown when the number or the message is blank after
            // trimming. Both are trimmed before use.
            if (phoneNumber != null && phoneNumber.trim().length() != 0 &&
                message != null && message.trim().length() != 0) {
                String target = "sms://" + phoneNumber.trim();
                messageConnection = (MessageConnection) Connector.open(target);
                TextMessage textMessage = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
                textMessage.setPayloadText(message.trim());
                messageConnection.send(textMessage);
                String successMessage = getLabel(305);
                showInfoAlert(getName2(), successMessage);
            }
        } catch (Exception ex) {
            // The failure text is the localized message plus the exception message, or the
            // exception class name when that message is null.
            String failMessage = getLabel(306);
            String exceptionMessage = ex.getMessage();
            if (exceptionMessage == null) {
                exceptionMessage = ex.getClass().getName();
            }
            putPair(getName2(), failMessage + " : " + exceptionMessage);
        } finally {
            // Closing in finally releases the connection after both success and failure; an error
            // while closing is dropped.
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ioe) {
                    // Cannot take any action at this level
                }
            }
        }
    }

    /**
     * Initiates a phone call to the specified number.
     *
     * @param phoneNumber destination phone number
     */
    public final void setPath(String phoneNumber) {
        try {
            if (phoneNumber != null && phoneNumber.trim().length() != 0) {
                String telUrl = "tel:" + phoneNumber.trim();
                // The boolean from platformRequest is ignored here, unlike in setHost.
                this.midlet.platformRequest(telUrl);
            }
        } catch (ConnectionNotFoundException ex) {
            // Ignore
        }
    }

    //-------------------------------------------------------------------------
    // Playback Screen
    //-------------------------------------------------------------------------

    /**
     * Puts the channel into its waiting state and displays a PlaybackScreen.
     * Any exception is ignored.
     *
     * @param contextId the string passed to the screen
     * @param sample not used
     */
    public final void setPort(String contextId, int sample) {
        try {
            DeviceProfile profile = this.client.getPipeline().getProfile();
            SessionController channel = this.client.getChannel();
            // beginWaiting here is paired with endWaiting in resumeCanvas.
            channel.beginWaiting();
            String title = getLabel(408);
            PlaybackScreen contentScreen = new PlaybackScreen(title, this.midlet, channel,
                    profile, this, contextId);
            Display display = this.midlet.getDisplay();
            display.setCurrent(contentScreen);
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Returns from the playback panel to the main canvas.
     */
    public final void resumeCanvas() {
        SessionController channel = this.client.getChannel();
        channel.endWaiting();
        Display display = this.midlet.getDisplay();
        display.setCurrent(this.canvas);
    }

    //-------------------------------------------------------------------------
    // Browser
    //-------------------------------------------------------------------------

    /**
     * Requests to open a browser window with the specified URL.
     *
     * @param url the URL to open
     */
    public final void setHost(String url) {
        try {
            if (url != null && url.trim().length() != 0) {
                boolean handled = this.midlet.platformRequest(url);
                if (handled) {
                    // The platform needs the MIDlet to exit before it handles the request
                    String title = getName2();
                    String message = getLabel(303);
                    // Label 303 receives the MIDlet name as its only placeholder argument.
                    Object[] params = new String[]{title};
                    message = formatMessage(message, params);
                    showInfoAlert(title, message);
                }
            }
        } catch (ConnectionNotFoundException ex) {
            // Ignore
        }
    }

    //-------------------------------------------------------------------------
    // Input Translation
    //-------------------------------------------------------------------------

    /**
     * Translates a raw keycode to an abstract key value.
     *
     * <p>Digits map to 0-9, star to 10, hash to 11, the game actions to 14-18,
     * left soft keys to 12 and right soft keys to 13; anything else gives 99.</p>
     *
     * @param code raw platform keycode
     * @return an abstract key value
     */
    public final int getValue(int code) {
        int num = 99;

        // Handle numeric keys
        if (code >= '0' && code <= '9') {
            num = code - '0';
        }
        // Handle star and hash
        else if (code == '*') {
            num = 10;
        }
        else if (code == '#') {
            num = 11;
        }
        // Handle game action keys
        else {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // catching it lets the soft-key check still run.
            try {
                int action = this.canvas.getGameAction(code);
                switch (action) {
                    case Canvas.LEFT:
                        num = 14;
                        break;
                    case Canvas.UP:
                        num = 16;
                        break;
                    case Canvas.RIGHT:
                        num = 15;
                        break;
                    case Canvas.DOWN:
                        num = 17;
                        break;
                    case Canvas.FIRE:
                        num = 18;
                        break;
                }
            } catch (Exception ex) {
                // Ignore
            }

            // Handle soft keys (fallback if game action not recognized)
            if (num == 99) {
                boolean isSoftLeft = code == -202 ||
                                     code == -21 ||
                                     code == -6 ||
                                     code == 9;
                if (isSoftLeft) {
                    num = 12;
                } else {
                    boolean isSoftRight = code == -203 ||
                                         code == -22 ||
                                         code == -7 ||
                                         code == 10;
                    if (isSoftRight) {
                        num = 13;
                    }
                }
            }
        }
        return num;
    }

    /**
     * Maps a value from 1 to 8 onto a value from 1 to 5.
     *
     * @param key the value to map
     * @return the mapped value, or 0 for any other input
     */
    public static int mapGameAction(int key) {
        int action = 0;
        switch (key) {
            case 1:
                action = 2;
                break;
            case 2:
                action = 5;
                break;
            case 3:
                action = 3;
                break;
            case 4:
                action = 1;
                break;
            case 5:
                action = 4;
                break;
            case 6:
                action = 1;
                break;
            case 7:
                action = 2;
                break;
            case 8:
                action = 3;
                break;
        }
        return action;
    }

    //-------------------------------------------------------------------------
    // Private Utility Methods
    //-------------------------------------------------------------------------

    /**
     * Loads the localized string table from the resource file.
     *
     * @return true if the table was loaded successfully
     */
    private boolean loadStrings() {
        InputStream is = null;
        boolean result = false;
        try {
            // The table is created before the resource is read, so getLabel has an object even
            // when reading fails. The constructor ignores the returned flag.
            this.strings = new StringTable();
            is = getClass().getResourceAsStream("/strings.properties");
            result = this.strings.load(is);
        } catch (Exception ex) {
            // Ignore
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    // Ignore
                }
            }
        }
        return result;
    }

    /**
     * Retrieves an integer property from the JAD, parsing in hexadecimal radix.
     *
     * <p>Returns the default value if the property is absent or cannot be parsed.</p>
     *
     * @param midlet the MIDlet
     * @param key  the property key
     * @param defaultValue value to return if the property is missing or invalid
     * @return the parsed value or default
     */
    private static int getHexIntProperty(MIDlet midlet, String key, int defaultValue) {
        String strValue;
        int value = defaultValue;
        if ((strValue = midlet.getAppProperty(key)) != null) {
            try {
                value = Integer.parseInt(strValue, 16);
            } catch (NumberFormatException ex) {
                value = defaultValue;
            }
        }
        return value;
    }

    /**
     * Retrieves an integer property from the JAD.
     *
     * <p>Returns the default value if the property is absent or cannot be parsed.</p>
     *
     * @param midlet the MIDlet
     * @param key  the property key
     * @param defaultValue value to return if the property is missing or invalid
     * @return the parsed value or default
     */
    private static int getIntProperty(MIDlet midlet, String key, int defaultValue) {
        String strValue;
        int value = defaultValue;
        if ((strValue = midlet.getAppProperty(key)) != null) {
            try {
                // parseInt does not trim, so " 15" or "15 " falls back to the default.
                value = Integer.parseInt(strValue);
            } catch (NumberFormatException ex) {
                value = defaultValue;
            }
        }
        return value;
    }

    /**
     * Retrieves a long property from the JAD.
     *
     * <p>Returns 0 if the property is absent or cannot be parsed; the default
     * value argument is not used.</p>
     *
     * @param midlet the MIDlet
     * @param key  the property key
     * @param defaultValue not used
     * @return the parsed value or 0
     */
    private static long getLongProperty(MIDlet midlet, String key, long defaultValue) {
        String strValue;
        long value = 0;
        if ((strValue = midlet.getAppProperty(key)) != null) {
            try {
                value = Long.parseLong(strValue);
            } catch (NumberFormatException ex) {
                value = 0;
            }
        }
        return value;
    }

}

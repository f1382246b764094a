/*
 * Drives the MIDP alerts shown over one screen: a progress alert with a gauge, plain info, error
 * and confirm alerts, and a failure path. The alert and progressGauge fields are set by
 * showProgressAlert and cleared by dismissAlert, so progress updates only take effect while a
 * progress alert is live. Each failure and the code-0 message follow the same steps: dismiss, show
 * an alert, block the calling thread for two seconds, notify the screen through ProgressListener
 * or ErrorListener, and, on failures only, report to the error handler. The Command objects are
 * built once in the constructor, and their events go to the supplied listener.
 */
package net.belralia.client;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

import net.belralia.platform.javame.PlatformServices;
import net.belralia.platform.javame.binu;
import tasks.AlertCallback;
import ui.ErrorListener;
import ui.ProgressListener;

public class AlertController {
    private long timeout;
    private Alert alert;
    private Gauge progressGauge;
    private String title;
    private String subtitle;
    private String footer;
    private AlertCallback callback;
    private binu platform;
    private PlatformServices strings;
    private Displayable screen;
    private CommandListener listener;
    private Command okCommand;
    private Command cancelCommand;
    private Command detailCommand;
    private String message;

    private ErrorHandler errorHandler;

    /**
     * Shows an alert with a progress gauge.
     */
    public void showProgressAlert() {
        // Initialize progress bar
        String loadData = strings.getString(1);
        // Non-interactive gauge with range 0 to 100, starting at 0; setProgress writes a
        // percentage into it.
        progressGauge = new Gauge(null, false, 100, 0);
        alert = new Alert(title, loadData, null, AlertType.INFO);
        alert.setIndicator(progressGauge);
        // With no timeout, the alert stays up until it is replaced; the detail command gives the
        // user a way to act on it through the listener.
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(detailCommand);
        alert.setCommandListener(listener);
        // The two-argument setCurrent returns to screen once the alert is dismissed.
        platform.getDisplay().setCurrent(alert, screen);
    }

    public void updateProgressText() {
        // Without a progress alert from showProgressAlert, or after dismissAlert, this does
        // nothing.
        if(alert != null) {
            String msg = strings.getString(3);
            alert.setString(msg);
        }
    }

    /**
     * Display the download progress bar.
     * @param totalLoaded
     * @param geoFileSize
     */
    public void setProgress(long totalLoaded, long geoFileSize) {
        if(alert != null) {
            // Example: 150 of 400 gives 0.375. If geoFileSize is zero, float division gives
            // Infinity for a positive totalLoaded, which clamps to 100, and NaN for 0/0, which
            // casts to 0.
            float fraction = (float) totalLoaded / geoFileSize;
            // ceil rounds up, so 0.375 becomes 37.5 and then 38, and any nonzero progress shows at
            // least 1. Math.min caps the value at 100 if totalLoaded exceeds the size.
            int progressValue = Math.min((int) Math.ceil(fraction * 100), 100);
            progressGauge.setValue(progressValue);
        }
    }

    /**
     * Shows the message for code 0, waits, and then passes the given text
     * and the stored message on to the screen.
     * @param msg
     */
    public void showMessageAndWait(String msg) {
        // Present the alert, wait 2s, then notify the screen
        dismissAlert();
        // dismissAlert has cleared the progress alert, so later setProgress calls are ignored.
        showInfoAlert(getMessageText(0));
        pause(ALERT_PAUSE_INTERVAL);
        // msg goes through as the warning and the text stored by setMessage goes through as the
        // text, with code 0.
        notifyCallbacks(0, msg, message);
    }

    /**
     * Show an error alert with the message of an error code.
     * @param errorCode error code number
     */
    public void showErrorCode(int errorCode) {
        showError(errorCode);
    }

    public void showError(int errorCode) {
        // No throwable is attached, so the handler gets only the code and its message text.
        showFailure(errorCode, getMessageText(errorCode), null);
    }

    /**
     * Show an out of memory error.
     * @param e
     */
    public void showOutOfMemory(OutOfMemoryError e) {
        showFailure(7, getMessageText(7), e);
    }

    public AlertController(long timeout,
                    int loadSize,
                    AlertData data,
                    binu platform,
                    PlatformServices strings,
                    Displayable screen,
                    CommandListener listener) {
        this.timeout = timeout;
        this.title = data.title;
        this.subtitle = data.subtitle;
        this.footer = data.footer;
        this.platform = platform;
        this.screen = screen;
        this.listener = listener;
        this.strings = strings;

        // Fetched once here and used by every showFailure call.
        errorHandler = this.strings.getErrorHandler();

        // Create commands
        String ok = strings.getString(200);
        // Labels come from string ids, and all three commands share priority 1.
        okCommand = new Command(ok, Command.OK, 1);
        String cancel = strings.getString(201);
        cancelCommand = new Command(cancel, Command.CANCEL, 1);
        String detail = strings.getString(206);
        detailCommand = new Command(detail, Command.STOP, 1);
    }

    public void setCallback(AlertCallback callback) {
        this.callback = callback;
    }
    /**
     * notifyCallbacks clears callback, so after any result this does nothing until setCallback is
     * called again.
     */
    public void runCallback() {
        if(callback != null) {
            callback.execute();
        }
    }

    private static final long ALERT_PAUSE_INTERVAL = 2000L;

    public Command getOkCommand() {
        return okCommand;
    }

    public Command getCancelCommand() {
        return cancelCommand;
    }

    public Command getDetailCommand() {
        return detailCommand;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getFooter() {
        return footer;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void showConfirm(String name, String message) {
        // Kept in a local, so the progress alert fields are left untouched.
        Alert alert = new Alert(name, message, null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(okCommand);
        alert.addCommand(cancelCommand);
        alert.setCommandListener(listener);
        Display.getDisplay(platform).setCurrent(alert, screen);
    }

    /**
     * Present an error alert
     * @param message alert message
     */
    public void showErrorAlert(String message) {
        // No timeout or commands are set, so the device default timeout applies.
        Alert loadAlert = new Alert(title, message, null, AlertType.ERROR);
        platform.getDisplay().setCurrent(loadAlert, screen);
    }

    /**
     * Present an info alert
     * @param message alert message
     */
    public void showInfoAlert(String message) {
        Alert loadAlert = new Alert(title, message, null, AlertType.INFO);
        platform.getDisplay().setCurrent(loadAlert, screen);
    }

    /**
     * Switch back to the last screen.
     */
    private void dismissAlert() {
        // Clearing these turns updateProgressText and setProgress into no-ops.
        alert = null;
        progressGauge = null;
        platform.getDisplay().setCurrent(screen);
    }

    /**
     * Pause for 2 seconds, whatever the argument.
     */
    private static void pause(long millis) {
        try {
            // An interrupt ends the wait early and is swallowed. The caller's thread is blocked
            // for the whole wait.
            Thread.sleep(ALERT_PAUSE_INTERVAL);
        } catch (InterruptedException e) {
            // Do nothing
        }
    }

    public void showSecurityError(SecurityException ex) {
        showFailure(1, strings.getString(4), ex);
    }

    public void showException(Exception ex) {
        showFailure(1, strings.getString(10), ex);
    }

    public void showExceptionMessage(Exception ex) {
        String reason;
        // This local shadows the message field, so the text from setMessage is not used here.
        String message = ex.getMessage();
        if(message != null) {
            reason = message;
        } else {
            reason = strings.getString(5);
        }
        showFailure(1, reason, ex);
    }

    private void showFailure(final int errorCode, final String message, final Throwable throwable) {
        // The alert is shown and held for two seconds before the screen hears the result, and the
        // handler is told last.
        dismissAlert();
        // code 6 is shown as information rather than as an error
        if(errorCode == 6) {
            showInfoAlert(message);
        } else {
            showErrorAlert(message);
        }
        pause(ALERT_PAUSE_INTERVAL);
        notifyCallbacks(errorCode, null, null);
        errorHandler.report(errorCode, message, throwable);
    }

    private void notifyCallbacks(final int errorCode, String warning, String text) {
        // Cleared before the screen is notified, so a callback cannot run for a result that has
        // already been delivered.
        callback = null;
        System.gc();

        // ProgressListener is checked first, so a screen implementing both interfaces gets only
        // that call. A screen implementing neither is not notified.
        if(screen instanceof ProgressListener) {
            final ProgressListener listener = (ProgressListener) screen;
            listener.onResult(errorCode, warning, text );
        } else if(screen instanceof ErrorListener) {
            final ErrorListener listener = (ErrorListener) screen;
            listener.onResult(errorCode, warning, text);
        }
    }

    private String getMessageText(final int errorCode) {
        // Maps the code to a string id, whose text is then read from the platform strings.
        int errorStr = ErrorCodes.messageId(errorCode);
        final String message = strings.getString(errorStr);
        return message;
    }
}

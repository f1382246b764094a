/*
 * Drives the MIDP alerts shown over a calling screen during a long operation: a progress alert
 * with a 0 to 100 gauge, plus confirmation, info and error alerts, each made current with
 * previousScreen as the screen that follows it. The progress methods act only while the alert
 * field is set. showMessage and every failure path first clear that field through dismissAlert,
 * then show an alert and block the calling thread for two seconds. After that they hand the result
 * to previousScreen when it is one of four screen types. Failures are also logged through the
 * NavigationManager taken from the text provider, and the commands built in the constructor are
 * routed to the supplied CommandListener.
 */
package net.belralia.client;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

import app.ui.ExportScreen;
import app.ui.FileBrowser;
import app.ui.RecordScreen;
import app.ui.VideoCaptureScreen;
import net.belralia.platform.javame.MidletPlatform;
import net.belralia.platform.javame.binu;

public class AlertManager {

    /**
     * Milliseconds the calling thread sleeps after a message or failure alert is shown, so the
     * alert is seen before the result goes back to the screen.
     */
    private static final int MSG_ALERT_TIMEOUT = 2000;

    private binu midlet;
    private MidletPlatform textProvider;
    private NavigationManager errorReporter;
    private Displayable previousScreen;
    private CommandListener commandListener;
    private String title;
    private String subtitle;
    private String detail;
    /**
     * Sent as the detail argument of the success result in showMessage; failure results send null
     * instead.
     */
    private String pendingText;

    /**
     * progressGauge and alert are both null when no progress alert is active, and
     * refreshProgressText and updateProgress check alert before touching the gauge.
     */
    private Gauge progressGauge;
    private Alert alert;
    /**
     * Cleared by notifyListener, so cancelPendingTask does nothing once a result has been
     * delivered.
     */
    private FileSender pendingTask;

    private Command positiveCommand;
    private Command negativeCommand;
    private Command dismissCommand;

    /**
     * Builds a fresh progress alert starting at 0 and makes it current. The FOREVER timeout keeps
     * it up until commandListener acts on its only command, dismissCommand.
     */
    public void showProgress() {
        String text = textProvider.getLabel(1);
        progressGauge = new Gauge(null, false, 100, 0);
        alert = new Alert(title, text, null, AlertType.INFO);
        try {
            alert.setIndicator(progressGauge);
        } catch (IllegalArgumentException hostRefusesGauge) {
            // MicroEmulator 2.0.4 refuses every Gauge as an indicator; the alert shows without it
        }
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(dismissCommand);
        alert.setCommandListener(commandListener);
        midlet.getDisplay().setCurrent(alert, previousScreen);
    }

    public void refreshProgressText() {
        if (alert != null) {
            String text = textProvider.getLabel(3);
            alert.setString(text);
        }
    }

    /**
     * Turns value/total into a whole percent, rounded up and capped at 100. For example, 1 of 3
     * gives 33.33 and then 34, and 5 of 4 gives 125, which is capped to 100. Because the division
     * is in float, a total of 0 gives 100 for a positive value and 0 for a zero value instead of
     * throwing.
     */
    public void updateProgress(long value, long total) {
        if (alert != null) {

            float percent = (float) value / total;
            percent *= 100;
            int progress = (int) Math.ceil(percent);
            progress = Math.min(progress, 100);
            progressGauge.setValue(progress);
        }
    }

    /**
     * Success path: drops the progress alert and shows an info alert with the text looked up for
     * status 0. After the wait it passes status 0 to the calling screen, with text as the message
     * and pendingText as the detail.
     */
    public void showMessage(String text) {
        dismissAlert();
        String message = lookupErrorText(0);
        showInfoAlert(message);
        pauseBriefly(MSG_ALERT_TIMEOUT);
        notifyListener(0, text, pendingText);
    }

    public void reportError(int errorCode) {
        reportError(errorCode, null);
    }

    /**
     * A ClientException supplies its own message; any other cause, null included, falls back to
     * the table text for the code. The cause itself is not passed on, so the log entry receives
     * null.
     */
    public void reportError(int errorCode, Exception cause) {
        String message;
        if (cause instanceof ClientException) {
            message = ((ClientException) cause).getMessage();
        } else {
            message = lookupErrorText(errorCode);
        }
        notifyFailure(errorCode, message, null);
    }

    /**
     * Uses the fixed code 7 and passes the error itself through to the log.
     */
    public void reportOutOfMemory(OutOfMemoryError err) {
        int code = 7;

        String message = lookupErrorText(code);
        notifyFailure(code, message, err);
    }

    /**
     * subtitle comes from cfg.detail and detail from cfg.note. The three commands take their
     * labels from text indices 200, 201 and 206.
     */
    public AlertManager(int op, NativeScreenSegment cfg, binu midlet,
            MidletPlatform textProvider, Displayable previousScreen,
            CommandListener commandListener) {
        this.title = cfg.title;
        this.subtitle = cfg.detail;
        this.detail = cfg.note;
        this.midlet = midlet;
        this.previousScreen = previousScreen;
        this.commandListener = commandListener;
        this.textProvider = textProvider;
        // The logger is fetched once here rather than on each failure.
        this.errorReporter = textProvider.getClient();
        {
            String label = textProvider.getLabel(156 + 44);
            positiveCommand = new Command(label, Command.OK, 1);
        }
        {
            String label = textProvider.getLabel(156 + 45);
            negativeCommand = new Command(label, Command.CANCEL, 1);
        }
        {
            String label = textProvider.getLabel(156 + 50);
            dismissCommand = new Command(label, Command.STOP, 1);
        }
    }

    public void setPendingTask(FileSender task) {
        pendingTask = task;
    }

    /**
     * Does nothing when no task has been set, or after a result was delivered, since
     * notifyListener clears the reference.
     */
    public void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.cancel();
        }
    }

    public Command getPositiveCommand() {
        return positiveCommand;
    }

    public Command getNegativeCommand() {
        return negativeCommand;
    }

    public Command getDismissCommand() {
        return dismissCommand;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDetail() {
        return detail;
    }

    public void setPendingText(String text) {
        this.pendingText = text;
    }

    /**
     * Display.getDisplay(midlet) requires binu to be a MIDlet. The alert waits for the positive or
     * negative command, and both go to commandListener.
     */
    public void showConfirmation(String title, String message) {
        Alert confirm = new Alert(title, message, null, AlertType.CONFIRMATION);
        confirm.setTimeout(Alert.FOREVER);
        confirm.addCommand(positiveCommand);
        confirm.addCommand(negativeCommand);
        confirm.setCommandListener(commandListener);
        Display.getDisplay(midlet).setCurrent(confirm, previousScreen);
    }

    /**
     * Neither this nor showInfoAlert sets a timeout or commands, so the alert uses the device
     * default timeout before previousScreen returns.
     */
    public void showErrorAlert(String message) {
        Alert alert = new Alert(title, message, null, AlertType.ERROR);
        midlet.getDisplay().setCurrent(alert, previousScreen);
    }

    public void showInfoAlert(String message) {
        Alert alert = new Alert(title, message, null, AlertType.INFO);
        midlet.getDisplay().setCurrent(alert, previousScreen);
    }

    /**
     * Clearing alert and progressGauge makes later progress updates no-ops, and previousScreen is
     * brought back before the next alert is shown.
     */
    private void dismissAlert() {
        alert = null;
        progressGauge = null;
        midlet.getDisplay().setCurrent(previousScreen);
    }

    /**
     * Blocks the calling thread; an interrupt only ends the wait early.
     */
    private static void pauseBriefly(long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Security errors and general exceptions share code 1 but read different labels, 4 and 10.
     */
    public void reportSecurityError(SecurityException err) {
        int errorCode = 1;

        String message = textProvider.getLabel(0 + 4);

        notifyFailure(errorCode, message, err);
    }

    public void reportException(Exception err) {
        int errorCode = 1;

        String message = textProvider.getLabel(10);

        notifyFailure(errorCode, message, err);
    }

    /**
     * Prefers the exception's own message and uses label 5 only when that message is null.
     */
    public void reportMessageError(Exception err) {
        int errorCode = 1;

        String message = err.getMessage();
        if (message == null) {
            message = textProvider.getLabel(0 + 5);
        }

        notifyFailure(errorCode, message, err);
    }

    /**
     * Code 6 is shown as an info alert and every other code as an error alert. The screen receives
     * only the code, with null message and detail. The message and cause go to the log after the
     * two-second pause.
     */
    private void notifyFailure(int errorCode, String message, Throwable err) {
        dismissAlert();
        if (errorCode == 6) {
            showInfoAlert(message);
        } else {
            showErrorAlert(message);
        }
        pauseBriefly(MSG_ALERT_TIMEOUT);
        notifyListener(errorCode, null, null);
        errorReporter.logError(errorCode, message, err);
    }

    /**
     * Clears pendingTask and requests a garbage collection, then delivers the result through the
     * matching screen's finish or returnResult. A previousScreen of any other type gets no
     * callback.
     */
    private void notifyListener(int errorCode, String message, String detail) {
        pendingTask = null;
        System.gc();
        if (previousScreen instanceof FileBrowser) {
            FileBrowser browser = (FileBrowser) previousScreen;
            browser.finish(errorCode, message, detail);
        } else if (previousScreen instanceof VideoCaptureScreen) {
            VideoCaptureScreen videoScreen = (VideoCaptureScreen) previousScreen;

            videoScreen.finish(errorCode, message, detail);
        } else if (previousScreen instanceof RecordScreen) {
            RecordScreen recordScreen = (RecordScreen) previousScreen;

            recordScreen.returnResult(errorCode, message, detail);
        } else if (previousScreen instanceof ExportScreen) {
            ExportScreen exportScreen = (ExportScreen) previousScreen;

            exportScreen.finish(errorCode, message, detail);
        }
    }

    /**
     * Maps an operation status to a text index with RequestController.mapErrorCode before reading
     * the label.
     */
    private String lookupErrorText(int status) {
        int code = RequestController.mapErrorCode(status);
        return textProvider.getLabel(code);
    }
}

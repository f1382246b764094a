/*
 * Drives recovery after network or protocol failures through a three-value status. When idle, the
 * handle methods set status to 1. They pause game, reporter, connection and heartbeat, then pass a
 * code pair to recordRequest, which either suppresses a quick repeat or stores the pair and asks
 * the heartbeat for a check. execute restarts the connection with the stored pair. deliverResult
 * or checkPending then closes the attempt, either returning to idle or marking failure. The on
 * callbacks count retries only while idle, and static helpers classify codes, sizes and file
 * names.
 */
package net.belralia.client;

import app.util.SessionController;
import net.belralia.shared.ProtocolException;

public class RequestController {
    private NavigationManager game;
    private ConnectionManager connection;
    private Heartbeat heartbeat;
    private SessionController reporter;
    // 0: idle, 1: recovery in progress, 2: recovery aborted
    private volatile int status;
    /**
     * errorCode and error keep the failure that deliverResult logs: -1 for non-protocol exceptions
     * and -7 for out of memory.
     */
    private int errorCode;
    /**
     * lastCode and lastDetail hold the pair last accepted by recordRequest; execute passes them
     * detail first. lastTime stays -1 until a pair is recorded.
     */
    private int lastCode;
    private int lastDetail;
    private long lastTime;
    private Throwable error;
    /**
     * Two slots holding the pair chosen in handleError before it is recorded.
     */
    private int[] counts;
    /**
     * Counts onRetry and onProgress calls made while idle, and wraps to 0 on reaching 3.
     */
    private volatile int retries;

    /**
     * Setting lastTime to -1 means the next recordRequest is never suppressed as a repeat.
     */
    public void resetCounters() {
        retries = 0;
        status = 0;
        lastTime = -1;
    }

    public void resetState() {
        retries = 0;
        status = 0;
        lastTime = -1;
    }

    /**
     * Runs whatever the status, with no idle check.
     */
    public void cancelLoad() {
        reporter.showServerError();
        heartbeat.requestPing();
    }

    /**
     * During recovery the call is ignored and retries are left as they are.
     */
    public synchronized void onStop() {
        if (status == 0) {
            heartbeat.onActivity();
            retries = 0;
        }
    }

    public synchronized void onRetry() {
        if (status == 0) {
            incrementRetry();
        }
    }

    public synchronized void onComplete() {
        if (status == 0) {
            heartbeat.onInput();
            retries = 0;
        }
    }

    public synchronized void onProgress() {
        if (status == 0) {
            incrementRetry();
        }
    }

    /**
     * Returns to idle unconditionally and clears the heartbeat abort, which is one way out of
     * status 2 after markFailed.
     */
    public void onDone() {
        heartbeat.clearAbort();
        retries = 0;
        status = 0;
    }

    public void onRefresh() {
        reporter.showGameError();
        heartbeat.requestPing();
    }

    /**
     * Acts only in status 1, running the steps in this order: begin sync, shut down loaded
     * content, restart with (lastDetail, lastCode), reset memory marks and request GC, request
     * reconnect, end sync, resume the worker, send the pair. If a step throws, the later ones,
     * endSync included, do not run and markFailed sets status 2. Example: after handleError with
     * -144, recordRequest(8, 4) stores lastCode 8 and lastDetail 4, so restart(4, 8) is called.
     */
    public synchronized void execute() {
        try {
            if (status == 1) {
                game.beginSync();
                reporter.shutdownLoaded();
                connection.restart(lastDetail, lastCode);
                MemoryStats.resetMarks();
                System.gc();
                heartbeat.requestReconnect();
                game.endSync();
                reporter.resumeWorker();
                connection.sendIntPair(lastDetail, lastCode);
            }
        } catch(OutOfMemoryError ex) {
            // Recorded as -7, the same code handleOutOfMemory uses.
            errorCode = -7;
            error = ex;
            markFailed();
        } catch(ProtocolException ex) {
            errorCode = ex.getCode();
            error = ex;
            markFailed();
        } catch(Exception ex) {
            if(ex instanceof ProtocolException) {
                error = ex;
                errorCode = ((ProtocolException) error).getCode();
            } else {
                errorCode = -1;
                error = ex;
            }
            markFailed();
        }
    }

    /**
     * Acts only if status is still 1, which means execute succeeded. It returns to idle, calls
     * unmarkReady and clearAndRun, then logs the failure that started recovery. handleCode clears
     * error, so a recovery started by a code logs nothing.
     */
    public synchronized void deliverResult() {
        // only continue if recovery is still required
        if (status == 1) {
            status = 0;
            reporter.unmarkReady();
            connection.clearAndRun();
            // if an error has occurred, report it
            if (error != null) {
                int code = errorCode;
                Throwable cause = error;
                String message = cause.getMessage();
                // A missing or blank message falls back to the exception class name, so the log
                // text is never empty.
                if (message == null || message.trim().length() == 0) {
                    message = cause.getClass().getName();
                }
                game.logError(code, message, cause);
            }
        }
    }

    /**
     * A recovery still pending at 1 becomes a failure; at 0 or 2 nothing happens.
     */
    public synchronized void checkPending() {
        if (status == 1) {
            markFailed();
        }
    }

    /**
     * The last fields start at -1, so the first recordRequest is never treated as a repeat.
     */
    public RequestController(NavigationManager game, ConnectionManager connection, Heartbeat hb, SessionController reporter) {
        errorCode = -1;
        lastCode = -1;
        lastDetail = -1;
        lastTime = -1;

        this.game = game;
        this.connection = connection;
        heartbeat = hb;
        this.reporter = reporter;
        retries = 0;
        counts = new int[2];
        status = 0;
    }

    /**
     * Acts only while idle. Codes -208, -201 and -9 show a message and ping without any recovery.
     * Any other code only shows a message while loading, using the failure's own text for -47.
     * When the game is not active, -46, -45 and -44 are ignored. Codes accepted by
     * ObjectStack.isErrorCode either end in setDone when the game is ready, or pause everything
     * and fail at once to status 2 without recording. Every other code starts recovery at status
     * 1.
     */
    public void handleError(ProtocolException failure) {
        if (status == 0) {
            int code = failure.getCode();
            switch(code) {
                case -208:
                    reporter.showConnectError();
                    heartbeat.requestPing();
                    break;
                case -201:
                    reporter.showServerError();
                    heartbeat.requestPing();
                    break;
                case -9:
                    showMessage(null);
                    break;
                default:
                    if (NavigationManager.isLoading()) {
                        if (code == -47) {
                            showMessage(failure.getMessage());
                        } else {
                            showMessage(null);
                        }
                    } else if (!game.isActive()) {
                        if (!(code == -46 || code == -45 || code == -44)) {
                            if (ObjectStack.isErrorCode(code)) {
                                boolean canContinue = true;
                                if (game.isReady()) {
                                    canContinue = false;
                                    NavigationManager.setDone();
                                }
                                if (canContinue) {
                                    errorCode = code;
                                    error = failure;
                                    game.markRestoring();
                                    reporter.markReady();
                                    connection.pause();
                                    markFailed();
                                }
                            } else {
                                // status is set under the lock before enterErrorState, so
                                // synchronized callbacks that run afterwards see recovery and skip
                                // their idle-only work.
                                synchronized(this) {
                                    status = 1;
                                    errorCode = code;
                                    error = failure;
                                    enterErrorState();
                                }
                                // Maps the code to the pair passed to recordRequest, and unlisted
                                // codes use 10 and 2. Example: -105 gives 3 and 2, while -7 gives
                                // 2 and 2, which recordRequest also counts as a memory recovery.
                                int I = 10;
                                int K = 2;
                                if(ObjectStack.isErrorCode(code))   { I = 9; K = 2; }
                                else {
                                    switch(code) {
                                        case -144: I = 8; K = 4; break;
                                        case -143: I = 7; K = 4; break;
                                        case -124: I = 6; K = 3; break;
                                        case -123: I = 5; K = 3; break;
                                        case -112: I = 1; K = 2; break;
                                        case -106: I = 4; K = 2; break;
                                        case -105: I = 3; K = 2; break;
                                        case -7: I = 2; K = 2; break;
                                    }
                                }
                                counts[0] = I; counts[1] = K;
                                System.out.println(new StringBuffer().append("RR = ").append(I).append(" RA = ").append(K).toString());
                                recordRequest(counts[0], counts[1]);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Recovery starts only when idle and the game is not active. Protocol exceptions keep their
     * code, others get -1, and the fixed pair (10, 2) is recorded.
     */
    public void handleException(Exception exception) {
        if (status == 0 && !game.isActive()) {
            synchronized( this ) {
                status = 1;
                if (exception instanceof ProtocolException) {
                    error = exception;
                    errorCode = ((ProtocolException) error).getCode();
                } else {
                    errorCode = -1;
                    error = exception;
                }
                enterErrorState();
            }
            recordRequest(10, 2);
        }
    }

    /**
     * Takes the same path with code -7 and pair (2, 2), which recordRequest counts in
     * memoryRecoveryCount.
     */
    public void handleOutOfMemory(OutOfMemoryError exception) {
        if (status == 0 && !game.isActive()) {
            synchronized(this) {
                status = 1;
                errorCode = -7;
                error = exception;
                enterErrorState();
            }
            recordRequest(2, 2);
        }
    }

    /**
     * Unlike the other handlers this skips the game.isActive check and clears error. The code
     * becomes the detail of pair (0, code).
     */
    public void handleCode(int code) {
        if (status == 0) {
            synchronized(this) {
                status = 1;
                errorCode = -1;
                error = null;
                enterErrorState();
            }
            recordRequest(0, code);
        }
    }

    private RequestController() {}

    /**
     * Status 2 blocks the idle-only handlers, execute and deliverResult until onDone or a reset
     * returns it to 0.
     */
    private void markFailed() {
        status = 2;
        reporter.unmarkReady();
        connection.clearAndRun();
        heartbeat.abort();
    }

    /**
     * Every third call while idle aborts the heartbeat and starts the count again from 0.
     */
    private synchronized void incrementRetry() {
        retries++;
        if (retries == 3) {
            retries = 0;
            heartbeat.abort();
        }
    }

    private void showMessage(final String message) {
        if (message != null) {
            reporter.showCustomError(message);
        } else {
            reporter.showNetworkError();
        }
        heartbeat.requestPing();
    }

    private void enterErrorState() {
        game.markRestoring();
        reporter.markReady();
        connection.pause();
        heartbeat.pause();
    }

    /**
     * The same code within 10000 ms of the last recorded one is not stored; the game error is
     * shown, a ping is requested, and status stays as the caller set it. Only the code is
     * compared, so two handleCode calls 4 s apart are suppressed even with different details.
     * Otherwise the pair and time are stored, the counters are raised and a heartbeat check is
     * requested.
     */
    private void recordRequest(int code, int detail) {
        boolean record = true;
        long currentTime = System.currentTimeMillis();
        if(code == lastCode && lastTime != -1) {
            long elapsedTime = currentTime - lastTime;
            if(elapsedTime <= 10000) {
                record = false;
                reporter.showGameError();
                heartbeat.requestPing();
            }
        }
        if(record) {
            lastDetail = detail;
            lastCode = code;
            lastTime = currentTime;
            MemoryStats.recoveryCount++;
            if(code == 2) { MemoryStats.memoryRecoveryCount++; }
            heartbeat.requestCheck();
        }
    }

    /**
     * Any value not listed, including 1 and negative codes, maps to 55.
     */
    public static int mapErrorCode(int code) {
        switch(code) {
            case 0: return 6;
            case 2: return 50;
            case 3: return 51;
            case 4: return 52;
            case 5: return 53;
            case 6: return 7;
            case 7: return 54;
        }
        return 55;
    }

    /**
     * True only below 10240, so 10240 itself is not small.
     */
    public static boolean isSmall(long size) {
        if(size < 10240) { return true; }
        return false;
    }

    /**
     * Type 0 accepts any name, while types 1, 2 and 3 check the extension case-insensitively
     * against their own lists. Any other type returns false. mp4 and 3gpp appear in both the type
     * 2 and type 3 lists. Example: type 1 gives true for "photo.JPG" and false for "photo".
     */
    public static boolean isMediaFile(int type, String fileName) {
        boolean condition = false;
        switch(type) {
            case 0: condition = true; break;
            case 1: {
                String ext = getExtension(fileName);
                condition = false;
                if (ext != null) {
                    ext = ext.toLowerCase();
                    if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) { condition = true; }
                    else if(ext.equalsIgnoreCase("bmp")) { condition = true; }
                    else if(ext.equalsIgnoreCase("gif")) { condition = true; }
                    else if(ext.equalsIgnoreCase("png")) { condition = true; }
                }
                break;
            }
            case 2: {
                String ext = getExtension(fileName);
                condition = false;
                if (ext != null) {
                    ext = ext.toLowerCase();
                    if (ext.equalsIgnoreCase("mpg") || ext.equalsIgnoreCase("mpeg") || ext.equalsIgnoreCase("mp4")) { condition = true; }
                    else if(ext.equalsIgnoreCase("avi")) { condition = true; }
                    else if(ext.equalsIgnoreCase("3gpp") || ext.equalsIgnoreCase("3gp")) { condition = true; }
                    else if(ext.equalsIgnoreCase("wmv")) { condition = true; }
                }
                break;
            }
            case 3: {
                String ext = getExtension(fileName);
                condition = false;
                if (ext != null) {
                    ext = ext.toLowerCase();
                    if (ext.equalsIgnoreCase("3gpp")) { condition = true; }
                    else if( ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("mp4")) { condition = true; }
                    else if(ext.equalsIgnoreCase("wav")) { condition = true; }
                    else if (ext.equalsIgnoreCase("mid") || ext.equalsIgnoreCase("midi")) { condition = true; }
                    else if(ext.equalsIgnoreCase("amr")) { condition = true; }
                }
                break;
            }
        }
        return condition;
    }

    /**
     * Takes the text after the last dot: "a.tar.gz" gives "gz", "name." gives an empty string, and
     * a name with no dot gives null. fileName must not be null.
     */
    private static String getExtension(final String fileName) {
        final int i = fileName.lastIndexOf('.');
        String ext = null;
        if (i != -1) { ext = fileName.substring(i + 1); }
        return ext;
    }
}

package net.belralia.client;

/**
 * Runs a background thread that polls every two seconds for inactivity. When no
 * GameStats.markStart has happened for more than two minutes, it suspends the client and ends its
 * own thread. start and stop are guarded by the instance lock, and the polling check takes the
 * same lock. The only shared state outside the instance is GameStats.lastMarkTime, which start
 * clears so the timeout is measured from the start time.
 */
public final class InactivityTimer implements java.lang.Runnable {
    private volatile boolean stopped;
    private long startTime;
    private long idleSince;
    private java.lang.Thread thread;

    private int timeoutMillis;
    private GameClient client;

    /**
     * The timeout is set to 120000 ms. The timer starts stopped, with -1 meaning no start time and
     * not idle.
     */
    public InactivityTimer(int inactiveTimeout, GameClient c) {
        timeoutMillis = 120000;
        client = c;
        stopped = true;
        startTime = -1L;
        idleSince = -1L;
    }

    public synchronized void start() {
        // Calling start while the timer is already running does nothing.
        if (!stopped)
            return;
        startTime = System.currentTimeMillis();
        idleSince = -1L;
        // Clearing the mark makes the first timeout count from startTime rather than from an older
        // mark.
        GameStats.lastMarkTime = -1L;
        stopped = false;
        thread = new java.lang.Thread(this, "Inactivity");
        thread.setPriority(4);
        thread.start();
    }

    public void stop() {
        java.lang.Thread t;
        // The thread is read under the lock but joined outside it. The polling thread needs that
        // lock inside isTimedOut, so joining while holding it could block both threads.
        synchronized (this) {
            stopped = true;
            t = thread;
        }

        try {
            if (t != null)
                t.join();
        } catch (InterruptedException interruptedexception) {
        } finally {
            synchronized (this) {
                // The thread is cleared only if no other thread was started meanwhile.
                if (thread == t)
                    thread = null;
            }
        }

        synchronized (this) {
            if (thread == null)
                startTime = -1L;
        }
    }

    public void run() {
        // An InterruptedException only cuts the two-second sleep short; the loop keeps going until
        // stopped is set.
        while (!stopped)
            try {
                boolean timedOut;
                if (!(timedOut = isTimedOut(System.currentTimeMillis()))) {
                    java.lang.Thread.sleep(2000L);
                    continue;
                }
                // The thread clears its own state before suspending the client, so a later start
                // can create a new thread.
                thread = null;
                stopped = true;

                client.suspend();
                return;
            } catch (InterruptedException interruptedexception) {
            }
    }

    /**
     * The check runs only while idleSince is -1. For example, started at t=0 with no mark, a check
     * at t=122000 sees 122000 > 120000, records idleSince and reports the timeout.
     */
    private synchronized boolean isTimedOut(long time) {
        boolean isTimedOut = false;

        boolean isActive = true;
        if (idleSince != -1L)
            isActive = false;

        if (isActive) {
            long lastMarkTime;
            if ((lastMarkTime = GameStats.lastMarkTime) == -1L)
                lastMarkTime = idleSince > startTime ? idleSince : startTime;

            long timeSinceReset;
            if ((timeSinceReset = time - lastMarkTime) > timeoutMillis) {
                idleSince = time;
                isTimedOut = true;
            }
        }

        return isTimedOut;
    }
}

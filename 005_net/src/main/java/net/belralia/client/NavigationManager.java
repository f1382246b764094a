/*
 * Drives page navigation for a session. The constructor builds and links a ConnectionManager,
 * SessionController, Heartbeat and RequestController, then starts a "NavQueue" thread. Requests go
 * into a small ring buffer that run() drains. run() shows a page at once when the pipeline holds
 * it, and otherwise starts a load and sends the page id. The static navState and loadPhase are
 * shared by every instance and read through the static helpers. While the state is busy (6 or 7),
 * text and data requests are parked in pendingEvent, which starts a reload, and they are replayed
 * when onResponse gets code 2. Failures go to RequestController.
 */
package net.belralia.client;

import app.util.SessionController;
import listener.Listener;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.caching.ResourceCache;
import net.belralia.client.comms.RequestSender;
import net.belralia.client.comms.protocol.pup.AdvertEntry;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

public final class NavigationManager
        implements Listener, Runnable, GameListener {
    private Session host;
    private ConnectionManager pipeline;
    private SessionController channel;
    private RequestController stateHandler;
    private Heartbeat sequencer;
    private RingBuffer eventQueue;
    /**
     * Holds the single deferred request that onResponse replays. run() and the direct sends reset
     * it, so only the latest deferral survives.
     */
    private NavigationEvent pendingEvent;
    private Thread queueThread;
    /**
     * Starts true so that start() creates the queue thread exactly once. Setting it to true again
     * ends run() at its next check.
     */
    private boolean stopped;
    /**
     * Load phase written by setPhase: 0 initially, 1 while loading, 2 after event 905, 3 on
     * suspend, 4 on restart, 5 on stop, 7 after tearDown. Phase 7 makes startLoad reload and makes
     * suspend and stop do nothing.
     */
    private static volatile int loadPhase = 0;
    /**
     * Navigation state: 1 is a fresh load, 2 a reload, 3 waiting for a page, 4 a page delivered, 5
     * restoring, 6 restarting, 7 done, 8 recovering and 9 stopping. The static helpers classify
     * these codes.
     */
    private static volatile int navState = 0;

    /**
     * Both statics are reset here because they are static and would otherwise keep the last
     * instance's values.
     */
    public NavigationManager(Session host, Screen2 screen) {
        loadPhase = 0;
        navState = 0;
        this.host = host;
        host.setContext(this);
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // worker threads run one to three levels below this thread
        int priority = Thread.currentThread().getPriority();
        // Worker priorities step down from this thread. With MAX_PRIORITY 10, the profile lookup
        // gets 8 and 7, and the controller and heartbeat get 9.
        DeviceProfile profile = host.lookup(priority - 1 - 1,
                priority - 1 - 1 - 1);
        pipeline = new ConnectionManager(this, profile, host);
        pipeline.offer(this);
        channel = new SessionController(this, pipeline,
                screen, host, priority - 1);
        pipeline.offer(channel);
        sequencer = new Heartbeat(this, priority - 1);
        pipeline.offer(sequencer);
        stateHandler = new RequestController(this, pipeline,
                sequencer, channel);
        pendingEvent = new NavigationEvent();
        stopped = true;
        // The queue and pendingEvent must exist before start(), because run() uses them as soon as
        // the thread begins.
        eventQueue = new RingBuffer(2);
        start();
    }

    /**
     * Only code 905 has an effect, moving the load phase to 2.
     */
    public final void handleEvent(int code) {
        switch (code) {
            case 905:
                setPhase(2);
                break;
            default:
                break;
        }
    }

    public final void releaseMemory() {
        channel.flushPending();
        PoolRegistry.resetAll();
        ResourceCache.clearArrays();
        System.gc();
    }

    public final int getCount() {
        return channel.getViewWidth();
    }

    public final int getLimit() {
        return channel.getViewHeight();
    }

    public static boolean isStopping() {
        return navState == 9;
    }

    public final SessionController getChannel() {
        return channel;
    }

    public final ConnectionManager getPipeline() {
        return pipeline;
    }

    public static boolean isBusy() {
        return navState == 6 || navState == 7;
    }

    public static boolean isLoading() {
        return navState == 1;
    }

    public static void setDone() {
        navState = 7;
    }

    /**
     * True while the state is 9, 6 or 7.
     */
    public final boolean isActive() {
        return isStopping() || isBusy();
    }

    /**
     * True for states 3, 4 and 6.
     */
    public static boolean isWaiting() {
        boolean result = false;
        switch (navState) {
            case 3:
            case 4:
            case 6:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Starts the first load from phase 0 or reloads after teardown at phase 7. In any other phase
     * only host.reset() runs. Plain exceptions are wrapped as ProtocolException(-9), keeping their
     * message.
     */
    public final void startLoad() {
        try {
            host.reset();
            if (loadPhase == 0) {
                setPhase(1);
                navState = 1;
                stateHandler.resetCounters();
                sequencer.start();
                channel.startSession();
                pipeline.open();
            } else if (loadPhase == 7) {
                doLoad();
            }
        } catch (ProtocolException err) {
            onFailure(err);
        } catch (OutOfMemoryError err) {
            onOutOfMemory(err);
        } catch (Exception err) {
            onFailure(new ProtocolException(-9, err.getMessage()));
        }
    }

    /**
     * Unlike the first load, this resumes the pipeline instead of opening it and resets state
     * instead of counters; navState 2 keeps run() from starting a second load.
     */
    private void doLoad() throws ProtocolException {
        MemoryStats.markNow();
        setPhase(1);
        navState = 2;
        stateHandler.resetState();
        sequencer.start();
        channel.restartSession();
        pipeline.resume();
    }

    public final void refresh() {
        stateHandler.cancelLoad();
    }

    public final boolean isReady() {
        return channel.isWaiting();
    }

    /**
     * Code 2 replays the parked request by its type: an action, a data send or a text send. Any
     * other code, or no parked request, queues the given stage as an ordinary page.
     */
    public final void onResponse(int stage, int code)
            throws ProtocolException {
        if (code == 2) {
            setNavState(4);
            // replay the request that was deferred while busy
            if (pendingEvent.isType3()) {
                channel.getRouter().handleAction(pendingEvent.getSecondary(),
                        pendingEvent.getTertiary(), -1);
            } else if (pendingEvent.isType2()) {
                navigateData(pendingEvent.getSecondary(),
                        pendingEvent.isFlagTwo(), pendingEvent.getData(),
                        pendingEvent.getStrings());
            } else if (pendingEvent.isType4()) {
                navigateText(pendingEvent.getSecondary(),
                        pendingEvent.getIndex(),
                        pendingEvent.getStrings()[0],
                        pendingEvent.getStrings()[1]);
            } else {
                enqueueNavigation(stage, false, 0);
            }
        } else {
            enqueueNavigation(stage, false, 0);
        }
    }

    public final void onStart() {
        enqueueNavigation(pipeline.getActiveId(), false, 0);
    }

    public final void setActive(boolean a1) {
        stateHandler.onStop();
        enqueueNavigation(pipeline.getPendingId(), a1, 0);
    }

    public final void onSelect(int ord) {
        enqueueNavigation(ord, false, 0);
    }

    public final void shutdown() {
        setNavState(9);
        host.close3();
    }

    /**
     * These three store the request in pendingEvent and start a reload at once. The request is
     * sent only when onResponse later replays it.
     */
    private synchronized void enqueueData(int ord, boolean a2, byte[] data,
                                          String[] params) {
        pendingEvent.setData(ord, a2, data, params);
        processNext();
    }

    public final synchronized void enqueueId(int ord, int id) {
        pendingEvent.setPair(ord, id);
        processNext();
    }

    private synchronized void enqueueText(int ord, int id, String arg2,
                                          String arg3) {
        pendingEvent.setStrings(ord, id, arg2, arg3);
        processNext();
    }

    /**
     * Other exceptions go to onException as they are, not wrapped like in startLoad.
     */
    public final synchronized void processNext() {
        try {
            MemoryStats.markNow();
            doLoad();
        } catch (ProtocolException err) {
            onFailure(err);
        } catch (OutOfMemoryError err) {
            onOutOfMemory(err);
        } catch (Exception err) {
            onException(err);
        }
    }

    /**
     * Keeps the queue thread and the heartbeat (keepState true), then asks for garbage collection;
     * skipped when already torn down.
     */
    public final void suspend() {
        if (loadPhase != 7) {
            setNavState(9);
            setPhase(3);
            try {
                tearDown(true, false);
                System.gc();
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Full teardown: interrupts and drops the queue thread and stops the heartbeat and the
     * session.
     */
    public final void stop() {
        if (loadPhase != 7) {
            setNavState(9);
            setPhase(5);
            try {
                tearDown(false, false);
            } catch (Exception ignored) {
            }

        }
    }

    public final synchronized void applyChange(ExternalAppSegment
                                                       seg) {
        host.setHost(seg.appName);
        pipeline.sendTypeOne(seg.pupId);
    }

    public final void applyRemove(ExternalAppSegment seg) {
        host.setPath(seg.appName);
        pipeline.sendTypeOne(seg.pupId);
    }

    /**
     * When the profile is not enabled by default, it stores the host name with label 304 and
     * throws ProtocolException(-56) without sending. Otherwise the request is handed to the UI
     * task queue before the pupId is sent.
     */
    public final void sendRequest(ExternalAppSegment seg)
            throws ProtocolException {
        if (!pipeline.getProfile().enabledByDefault) {
            String name = host.getName2();
            String label = host.getLabel(304);
            host.putPair(name, label);
            throw new ProtocolException(-56);
        } else {
            channel.queueUiTask(new RequestSender(seg.appName,
                    seg.appUrl, host));
            pipeline.sendTypeOne(seg.pupId);
        }
    }

    public final void applyMerge(ExternalAppSegment seg) {
        host.putPair(seg.appName, seg.appUrl);
        pipeline.sendTypeOne(seg.pupId);
    }

    public final synchronized void resetSession() {
        channel.enterMenu();
        stateHandler.onRetry();
    }

    /**
     * doRestart is synchronized too; Java monitors are reentrant, so taking the lock twice does
     * not block.
     */
    public final void restart() {
        synchronized (this) {
            doRestart();
        }
    }

    private synchronized void doRestart() {
        setNavState(6);
        setPhase(4);
        try {
            tearDown(true, false);
        } catch (Exception ignored) {
        }

    }

    /**
     * Keeps both the thread and the connection, then reloads. Any Exception or Error, including
     * one from tearDown, falls back to onRefresh.
     */
    public final synchronized void recover() {
        try {
            setNavState(8);
            tearDown(true, true);
            doLoad();
            stateHandler.checkPending();
        } catch (Exception err) {
            stateHandler.onRefresh();
        } catch (Error err) {
            stateHandler.onRefresh();
        }
    }

    /**
     * keepState decides whether the cache stays enabled. keepConnection keeps the heartbeat and
     * the pipeline session. The queue thread stops only when both are false. The result is true
     * only if every step ran; any Throwable is swallowed and gives false.
     */
    private boolean tearDown(boolean keepState, boolean keepConnection) {
        boolean done = false;
        try {
            if (!keepState && !keepConnection) {
                stopped = true;
                if (queueThread != null) {
                    try {
                        queueThread.interrupt();
                    } catch (Exception ignored) {
                    } finally {
                        queueThread = null;
                    }
                }
            }

            if (!keepConnection) {
                sequencer.stop();
            }

            pipeline.shutdown();
            if (!keepConnection) {
                pipeline.stopSession();
            }

            channel.shutdown();
            pipeline.saveCache();
            pipeline.setCacheEnabled(keepState);
            // Phase 7 marks the teardown as done, which lets startLoad reload and makes suspend
            // and stop do nothing.
            setPhase(7);
            pipeline.notifyStopped();
            done = true;
        } catch (Throwable ignored) {
        }

        return done;
    }

    /**
     * These five callbacks resume loading only when the controller accepts the item.
     */
    public final void onEvent(PupBundle bundle) {
        if (channel.addEntity(bundle)) {
            resume();
        }

    }

    public final void onMessage(PayloadPacket msg) {
        if (channel.canAcceptPacket(msg)) {
            resume();
        }

    }

    public final void sendMessage(PayloadPacket msg) {
        if (channel.canDispatchPacket(msg)) {
            resume();
        }

    }

    public final void setScore(int val) {
        if (channel.canUseSlot(val)) {
            resume();
        }

    }

    public final void setLevel(int val) {
        if (channel.canUseIndex(val)) {
            resume();
        }

    }

    /**
     * State 4 clears the busy states, so navigateText and navigateData send directly again.
     */
    private void resume() {
        setNavState(4);
        channel.resumeLoading();
    }

    public final PacketSegment getItem(int index) {
        return pipeline.getRecordAt(index);
    }

    public final PayloadPacket getPacket(int idx) {
        return pipeline.getRawPacket(idx);
    }

    /**
     * A known advert sends its scene with depth as the extra value. When advertId is -1 or
     * unknown, depth itself is used as the page id.
     */
    public final void showLinked(int depth, int advertId) {
        if (advertId != -1) {
            AdvertEntry advert;
            if ((advert = pipeline.getAdvertEntry(advertId)) != null) {
                enqueueNavigation(advert.sceneId, false, depth);
            } else {
                enqueueNavigation(depth, false, 0);
            }
        } else {
            enqueueNavigation(depth, false, 0);
        }

    }

    public final void showWithHistory(int stage) {
        enqueueNavigation(stage, true, 0);
    }

    public final void startEdit() {
        setNavState(3);
        sequencer.requestKeepAlive();
    }

    public final void startPreview() {
        setNavState(3);
        sequencer.requestRefresh();
    }

    public final void flushAll() {
        channel.suspendGame();
        stateHandler.onProgress();
    }

    public final synchronized void setVisible(int ord, boolean flag) {
        stateHandler.onComplete();
        if (flag) {
            enqueueNavigation(ord, true, 0);
        }

    }

    public final void configure(boolean arg2, boolean arg3, boolean arg4, int arg5) {
        host.configure(arg2, arg3, arg4, arg5);
    }

    /**
     * The event comes from a pool. When the queue is full the new event is not added, but notify
     * still wakes the worker.
     */
    private void enqueueNavigation(int ord, boolean a2, int extra) {
        try {
            NavigationEvent evt =
                    PoolRegistry.obtainEvent();
            evt.setFlagged(ord, a2, extra);
            synchronized (this) {
                if (!eventQueue.isFull()) {
                    eventQueue.add(-1, -1, evt);
                }

                this.notify();
            }
        } catch (OutOfMemoryError err) {
            onOutOfMemory(err);
        } catch (Exception err) {
            onException(err);
        }

    }

    /**
     * Each pass takes at most one event; the finally block hands it back to the pool and yields,
     * even when the pass leaves by continue or return.
     */
    public final void run() {
        while (!stopped) {
            NavigationEvent evt = null;
            try {
                synchronized (this) {
                    // The check and the wait happen under the same lock as enqueueNavigation's
                    // notify, so a notify between them is not lost.
                    if (eventQueue.isEmpty()) {
                        this.wait();
                    }

                    Object next;
                    // After an interrupt or an early wakeup the queue can still be empty, so
                    // remove() may give null and the pass does nothing.
                    if ((next = eventQueue.remove()) != null) {
                        evt = (NavigationEvent) next;
                    }
                }

                if (stopped) {
                    return;
                }

                if (evt != null) {
                    int pageId = evt.getPrimary();
                    boolean flag = evt.isFlag();
                    int extra = evt.getExtra();

                    try {
                        pendingEvent.reset();
                        // a cached page is shown without a request
                        PacketSegment cached;
                        // A record the pipeline already holds is handed straight to the channel
                        // with navState 4, so no request is sent.
                        if ((cached = pipeline.getRecordAt(pageId))
                                != null) {
                            setNavState(4);
                            channel.onPacketReceived(cached, flag, extra);
                            continue;
                        }

                        // During a fresh load or reload (1 or 2) the screen is already loading, so
                        // only the page id is sent.
                        switch (navState) {
                            case 1:
                            case 2:
                                break;
                            default:
                                setNavState(3);
                                channel.beginLoad();
                                sequencer.requestKeepAlive();
                        }

                        pipeline.sendFlag(pageId, flag);
                    } catch (OutOfMemoryError err) {
                        onOutOfMemory(err);
                    } catch (ProtocolException err) {
                        onFailure(err);
                    } catch (Exception err) {
                        onException(err);
                    }
                }
            } catch (OutOfMemoryError err) {
                onOutOfMemory(err);
            } catch (InterruptedException err) {
                // An interrupt returns to the loop test, so the thread ends once stopped is true.
                continue;
            } catch (Exception err) {
                onException(err);
            } finally {
                PoolRegistry.releaseEvent(evt);
                Thread.yield();
            }
        }
    }

    /**
     * A second call does nothing while the thread is running.
     */
    private void start() {
        if (stopped) {
            stopped = false;
            queueThread = new Thread(this, "NavQueue");
            queueThread.start();
        }

    }

    /**
     * Phase 1 leaves the cache limit unchanged; every other phase is passed to the pipeline.
     */
    private void setPhase(int phase) {
        loadPhase = phase;
        if (phase != 1) {
            pipeline.setCacheLimit(phase);
        }

    }

    private synchronized void setNavState(int st) {
        navState = st;
    }

    /**
     * While busy, the request is parked and a reload starts. Otherwise pendingEvent is cleared, so
     * no older request is replayed, and the strings are sent at once.
     */
    public final void navigateText(int ord, int id, String
            first, String second) {
        try {
            if (isBusy()) {
                enqueueText(ord, id, first, second);
            } else {
                pendingEvent.reset();
                pipeline.sendStrings(ord, id, first, second);
            }
        } catch (ProtocolException err) {
            onFailure(err);
        }

    }

    /**
     * Follows the same busy rule as navigateText, for byte payloads with string parameters.
     */
    public final void navigateData(int ord, boolean flag, byte[] data, String[] params) {
        try {
            if (isBusy()) {
                enqueueData(ord, flag, data, params);
            } else {
                pendingEvent.reset();
                pipeline.sendBytesAndStrings(ord, flag, data, params);
            }
        } catch (ProtocolException err) {
            onFailure(err);
        }

    }

    public final void reportTimings(int sequence) throws ProtocolException {
        pipeline.reportTimings(sequence);
    }

    public final void reportStats() {
        pipeline.sendStats();
    }

    public final void onProgress(int status) {
        stateHandler.handleCode(status);
    }

    public final void markRestoring() {
        setNavState(5);
    }

    public final void cancelTimer() {
        stateHandler.execute();
    }

    public final synchronized void beginSync() {
    }

    public final synchronized void endSync() {
    }

    /**
     * Resumes the heartbeat and delivers the result before setting state 3.
     */
    public final void onStop() {
        sequencer.resume();
        stateHandler.deliverResult();
        setNavState(3);
    }

    public final void flushState() {
        stateHandler.onDone();
    }

    public final void onOutOfMemory(OutOfMemoryError err) {
        stateHandler.handleOutOfMemory(err);
    }

    public final void onFailure(ProtocolException err) {
        stateHandler.handleError(err);
    }

    public final void onException(Exception err) {
        stateHandler.handleException(err);
    }

    /**
     * Sends the absolute code with the simple class name. For example, "java.io.IOException" gives
     * "IOException"; a name without dots stays whole because lastIndexOf gives -1, and a null
     * throwable gives "". Send failures are swallowed.
     */
    public final void logError(int code, String message, Throwable thrown) {
        try {
            int absCode = Math.abs(code);
            String className = "";
            if (thrown != null) {
                String fullName = thrown.getClass().getName();
                int lastDot = fullName.lastIndexOf('.');
                className = fullName.substring(lastDot + 1);
            }

            pipeline.sendTwoStrings(absCode, className, message);
        } catch (Throwable ignored) {
        }

    }
}

package net.belralia.client;

import net.belralia.client.caching.CacheManager;
import net.belralia.client.comms.PacketBuilder;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.BufferException;

/**
 * Drains navigation requests on one "NavQueue" thread. Phase and state are static, so every
 * instance shares them and the constructor resets them.
 */
public final class NavigationController implements Runnable, NavigationListener  {

    private NavigationService host;
    private ClientSession model;
    private Heartbeat loader;
    private PupConnection dispatcher;
    private ClientWorker connection;
    /**
     * State drives isIdle (1), isBusy (3, 4, 6), isRunning (6, 7) and isClosed (9). Phase 7 marks
     * a completed teardown.
     */
    private static volatile int phase = 0;
    private static volatile int state = 0;
    private NavigationEvent pendingEvent;
    private CircularQueue eventQueue;
    private boolean stopped;
    private Thread worker;

    /**
     * Creates a new NavigationController wired to the given host and display
     * callback, initializing the internal model, loader, dispatcher, and
     * connection, and starting the event-processing thread.
     *
     * @param host          the {@link NavigationService} hosting the controller
     * @param displayWindow the {@link ViewCallback} passed to the connection
     */
    public NavigationController(NavigationService host, ViewCallback displayWindow) {
        phase = 0;
        state = 0;
        this.host = host;
        host.attachEngine(this);
        // The priority is read back rather than assumed, because setPriority can be capped by the
        // thread group. With 10 the derived values are 9, 8 and 7.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        int priority = Thread.currentThread().getPriority();
        int lowerP = priority - 1;
        int verylowerP = lowerP - 1;
        int verylowerP2 = verylowerP - 1;
        ClientConfig cfg = host.getEntry(verylowerP, verylowerP2);
        model = new ClientSession(this, cfg, host);

        connection = new ClientWorker(this, model, displayWindow, host, lowerP);
        loader = new Heartbeat(this, lowerP);
        dispatcher = new PupConnection(this, model, loader, connection);
        pendingEvent = new NavigationEvent();
        stopped = true;
        eventQueue = new CircularQueue(2);

        // Stopped was set true just above, so the worker is always started here.
        if (stopped) {
            stopped = false;
            worker = new Thread(this, "NavQueue");
            worker.start();
        }
    }

    /**
     * Delegates to the connection's {@link ClientWorker#getPanelWidth()}.
     *
     * @return the value reported by the connection
     */
    public int getPendingCount() {
        return connection.getPanelWidth();
    }

    /**
     * Delegates to the connection's {@link ClientWorker#getPanelHeight()}.
     *
     * @return the value reported by the connection
     */
    public int getActiveCount() {
        return connection.getPanelHeight();
    }

    /**
     * Checks if the navigation controller has been shut down (state 9).
     *
     * @return true if closed, false otherwise
     */
    public static boolean isClosed() {
        if (state == 9) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the navigation controller is busy, that is in state 3, 4 or 6.
     *
     * @return true if busy, false otherwise
     */
    public static boolean isBusy() {
        boolean busy = false;
        switch (state) {
            case 3:
            case 4:
            case 6:
                busy = true;
            default:
                // do nothing
        }

        return busy;
    }

    /**
     * Initializes the navigation controller, prepares the host, resets the
     * dispatcher and starts all subsystems. If the controller has previously
     * been torn down, activates it again.
     */
    public void initialize() {
        try {
            host.prepare();
            // Only phase 0 (first start) and phase 7 (after teardown) do anything; in any other
            // phase only host.prepare runs.
            if (phase == 0) {
                setPhase(1);
                state = 1;
                dispatcher.resetState();
                loader.start();
                connection.start();
                model.reset();

            } else if (phase == 7) {
                activate();
            }
        } catch (BufferException e) {
            onFailure(e);
        } catch (OutOfMemoryError e) {
            onOutOfMemory(e);
        } catch (Exception e) {
            // Unexpected exceptions are wrapped as code -9 so they take the same onFailure path.
            onFailure(new BufferException(-9, e.getMessage()));
        }
    }

    /**
     * Reactivates the controller after a teardown, restarting all
     * subsystems and marking the send time.
     *
     * @throws BufferException if an error occurs during activation
     */
    private void activate() throws BufferException {

        Stats.markSendTime();
        setPhase(1);
        state = 2;
        dispatcher.resetCounters();
        loader.start();
        connection.restart();
        model.suspend();
    }

    /**
     * Sends a heartbeat request to the loader, depending on the state, and
     * updates the connection's panel visibility.
     */
    public void stop() {
        if (state == 1) {
            loader.requestHeartbeatPing();
        } else {
            loader.requestHeartbeatCheck();
        }
        // The panel is shown in every state except 1.
        connection.setPanelVisible(state != 1);
    }

    /**
     * Pauses the controller by resetting loader timers and, if the state
     * is 1, marking the connection as busy.
     */
    public void pause() {
        loader.resetTimers();
        if (state == 1) {
            connection.markBusy();
        }
    }

    /**
     * Resumes the controller by letting the connection finish its work.
     */
    public void resume() {
        connection.finishWork();
    }

    /**
     * Pauses the dispatcher.
     */
    public void clearHistory() {
        dispatcher.pause();
    }

    /**
     * Closes the controller by triggering a panel repaint and setting the
     * phase to 2.
     */
    public void close() {
        connection.repaintPanel();
        setPhase(2);
    }

    /**
     * Loads the model's cache and resets idle counters on the loader.
     */
    public void releaseResources() {
        model.loadCache();
        loader.resetIdle();
    }

    /**
     * Checks whether the connection is open.
     *
     * @return true if the connection is open, false otherwise
     */
    public boolean hasPendingSync() {
        return connection.isOpen();
    }

    /**
     * Navigates to the specified face code. If the navigation type is 2,
     * a pending value change is sent through the connection's communication
     * channel, a pending submit is passed to {@link #dispatchEvent}, and
     * otherwise the code is enqueued.
     *
     * @param code        the target face code
     * @param navigateType navigation type controlling refresh behaviour
     * @throws BufferException if the navigation request fails
     */
    public void showPage(int code, int navigateType) throws BufferException {

        PacketBuilder comms;
        // State 4 is set first. After that exactly one of three things happens: a pending value
        // change is sent, a pending submit is dispatched, or the code is enqueued.
        if (navigateType == 2) {
            setState(4);
            if (pendingEvent.isValueChanged()) {
                comms = connection.getComms();
                comms.dispatch(pendingEvent.getIndex(), pendingEvent.getValue());
            } else if (pendingEvent.isSubmit()) {
                dispatchEvent(pendingEvent.getIndex(), pendingEvent.isConfirmed(), pendingEvent.getData(), pendingEvent.getStrings());
            } else {
                enqueue(code, false);
            }
        } else {
            enqueue(code, false);
        }
    }

    /**
     * Refreshes the current face by re-enqueuing the currently selected code.
     */
    public void refresh() {
        enqueue(model.getSelectedId(), false);
    }

    /**
     * Resumes the dispatcher and enqueues a navigation task for the
     * pending face.
     *
     * @param entry the entry flag to pass to the re-enqueue method
     */
    public void setBusy(boolean entry) {
        dispatcher.resume();
        // The entry flag is forwarded as the enqueue priority flag.
        enqueue(model.getPendingId(), entry);
    }

    /**
     * Selects an item by its index and enqueues navigation to that code
     * without forcing a refresh.
     *
     * @param index the index of the item to select
     */
    public void selectItem(int index) {
        enqueue(index, false);
    }

    /**
     * Cancels the model's pending requests.
     */
    public void cancelRequests() {
        model.cancelRequests();
    }

    /**
     * Checks if the controller is in state 6 or 7.
     *
     * @return true if in state 6 or 7, false otherwise
     */
    public static boolean isRunning() {
        if (state == 6 || state == 7) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the controller is in state 1.
     *
     * @return true if in state 1, false otherwise
     */
    public static boolean isIdle() {
        if (state == 1) {
            return true;
        }
        return false;
    }

    /**
     * Marks the controller as aborted by setting the state to 7.
     */
    public static void markAborted() {
        state = 7;
    }

    /**
     * Shuts down the navigation controller by setting the state to 9
     * and telling the host to exit.
     */
    public void shutdown() {
        setState(9);
        host.exit();
    }

    /**
     * Synchronously queues an event for submission with the given face
     * code, submit flag, payload data, and form field strings.
     *
     * @param selected  the target selected code
     * @param confirmed the submit flag
     * @param data      the payload data bytes
     * @param strings   the form fields
     */
    private synchronized void queueEvent(int selected, boolean confirmed, byte[] data, String[] strings) {
        // pendingEvent is a single shared slot, so a later setSubmit or setValue replaces this one
        // before it is used.
        pendingEvent.setSubmit(selected, confirmed, data, strings);
        processQueue();
    }

    /**
     * Synchronously posts an event with the given face code and value
     * and immediately processes it.
     *
     * @param selected the target selected
     * @param value    the event value integer
     */
    public synchronized void postEvent(int selected, int value) {
        pendingEvent.setValue(selected, value);
        processQueue();
    }

    /**
     * Processes the current queue by reactivating the controller and marking
     * the send time. Delegates to {@link #activate()}.
     */
    public synchronized void processQueue() {
        try {

            Stats.markSendTime();
            activate();
        } catch (BufferException e) {
            onFailure(e);
        } catch (OutOfMemoryError e) {
            onOutOfMemory(e);
        } catch (Exception e) {
            onException(e);
        }
    }

    public void collectMemory() {
        if (phase != 7) {
            setState(9);
            setPhase(3);
            try {
                // Enabled is true, so the worker thread keeps running. tearDown catches everything
                // itself.
                tearDown(true, false);
                System.gc();
            } catch (Exception exception) {

            }
        }
    }

    /**
     * Resets the controller by tearing down all subsystems and stopping
     * the event thread.
     */
    public void reset() {
        if (phase != 7) {
            setState(9);
            setPhase(5);
            try {
                // Passing false for both flags stops the worker thread. Among the teardown callers
                // here, only reset does this; restart and collectMemory keep it.
                tearDown(false, false);
            } catch (Exception exception) {

            }
        }
    }

    /**
     * Applies an update declaration by encoding its URL, logging
     * it to the host, and requesting its item.
     *
     * @param updateDecl       the update whose URL is encoded
     * @throws BufferException if the model request fails
     */
    public synchronized void applyUpdate(ExternalAppSegment updateDecl) throws BufferException {

        String encodedUrl = ClientUtils.urlEncode(updateDecl.url);
        host.logMessage(encodedUrl);
        model.requestItem(updateDecl.itemId);
    }

    /**
     * Reverts an update by passing its URL to the host's title and
     * requesting its item.
     *
     * @param updateTrash the update containing the URL
     */
    public void revertUpdate(ExternalAppSegment updateTrash) {

        host.setTitle(updateTrash.url);
        model.requestItem(updateTrash.itemId);
    }

    /**
     * Synchronously finishes the connection's session and ends the
     * dispatcher's session.
     */
    public synchronized void syncState() {

        connection.finishSession();
        dispatcher.endSession();
    }

    /**
     * Synchronously restarts the controller by setting the state to 6 and
     * the phase to 4 and tearing down the subsystems.
     */
    public synchronized void restart() {

        setState(6);
        setPhase(4);
        try {
            tearDown(true, false);
        } catch (Exception ex) {
        }

    }

    /**
     * Synchronously tears down the subsystems, activates the controller
     * and reinitializes the dispatcher. On failure the dispatcher is
     * restored.
     */
    public synchronized void finishSession() {

        try {
            setState(8);
            // Passing keepOpen true leaves the loader and model open and the worker running before
            // activate restarts them. Any Exception or Error falls back to dispatcher.restore.
            tearDown(true, true);
            activate();
            dispatcher.initialize();
        } catch (Exception e) {
            dispatcher.restore();
        } catch (Error e) {
            dispatcher.restore();
        }

    }

    /**
     * Tears down the loader, model, connection, and finishes model cleanup.
     * Sets the phase to 7. When neither flag is set, the event thread is
     * stopped as well.
     *
     * @param enabled  the enabled state to pass to the model
     * @param keepOpen if true, the loader and the model are not shut down
     * @return true if teardown completed, false on error
     */
    private boolean tearDown(boolean enabled, boolean keepOpen) {
        boolean status = false;

        try {

            // Stopped is set before the interrupt, so when run wakes from wait it sees the flag
            // and returns.
            if (!enabled && !keepOpen) {
                stopped = true;
                if (worker != null) {
                    try {
                        worker.interrupt();
                    } catch (Exception exception) {

                    } finally {
                        worker = null;
                    }
                }
            }

            if (!keepOpen) {
                loader.shutdown();
            }
            model.flush();
            if (!keepOpen) {
                model.close();
            }
            connection.stop();
            model.disconnect();
            model.setEnabled(enabled);
            // Phase 7 makes reset and collectMemory no-ops and lets initialize reactivate instead
            // of starting fresh.
            setPhase(7);
            model.finish();
            status = true;
        } catch (Throwable t) {

        }

        return status;
    }

    /**
     * Handles a packet bundle event if it can be consumed by the connection.
     *
     * @param event the {@link PacketBundle} to handle
     */
    public void handleEvent(PacketBundle event) {
        boolean flag;
        // State 4 is entered only when the connection consumes the event.
        if (flag = connection.sendPacket(event)) {
            refreshAfterChange();
        }
    }

    /**
     * Handles a session message bundle if it can be consumed by the connection.
     *
     * @param msg the {@link PayloadPacket} to handle
     */
    public void handleMessage(PayloadPacket msg) {
        boolean flag;
        if (flag = connection.acceptHeader(msg)) {
            refreshAfterChange();
        }
    }

    /**
     * Sends a session message if it can be consumed by the connection.
     *
     * @param msg the {@link PayloadPacket} to send
     */
    public void sendMessage(PayloadPacket msg) {
        boolean flag;
        if (flag = connection.acceptReply(msg)) {
            refreshAfterChange();
        }
    }

    /**
     * Loads an entry if it can be consumed by the connection and triggers a refresh.
     *
     * @param entry the entry flag to load
     */
    public void loadEntry(int entry) {
        boolean flag;
        if (flag = connection.checkSlot(entry)) {
            refreshAfterChange();
        }
    }

    /**
     * Removes an entry if it can be consumed by the connection and triggers a refresh.
     *
     * @param entry the entry flag to remove
     */
    public void removeEntry(int entry) {
        boolean flag;
        if (flag = connection.checkBank(entry)) {
            refreshAfterChange();
        }
    }

    /**
     * Refreshes state after a connection change by setting the state to 4
     * and resetting the connection's load.
     */
    private void refreshAfterChange() {
        setState(4);
        connection.resetLoad();
    }

    /**
     * Enqueues data to be handled by the connection.
     *
     * @param selector the selector of the data
     * @param data     the {@link CachedImage} to enqueue
     */
    public void attachData(int selector, CachedImage data) {
        connection.enqueue(selector, data);
    }

    /**
     * Gets a cached image from the model by its numeric ID.
     * See {@link ClientSession#getEntity(int)}.
     *
     * @param id the view ID
     * @return the cached image, or null if not found
     */
    public CachedImage getData(int id) {
        return model.getEntity(id);
    }

    /**
     * Gets a session message from the model by its numeric ID.
     * See {@link ClientSession#getItem(int)}.
     *
     * @param msgId the message ID
     * @return the packet bundle, or null if not found
     */
    public PayloadPacket getMessage(int msgId) {
        return model.getItem(msgId);
    }

    /**
     * Requests an entry without forcing a priority override.
     * See {@link #enqueue(int, boolean)}.
     *
     * @param entry the entry flag to request
     */
    public void requestEntry(int entry) {
        enqueue(entry, false);
    }

    /**
     * Requests an entry with priority override, forcing it to take precedence.
     * See {@link #enqueue(int, boolean)}.
     *
     * @param entry the entry flag to request with priority override
     */
    public void requestEntryNow(int entry) {
        enqueue(entry, true);
    }

    /**
     * Sets the state to 3 and lets the loader start loading.
     */
    public void markLoading() {
        setState(3);
        loader.startLoading();
    }

    /**
     * Resumes the connection's work and the dispatcher's loading.
     */
    public void resumeLoading() {
        connection.resumeWork();
        dispatcher.resumeLoading();
    }

    /**
     * Does nothing.
     */
    public synchronized void awaitReady() {
    }

    /**
     * Does nothing.
     */
    public synchronized void signalReady() {
    }

    /**
     * Starts the controller by resuming the loader, restarting the dispatcher,
     * and setting the state to 3.
     */
    public void start() {
        loader.resume();
        dispatcher.restart();
        setState(3);
    }

    /**
     * Prepares the dispatcher for the entry and, if {@code syncFlag} is
     * true, enqueues the entry with priority override.
     *
     * @param entry    the entry flag
     * @param syncFlag if true, the entry is enqueued
     */
    public synchronized void setEntryState(int entry, boolean syncFlag) {
        dispatcher.prepareEntry();
        if (syncFlag) {
            enqueue(entry, true);
        }
    }

    /**
     * Enqueues a navigation event by creating a {@link NavigationEvent} from the
     * event pool, setting its type and flag, and adding it to the queue
     * under synchronization.
     *
     * @param type the entry flag for the event
     * @param flag the flag for the event
     */
    private void enqueue(int type, boolean flag) {

        try {
            NavigationEvent me;
            (me = CacheManager.getNavigationEvent()).setFlag(type, flag);
            synchronized (this) {
                // Key and sub key -1 match any entry already queued, so CircularQueue.add replaces
                // a waiting event instead of appending. The queue therefore never holds more than
                // one.
                if (!eventQueue.isFull()) {
                    eventQueue.add(-1, -1, me);
                }
                // Wakes the worker blocked in run. This happens even when nothing was added.
                notify();
            }
        } catch (OutOfMemoryError e) {
            onOutOfMemory(e);
        } catch (Exception e) {
            onException(e);
        }
    }

    /**
     * The main run loop for the navigation thread. Continuously waits for
     * events on the queue, processes them by selecting the corresponding
     * data packet, and delegates to the connection or model as needed.
     * Handles errors gracefully during processing.
     */
    public void run() {

        while (!stopped) {
            NavigationEvent event = null;

            try {
                synchronized (this) {

                    // poll returns null on an empty queue, so a wakeup with nothing queued
                    // (interrupt or notify only) just goes round the loop again.
                    if (eventQueue.isEmpty()) {
                        wait();
                    }
                    Object obj;
                    if ((obj = eventQueue.poll()) != null) {
                        event = (NavigationEvent) obj;
                    }
                }
                // Checked outside the lock so a teardown during wait ends the thread. A polled
                // event is then skipped but still returned to the pool by the finally block.
                if (stopped) {
                    return;
                }
                if (event != null) {

                    int selected = event.getTarget();
                    boolean flag = event.getFlag();
                    try {
                        pendingEvent.resetEvent();
                        PupSegment segment;
                        if ((segment = model.getNode(selected)) != null) {
                            // Taken before model.select, so sendSelection is skipped when the
                            // selected entry is picked again.
                            boolean sameEntry = selected == model.getSelectedId();
                            model.select(segment, flag);
                            if (segment.type == 0) {
                                setState(4);
                                connection.applyResult(segment, sameEntry);
                                if (!sameEntry) {
                                    model.sendSelection(flag);
                                }
                                // Continue still runs the finally block, so the event goes back to
                                // the pool.
                                continue;
                            }
                            if (connection.handleResponse(segment)) {
                                setState(4);
                                if (!sameEntry) {
                                    model.sendSelection(flag);
                                }
                                continue;
                            }
                            continue;
                        }

                        // For an unknown node, states 1 and 2 go straight to setTargetId. Any
                        // other state first switches to 3 and asks for a retry.
                        switch (state) {
                            case 1:
                                ;
                            case 2:
                                break;
                            default:
                                setState(3);
                                connection.enterRetry();
                                loader.requestRetry();
                        }

                        model.setTargetId(selected, flag);
                    } catch (OutOfMemoryError e) {
                        onOutOfMemory(e);
                    } catch (BufferException e) {
                        onFailure(e);
                    } catch (Exception e) {
                        onException(e);
                    }
                }
            } catch (OutOfMemoryError e) {
                onOutOfMemory(e);
            } catch (InterruptedException ex) {
            } catch (Exception e) {
                onException(e);
            } finally {
                // Runs on every pass, including when event is null because nothing was polled.
                CacheManager.setNavigationEvent(event);
                Thread.yield();
            }
        }
    }

    /**
     * Sets the phase and, if it is not 1, also sets the model's level.
     *
     * @param newPhase the new phase value
     */
    private void setPhase(int newPhase) {
        phase = newPhase;
        // Phase 1 is never forwarded to the model's level.
        if (newPhase != 1) {
            model.setLevel(newPhase);
        }
    }

    /**
     * Synchronously sets the controller state.
     *
     * @param newState the new state value
     */
    private synchronized void setState(int newState) {
        // The lock covers only this setter. initialize, activate and markAborted write state
        // directly and rely on volatile for visibility.
        state = newState;
    }

    /**
     * Dispatches a navigation event with the given face code, submit flag,
     * payload data, and form field strings. If running, queues the event;
     * otherwise processes it immediately by sending a request.
     *
     * @param newTarget the target face code
     * @param confirmed the submit flag
     * @param data      the payload data bytes, or null
     * @param strings   the form field strings, or null
     */
    public void dispatchEvent(int newTarget, boolean confirmed, byte[] data, String[] strings) {
        try {
            // In states 6 and 7 the submit is parked in pendingEvent and the controller is
            // reactivated. Otherwise it goes to the model at once and the pending event is
            // cleared.
            if (isRunning()) {
                queueEvent(newTarget, confirmed, data, strings);
            } else {
                pendingEvent.resetEvent();
                model.submit(newTarget, confirmed, data, strings);
            }
        } catch (BufferException e) {
            onFailure(e);
        }
    }

    /**
     * Sends a request for the given data code through the model.
     *
     * @param dataId the data code
     * @throws BufferException if the request fails
     */
    public void removeData(int dataId) throws BufferException {
        model.sendRequest(dataId);
    }

    /**
     * Flushes all pending model data by delegating to
     * {@link ClientSession#flushPending()}.
     */
    public void flushPending() {
        model.flushPending();
    }

    /**
     * Delegates an entry deletion code to the dispatcher's handleCode method.
     *
     * @param code the code to handle
     */
    public void deleteEntry(int code) {
        dispatcher.handleCode(code);
    }

    /**
     * Sets the controller state to 5.
     */
    public void markWaiting() {
        setState(5);
    }

    /**
     * Lets the dispatcher update its phase.
     */
    public void updatePhase() {
        dispatcher.setPhase();
    }

    /**
     * Updates the dispatcher display (dispatcher.updateDisplay).
     */
    public void updateDisplay() {
        dispatcher.updateDisplay();
    }

    /**
     * Handles an OutOfMemoryError by delegating to the dispatcher (dispatcher.handleOutOfMemory).
     *
     * @param e the {@link OutOfMemoryError} to handle
     */
    public void onOutOfMemory(OutOfMemoryError e) {
        dispatcher.handleOutOfMemory(e);
    }

    /**
     * Handles a protocol failure by delegating to the dispatcher (dispatcher.handleProtocolError).
     *
     * @param e the {@link BufferException} to handle
     */
    public void onFailure(BufferException e) {
        dispatcher.handleProtocolError(e);
    }

    /**
     * Handles a general exception by delegating to the dispatcher (dispatcher.handleException).
     *
     * @param e the {@link Exception} to handle
     */
    public void onException(Exception e) {
        dispatcher.handleException(e);
    }

}

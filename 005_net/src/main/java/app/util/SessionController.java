/*
 * Coordinates a client session: it builds the object registry, segment router and display wiring,
 * owns a background TaskWorker, and tracks two volatile state numbers, _loadState and _phase.
 * Incoming packet segments go through onPacketReceived, which checks them against the registry and
 * answers over the connection. Registry data and decoded images reach the network and display
 * through ChannelPoller and ResponseQueue tasks run on the worker, and errors caught by those
 * tasks are forwarded to the navigation manager. Queued tasks only run after startSession or
 * restartSession, because the worker thread is started there.
 */
package app.util;

import net.belralia.client.CachedImage;
import net.belralia.client.ConnectionManager;
import net.belralia.client.MemoryStats;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.NavigationManager;
import net.belralia.client.ObjectManager;
import net.belralia.client.PacketSegment;
import net.belralia.client.PupBundle;
import net.belralia.client.ReplaceableSegment;
import net.belralia.client.Screen2;
import net.belralia.client.SegmentRouter;
import net.belralia.client.Session;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

public final class SessionController implements ErrorListener, ResultListener, listener.Listener {

    private net.belralia.client.NavigationManager _loader;
    private net.belralia.client.ConnectionManager _network;
    private net.belralia.client.Screen2 _display;
    private net.belralia.client.ObjectManager _registry;
    private net.belralia.client.Session _texts;
    private net.belralia.client.DeviceProfile _settings;

    /**
     * 0 after construction, 1 once a session starts or restarts, and 2 after markReady;
     * shutdownLoaded, resumeWorker and unmarkReady act only in state 2.
     */
    private volatile int _loadState;
    /**
     * Phase 10 marks a shown error: isFailed reports it, and both message paths return early once
     * it is set, so the first error's code stays in _errorCode.
     */
    private volatile int _phase;

    private SegmentRouter _router;
    private TaskWorker _worker;
    private ResponseQueue _responseQueue;
    private ChannelPoller _pollTask;

    private boolean _waiting;
    /**
     * Limits compactCache in startConnect to one call per start or restart, because both of those
     * reset it to false.
     */
    private boolean _requested;
    private boolean _ready;
    private boolean _firstRun;
    private int _errorCode;

    public SessionController(NavigationManager loader, ConnectionManager network, Screen2 display, Session texts, int priority) {
        _loader = loader;
        _network = network;
        _settings = network.getProfile();
        _display = display;
        _texts = texts;
        // The registry is built first because the router and display.init both take it; the worker
        // is created here but not started.
        _registry = new ObjectManager(network, this);
        _router = new SegmentRouter(loader, _registry, texts, network, this);
        display.init(this, _router, _registry);
        _worker = new TaskWorker(priority);
        _responseQueue = new ResponseQueue(1, this);
        _pollTask = new ChannelPoller(0, _registry, network, this);
        _firstRun = true;
        _phase = 0;
        _loadState = 0;
    }

    public synchronized void startSession() {
        _loadState = 1;
        _phase = 1;
        _requested = false;
        _ready = false;
        _display.bind(_loader, _network);
        _worker.start();
    }

    /**
     * Unlike startSession, this resets the registry, shows the display instead of binding it, and
     * sets phase 2.
     */
    public synchronized void restartSession() {
        _loadState = 1;
        _phase = 2;
        _registry.reset();
        _requested = false;
        _ready = false;
        _display.show();
        _worker.start();
    }

    public synchronized void shutdown() {
        _display.clear();
        _worker.stop();
    }

    public void handleEvent(int id) {
        switch (id) {
            case 900:
                _display.setBusy(false);
                break;
            case 901:
                _display.setBusy(true);
                break;
            case 903:
                // Only phase 1 moves to 3; in any other phase this event is ignored, and event 904
                // pauses the display only in phase 3.
                if (_phase == 1) {
                    _phase = 3;
                }
                break;
            case 904:
                if (_phase == 3) {
                    _display.pause();
                }
                break;
            case 905:
                _display.resume();
                break;
        }
    }

    public void flushPending() {
        _registry.clearArrays();
    }

    public int getPhase() {
        return _phase;
    }

    public boolean isActive() {
        return _loadState == 1;
    }

    public boolean isFailed() {
        return _phase == 10;
    }

    public SegmentRouter getRouter() {
        return _router;
    }

    // Returns 1 when the referenced object is not known yet, 0 otherwise
    public int onPacketReceived(PacketSegment segment, boolean flag, int channel) throws ProtocolException {
        int result = 0;
        // Read before selectSegment is called; a segment from the active id is queued as deferred
        // and is never acknowledged through sendFlagged.
        boolean isSelf = segment.pupId == _network.getActiveId();
        _network.selectSegment(segment, flag);
        _display.dispose();

        // Segment index 0 sets up a new scene: queued responses are dropped, the registry and
        // router take the segment, and the display and texts are reset.
        if (segment.segmentIndex == 0) {
            _phase = 5;
            _waiting = false;
            MemoryStats.responseCount++;
            _responseQueue.clear();
            _registry.setScene(segment);
            if (isSelf) {
                _router.queueDeferred(segment);
            } else {
                _router.queueFrame(segment);
            }
            _ready = false;
            _display.setMenu(segment);
            _display.dispose();
            _display.hide();
            _texts.reset();
        } else {
            _phase = 5;
            _waiting = true;
            MemoryStats.responseCount++;
            int[] data = segment.getData();
            // data[1] holds the entity id, so fewer than two elements is rejected with code -42.
            if (data.length < 2) {
                throw new ProtocolException(-42);
            }
            int entityId = data[1];
            PupBundle entity = _registry.getObject(entityId);
            // An unknown id returns 1 and skips the acknowledgement below; a known entity must be
            // a NativeScreenSegment, otherwise -49 is thrown.
            if (entity == null) {
                result = 1;
            } else if (!(entity instanceof NativeScreenSegment)) {
                throw new ProtocolException(-49);
            } else {
                NativeScreenSegment segC = (NativeScreenSegment) entity;
                // Each index needs one segment type, from 16 needing 0 down to 12 needing 4; for
                // example, index 14 with type 2 calls canWrite, while type 3 throws -43. Index 15
                // also needs file API support or throws -44, and any other index passes with no
                // check.
                switch (segment.segmentIndex) {
                    case 16:
                        if (segC.segmentType != 0) throw new ProtocolException(-43);
                        _texts.hasAccess(segment.pupId, segC);
                        break;
                    case 15:
                        if (segC.segmentType != 1) throw new ProtocolException(-43);
                        if (!_settings.fileApiSupported) throw new ProtocolException(-44);
                        _texts.canRead(segment.pupId, segC);
                        break;
                    case 14:
                        if (segC.segmentType != 2) throw new ProtocolException(-43);
                        _texts.canWrite(segment.pupId, segC);
                        break;
                    case 13:
                        if (segC.segmentType != 3) throw new ProtocolException(-43);
                        _texts.canDelete(segment.pupId, segC);
                        break;
                    case 12:
                        if (segC.segmentType != 4) throw new ProtocolException(-43);
                        _texts.canCreate(segment.pupId, segC);
                        break;
                }
            }
        }

        // Scene segments and segments whose entity was found are acknowledged on the given
        // channel, but only when they come from an id other than the active one.
        if (result == 0 && !isSelf) {
            _network.sendFlagged(flag, channel);
        }
        return result;
    }

    public void beginWaiting() {
        _waiting = true;
    }

    public void endWaiting() {
        _waiting = false;
    }

    public boolean isWaiting() {
        return _waiting;
    }

    public void advanceLoad() throws ProtocolException {
        // -1 means there is no cached slot; otherwise the loader shows that slot and the phase is
        // left unchanged.
        int cached = _network.pollSlot();
        if (cached != -1) {
            _loader.showWithHistory(cached);
        } else {
            _loader.startPreview();
            _phase = 4;
            _display.onPaint();
            _network.sendActiveCommand();
        }
    }

    public void abortLoad() {
        _loader.startEdit();
        _phase = 4;
        _display.onPaint();
        _network.sendPing();
    }

    public void markReady() {
        _loadState = 2;
    }

    /**
     * Acts only in load state 2 and leaves _loadState at 2, so resumeWorker can start the worker
     * again afterwards.
     */
    public synchronized void shutdownLoaded() {
        if (_loadState == 2) {
            _display.refresh();
            _router.flushQueues();
            _registry.reset();
            _worker.stop();
            _responseQueue.clear();
        }
    }

    public synchronized void resumeWorker() {
        if (_loadState == 2) {
            _worker.start();
        }
    }

    public synchronized void unmarkReady() {
        if (_loadState == 2) {
            _loadState = 1;
        }
    }

    public int getViewWidth() {
        return _display.getWidth();
    }

    public int getViewHeight() {
        return _display.getHeight();
    }

    public boolean isFirstRun() {
        return _firstRun;
    }

    public void clearFirstRun() {
        _firstRun = false;
    }

    public boolean isReady() {
        return _ready;
    }

    public synchronized void startConnect() {
        // _ready is set on every call, while compactCache runs only on the first call after a
        // start or restart.
        _ready = true;
        if (!_requested) {
            _requested = true;
            _network.compactCache();
        }
    }

    public void showError() {
        // Passes the code kept by the first status message, or 0 if no message has been shown.
        _texts.setSize(_errorCode, _network.getTotalBytes());
    }

    public void resumeLoading() {
        // Only phases 5 and 6 fall back to 5, and the display is disposed and hidden only while it
        // is visible.
        if (_phase == 5 || _phase == 6) {
            _phase = 5;
            if (_display.isVisible()) {
                _display.dispose();
                _display.hide();
            }
        }
    }

    public void suspendGame() {
        _phase = 7;
        _display.scrollToTop();
    }

    public void beginLoad() {
        _phase = 4;
        _display.onPaint();
    }

    public void enterPlay() {
        MemoryStats.markNow();
        _phase = 6;
        _display.hide();
    }

    public void enterMain() {
        _phase = 5;
        _display.update();
    }

    public void enterMenu() {
        _phase = 7;
        _display.repaint2();
    }

    public void showConnectError() {
        _showStatusMessage(600);
    }

    public void showServerError() {
        _showStatusMessage(601);
    }

    public void showNetworkError() {
        _showStatusMessage(602);
    }

    public void showGameError() {
        _showStatusMessage(603);
    }

    public void enterSelect() {
        _phase = 9;
        _display.hide();
    }

    public void enterGame() {
        _phase = 5;
        _display.hide();
    }

    public void pollPending() {
        // Unlike schedulePoll, this adds the poll task only when the registry reports pending
        // loads.
        if (_registry.hasPendingLoads()) {
            schedulePoll();
        }
    }

    public void schedulePoll() {
        _worker.addTask(_pollTask);
    }

    public void showCustomError(String message) {
        // Always records code 602; a null message leaves the text empty, with no hint label
        // appended.
        if (_phase == 10) return;
        _phase = 10;
        _errorCode = 602;
        StringBuffer sb = new StringBuffer();
        if (message != null) {
            sb.append(message).append(" ");
            if (_settings.pointerSupported) {
                sb.append(_texts.getLabel(104));
            } else {
                sb.append(_texts.getLabel(105));
            }
        }
        _display.showMessage(sb.toString());
    }

    public void showItems(CachedImage[] items) {
        _display.setItems(items);
    }

    public void enqueueResponse(int key, CachedImage image) {
        // The image is queued before the task is added so the run finds it; if several adds happen
        // before a run, that run drains them all and the later runs find the queue empty.
        _responseQueue.enqueue(key, image);
        _worker.addTask(_responseQueue);
    }

    public void enqueue(Task task) {
        _worker.addTask(task);
    }

    public void schedule(Task task) {
        _worker.addTask(task);
    }

    public void queueRenderTask(Task task) {
        _worker.addTask(task);
    }

    public void scheduleTask(Task task) {
        _worker.addTask(task);
    }

    public void queueUiTask(Task task) {
        _worker.addTask(task);
    }

    public void reportMemoryError(OutOfMemoryError error) {
        _loader.onOutOfMemory(error);
    }

    public void reportError(Exception error) {
        _loader.onException(error);
    }

    public void onMemoryError(OutOfMemoryError error) {
        _loader.onOutOfMemory(error);
    }

    public void onError(Exception error) {
        _loader.onException(error);
    }

    public boolean addEntity(PupBundle entity) {
        MemoryStats.markNow();
        // The entity is routed only when the registry accepts the eviction, and a
        // ReplaceableSegment also routes the network entry at its replacementId; the registry's
        // result is returned as it is.
        boolean ok = _registry.evictObject(entity.pupId);
        if (ok) {
            _router.routeSegment(entity);
            if (entity instanceof ReplaceableSegment) {
                ReplaceableSegment replaceable = (ReplaceableSegment)entity;
                PupBundle p = _network.getEntryAt(replaceable.replacementId);
                _router.routeSegment(p);
            }
        }
        return ok;
    }

    /**
     * These checks pass straight to the registry's evict methods, keyed by packet sequence, slot
     * or index.
     */
    public boolean canAcceptPacket(PayloadPacket packet) {
        return _registry.evictHolder(packet.sequence);
    }

    public boolean canDispatchPacket(PayloadPacket packet) {
        return _registry.evictAux(packet.sequence);
    }

    public boolean canUseSlot(int slot) {
        return _registry.evictItem(slot);
    }

    public boolean canUseIndex(int index) {
        return _registry.evictMesh(index);
    }

    public void removeEntity(PupBundle entity) {
        // The sequence is reset to 0 before the widget is added and the type-two message is sent
        // with the entity's id.
        entity.sequence = 0;
        _phase = 5;
        _display.addWidget(entity);
        _network.sendTypeTwo(entity.pupId);
    }

    private void _showStatusMessage(int code) {
        if (_phase == 10) return;
        _phase = 10;
        _errorCode = code;
        // Map the status code to the id of its text label
        int labelId;
        switch (code) {
            case 600:
                labelId = 100;
                break;
            case 601:
                labelId = 101;
                break;
            case 602:
                labelId = 102;
                break;
            case 603:
                labelId = 103;
                break;
            default:
                labelId = 0;
                break;
        }
        // For example, showServerError passes 601, so label 101 is looked up; with pointer support
        // the text is that label, a space and label 104, otherwise label 105. A null label gives
        // an empty message.
        StringBuffer sb = new StringBuffer();
        String msgLabel = _texts.getLabel(labelId);
        if (msgLabel != null) {
            sb.append(msgLabel).append(" ");
            if (_settings.pointerSupported) {
                sb.append(_texts.getLabel(104));
            } else {
                sb.append(_texts.getLabel(105));
            }
        }
        _display.showMessage(sb.toString());
    }
}

package net.belralia.client;

import net.belralia.client.caching.CacheListener;
import net.belralia.client.caching.CacheStore;
import net.belralia.client.caching.GlobalCache;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.CommsListener;
import net.belralia.client.comms.CommsSender;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupHeader;
import net.belralia.client.comms.protocol.pup.PupRecord;
import net.belralia.shared.ClientException;

/**
 * Lifecycle states live in a volatile field, and the listener callbacks only act while it is
 * STATE_RUNNING. STATE_RETRIEVING, set by shutdown, blocks map updates and outgoing sends.
 */
public class ClientCore implements CacheListener, CommsListener, PositionListener
{
    private static final int RESPONSE_OK              = 0;

    private static final int STATE_IDLE               = 0;
    private static final int STATE_RUNNING            = 1;
    private static final int STATE_PAUSED             = 2;
    private static final int STATE_RETRIEVING         = 3;

    // application working variables
    private ClientConfig config;
    private ClientUi ui;
    private CacheStore cache;
    private CommsSender sender;
    private volatile int state;
    private ClientPlugin plugin;

    // ids of the active, previous, current and pending pages
    private int activeId;
    private int previousId;
    private int currentId;
    private int pendingId;

    public void initialize() throws ClientException
    {
        // -1 marks a page id as unset.
        activeId = -1;
        previousId = -1;
        currentId = -1;
        pendingId = -1;
        
        // The pools and the global cache are set up before the cache and sender start, since both
        // may use them.
        ObjectPools.init();
        GlobalCache.init();

        // The state is set to running before the cache and sender start, so callbacks fired during
        // start-up pass the running check.
        state = STATE_RUNNING;

        cache.start();
        ui.onPause();
        sender.start();
    }

    /**
     * This is the same start sequence as initialize, but the page ids, pools and global cache are
     * left as they are.
     */
    public void resume() throws ClientException {
        state = STATE_RUNNING;

        cache.start();
        ui.onPause();
        sender.start();
    }

    public int getActiveId()
    {
        return activeId;
    }

    public int getCurrentId()
    {
        return currentId;
    }

    public int getPendingId()
    {
        return pendingId;
    }

    public int getPreviousId()
    {
        return previousId;
    }

    /**
     * This runs in two passes. A changed area first recomputes the tiles and returns without
     * clearing the change flag. A later call then requests whatever tiles are still missing and
     * clears the flag.
     */
    public void updateMap() {
        if (state != STATE_RETRIEVING) {
            if (cache.hasAreaChanged()) {
                int[][] tiles = ClientGlobals.computeTiles(
                    (int)cache.getAreaLeft(), 
                    (int)cache.getAreaTop(), 
                    (int)cache.getAreaRight(), 
                    (int)cache.getAreaBottom(),
                    GlobalCache.getCount());

                cache.setTiles(tiles);
                return;
            }

            int[][] data;
            if ((data = cache.getMissingTiles()) != null) {
                sender.requestTiles(data, config.sessionToken);
            }

            cache.clearAreaChanged();
        }
    }

    public void selectSlot(int slot)
    {
        // Slot 0 is ignored.
        if (slot != 0)
        {
            cache.selectSlot(slot);
        }
    }

    public synchronized void pause() {
        state = STATE_PAUSED;

        sender.pause();
        cache.pause();
    }

    public synchronized void clearTo(int i, int target)
    {
        activeId = -1;
        previousId = -1;
        currentId = -1;
        pendingId = -1;

        // Stats are sent through the sender before it is reset.
        publishStats();
        sender.reset();

        System.gc();

        cache.reset(i);
        
        System.gc();
    }

    public synchronized void sendUpdate(int i, int flag)
    {
        sender.sendUpdate(i, flag, config.sessionToken);
        publishStats();
    }
    
    public synchronized void activate()
    {
        state = STATE_RUNNING;

        cache.resume();
        sender.resume();
    }

    public void shutdown()
    {
    	state = STATE_RETRIEVING;

        if (plugin != null)
        {
            plugin.onReset();
        }
    }

    public void requestRefresh() {
        sender.requestRefresh(config.sessionToken);
    }

    public void flush()
    {
        sender.flush();
    }

    public void setCachingEnabled(boolean enabled) { cache.setEnabled(enabled); }

    public void clearCache() { cache.clearAll(); }

    public void trimCache() { cache.trim(); }

    public synchronized void refreshStats()
    {
        publishStats();
    }

    public void sendShortsA(int delimiter, short[] mask)
    {
        if (state != STATE_RETRIEVING)
        {
            sender.sendShortsA(delimiter, mask, config.sessionToken);
        }
    }

    public void sendShortsB(int delimiter, short[] mask)
    {
        if (state != STATE_RETRIEVING)
        {
            sender.sendShortsB(delimiter, mask, config.sessionToken);
        }
    }

    public void sendShortsC(int delimiter, short[] mask)
    {
        if (state != STATE_RETRIEVING)
        {
            sender.sendShortsC(delimiter, mask, config.sessionToken);
        }
    }

    public void sendShortsD(int delimiter, short[] mask)
    {
        if (state != STATE_RETRIEVING)
        {
            sender.sendShortsD(delimiter, mask, config.sessionToken);
        }
    }

    public CacheEntry getEntry(int i) {
        return cache.getEntry(i);
    }

    public PupHeader getPacketAt(int index)
    {
        return cache.getHeader(index);
    }

    public PupRecord getRecord(int index)
    {
        return cache.getRecord(index);
    }

    public CachedPacket getItem(int index)
    {
        return cache.getItem(index);
    }

    public CacheIndex getSlot(int index)
    {
        return cache.getIndex(index);
    }

    public void requestItem(int index)
    {
        sender.requestItem(index, config.sessionToken);
    }

    /**
     * This moves focus to a new page. The old current id becomes the previous id, and any pending
     * id is dropped.
     */
    public void advanceTo(int code)
    {
        pendingId = -1;
        previousId = currentId;
        currentId = code;
    }

    public void sendCurrent(boolean flag)
    {
        sender.sendCurrent(currentId, flag, config.sessionToken);
    }

    public void sendRequest(int code, boolean flag, String[] data)
        throws ClientException
    {
        if (state != STATE_RETRIEVING)
        {
            sender.sendRequest(code, flag, data, config.sessionToken);
        }
    }

    /**
     * The pending id is set before the request goes out, so an index event that arrives for it is
     * recognised in onEvent.
     */
    public void setPending(int target)
    {
        pendingId = target;
        sender.sendPending(target, config.sessionToken);

        ClientGlobals.pendingRequests++;
    }

    /**
     * The cache class is loaded by name. A missing class becomes ClientException(-15), and any
     * other failure, including a failed cast, becomes -16. The plugin is optional and stays null
     * if it cannot be loaded.
     */
    public ClientCore(ClientUi nui, ClientConfig config)
        throws ClientException
    {
        this.config = config;
        ui = nui;

        try
        {
            cache = (CacheStore)Class.forName(config.cacheClassName).newInstance();
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new ClientException(-15);
        }
        catch (Exception cce)
        {
            throw new ClientException(-16);
        }

        cache.open(
            config.getStoreName(), 
            config.cacheSize,
            config.cacheOptions, 
            this);

        // The state stays idle until initialize, so callbacks that arrive before then are ignored.
        state = STATE_IDLE;

        sender = new CommsSender(
            config.serverAddress, 
            config.serverPort, 
            config.connectTimeout,
            config.retryCount, 
            this);

        try {
            plugin = (ClientPlugin)Class.forName(config.pluginClassName).newInstance();
        } catch (ClassNotFoundException cnfe) {
            // Not required - plugin is optional
        } catch (Exception cce) {
            // Not required - plugin is optional
        }
    }

    /**
     * This method assumes getStatus returns at least four values and getRange at least two.
     */
    public void submitState() throws ClientException {
        long cacheId;
        boolean unflagged;

        // Fall back to the second id when no cache id is stored
        if ((cacheId = cache.getCacheId()) == 0L) {
            cacheId = cache.getFallbackId();
        }

        int count = GlobalCache.getRawCount();
        int[] auxData = cache.getStatus();

        // processing is true only when auxData[2] is exactly 1. unflagged is true for any
        // auxData[3] other than 1.
        boolean processing = auxData[2] == 1;
        int hung = (auxData[3] == 1) ? 1 : 0;

        long[] result = cache.getRange();
        long minValue = result[0];
        long maxValue = result[1];
        long stateValue = cache.getStateValue();
        // The entry count adds the cache's own count to the raw count, for example 5 + 3 = 8.
        int entryCount = auxData[1] + count;        
        unflagged = hung == 0;

        ClientGlobals.rawIndex = auxData[1];

        // The UI counts are written back into config before sending, so later readers of config
        // see these values.
        config.firstCount = ui.getCountA();
        config.secondCount = ui.getCountB();

        ui.onLoad();

        // Pass the collected state to the comms sender
        sender.submitState(
            config.serverAddress,
            cacheId,
            stateValue,
            processing,
            config.firstCount, 
            config.secondCount,
            entryCount,
            config.clientVersion,
            unflagged,
            config.getPlatform(), 
            config.getDeviceModel(), 
            config.getLocale(),
            config.userId, 
            config.carrier,
            System.currentTimeMillis(), 
            config.timeZoneOffset, 
            config.colorDepth, 
            config.memorySize, 
            config.visitorEnabled, 
            config.referrer,
            minValue, 
            maxValue,
            config.sessionToken);
    }

    public void refreshAndSubmit(boolean hung) {
        try {
            ui.onSave(); 
            submitState();
        } catch (ClientException e) {
            ui.onError(e);
        }
    }

    /**
     * A zero code and the hung, pending and nofetch results each return the state to idle without
     * touching the cache. Any other result is applied to the cache, and byteCount becomes the new
     * active id.
     */
    public void handleResult(int code, int retry, int hung, int pending, int nofetch, long stamp, int byteCount) {
        try {
            if (code == RESPONSE_OK) {      
                state = STATE_IDLE;
                ui.onHealth(retry);
                return;
            }

            if (hung != 0 || pending != 0 || nofetch != 0) {
                state = STATE_IDLE;
                ui.onTime(stamp);
                return;
            }
            
            ui.onReset();
            cache.applyResult(code, stamp);
            ui.onResume();
            cache.refresh();

            // Record the new active id and notify the UI
            activeId = byteCount;
            ui.onCode(byteCount);
        } catch (ClientException ce) {
            // If an exception occurs, then notify the listener and do not produce any code update
            ui.onError(ce);
        }
    }

    public void showMessage(int code, String message) {
        if (state == STATE_RUNNING) {
            ClientGlobals.clearPackets();
            ui.onCodeText(code, message);
        }
    }

    public void onEvent(CacheIndex slot) {
        if (state == STATE_RUNNING) {
            ClientGlobals.rawCapacity++;
            // Both matches are worked out before storeIndex so the cache learns whether the slot
            // is in focus. A current-page match takes precedence over a pending one.
            int pendingCode = (slot.pageId == pendingId) ? 1 : 0;
            int currentCode = (slot.pageId == currentId) ? 1 : 0;

            boolean focusMatch = pendingCode != 0 || currentCode != 0;

            cache.storeIndex(focusMatch, slot);
            if (currentCode != 0) {
                ClientGlobals.clearPackets();
                ui.onStart();
                return;
            }

            if (pendingCode != 0) {
                ui.onStop();
                return;
            }
        }
    }

    public void onItem(CachedPacket packet) {
        if (state == STATE_RUNNING) {
            cache.storeItem(packet);
            ui.onView(packet);
        }
    }

    public void requestPage(int page) {
        sender.requestPage(page, config.sessionToken);
    }

    public void requestPageWithCode(int page) {
        if (state == STATE_RUNNING) {
            int pageCode;
            // -1 from the parameter table means the page has no code, and then no request is sent.
            if ((pageCode = ParameterTable.getValue(page)) != -1) {
                sender.requestPageWithCode(page, pageCode, config.sessionToken);
            }
        }
    }

    public void checkFlag(int param, int value) {
        boolean touched;
        // Because of the short circuit, the table is not updated at all unless the client is
        // running. The cache is invalidated only when setValue reports a change.
        if (state == STATE_RUNNING && (touched = ParameterTable.setValue(param, value)) != false) {
            cache.invalidate();
        }
    }

    public void onPacketA(PupHeader packet) {
        if (state == STATE_RUNNING) {
            cache.storeHeader(packet);
            ui.onPacket(packet);
        }
    }
        
    public void onPacketB(PupHeader packet) {
        if (state == STATE_RUNNING) {
            cache.storeHeader(packet);
            ui.onPacket(packet);
        }
    }
        
    public void onPacketC(PupHeader packet) {
        if (state == STATE_RUNNING) {
            ClientGlobals.rawCache++;
            cache.storeHeader(packet);
            ui.onPacketReply(packet);
        }
    }

    public void onCount(int count) {
        if (state == STATE_RUNNING) {
            ClientGlobals.selfClass++;
            ui.onState(count);
        }
    }

    public void finishIfReady() {
        // This only ends the session while paused.
        if (state == STATE_PAUSED) {
            ui.onEnd();
        }
    }

    public void loadPlugin()
    {
        // A new visitor instance is created on each call. Load failures are ignored, as with the
        // plugin.
        if (state == STATE_RUNNING && config.visitorEnabled) {
            try {
                Class pluginClass = Class.forName(config.visitorClassName);
                PacketVisitor visitor;
                if ((visitor = ((PacketVisitor)pluginClass.newInstance())) != null) {
                    visitor.onEvent(this);
                }
            } catch (ClassNotFoundException cnfe) {
                // Not required - plugin is optional
            } catch (Exception cce) {
                // Not required - plugin is optional
            }
        }
    }

    public void setPosition(double lat, double lon) {
        // Inform the cache position update
        cache.setPosition(lat, lon);        
        sender.sendPosition(lat, lon, config.sessionToken);
    }

    public void refreshView() {
        if (state == STATE_RUNNING) {
            publishStats();
        }
    }

    public void syncFocus() {
        if (state == STATE_RUNNING) {           
            int pid;
            int size;
            
            // The focused id and queue size are read under the protocol's lock so the two values
            // belong together. The compare with currentId and the UI call happen outside the lock.
            synchronized (ObjectPools.pupProtocol) {
                ObjectPools.pupProtocol.syncRequested = true;
                pid = ObjectPools.pupProtocol.focusedId;
                size = ObjectPools.pupProtocol.priorityQueue.size();
            }
            
            if (pid == currentId) {
                ui.onPosition(pid, size);
            }
        }
    }

    public void onRawPacket(PUPRawPacket packet) {
        if (state == STATE_RUNNING) {
            boolean status;
            ClientGlobals.entryCache++;
            // The UI is notified only when the global cache accepts the packet.
            if ((status = GlobalCache.storeRawPacket(packet.id, packet)) != false) {
                cache.rawPacketStored();
                ui.onLevel(packet.id);
            }
        }
    }

    public void onRecord(PupRecord packet) {
        if (state == STATE_RUNNING) {
            cache.storeRecord(packet);
            ui.onScore(packet.id);
        }
    }

    public void onOutOfMemory(OutOfMemoryError error) {
        ui.onFinish();
    }

    public void onError(ClientException ce) {
        ui.onError(ce);
    }

    public void onException(Exception e) {
        ui.onException(e);
    }

    // wrappers around the calls to the listeners
    public void notifyReady() {
        ui.onShow();
    }

    public void notifyDone() {
        ui.onHide();
    }

    public void notifyStopped() {
        ui.onTick();
    }

    public void finish() {
        ui.onUpdate();
        publishStats();
        ui.onRefresh();
    }

    // private methods
    private void publishStats() {
        // Stats are sent only when enabled, and a failed send is ignored.
        if (config.statsEnabled) {
            long[] stats = cache.getStats();

            try {
                sender.sendStats(RESPONSE_OK, stats, config.sessionToken);
            } catch (ClientException ce) {
                // Non critical exception
            }
        }
    }

    public void onOutOfMemoryAlt(OutOfMemoryError error) {
        ui.onFinish();
    }

    public void onErrorAlt(ClientException ce) {
        ui.onError(ce);
    }

    public void onExceptionAlt(Exception e) {
        ui.onException(e);
    }
}

package net.belralia.client;

import net.belralia.client.caching.BufferPool;
import net.belralia.client.caching.CacheListener;
import net.belralia.client.caching.ContentCache;
import net.belralia.client.caching.PacketCache;
import net.belralia.client.comms.CommsClient;
import net.belralia.client.comms.CommsListener;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PageInfo;
import net.belralia.client.comms.protocol.pup.PupHeader;
import net.belralia.shared.ProtocolException;

public class GameSession implements CacheListener, CommsListener, Session {
    private static final int STATE_READY = 1;
    private static final int STATE_EMPTY = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_NEW = 0;

    private Extension extension;
    private ClientConfig config;
    private ContentCache cache;
    private CommsClient sender;
    private SessionListener listener;
    private volatile int state;
    private boolean offline;

    private int pendingId;
    private int selectedId;

    public GameSession(SessionListener callback, ClientConfig cfg, ClientContext context) {
        try {
            this.config = cfg;
            this.listener = callback;

            try {
                Class cacheClass = Class.forName(config.cacheClassName);
                cache = (ContentCache) cacheClass.newInstance();
            } catch (ClassNotFoundException e) {
                ProtocolException err = new ProtocolException(-15);
                throw err;
            } catch (Exception ex) {
                ProtocolException err = new ProtocolException(-16);
                throw err;
            }
            
            this.cache.init(
                    config.getCacheName(), 
                    config.cacheSize, 
                    config.cacheMode, 
                    this, 
                    config.cacheOptions);
            
            this.state = STATE_NEW;
            int overrideDevice = this.cache.getStoredDeviceId();
            if (overrideDevice != 0 && overrideDevice != this.config.deviceId) {
                int previousDevice = this.config.deviceId;
                this.config.deviceId = overrideDevice;
                this.config.previousDeviceId = previousDevice;
            }
            
            this.sender = new CommsClient(
                    this.config.applicationId, 
                    this.config.deviceId, 
                    this.config.previousDeviceId, 
                    this.config.connectionMode, 
                    this.config.connectionParams, 
                    this);

            // the extension is optional
            try {
                Class extClass = Class.forName(this.config.extensionClassName);
                this.extension = (Extension) extClass.newInstance();
            } catch (ClassNotFoundException e) {
            } catch (Exception ex) {
            }

        } catch (ProtocolException e) {
            // construction errors are ignored
        }
    }

    public void sendText(int channelId, String key, String value) {
        sender.sendStrings(channelId, key, value);
    }

    public void sendUpdates(int channelId, short[] events) throws ProtocolException {
        if (state != STATE_PAUSED) {
            sender.sendShorts(channelId, events);
        }
    }

    public void onValue(int typeId, int value) {
        if (state == STATE_READY) {
            boolean changed = Settings.setSetting(typeId, value);
            if (changed) {
                cache.refresh();
            }
        }
    }

    public synchronized void markFinished() {
        this.sendCounters(3);
    }

    public ChannelRecord getSlot(int index) {
        return this.cache.getRecord(index);
    }

    public int pollEvent() {
        int result = -1;
        if (state == STATE_READY) {
            synchronized (BufferPool.shared) {
                if (BufferPool.shared.hasPending) {
                    int queueSize = BufferPool.shared.queue.size();
                    if (queueSize > 0) {
                        result = BufferPool.shared.queue.take();
                    } else {
                        BufferPool.shared.hasPending = false;
                    }
                }
            }
        }
        return result;
    }

    public void sendSelectedId() throws ProtocolException {
        sender.sendCode(this.getSelectedId());
    }

    public void setSelectedId(int id, boolean forced) {
        if (!forced) {
            synchronized (BufferPool.shared) {
                BufferPool.shared.hasPending = false;
            }
        }
        this.pendingId = -1;
        this.selectedId = id;
    }

    public void startSession() {
        this.cache.startSession();
    }

    public void endSession() {
        this.cache.endSession();
    }

    public void sendPacket(int packetType, boolean flag, byte[] data, String[] extra) throws ProtocolException {
        if (state != STATE_PAUSED) {
            sender.sendBlob(packetType, flag, data, extra);
        }
    }

    public void requestData(int countTotal) {
        if (state != STATE_PAUSED) {
            sender.sendOne(countTotal);
        }
    }

    public void sendDeltas(int channelId, short[] data) throws ProtocolException {
        if (state != STATE_PAUSED) {
            sender.sendShortsRev(channelId, data);
        }
    }

    public void requestUpdate(int countCompleted) {
        if (state != STATE_PAUSED) {
            sender.sendTwo(countCompleted);
        }
    }

    public void sendSnapshot(int channelId, short[] data) throws ProtocolException {
        if (state != STATE_PAUSED) {
            sender.sendShortsWide(channelId, data);
        }
    }

    public void sendPatch(int channelId, short[] data) throws ProtocolException {
        if (state != STATE_PAUSED) {
            sender.sendShortsNarrow(channelId, data);
        }
    }

    public void sendSelection(boolean flag) {
        if (state != STATE_PAUSED) {
            sender.sendFlag(this.selectedId, flag);
        }
    }

    public void flushQueue() {
        sender.flush();
    }

    public PupHeader getEntity(int index) {
        return this.cache.getHeader(index);
    }

    public PageInfo getRecord(int index) {
        return this.cache.getPageInfo(index);
    }

    public Notice getItem(int index) {
        return this.cache.getNotice(index);
    }

    public void setPendingId(int newId, boolean clear) throws ProtocolException {
        this.pendingId = newId;
        sender.sendToggle(newId, clear);
        Stats.toggleCount++;
    }

    public int getPendingId() {
        return this.pendingId;
    }

    public void setLevel(int level) {
        cache.setLevel(level);
    }

    public void setPosition(double px, double py) {
        cache.setPosition(px, py);
        sender.sendCoords(px, py);
    }

    public void clearQueue() {
        sender.clearQueue();
    }

    public void setMuted(boolean flag) {
        cache.setMuted(flag);
    }

    public void shutdown() {
        this.state = STATE_PAUSED;
        if (this.extension != null) {
            this.extension.shutdown();
        }
    }

    public void start() throws ProtocolException {
        this.selectedId = -1;
        this.pendingId = -1;
        this.offline = false;
        BufferPool.reset();
        PacketCache.reset();
        this.state = STATE_READY;
        cache.initialise(this.offline);
        sender.connect();
    }

    public void suspend() throws ProtocolException {
        this.state = STATE_READY;
        this.offline = true;
        cache.initialise(this.offline);
        sender.connect();
    }

    public Tile getTile(int cumulativeHealth) {
        return this.cache.getTile(cumulativeHealth);
    }

    public int getSelectedId() {
        return this.selectedId;
    }

    public synchronized void markStopped() {
        this.state = STATE_EMPTY;
        sender.disconnect();
        cache.stop();
    }

    public synchronized void loadLevel(int nameOffset, int estimatedSize) {
        this.selectedId = -1;
        this.pendingId = -1;
        this.sendCounters(1);
        sender.cancelPending();
        System.gc();
        cache.reset(nameOffset);
        System.gc();
    }

    public void update() {
        try {
            if (state == STATE_PAUSED) {
                return;
            }

            if (!cache.isViewportActive()) {
                int[][] statsMatrix = Stats.collect();

                boolean sendIt = cache.shouldSendStats(statsMatrix);
                if (sendIt) {
                    sender.sendMatrix(statsMatrix);
                }
                cache.markStatsSent();
            } else {
                int[][] openTiles = Stats.collectTiles(
                        (int) cache.getViewLeft(),
                        (int) cache.getViewTop(),
                        (int) cache.getViewRight(),
                        (int) cache.getViewBottom(),
                        PacketCache.getPacketCount()
                );
                cache.setTiles(openTiles);
            }
        } catch (Throwable fatal) {
        }
    }

    public synchronized void sendCommand(int commandCode, int commandValue) {
        sender.sendCommand(commandCode, commandValue);
        sendCounters(2);
    }

    public synchronized void resume() {
        this.state = STATE_READY;
        cache.resume();
        sender.resume();
    }

    @Override
    public void onConnected() {
        listener.onConnected();
    }

    @Override
    public void onOptionChanged(int mask, boolean set) {
        try {
            cache.setOptions(mask);
            listener.onLoginStarted();
            
            boolean wasOffline = offline;
            long duration = cache.getSessionDuration();
            if (duration == 0) {
                duration = cache.getDefaultDuration();
            }
            
            boolean paused = !wasOffline && !cache.isRegistered();
            boolean hasData = cache.hasData();
            long[] localStats = cache.getTimings();
            long pingTime = localStats[0];
            long processTime = localStats[1];
            long lastUpdate = cache.getLastUpdate();
            
            int fillData;
            if (wasOffline) {
                fillData = PacketCache.getPacketCount();
            } else {
                fillData = cache.getFillLevel();
                Stats.fillLevel = fillData;
            }
            
            boolean cacheData = !hasData;
            config.screenWidth = listener.getScreenWidth();
            if (config.screenWidth > 511) {
                config.screenWidth = 511;
            }
            
            config.screenHeight = listener.getScreenHeight();
            if (config.screenHeight > 511) {
                config.screenHeight = 511;
            }
            
            listener.beforeLogin();
            
            sender.configure(
                    config.applicationId, 
                    duration, 
                    lastUpdate, 
                    config.clientVersion, 
                    paused, 
                    config.screenWidth, 
                    config.screenHeight, 
                    fillData,
                    config.colourDepth, 
                    cacheData, 
                    config.getHandsetModel(), 
                    config.getPlatformName(), 
                    config.getLocaleName(), 
                    config.networkOperator,
                    config.networkCountry, 
                    System.currentTimeMillis(), 
                    config.timeZoneOffset, 
                    config.fontHeight, 
                    config.fontWidth,
                    config.hookEnabled, 
                    wasOffline, 
                    config.referrer, 
                    pingTime, 
                    processTime, 
                    config.capabilities,
                    config.inviteCode,
                    config.installSource
            );
        } catch (ProtocolException e) {
            listener.onError(e);
        }
    }

    @Override
    public void onEntityUpdate(int currentHealth, int powerLeft, int scoreLeft, int expLeft, long serverTime, int healthLeft, byte countCompleted, int healthDelta) {
        try {
            if (currentHealth == 0) {
                throw new ProtocolException(-1, "Sorry - the server could not log you in");
            }
            
            if (powerLeft != 0 || scoreLeft != 0 || expLeft != 0) {
                throw new ProtocolException(-1, "Sorry - the server could not log you in");
            }
            
            cache.storeLogin(currentHealth, serverTime, (byte) 1, healthDelta);
            cache.commit();
            listener.onPageReady(healthLeft);
        } catch (ProtocolException e) {
            listener.onError(e);
        }
    }

    @Override
    public void onText(int posX, String posY) {
        if (state == STATE_READY) {
            Stats.markActivity();
            listener.onTextMessage(posX);
        }
    }

    @Override
    public void onEvent(ChannelRecord record) {
        if (state == STATE_READY) {
            Stats.recordCount++;
            boolean isPending = record.id == pendingId;
            boolean isSelected = record.id == selectedId;
            boolean readyToProcess = isPending || isSelected;
            cache.storeRecord(readyToProcess, record);
            if (isSelected) {
                Stats.markActivity();
                listener.onSelectedLoaded();
            } else if (isPending) {
                listener.onPageReady(record.index);
            }
        }
    }

    @Override
    public void onNotice(Notice notice) {
        if (state == STATE_READY) {
            cache.storeNotice(notice);
            listener.onNotice(notice);
        }
    }

    @Override
    public void onRemoved(int typeId) {
        if (state == STATE_READY) {
            int pendingSetting = Settings.getSetting(typeId);
            if (pendingSetting != -1) {
                sender.sendPair(typeId, pendingSetting);
            }
        }
    }

    @Override
    public void onDataPacket(PupHeader header) {
        if (state == STATE_READY) {
            cache.storeHeader(header);
            listener.onHeader(header);
        }
    }

    @Override
    public void onHandshake(PupHeader header) {
        if (state == STATE_READY) {
            cache.storeHeader(header);
            listener.onHeader(header);
        }
    }

    @Override
    public void onReplyPacket(PupHeader header) {
        if (state == STATE_READY) {
            Stats.replyCount++;
            cache.storeHeader(header);
            listener.onReplyHeader(header);
        }
    }

    @Override
    public void onIndexed(int reference) {
        if (state == STATE_READY) {
            Stats.indexCount++;
            listener.onIndexed(reference);
        }
    }

    @Override
    public void onEmpty() {
        if (state == STATE_EMPTY) {
            listener.onStopped();
        }
    }

    @Override
    public void onPaused() {
        if (state == STATE_READY && config.hookEnabled) {
            try {
                Class callbackClass = Class.forName(config.hookClassName);
                SessionHook pauseHandler = (SessionHook) callbackClass.newInstance();
                if (pauseHandler != null) {
                    pauseHandler.attach(this);
                }
            } catch (ClassNotFoundException e) {
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onResumed() {
        if (state == STATE_READY) {
            this.sendCounters(4);
        }
    }

    @Override
    public void onTick() {
        if (state == STATE_READY) {
            int gotItem = 0;
            int targetProgress;
            synchronized (BufferPool.shared) {
                targetProgress = BufferPool.shared.currentId;
                int queueLen = BufferPool.shared.queue.size();
                if (queueLen == 0) {
                    BufferPool.shared.hasPending = false;
                } else {
                    BufferPool.shared.hasPending = true;
                    gotItem = BufferPool.shared.queue.take();
                }
            }

            if (targetProgress == this.selectedId && BufferPool.shared.hasPending) {
                listener.onQueuedItem(gotItem);
            }
        }
    }

    @Override
    public void onRawPacket(PUPRawPacket pupRaw) {
        if (state == STATE_READY) {
            Stats.rawPacketCount++;
            boolean wantsPacket = PacketCache.store(pupRaw.id, pupRaw);
            if (wantsPacket) {
                listener.onPacketCached(pupRaw.id);
            }
        }
    }

    @Override
    public void onMessage(PageInfo msgDS) {
        if (state == STATE_READY) {
            cache.storePageInfo(msgDS);
            listener.onPageInfo(msgDS.id);
        }
    }

    @Override
    public void onMemoryError(OutOfMemoryError e) {
        if (state != STATE_EMPTY) {
            listener.onOutOfMemory(e);
        }
    }

    @Override
    public void onProtocolError(ProtocolException e) {
        if (state != STATE_EMPTY) {
            listener.onError(e);
        }
    }

    @Override
    public void onError(Exception e) {
        if (state != STATE_EMPTY) {
            listener.onException(e);
        }
    }
    
    public void finish() {
        this.sendCounters(0);
        this.listener.onFinished();
    }

    private void sendCounters(int phase) {
        if (this.config.countersEnabled) {
            try {
                long[] counters = this.cache.getCounters();
                this.sender.sendLongs(phase, counters);
            } catch (Throwable t) {
            }
        }
    }

    @Override
    public void handleFatalOutOfMemory(OutOfMemoryError e) {
        if (state != STATE_EMPTY && state != STATE_PAUSED) {
            listener.onOutOfMemory(e);
        }
    }

    @Override
    public void handleFatalError(ProtocolException e) {
        if (state != STATE_EMPTY && state != STATE_PAUSED) {
            listener.onError(e);
        }
    }

    @Override
    public void handleFatalException(Exception e) {
        if (state != STATE_EMPTY && state != STATE_PAUSED) {
            listener.onException(e);
        }
    }
}

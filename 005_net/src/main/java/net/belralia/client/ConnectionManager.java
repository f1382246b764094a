/*
 * Bridges the cache manager, the comms session and the game listener. It builds the cache manager
 * by reflection and the session from profile settings, forwards outgoing requests to the session,
 * and turns incoming session callbacks into cache updates and listener calls. A volatile state
 * gates the work: 1 after open, resume or clearAndRun, 2 after pause, 3 after shutdown, and 0 from
 * construction until then. Most inbound callbacks act only in state 1, many sends are dropped in
 * state 3, and every error callback is muted in state 2. activeId and pendingId follow the shown
 * and the requested item through sendFlag, selectSegment and onAttach.
 */
package net.belralia.client;

import net.belralia.client.caching.CacheListener;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.caching.ResourceCache;
import net.belralia.client.comms.CommsListener;
import net.belralia.client.comms.CommsSession;
import net.belralia.client.comms.protocol.pup.AdvertEntry;
import net.belralia.client.comms.protocol.pup.AdvertPlaylistPacket;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

public class ConnectionManager implements CacheListener, CommsListener, PositionListener {
	/**
	 * -1 means no item. open and restart reset it, and selectSegment sets it.
	 */
	private int activeId;
	/**
	 * sendFlag sets it and selectSegment clears it. An onAttach whose pupId equals it counts as a
	 * pending match.
	 */
	private int pendingId;
	private DeviceProfile profile;
	private GameListener listener;
	private CacheManager cacheManager;
	private CommsSession commsSession;
	private volatile int state;
	private boolean resuming;
	/**
	 * Outgoing notification queue. Codes 900 to 907 are posted here at fixed points of the
	 * connection life cycle.
	 */
	private listener.ListenerList messages;
	private PacketQueue packetQueue;
	private Tickable audioEngine;

	public boolean offer(listener.Listener message) {
		return this.messages.offer(message);
	}

	/**
	 * Fresh start: clears both ids and re-creates the shared pool registry and resource caches
	 * before the session starts. resuming stays false, which makes onStart post 900 and onFlag
	 * post 903.
	 */
	public void open() throws ProtocolException {
		this.activeId = -1;
		this.pendingId = -1;
		this.resuming = false;
		PoolRegistry.init();
		ResourceCache.initCaches();
		this.state = 1;
		this.cacheManager.setReady(this.resuming);
		this.commsSession.start();
	}

	/**
	 * Unlike open, keeps the ids and caches. Setting resuming to true makes onStart post 901, and
	 * lets onFlag report the active id and the resource store size.
	 */
	public void resume() throws ProtocolException {
		this.state = 1;
		this.resuming = true;
		this.cacheManager.setReady(this.resuming);
		this.commsSession.start();
	}

	public int getActiveId() {
		return this.activeId;
	}

	public int getPendingId() {
		return this.pendingId;
	}

	public long getTotalBytes() {
		return this.cacheManager.getTotalBytes();
	}

	public DeviceProfile getProfile() {
		return this.profile;
	}

	public void setCacheLimit(int limit) {
		this.cacheManager.setMaxEntries(limit);
	}

	public synchronized void pause() {
		this.state = 2;
		this.commsSession.pause();
		this.cacheManager.flush();
	}

	/**
	 * Drops both ids, reports cache offsets with type 1, empties the packet queue and resumes the
	 * session. The new cache limit is applied between two System.gc requests.
	 */
	public synchronized void restart(int limit, int flags) {
		this.activeId = -1;
		this.pendingId = -1;
		this.sendCacheOffsets(1);
		this.packetQueue.clear();
		this.commsSession.resume();
		System.gc();
		this.cacheManager.setLimit(limit);
		System.gc();
	}

	public synchronized void sendIntPair(int first, int second) {
		this.commsSession.sendIntPair(first, second);
		this.sendCacheOffsets(2);
	}

	public synchronized void clearAndRun() {
		this.state = 1;
		this.cacheManager.clear();
		this.commsSession.markRunning();
	}

	public synchronized void notifyStopped() {
		this.sendCacheOffsets(3);
	}

	/**
	 * State 3 is set before the optional audio engine ticks. From then on the guarded sends do
	 * nothing, and so do the error callbacks that check for state 2 or 3.
	 */
	public void shutdown() {
		this.state = 3;
		if (this.audioEngine != null) {
			this.audioEngine.tick();
		}
	}

	public void sendHeartbeat() {
		this.commsSession.sendHeartbeat();
	}

	public void stopSession() {
		this.commsSession.stop();
	}

	public void sendStats() {
		if (this.state != 3) {
			// The first four snapshot arguments are passed as zero; only the resource store size
			// is filled in.
			this.commsSession.sendMatrix(MemoryStats.snapshot(0, 0, 0, 0, ResourceCache.getStoreSize()));
		}
	}

	public void setCacheEnabled(boolean enabled) {
		this.cacheManager.setEnabled(enabled);
	}

	public void saveCache() {
		this.cacheManager.save();
	}

	public void compactCache() {
		this.messages.post(null, 907);
		this.cacheManager.compact();
	}

	public void sendTypeOne(int code) {
		if (this.state != 3) {
			this.commsSession.sendTypeOne(code);
		}
	}

	public void sendTypeTwo(int code) {
		if (this.state != 3) {
			this.commsSession.sendTypeTwo(code);
		}
	}

	public void sendTwoStrings(int code, String first, String second) {
		this.commsSession.sendTwoStrings(code, first, second);
	}

	public void reportTimings(int code) throws ProtocolException {
		if (this.state != 3) {
			this.commsSession.reportTimings(code);
		}
	}

	public void sendShorts(int code, short[] values) throws ProtocolException {
		if (this.state != 3) {
			this.commsSession.sendShorts(code, values);
		}
	}

	public void sendShortsB(int code, short[] values) throws ProtocolException {
		if (this.state != 3) {
			this.commsSession.sendShortsB(code, values);
		}
	}

	public void sendShortsC(int code, short[] values) throws ProtocolException {
		if (this.state != 3) {
			this.commsSession.sendShortsC(code, values);
		}
	}

	public void sendShortsD(int code, short[] values) throws ProtocolException {
		if (this.state != 3) {
			this.commsSession.sendShortsD(code, values);
		}
	}

	public CachedImage getItem(int index) {
		return this.cacheManager.getItem(index);
	}

	public PayloadPacket getRawPacket(int index) {
		return this.cacheManager.getRawPacket(index);
	}

	public DictionaryPacket getPacketAt(int index) {
		return this.cacheManager.getPacketAt(index);
	}

	public PupBundle getEntryAt(int index) {
		return this.cacheManager.getEntryAt(index);
	}

	public PacketSegment getRecordAt(int index) {
		return this.cacheManager.getRecordAt(index);
	}

	/**
	 * Pops one slot from the shared backstack while it is marked active, and switches it off once
	 * the stack is empty. Returns -1 outside state 1, when the stack is inactive, or when it is
	 * empty. The lock on the backstack is needed because onClose and selectSegment change it too.
	 */
	public int pollSlot() {
		int slot = -1;
		if (this.state == 1) {
			synchronized (PoolRegistry.backstack) {
				if (PoolRegistry.backstack.active) {
					if (PoolRegistry.backstack.stack.getSize() > 0) {
						slot = PoolRegistry.backstack.stack.popInt();
					} else {
						PoolRegistry.backstack.active = false;
					}
				}
			}
		}

		return slot;
	}

	public void sendActiveCommand() throws ProtocolException {
		this.commsSession.sendCommand(this.getActiveId());
	}

	public void sendPing() {
		if (this.state != 3) {
			this.commsSession.sendPingB();
		}
	}

	/**
	 * With keep false the backstack is switched off, so pollSlot returns -1 until onClose turns it
	 * on again. Clearing pendingId means a later onAttach for that id no longer counts as pending.
	 */
	public void selectSegment(PacketSegment segment, boolean keep) {
		if (segment.flagC) {
			segment.flagD = true;
		}

		if (!keep) {
			synchronized (PoolRegistry.backstack) {
				PoolRegistry.backstack.active = false;
			}
		}

		this.pendingId = -1;
		this.activeId = segment.pupId;
	}

	public void sendFlagged(boolean flag, int code) {
		if (this.state != 3) {
			this.commsSession.sendFlagged(this.activeId, flag, code);
		}
	}

	public void sendBytesAndStrings(int code, boolean flag, byte[] data, String[] strings) throws ProtocolException {
		if (this.state != 3) {
			this.commsSession.sendBytesAndStrings(code, flag, data, strings);
		}
	}

	public void sendStrings(int code, int extra, String first, String second) throws ProtocolException {
		if (this.state != 3) {
			this.commsSession.sendStrings(code, extra, first, second);
		}
	}

	/**
	 * pendingId is set before the request goes out, so an onAttach with this id that arrives
	 * afterwards counts as a pending match.
	 */
	public void sendFlag(int id, boolean flag) throws ProtocolException {
		this.pendingId = id;
		this.commsSession.sendFlag(id, flag);
		++MemoryStats.flagRequests;
	}

	public AdvertEntry getAdvertEntry(int index) {
		AdvertEntry entry = null;
		if (this.state == 1) {
			// Returns null outside state 1. Otherwise the queue is asked with the index and the
			// session start time.
			entry = this.packetQueue.nextEntry(index, this.commsSession.getStartTime());
		}

		return entry;
	}

	/**
	 * Any ProtocolException here is swallowed and the object is still built. That includes -15
	 * when the storage class is not found and -16 for other instantiation failures. Fields
	 * assigned after the failure, such as commsSession, then stay null. A failed audio class load
	 * only leaves audioEngine null, which shutdown checks for.
	 */
	public ConnectionManager(GameListener listener, DeviceProfile profile, Session context) {
		try {
			this.profile = profile;
			this.listener = listener;
			this.messages = new listener.ListenerList(10);
			this.packetQueue = new PacketQueue();

			try {
				cacheManager = (CacheManager) Class.forName(profile.storageClassName).newInstance();
			} catch (ClassNotFoundException notFound) {
				throw new ProtocolException(-15);
			} catch (Exception failure) {
				throw new ProtocolException(-16);
			}

			this.cacheManager.load(profile.getVersionString(), profile.disabledByDefault, profile.storagePriority, profile.deviceId, this, context);
			this.state = 0;
			this.commsSession = new CommsSession(profile.serverAddress, profile.screenHeight, profile.fallbackPort, profile.commsPriority, profile.commsClassName, this);

			try {
				this.audioEngine = (Tickable) Class.forName(profile.audioClassName).newInstance();
			} catch (Exception optional) {
			}
		} catch (ProtocolException ignored) {
		}
	}

	@Override
	public void onStart() {
		if (this.resuming) {
			this.messages.post(null, 901);
		} else {
			this.messages.post(null, 900);
		}
	}

	@Override
	public void onFlag(int id, boolean flag) {
		// Builds and sends the login packet. Total bytes fall back to the cached byte count when
		// the total is 0. The item count is the resource store size when resuming, and the cache
		// count otherwise.
		try {
			this.cacheManager.setMinEntries(id);
			this.messages.post(null, 902);
			if (!this.resuming) {
				this.messages.post(null, 903);
			}

			boolean resumingNow = this.resuming;
			long totalBytes;
			if ((totalBytes = this.cacheManager.getTotalBytes()) == 0L) {
				totalBytes = this.cacheManager.getCachedBytes();
			}

			boolean notResuming = !resumingNow;
			boolean full = this.cacheManager.isFull();
			long[] sizes = this.cacheManager.getSizes();
			long sizeA = sizes[0];
			long sizeB = sizes[1];
			long freeBytes = this.cacheManager.getFreeBytes();
			byte type = this.cacheManager.getType();
			int version = this.cacheManager.getVersion();
			int count;
			if (resumingNow) {
				count = ResourceCache.getStoreSize();
			} else {
				count = this.cacheManager.getCount();
			}

			boolean notFull = !full;
			this.profile.screenWidth = this.listener.getCount();
			this.profile.screenHeight = this.listener.getLimit();
			// Screen sizes from the listener are capped at 4096, so 5000 is sent as 4096.
			if (this.profile.screenWidth > 4096) {
				this.profile.screenWidth = 4096;
			}

			if (this.profile.screenHeight > 4096) {
				this.profile.screenHeight = 4096;
			}

			short active = 0;
			// The active id goes out only on a resumed session that already has an active item;
			// otherwise 0 is sent.
			if (resumingNow && this.activeId != -1) {
				active = (short) this.activeId;
			}

			this.messages.post(null, 904);
			this
					.commsSession
					.sendLoginPacket(
							this.profile.serverAddress,
							totalBytes,
							freeBytes,
							this.profile.screenWidth,
							notResuming,
							this.profile.widthHint,
							this.profile.heightHint,
							count,
							this.profile.imagesSupported,
							notFull,
							this.profile.getMajor(),
							this.profile.getMinor(),
							this.profile.getPatch(),
							type,
							version,
							this.profile.deviceLocale,
							this.profile.networkType,
							System.currentTimeMillis(),
							this.profile.startPage,
							this.profile.userAgent,
							this.profile.playerTypes,
							this.profile.locationClassName != null,
							resumingNow,
							this.profile.timeZoneId,
							sizeA,
							sizeB,
							this.profile.pointerSupported,
							this.profile.homePage,
							this.profile.supportUrl,
							active,
							this.profile.otaInstall,
							null,
							this.profile.fileApiSupported,
							this.profile.videoCaptureSupported,
							this.profile.audioCaptureSupported,
							this.profile.smsSupported,
							this.profile.pimSupported,
							this.profile.signType,
							this.profile.downloadSource,
							this.profile.mauiPlatform);
		} catch (ProtocolException ex) {
			this.listener.onFailure(ex);
		}
	}

	@Override
	public void onRecord(int status, int cacheId, long stamp, int code, byte flags, int version, String message) {
		try {
			// Status 3 fails with code -47 and the server's message, or a default text if there is
			// none. Status 0 fails with code -1. Any other status stores the cache record and
			// opens the cache before the listener is told. Failures reach the listener through
			// onFailure instead of propagating.
			if (status == 3) {
				String text = message != null ? message : "Sorry - the server could not log you in";
				throw new ProtocolException(-47, text);
			} else if (status == 0) {
				throw new ProtocolException(-1, "Sorry - the server could not log you in");
			} else {
				this.cacheManager.store(cacheId, stamp, flags, version, this.resuming);
				this.cacheManager.open();
				this.listener.onResponse(code, status);
			}
		} catch (ProtocolException ex) {
			this.listener.onFailure(ex);
		}
	}

	@Override
	public void onMessage(int code, String message) {
		if (this.state == 1) {
			MemoryStats.markNow();
			this.listener.onSelect(code);
		}
	}

	@Override
	public void onAttach(PacketSegment segment) {
		if (this.state == 1) {
			++MemoryStats.segmentsReceived;
			int pendingMatch = segment.pupId == this.pendingId ? 1 : 0;
			int activeMatch;
			BaseSegment record;
			// On an active match, the sequence is copied from the stored record of the active
			// item, when one exists, before setRecord replaces it. If a segment matches both ids,
			// the active match wins.
			if ((activeMatch = segment.pupId == this.activeId ? 1 : 0) != 0 && (record = this.cacheManager.getRecordAt(this.activeId)) != null) {
				segment.sequence = record.sequence;
			}

			boolean matched = pendingMatch != 0 || activeMatch != 0;
			this.cacheManager.setRecord(matched, segment);
			if (activeMatch != 0) {
				MemoryStats.markNow();
				this.listener.onStart();
			} else if (pendingMatch != 0) {
				this.listener.setActive(segment.flagB);
			}
		}
	}

	@Override
	public void onNotice(PupBundle bundle) {
		if (this.state == 1) {
			++MemoryStats.bundlesReceived;
			this.cacheManager.addEntry(bundle);
			this.listener.onEvent(bundle);
		}
	}

	@Override
	public void onStatusPacket(PayloadPacket packet) {
		if (this.state == 1) {
			this.cacheManager.addRawPacket(packet);
			this.listener.onMessage(packet);
		}
	}

	@Override
	public void onDataPacket(PayloadPacket packet) {
		if (this.state == 1) {
			this.cacheManager.addRawPacket(packet);
			this.listener.onMessage(packet);
		}
	}

	@Override
	public void onAlertPacket(PayloadPacket packet) {
		if (this.state == 1) {
			++MemoryStats.alertsReceived;
			this.cacheManager.addRawPacket(packet);
			this.listener.sendMessage(packet);
		}
	}

	@Override
	public void onState(boolean first, boolean second, boolean third, int code) {
		this.listener.configure(first, second, third, code);
	}

	@Override
	public void onCode(int code) {
		// Only codes 1 to 5 are forwarded; 0, negative and larger values are ignored.
		if (this.state == 1 && code > 0 && code <= 5) {
			++MemoryStats.progressUpdates;
			this.listener.onProgress(code);
		}
	}

	@Override
	public void onIdle() {
		if (this.state == 2) {
			this.listener.onStop();
		}
	}

	@Override
	public void onLocationRequest() {
		// The location helper is created by reflection on each request. Any failure, including an
		// instance of the wrong type, is ignored.
		if (this.state == 1 && this.profile.locationClassName != null) {
			try {
				((SelectionListener) Class.forName(this.profile.locationClassName).newInstance()).onSelect(this);
			} catch (Exception optional) {
			}
		}
	}

	public void setPosition(double lat, double lon) {
		this.commsSession.sendCoordinates(lat, lon);
	}

	@Override
	public void onReady() {
		if (this.state == 1) {
			this.sendCacheOffsets(4);
		}
	}

	@Override
	public void onClose() {
		// Pops the previous slot, giving 0 when the stack is empty, and switches the backstack on
		// or off to match. matches is true only if the page read before the pop equals activeId
		// and the stack was not empty.
		if (this.state == 1) {
			int slot = 0;
			int snapshot;
			synchronized (PoolRegistry.backstack) {
				snapshot = PoolRegistry.backstack.currentPage;
				if (PoolRegistry.backstack.stack.getSize() == 0) {
					PoolRegistry.backstack.active = false;
				} else {
					PoolRegistry.backstack.active = true;
					slot = PoolRegistry.backstack.stack.popInt();
				}
			}

			boolean matches = snapshot == this.activeId && PoolRegistry.backstack.active;
			this.listener.setVisible(slot, matches);
		}
	}

	@Override
	public void onRawPacket(PUPRawPacket packet) {
		if (this.state == 1) {
			++MemoryStats.rawPacketsReceived;
			// The listener hears about a raw packet only when storePacket reports success.
			if (ResourceCache.storePacket(packet.sequence, packet)) {
				this.listener.setLevel(packet.sequence);
			}
		}
	}

	@Override
	public void onSequencePacket(DictionaryPacket packet) {
		if (this.state == 1) {
			this.cacheManager.addPacket(packet);
			this.listener.setScore(packet.sequence);
		}
	}

	@Override
	public void onErrorPacket(AdvertPlaylistPacket playlist) {
		if (this.state == 1) {
			this.packetQueue.addPlaylist(playlist);
		}
	}

	@Override
	public void onOutOfMemory(OutOfMemoryError error) {
		// Muted while paused, but still delivered after shutdown, unlike onOutOfMemory2.
		if (this.state != 2) {
			this.listener.onOutOfMemory(error);
		}
	}

	@Override
	public void onProtocolError(ProtocolException ex) {
		if (this.state != 2) {
			this.listener.onFailure(ex);
		}
	}

	@Override
	public void onException(Exception error) {
		if (this.state != 2) {
			this.listener.onException(error);
		}
	}

	@Override
	public void onBegin() {
		this.messages.post(null, 905);
	}

	/**
	 * Type codes used: 1 from restart, 2 from sendIntPair, 3 from notifyStopped, 4 from onReady.
	 * Nothing is sent unless the profile enables reporting. Every Throwable from reading offsets
	 * or sending them is discarded, so the caller never sees one.
	 */
	private void sendCacheOffsets(int type) {
		if (this.profile.reportCacheOffsets) {
			try {
				long[] offsets = this.cacheManager.getOffsets();
				this.commsSession.sendLongs(type, offsets);
			} catch (Throwable ignored) {
			}
		}
	}

	@Override
	public void onOutOfMemory2(OutOfMemoryError error) {
		// This and the two callbacks below are muted both while paused (state 2) and after
		// shutdown (state 3).
		if (this.state != 2 && this.state != 3) {
			this.listener.onOutOfMemory(error);
		}
	}

	@Override
	public void onError(ProtocolException ex) {
		if (this.state != 2 && this.state != 3) {
			this.listener.onFailure(ex);
		}
	}

	@Override
	public void onException2(Exception error) {
		if (this.state != 2 && this.state != 3) {
			this.listener.onException(error);
		}
	}

	@Override
	public void onEnd() {
		// A ProtocolException from the final ping is dropped.
		try {
			this.commsSession.sendPingC();
		} catch (ProtocolException ignored) {
		}
	}
}

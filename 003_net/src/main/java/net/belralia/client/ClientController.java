/*
 * Coordinates the client: the constructor wires a page store, a screen view, a core store, a
 * resource cache manager, a comms controller, a ticker and an idle timer, and their callbacks then
 * drive two counters. The static `state` holds the last value given to enterState, which also
 * selects a core slot and shows a keyed message. The static `phase` changes through setPhase's
 * guarded moves, and phase 4 stops both navigation and error prompts. Navigation requests funnel
 * into dispatch, and errors funnel into onError, which lets handleCode try its recovery codes
 * before prompting. Input callbacks are ignored while phase is 2.
 */
package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PupHeader;
import net.belralia.client.comms.protocol.pup.PupRecord;
import net.belralia.shared.ClientException;

public final class ClientController implements ClientListener {
	private CommsController sender;

	private ClientCore store;

	private ResourceCacheManager pending;

	private ScreenView display;

	private PageStore transport;

	private boolean restart;

	/**
	 * Shared by every instance and read without locking through volatile; written through
	 * setPhase, except that start and closeInternal assign 0 directly.
	 */
	private static volatile int phase;

	private Ticker ticker;

	private IdleTimer timer;

	/**
	 * Last value passed to enterState, or 1 after a fatal error in onError; previousState keeps
	 * the value from before the latest enterState, so start and isAborting can tell which shutdown
	 * path led to state 11.
	 */
	private static volatile int state;

	private int previousState;

	public ClientController(PageStore ds, ScreenView vp) {
		state = 0;
		previousState = 0;
		transport = ds;
		// The page store gets this controller as its listener before any other part is built.
		transport.bind(this);
		display = vp;
		Thread.currentThread().setPriority(10);
		// The priority is read back rather than assumed, since setPriority may clamp it to the
		// thread group's maximum; if 10 is accepted, the slots are 9, 8 and 7, with slot2 and
		// slot1 choosing the config page and slot3 going to the ticker.
		int basePriority = Thread.currentThread().getPriority();
		int slot1 = basePriority - 1;
		int slot2 = slot1 - 1;
		int slot3 = slot2 - 1;
		ClientConfig config = ds.getPage(slot2, slot1);
		// A ClientException from the core becomes an unchecked RuntimeException carrying only its
		// message, so construction fails outright.
		try {
			store = new ClientCore(this, config);
		} catch (ClientException te) {
			throw new RuntimeException(te.getMessage());
		}
		Stats.init();
		pending = new ResourceCacheManager(this);
		sender = new CommsController(this, pending, ds);
		ticker = new Ticker(this, pending, slot3);
		// Started only in onRefresh and stopped in cleanupStores.
		timer = new IdleTimer(600000, this);
	}

	public final AreaController getOutgoingQueue() {
		return sender.getNormalQueue();
	}

	public final AreaController getIncomingQueue() {
		return sender.selectQueue();
	}

	public final int getCountA() {
		return display.getWidth();
	}

	public final int getCountB() {
		return display.getHeight();
	}

	public final String getHost() {
		return transport.getLabel();
	}

	public final String getPath() {
		return transport.getPath();
	}

	/**
	 * True only in phase 4, which setPhase never leaves; dispatch and loadCached do nothing while
	 * it holds.
	 */
	public static boolean isRunning() {
		return phase == 4 ? true : false;
	}

	public static int getPhase() {
		return phase;
	}

	public static int getState() {
		return state;
	}

	/**
	 * The first call (state 0) attaches the display and initializes the core, reporting
	 * non-ClientException failures as code -9. Later calls act only after a shutdown: in state 11
	 * reached from 13 or 14 (saveAndCollect or closeAsync), closeInternal restarts. Anything
	 * escaping the outer try is dropped.
	 */
	public final void start() {
		try {
			transport.compact();
			if (state != 0) {
				if (state == 11) {
					if (previousState == 13 || previousState == 14) {
						closeInternal();
					}
				}
			} else {
				try {
					enterState(0);
					phase = 0;
					display.attach(this, pending);
					store.initialize();
				} catch (ClientException te) {
					onError(te);
				} catch (Exception e) {
					onError(new ClientException(-9, e.getMessage()));
				}
			}
		} catch (Exception e) {
		}
	}

	public final void onPause() {
		enterState(2);
	}

	public final void onResume() {
		enterState(6);
	}

	public final void onShow() {
		enterState(7);
	}

	public final void onHide() {
		enterState(8);
	}

	public final void onTick() {
		enterState(9);
	}

	public final void onUpdate() {
		enterState(10);
	}

	/**
	 * The only lifecycle callback that starts the ticker and idle timer; cleanupStores stops both.
	 */
	public final void onRefresh() {
		ticker.start();
		timer.start();
		enterState(12);
	}

	public final void onSave() {
		enterState(3);
	}

	public final void onLoad() {
		enterState(4);
	}

	public final void onReset() {
		enterState(5);
	}

	/**
	 * Each OutOfMemoryError handler in this class calls this; unless phase is already 2 or 4 it
	 * runs recovery code -7, and an OOM during that recovery is printed rather than rethrown.
	 */
	public final void onFinish() {
		try {
			if (phase != 2 && phase != 4) {
				handleCode(-7);
			}
		} catch (OutOfMemoryError ex) {
			System.out.println("*** MIDlet reset failed with OOM");
			ex.printStackTrace();
		}
	}

	/**
	 * NullPointerException and InterruptedException are dropped; any other exception is reported
	 * as code -1 with the message "ClassName : message", written into the shared ObjectPools
	 * instance rather than a new ClientException.
	 */
	public final void onException(Exception e) {
		boolean flag = true;
		if (e instanceof NullPointerException) {
			flag = false;
		} else if (e instanceof InterruptedException) {
			flag = false;
		}
		String s = e.getClass().getName();
		if (flag) {
			ClientException te = ObjectPools.bufferFactory;
			te.setCode(-1);
			te.setMessage(new StringBuffer().append(s).append(" : ").append(e.getMessage()).toString());
			onError(te);
		}
	}

	public final void onError(ClientException te) {
		int opcode = te.getCode();
		// The code is recorded even when phase 4 or state 15 stops it from going further.
		Stats.lastErrorCode = opcode;
		if (phase != 4 && state != 15) {
			if (!handleCode(opcode)) {
				String s = null;
				// A fatal error sets state 1 and selects that slot directly, without enterState,
				// so previousState keeps its value.
				if (te.isFatal()) {
					state = 1;
					store.selectSlot(state);
				}
				ticker.cancelWait();
				// Refused if phase is already 4; from phase 2 it moves to 3.
				setPhase(3);
				boolean flag = true;
				if (ErrorCodes.isServiceError(opcode)) {
					switch (opcode) {
						case -201:
							s = transport.getKey(9);
							break;

						case -208:
							s = transport.getKey(17);
							// Only -208 shows the prompt with flag false, and it also flushes the
							// page store after the prompt is shown.
							flag = false;
							break;

						case -207:
							s = transport.getKey(12);
							break;

						default:
							s = transport.getKey(13);
							break;
					}
				} else {
					s = te.getMessage();
					if (s == null) {
						// For example, a key 14 text of "Error * here" with code -9 becomes "Error
						// -9 here".
						s = transport.getKey(14);
						// The template marks the place of the error code with '*'
						int asterisks = s.indexOf(42);
						s = new StringBuffer().append(s.substring(0, asterisks)).append(te.getCode()).append(s.substring(asterisks + 1)).toString();
					}
				}
				display.showPrompt(s, flag);
				if (opcode == -208) {
					transport.flush();
				}
			}
		}
	}

	/**
	 * True only after closeAsync's cleanup finished, so that sendRequest, onTouchDown and
	 * onPointerDown restart through closeSynchronized instead of doing their usual work.
	 */
	private synchronized boolean isAborting() {
		boolean flag = false;
		if (state == 11) {
			if (previousState == 14) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Same restart steps as the first branch of start, except that it scrolls the display down and
	 * resumes the core instead of attaching and initializing; failures are reported as code -9.
	 */
	private void closeInternal() {
		try {
			enterState(0);
			phase = 0;
			display.scrollDown();
			store.resume();
		} catch (Exception e) {
			onError(new ClientException(-9, e.getMessage()));
		}
	}

	public final void showIdle() {
		setPhase(4);
		transport.clearAll();
	}

	/**
	 * Runs closeInternal while holding this object's monitor, so it cannot interleave with the
	 * controller's other synchronized methods; abortNow is the public equivalent.
	 */
	private synchronized void closeSynchronized() {
		closeInternal();
	}

	public final synchronized void abortNow() {
		closeInternal();
	}

	/**
	 * The three shutdown paths differ only in the state they enter (13 here, 15 and 14 below), the
	 * extra garbage collection here and locking in closeAsync; each does nothing once state is 11,
	 * so cleanup does not run twice.
	 */
	public final void saveAndCollect() {
		if (state != 11) {
			setPhase(4);
			enterState(13);
			try {
				cleanupStores();
				System.gc();
			} catch (Exception e) {
			}
		}
	}

	public final void sendCloseRequest() {
		if (state != 11) {
			setPhase(4);
			enterState(15);
			try {
				cleanupStores();
			} catch (Exception e) {
			}
		}
	}

	public final synchronized void closeAsync() {
		if (state != 11) {
			setPhase(4);
			enterState(14);
			try {
				cleanupStores();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Caching stays enabled only on the sendCloseRequest path; state is read before enterState(11)
	 * overwrites it. Any exception stops the remaining steps silently, so state may then stay
	 * short of 11.
	 */
	private void cleanupStores() {
		try {
			timer.stop();
			ticker.stop();
			store.shutdown();
			store.requestRefresh();
			display.onPause();
			store.flush();
			boolean flag = state == 15;
			store.setCachingEnabled(flag);
			enterState(11);
			store.clearCache();
		} catch (Exception e) {
		}
	}

	/**
	 * The same key is returned for every k.
	 */
	public final String getMessage(int k) {
		return transport.getKey(16);
	}

	private void enterState(int i) {
		// previousState is shifted before overwriting so start and isAborting can see the event
		// that came before.
		previousState = state;
		state = i;
		String s = null;
		// Codes 2 to 10 show keyed messages, with 8 and 9 using keys 7 and 6; code 0 shows an
		// empty string and other codes show nothing, but every code selects its core slot.
		switch (i) {
			case 2:
				s = transport.getKey(0);
				break;

			case 3:
				s = transport.getKey(1);
				break;

			case 4:
				s = transport.getKey(2);
				break;

			case 5:
				s = transport.getKey(3);
				break;

			case 6:
				s = transport.getKey(4);
				break;

			case 7:
				s = transport.getKey(5);
				break;

			case 8:
				s = transport.getKey(7);
				break;

			case 9:
				s = transport.getKey(6);
				break;

			case 10:
				s = transport.getKey(8);
				break;

			case 0:
				s = "";
				break;
		}
		store.selectSlot(i);
		if (s != null) {
			display.showMessage(s);
		}
	}

	/**
	 * Acts only if the page was pending. A page index of 2 marks a linked packet: its linked id is
	 * prepared and, if the core holds that packet, it is routed with index 0 ahead of the packet
	 * itself.
	 */
	public final void onView(CachedPacket packet) {
		boolean flag = pending.removePage(packet.pageId);
		if (flag) {
			int i = pending.findPageIndex(packet.pageId);
			if (i == 2) {
				LinkedPacket pe = (LinkedPacket) packet;
				int k = pe.linkedId;
				pending.preparePage(k);
				CachedPacket linked = getReply(k);
				if (linked != null) {
					sender.routeEntry(linked, 0);
				}
			}
			sender.routeEntry(packet, i);
			notifyChanged();
		}
	}

	public final void onPacket(PupHeader pup) {
		// Like the three handlers below, it redraws only when something was actually removed from
		// the pending set.
		boolean flag = pending.removeItem(pup.id);
		if (flag) {
			notifyChanged();
		}
	}

	public final void onPacketReply(PupHeader pup) {
		boolean flag = pending.removeItemSlot(pup.id);
		if (flag) {
			notifyChanged();
		}
	}

	public final void onScore(int id) {
		boolean flag = pending.removePup(id);
		if (flag) {
			notifyChanged();
		}
	}

	public final void onLevel(int id) {
		boolean flag = pending.removeObjectSlot(id);
		if (flag) {
			notifyChanged();
		}
	}

	/**
	 * setPhase(1) is refused in phases 2, 3 and 4, so these redraws never clear an error or
	 * recovery phase.
	 */
	private void notifyChanged() {
		if (display.isVisible()) {
			display.onClose();
			synchronized (this) {
				setPhase(1);
			}
			display.start();
		}
	}

	public final void setItem(int key, Option item) {
		ticker.setItem(key, item);
	}

	public final void sendShortsA(int key, short[] ptr) {
		store.sendShortsA(key, ptr);
	}

	public final void sendShortsB(int key, short[] ptr) {
		store.sendShortsB(key, ptr);
	}

	public final void sendShortsC(int key, short[] ptr) {
		store.sendShortsC(key, ptr);
	}

	public final void sendShortsD(int key, short[] ptr) {
		store.sendShortsD(key, ptr);
	}

	public final CachedPacket getReply(int id) {
		return store.getItem(id);
	}

	public final PupRecord getPacket(int id) {
		return store.getRecord(id);
	}

	public final Option getItem(int id) {
		return store.getEntry(id);
	}

	public final PupHeader getResult(int id) {
		return store.getPacketAt(id);
	}

	public final void setCurrent(int i) {
		dispatch(i, false);
	}

	// Phases 2 and 3 only give way to the listed phases; 4 is final
	private synchronized void setPhase(int phase) {
		// For example, from phase 2 setPhase(1) does nothing while setPhase(3) succeeds; phases 0
		// and 1 accept any value.
		switch (this.phase) {
			case 0:
			case 1:
				this.phase = phase;
				break;
			case 3:
				if (phase == 0 || phase == 4) {
					this.phase = phase;
				}
				break;
			case 2:
				if (phase == 3 || phase == 0 || phase == 4) {
					this.phase = phase;
				}
				break;
		}
	}

	/**
	 * With a replay pending, it pops the last history id and dispatches it as a replay, so
	 * replayPending stays set, or just restarts the display when history is empty. Without one, it
	 * refreshes and requests the current item after releasing the lock.
	 */
	public final void loadCached() {
		if (!isRunning()) {
			boolean flag = false;
			synchronized (ObjectPools.pupProtocol) {
				if (ObjectPools.pupProtocol.replayPending) {
					int i = ObjectPools.pupProtocol.history.getCount();
					if (i > 0) {
						dispatch(ObjectPools.pupProtocol.history.popLast(), true);
					} else {
						display.start();
					}
				} else {
					flag = true;
				}
			}
			if (flag) {
				display.refresh();
				store.requestItem(store.getCurrentId());
			}
		}
	}

	/**
	 * flag true marks a replay; any other navigation clears replayPending first.
	 */
	private void dispatch(int i, boolean flag) {
		if (!isRunning()) {
			try {
				if (!flag) {
					synchronized (ObjectPools.pupProtocol) {
						ObjectPools.pupProtocol.replayPending = false;
					}
				}
				CacheIndex index = store.getSlot(i);
				if (index != null) {
					ticker.cancelWait();
					boolean flag1 = false;
					// Compared before advanceTo so that it sees the id that was current before
					// this dispatch.
					if (i == store.getCurrentId()) {
						flag1 = true;
					}
					store.advanceTo(i);
					// For kind 1, refs[1] names an action packet handed to the page store, and a
					// page view counts only when that load succeeds.
					if (index.kind == 1) {
						int refs[] = index.getRefs();
						if (refs.length > 1) {
							int k = refs[1];
							CachedPacket packet = pending.getPage(k);
							if (packet != null && packet instanceof ActionPacket) {
								ActionPacket action = (ActionPacket) packet;
								boolean flag2 = transport.tryLoad(index.target, action);
								if (flag2) {
									Stats.pageViews++;
									setPhase(1);
									display.onClose();
								}
							}
						}
					} else {
						Stats.pageViews++;
						ticker.endWait();
						// Re-entering the current id enqueues with a flush; the index is then
						// cached, shown and redrawn under phase 1.
						if (flag1) {
							sender.enqueueWithFlush(index);
						} else {
							sender.enqueue(index);
						}
						pending.loadIndex(index);
						display.addItem(index);
						synchronized (this) {
							setPhase(1);
						}
						display.onClose();
						transport.compact();
						display.start();
					}
					// The core is told only when the id actually changed.
					if (!flag1) {
						store.sendCurrent(flag);
					}
				} else {
					// No slot yet: the id is left pending, phase resets and the ticker waits;
					// onStop later dispatches it with the replay flag saved in restart.
					restart = flag;
					setPhase(0);
					display.refresh();
					ticker.beginWait();
					store.setPending(i);
				}
			} catch (OutOfMemoryError oom) {
            	onFinish();
			} catch (ClientException te) {
            	onError(te);
			} catch (Exception e) {
				onException(e);
			}
		}
	}

	/**
	 * Tries the previous id, then the active id; -1 from both means nothing happens. Setting phase
	 * 0 first lets an error phase 3 give way to the dispatch.
	 */
	public final void resumeNext() throws ClientException {
		int i = store.getPreviousId();
		if (i == -1) {
			i = store.getActiveId();
		}
		if (i != -1) {
			setPhase(0);
			dispatch(i, false);
		}
	}

	public final void sendRequest(int k, boolean flag, String as[]) {
		try {
			if (isAborting()) {
				closeSynchronized();
			} else {
				store.sendRequest(k, flag, as);
			}
		} catch (ClientException te) {
			onError(te);
		}
	}

	public final void onTime(long l) {
		try {
			transport.setTimeout(l);
		} catch (ClientException te) {
			onError(te);
		}
	}

	/**
	 * Non-null text is stored under the target id; null text navigates to it instead.
	 */
	public final void onCodeText(int target, String target_text) {
		if (target_text != null) {
			transport.storeEntry(target, target_text);
		} else {
			dispatch(target, false);
		}
	}

	public final void onCode(int target) {
		dispatch(target, false);
	}

	public final void onStart() {
		int id = store.getCurrentId();
		dispatch(id, false);
	}

	/**
	 * false switches to the final idle phase 4; true with -1 resumes the previous or active id.
	 */
	public final void navigateIf(boolean flag, int target) {
		try {
			if (flag) {
				if (target != -1) {
					dispatch(target, false);
				} else {
					resumeNext();
				}
			} else {
				showIdle();
			}
		} catch (ClientException te) {
			onError(te);
		}
	}

	public final void setItems(Option[] op_list) {
		display.setItems(op_list);
	}

	public final void resetStore() {
		store.trimCache();
	}

	public final void flushPending() {
		store.updateMap();
	}

	/**
	 * Only j equal to 0 selects direct navigation; any other value replays or reloads through
	 * loadCached.
	 */
	public final synchronized void onPosition(int i, int j) {
		if (j == 0) {
			dispatch(i, false);
		} else {
			loadCached();
		}
	}

	/**
	 * Input is ignored in phase 2. Down events check isAborting first and up events do not; the
	 * display restarts only when the comms controller reports a change, and the marks bracket the
	 * handling.
	 */
	public final void onTouchDown(int interactionType) {
		Stats.recordInput();
		if (phase != 2) {
			try {
				if (isAborting()) {
					closeSynchronized();
				} else {
					InputMonitor.mark();
					boolean flag = sender.handleOpcode(interactionType);
					if (flag) {
						display.start();
					}
					InputMonitor.mark();
				}
			} catch (OutOfMemoryError oom) {
            	onFinish();
			} catch (Exception e) {
				onException(e);
			}
		}
	}

	public final void onTouchUp(int evtId) {
		Stats.recordInput();
		if (phase != 2) {
			try {
				InputMonitor.mark();
				boolean flag = sender.handleOpcodeFull(evtId);
				if (flag) {
					display.start();
				}
				InputMonitor.mark();
			} catch (OutOfMemoryError oom) {
            	onFinish();
			} catch (Exception e) {
				onException(e);
			}
		}
	}

	public final void onPointerDown(int i, int j) {
		Stats.recordInput();
		if (phase != 2) {
			try {
				if (isAborting()) {
					closeSynchronized();
				} else {
					InputMonitor.mark();
					boolean flag = sender.hasRoom(i, j);
					if (flag) {
						display.start();
					}
					InputMonitor.mark();
				}
			} catch (OutOfMemoryError oom) {
            	onFinish();
			} catch (Exception e) {
				onException(e);
			}
		}
	}

	public final void onPointerUp(int i, int j) {
		Stats.recordInput();
		if (phase != 2) {
			try {
				InputMonitor.mark();
				boolean flag = sender.canAccept(i, j);
				if (flag) {
					display.start();
				}
				InputMonitor.mark();
			} catch (OutOfMemoryError oom) {
            	onFinish();
			} catch (Exception e) {
				onException(e);
			}
		}
	}

	/**
	 * Unlike the other input handlers, a move always restarts the display.
	 */
	public final void onPointerMove(int i, int j) {
		Stats.recordInput();
		if (phase != 2) {
			try {
				InputMonitor.mark();
				sender.removeMatching(i, j);
				display.start();
				InputMonitor.mark();
			} catch (OutOfMemoryError oom) {
            	onFinish();
			} catch (Exception e) {
				onException(e);
			}
		}
	}

	/**
	 * Completes a dispatch left pending when its slot was missing, using the replay flag saved at
	 * that time.
	 */
	public final void onStop() {
		int i = store.getPendingId();
		dispatch(i, restart);
	}

	public final void onEnd() {
		setPhase(0);
		store.activate();
		display.scrollUp();
	}

	public final void onState(int action) {
		scheduleTick(action, 0);
	}

	public final void onHealth(int i) {
		try {
			String s = transport.getKey(10);
			// The template holds a '*' for the first value and a '#' before the second
			int k = s.indexOf(42);
			int l = s.indexOf(35);
			// For example, a template "a*b#c" with i 3 gives "a10b3", and text after '#' is
			// dropped; the throw and catch route it to onError as code -12.
			String s1 = new StringBuffer().append(s.substring(0, k)).append(10).append(s.substring(k + 1, l)).append(i).toString();
			throw new ClientException(-12, s1);
		} catch (ClientException te) {
			onError(te);
		}
	}

	/**
	 * Runs for each code handleCode recognizes, before the recovery tick is scheduled.
	 */
	private void cleanupCaches() {
		display.onResume();
		store.pause();
	}

	public final void flushStore() {
		store.refreshStats();
	}

	/**
	 * Clears the core to (k, i1), hides the display, empties the pending set and resets stats,
	 * collecting garbage between steps, before sending the update.
	 */
	public final synchronized void rebuild(int k, int i1) {
		try {
			store.clearTo(k, i1);
			System.gc();
			display.hide();
			System.gc();
			pending.clear();
			System.gc();
			Stats.reset();
			System.gc();
			store.sendUpdate(k, i1);
		} catch (OutOfMemoryError oom) {
        	onFinish();
		} catch (ClientException te) {
			onError(te);
		} catch (Exception e) {
			onException(e);
		}
	}

	/**
	 * The eight recovery codes each map to an action and target pair, for example -124 to action 2
	 * and target 6; each recovery is counted and ticked, with -7 also counting a memory reset. Any
	 * other code returns false so onError prompts.
	 */
	private boolean handleCode(int opcode) {
		boolean handled = true;
		int actionState = 0;
		int targetState = 0;
		switch (opcode) {
            case -7:
				actionState = 0;
				targetState = 2;
				Stats.memoryResets++;
				cleanupCaches();
                break;

            case -112:
				actionState = 0;
				targetState = 1;
				cleanupCaches();
                break;

            case -106:
				actionState = 0;
				targetState = 4;
				cleanupCaches();
                break;

            case -105:
				actionState = 0;
				targetState = 3;
				cleanupCaches();
                break;

            case -124:
				actionState = 2;
				targetState = 6;
				cleanupCaches();
                break;

            case -123:
				actionState = 2;
				targetState = 5;
				cleanupCaches();
                break;

            case -144:
				actionState = 1;
				targetState = 8;
				cleanupCaches();
                break;

            case -143:
				actionState = 1;
				targetState = 7;
				cleanupCaches();
                break;

            default:
                handled = false;
                break;
		}
		if (handled) {
			Stats.recoveries++;
			scheduleTick(actionState, targetState);
		}
		return handled;
	}

	/**
	 * Phase is rechecked because setPhase refuses 2 from phases 3 and 4; a tick is scheduled only
	 * when this call moved into 2, so there is one tick for each recovery phase.
	 */
	private void scheduleTick(int action, int target) {
		if (phase != 2) {
			setPhase(2);
			if (phase == 2) {
				ticker.schedule(action, target);
			}
		}
	}
}

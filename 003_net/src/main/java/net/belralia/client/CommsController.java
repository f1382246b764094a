/*
 * Turns key codes into actions on two area controllers and, through static methods, parses PUP
 * packet bit layouts into pooled PUPCommsPacket objects. A key is mapped to a slot index through
 * the page store, then dispatched. Navigation moves within the active area, which is the priority
 * area while it is ready and the normal area otherwise. When a move fails, or for other keys,
 * handleResponse looks up a command and operand pair in that area and drives the display, page
 * table or page store. Each parser returns null without consuming input when too few bytes remain.
 */
package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;

/**
 * Routes key codes to a normal and a priority area controller and
 * parses the PUP packet types.
 */
public class CommsController {
	private ClientController display;
	private ResourceCacheManager pageTable;
	private PageStore pageStore;
	private AreaController normalQueue;
	private AreaController priorityQueue;

	public CommsController(ClientController display, ResourceCacheManager pageTable, PageStore pageStore) {
		this.display = display;
		this.pageTable = pageTable;
		this.pageStore = pageStore;

		// The priority area is the one selectQueue picks first, so anything loaded into it through
		// handleResponse overrides the normal area until resetPriorityQueue clears it.
		this.normalQueue = new AreaController(10,30,true);
		this.priorityQueue = new AreaController(1,10,false);
	}

	public final synchronized AreaController selectQueue() {
		return priorityQueue.isReady() ? priorityQueue : normalQueue;
	}

	public final synchronized AreaController getNormalQueue() {
		return normalQueue;
	}

	public final synchronized void enqueue(CacheIndex z) {
		normalQueue.load(z);
	}

	/**
	 * Unlike enqueue, a ready priority area is first cleared and the page store closed, so the new
	 * entry becomes visible through selectQueue.
	 */
	public final synchronized void enqueueWithFlush(CacheIndex z) {
		if (priorityQueue.isReady()) resetPriorityQueue();
		normalQueue.load(z);
	}

	/**
	 * Routes 0 and 2 go to the normal area, 1 to the priority area, and any other value is
	 * ignored; the packet is attached only when it carries a second packet.
	 */
	public final synchronized void routeEntry(CachedPacket pa, int b) {
		AreaController c = null;
		switch (b) { case 0: c = normalQueue; break; case 1: c = priorityQueue; break; case 2: c = normalQueue; break; default: break; }
		if (c != null && pa.hasSecondPacket()) c.attach(pa.position, pa.secondPacket);
	}

	/**
	 * A slot index of 99 counts as unmapped and yields false; otherwise the result is whatever
	 * dispatchOp reports.
	 */
	public final synchronized boolean handleOpcode(int op) throws ClientException {
		boolean r = false;
		int idx = pageStore.getSlotIndex(op);
		if(isMapped(idx)) {
			r = dispatchOp(idx);
		}
		return r;
	}

	/**
	 * Only slot indexes 14 to 17 are dispatched here, so select (18), back (13) and other keys
	 * return false; for 16 and 17 a pending page store entry is cancelled or advanced instead of
	 * navigating.
	 */
	public final synchronized boolean handleOpcodeFull(int op) throws ClientException {
		boolean r = false;
		int idx = pageStore.getSlotIndex(op);
		if(isMapped(idx)) {
			if(isTypeSixteen(idx)) {
				if(hasPending())
					cancelPending();
				else
					r = dispatchOp(idx);
			}
			else if(isTypeSeventeen(idx)) {
				if(hasPending())
					advancePending();
				else
					r = dispatchOp(idx);
			}
			else if(isTypeFourteen(idx)) {
				r = dispatchOp(idx);
			}
			else if(isTypeFifteen(idx)) {
				r = dispatchOp(idx);
			}
		}
		return r;
	}

	/**
	 * Same check as canAccept, both asking the active area whether the point can be selected.
	 */
	public final synchronized boolean hasRoom(int x, int y) {
		boolean r;
		AreaController c = selectQueue();
		r = c.select(x,y);
		return r;
	}

	public final synchronized boolean canAccept(int x, int y) {
		boolean r;
		AreaController c = selectQueue();
		r = c.select(x,y);
		return r;
	}

	/**
	 * The area's type id is dispatched directly without going through getSlotIndex; typeAt
	 * returning -1 means nothing is there, and the method returns true in every case.
	 */
	public final synchronized boolean removeMatching(int x, int y) throws ClientException {
		boolean r = true;
		AreaController c = selectQueue();
		int id = c.typeAt(x,y);
		if(id != -1) {
			dispatchOp(id);
		}
		return r;
	}

	/**
	 * Returns true only when a navigation or cycle move succeeded; select, back and default keys
	 * always leave it false. Example: op 16 with a pending page store entry cancels it and returns
	 * false.
	 */
	private boolean dispatchOp(int op) throws ClientException
	{
		boolean processed = false;
		if(isMapped(op))
		{
			if(isTypeSixteen(op)) {
				if(hasPending()) {
					cancelPending();
				}
				else {
					boolean ok = (handleNavigation(op));
					processed = (ok);
				}
			}
			else if(isTypeSeventeen(op)) {
				if(hasPending()) {
					advancePending();
				}
				else {
					boolean ok = (handleNavigationRight(op));
					processed = (ok);
				}
			}
			else if(isTypeFourteen(op)) {
				boolean ok = (cycleNext());
				processed = (ok);
			}
			else if(isTypeFifteen(op)) {
				boolean ok = (cyclePrevious());
				processed = (ok);
			}
			else if(op == 18) {
				handleSelect(op);
			}
			else if(op == 13) {
				handleBackKey(op);
			}
			else {
				handleDefault(op);
			}
		}
		return processed;
	}

	// Navigation keys only act while the client is in state 1.
	private boolean handleNavigation(int op) throws ClientException {
		if(ClientController.getState() == 1) {
			if(selectQueue().moveLeft()) {
				return true;
			}
			handleResponse(op);
		}
		return false;
	}

	/**
	 * Mirror of handleNavigation using moveRight for the code 17 path.
	 */
	private boolean handleNavigationRight(int op) throws ClientException {
		if(ClientController.getState() == 1) {
			if(selectQueue().moveRight()) {
				return true;
			}
			handleResponse(op);
		}
		return false;
	}

	// When the queue cannot move, the key is handled like code 16.
	private boolean cycleNext() throws ClientException {
		if(ClientController.getState() == 1) {
			if(selectQueue().moveUp()) {
				return true;
			}
			handleResponse(16);
		}
		return false;
	}

	// When the queue cannot move, the key is handled like code 17.
	private boolean cyclePrevious() throws ClientException {
		if(ClientController.getState() == 1) {
			if(selectQueue().moveDown()) {
				return true;
			}
			handleResponse(17);
		}
		return false;
	}

	/**
	 * The active area's selected code, if any, replaces the key code; -1 means no selection, so
	 * the raw key code is used instead.
	 */
	private void handleSelect(int op) throws ClientException {
		if(ClientController.getState() == 1) {
			byte code = selectQueue().getSelectedCode();
			if(code != -1) {
				handleResponse(code);
			}
			else {
				handleResponse(op);
			}
		}
	}

	/**
	 * In state 3 the stored error code decides: -208 does nothing, -207 closes the screen and any
	 * other value asks the display to retry.
	 */
	private void handleBackKey(int op) throws ClientException {
		switch(ClientController.getState()) {
			case 0:
				display.closeScreen();
				break;
			case 1:
				handleResponse(op);
				break;
			case 3: {
				int code = CommsStatus.errorCode;
				if(code == -208) {
					break;
				}
				if(code != -207) {
					display.retry();
					break;
				}
				display.closeScreen();
				break;
			}
			default:
				break;
		}
	}

	private void handleDefault(int op) throws ClientException {
		if(ClientController.getState() == 1) {
			handleResponse(op);
		}
	}

	private boolean hasPending() {
		return pageStore.isReady();
	}

	private void cancelPending() {
		pageStore.release();
	}

	private void advancePending() {
		pageStore.prefetch();
	}

	/**
	 * Single-element arrays act as out-parameters filled by findSlot; if either stays -1 the key
	 * has no binding and nothing happens.
	 */
	private void handleResponse(int j) throws ClientException {
		int cmd[] = {-1};
		int oper[] = {-1};

		AreaController c = selectQueue();
		c.findSlot(j,cmd,oper);
		if(cmd[0] == -1 || oper[0] == -1) return;
		// The priority area is reset before the command runs, so a command below that loads the
		// priority area starts from an empty one.
		if(c == priorityQueue) {
			resetPriorityQueue();
		}

		// Command 0 selects a display item, 1 acts on a page from the page table, and 2 runs a
		// fixed operation chosen by the operand.
		switch(cmd[0]) {
			case 0: {
				display.setCurrent(oper[0]);
				break;
			}
			case 1: {
				int oper_zi=oper[0];
				CachedPacket pa = pageTable.getPage(oper_zi);
				if(pa == null) break;
				// A capacity 1 page is placed into the priority area at its table position and
				// added to the page store; capacity 6 pages are action entries, and any other
				// capacity is ignored.
				if(pa.capacity == 1) {
					int a[] = new int[2];
					pageTable.getPagePosition(oper_zi,a);
					CachedPacket pa_o=pa;
					int[] a_o=a;

					// Resets the index to -1, the value PupPacketBuffer starts with.
					pa_o.pageIndex = -1;
					priorityQueue.loadArea(a_o[0],a_o[1],pa_o);
					pageStore.addEntry(pa_o);
					break;
				}
				if(pa.capacity != 6) break;
				ActionEntry cached = (ActionEntry) pa;
				switch(cached.action) {
					case 0: {
						String loc = CacheArrays.lookupString(cached.argument);
						pageStore.setLoaded(loc,true);
						break;
					}
					case 1: {
						display.showIdle();
						break;
					}
					case 2: {
						resetPriorityQueue();
						break;
					}
					default:
						break;
				}
				break;
			}
			case 2: {
				int oper_o=oper[0];
				switch(oper_o) {
					case 0: {
						resetPriorityQueue();
						break;
					}
					case 1: {
						display.showIdle();
						break;
					}
					case 2: {
						display.loadCached();
						break;
					}
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
	}

	private void resetPriorityQueue() {
		priorityQueue.clear();
		pageStore.close();
	}

	/**
	 * The byte casts leave small values unchanged, so these four tests match 16, 17, 14 and 15
	 * exactly.
	 */
	private static boolean isTypeSixteen(int val) {
		if(val==(byte)0x10) {
			return true;
		}
		return false;
	}

	private static boolean isTypeSeventeen(int val) {
		if(val==(byte)0x11) {
			return true;
		}
		return false;
	}

	private static boolean isTypeFourteen(int val) {
		if(val==(byte)0x0e) {
			return true;
		}
		return false;
	}

	private static boolean isTypeFifteen(int val) {
		if(val==(byte)0x0f) {
			return true;
		}
		return false;
	}

	// Code 99 marks an unmapped key.
	private static boolean isMapped(int i){

		if(i==99) {
			return false;
		}

		return true;

	}

	/**
	 * Leaves every field null, so only the static parsers and recyclePacket can be used on an
	 * instance built this way.
	 */
	public CommsController() {}

	/**
	 * Returns the packet to its pool.
	 */
	public static synchronized void recyclePacket(PUPCommsPacket p) {
		ObjectPools.releaseCommsPacket(p);
	}

	/**
	 * One byte: 4-bit type, 1-bit flag stored inverted (a 0 bit gives true), then a 3-bit value.
	 */
	public static synchronized PUPCommsPacket parseHeaderPacket(ByteBuf b) {
		if(b.available() > 0) {
			PUPCommsPacket z = ObjectPools.obtainCommsPacket();
			z.type = b.readBits(4);
			z.baseType = z.type;
			z.length = 1;
			z.flag = ((b.readBits(1)==0)?true:false);
			z.first = b.readBits(3);
			return z;
		}
		return null;
	}


	/**
	 * Peeks the 3-bit subtype after the 4-bit type to pick the layout. Subtype 0 is 4+3+9 bits,
	 * two bytes; 1 and 2 are 4+3 bits plus a skipped padding bit, one byte; any other subtype
	 * returns null.
	 */
	public static synchronized PUPCommsPacket parseSwitchPacket(ByteBuf b) {
		PUPCommsPacket z = null;
		int t, numBytes;

		numBytes = b.available();

		t = b.peekBits(3,4);

		switch(t) {
			case 0:
			{
				if(numBytes >= 2) {
					z = ObjectPools.obtainCommsPacket();
					z.type = b.readBits(4);
					z.subType = b.readBits(3);
					z.baseType = z.type;
					z.length = 2;
					z.first = b.readBits(9);
				}
				break;
			}
			case 1:
			{
				if(numBytes > 0) {
					z = ObjectPools.obtainCommsPacket();
					z.type = b.readBits(4);
					z.subType = b.readBits(3);
					b.readBits(1);
					z.baseType = z.type;
					z.length = 1;
				}
				break;
			}
			case 2:
			{
				if(numBytes > 0) {
					z = ObjectPools.obtainCommsPacket();
					z.type = b.readBits(4);
					z.subType = b.readBits(3);
					b.readBits(1);
					z.baseType = z.type;
					z.length = 1;
				}
				break;
			}
		}

		return z;
	}

	/**
	 * Thirteen bytes: a 4-bit type and five 4-bit fields (3 bytes), an 8-byte long, then a 16-bit
	 * field (2 bytes).
	 */
	public static synchronized PUPCommsPacket parseLongPacket(ByteBuf b) {
		PUPCommsPacket z = null;
		int numBytes = b.available();

		if(numBytes >= 13) {
			z = ObjectPools.obtainCommsPacket();
			z.type = b.readBits(4);
			z.baseType = z.type;
			z.length = 13;
			z.first = b.readBits(4);
			z.second = b.readBits(4);
			z.third = b.readBits(4);
			z.fourth = b.readBits(4);
			z.fifth = b.readBits(4);
			PUPCommsPacket z_o=z;
			ByteBuf b_o=b;
			byte[] buff=new byte[8];
			b_o.readBytes(buff,8);
			// eight bytes, big-endian
			long dateVal = 0L;
			for(int i = 0; i < 8; i++) {
				// Masking with 0xff stops a negative byte from sign-extending; for example
				// trailing bytes 0x01 0x02 after six zeros give 258.
				dateVal = (dateVal << 8) | (buff[i] & 0xff);
			}
			z_o.longValue = dateVal;
			z.sixth = b.readBits(16);
		}

		return z;
	}

	/**
	 * Three header bytes (4-bit type, 12-bit field, 8-bit text length) followed by the text. The
	 * peeked length plus 3 is the full size, so a 5-byte text needs 8 bytes available; a zero
	 * length leaves texts unset.
	 */
	public static synchronized PUPCommsPacket parseTextPacket(ByteBuf b) {
		PUPCommsPacket z = null;

		int l, numBytes;

		numBytes = b.available();

		if(numBytes >= 3) {
			l = b.peekBits(8,16) + 3;
			if(numBytes >= l) {
				z = ObjectPools.obtainCommsPacket();
				z.type = b.readBits(4);
				z.baseType = z.type;
				z.length = l;
				z.first = b.readBits(12);
				z.second = b.readBits(8);
				if(z.second > 0) {
					PUPCommsPacket z_o=z;
					ByteBuf b_o=b;
					byte[] buff=new byte[z_o.second];
					b_o.readBytes(buff,z_o.second);
					z_o.texts = new String[] { CacheArrays.decodeString(buff) };
				}
			}
		}

		return z;
	}

	/**
	 * Three bytes: 4-bit type, then 3, 12 and 5-bit fields.
	 */
	public static synchronized PUPCommsPacket parseShortPacket(ByteBuf b) {
		PUPCommsPacket z = null;
		int numBytes;

		numBytes = b.available();

		if(numBytes >= 3) {
			z = ObjectPools.obtainCommsPacket();
			z.type = b.readBits(4);
			z.baseType = z.type;
			z.length = 3;
			z.first = b.readBits(3);
			z.second = b.readBits(12);
			z.third = b.readBits(5);
		}

		return z;
	}

	/**
	 * Two bytes: 4-bit type, a 7-bit field and 5 skipped bits.
	 */
	public static synchronized PUPCommsPacket parseSmallPacket(ByteBuf b) {
		PUPCommsPacket z = null;
		int numBytes;

		numBytes = b.available();

		if(numBytes >= 2) {
			z = ObjectPools.obtainCommsPacket();
			z.type = b.readBits(4);
			z.baseType = z.type;
			z.length = 2;
			z.first = b.readBits(7);
			b.readBits(5);
		}

		return z;
	}

	/**
	 * Subtype 0 means 4+3+7+1+17 bits, four bytes; any other subtype means 4+3+7+1 bits plus a
	 * skipped bit, two bytes.
	 */
	public static synchronized PUPCommsPacket parseVariablePacket(ByteBuf b) {
		PUPCommsPacket z = null;
		int t, l, numBytes;

		numBytes = b.available();

		if(numBytes >= 2) {
			t = b.peekBits(3,4);
			l = t == 0 ? 4 : 2;
			if(numBytes >= l) {
				z = ObjectPools.obtainCommsPacket();
				z.type = b.readBits(4);
				z.baseType = z.type;
				z.length = l;
				z.first = b.readBits(3);
				z.second = b.readBits(7);
				z.third = b.readBits(1);
				if(t == 0) {
					z.fourth = b.readBits(17);
				}
				else {
					b.readBits(1);
				}
			}
		}

		return z;
	}
}

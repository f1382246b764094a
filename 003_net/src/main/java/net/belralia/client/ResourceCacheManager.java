/*
 * Caches pages, pup records and item headers that are fetched through a ClientController, driven
 * by an index of five-int entries. loadIndex resets every table and then walks the entries,
 * loading each page; a type-4 page carries nested offsets that grow the page and pup arrays and
 * are walked recursively. Loading a page stores it, claims ids found in its type-0 data packets,
 * loads the items listed in its type-5 packets, and loads its pup. The id arrays record which ids
 * have been claimed. The slot tables record {id, 16-bit timestamp} pairs, which the takeExpired
 * methods drain once they reach maxAge.
 */
package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupDataPacket;
import net.belralia.client.comms.protocol.pup.PupElement;
import net.belralia.client.comms.protocol.pup.PupHeader;
import net.belralia.client.comms.protocol.pup.PupListPacket;
import net.belralia.client.comms.protocol.pup.PupRecord;
import net.belralia.shared.ClientException;

public final class ResourceCacheManager {

	/**
	 * Compared against a slot's age in collectExpired, where both the age and the current time are
	 * milliseconds truncated to a short.
	 */
	private final int maxAge = ClientConfig.maxPacketSize;

	/**
	 * These four sizes bound how many expired ids a single takeExpired call can return.
	 */
	private final int itemBufferSize = ClientConfig.questLimit;
	private final int pageBufferSize = ClientConfig.tradeLimit;
	private final int objectBufferSize = ClientConfig.guildLimit;
	private final int pupBufferSize = ClientConfig.partyLimit;

	private ClientController loader;

	/**
	 * Claimed ids, with -1 for a free entry; ids are added by claimId and removed only by clear or
	 * loadIndex.
	 */
	private int[] pageIds, pupIds, itemIds, objectIds;

	/**
	 * Each buffer is reused: the takeExpired methods return this same array, so the next call
	 * overwrites its contents.
	 */
	private short[] itemBuffer, pageBuffer, objectBuffer, pupBuffer;

	/**
	 * pageCount is the number of top-level index entries; pupCount adds up nested entries from
	 * type-4 pages, and the sum sets the sizes the arrays need.
	 */
	private int pageCount, pupCount;

	private CacheIndex index;

	private CachedPacket[] pages;
	private PupRecord[] pups;
	/**
	 * Holds item headers at a fixed length of 20 and is never resized; storeHeader drops a header
	 * when no slot is free.
	 */
	private PupHeader[] pupHeaders;

	// Each slot is {id, timestamp}; id -1 marks a free slot
	private short[][] pageSlots, pupSlots, itemSlots, objectSlots;

	/**
	 * Starting capacities: pages and pups 25, items 20, objects 50; objects have ids and slots but
	 * no stored values.
	 */
	public ResourceCacheManager(ClientController md) {
		loader = md;

		pageIds = newIdArray(25);
		pupIds = newIdArray(25);
		itemIds = newIdArray(20);
		objectIds = newIdArray(50);

		pages = new CachedPacket[25];
		pups = new PupRecord[25];
		pupHeaders = new PupHeader[20];

		pageSlots = newSlotTable(25);
		pupSlots = newSlotTable(25);
		itemSlots = newSlotTable(20);
		objectSlots = newSlotTable(50);

		itemBuffer = new short[itemBufferSize];
		pageBuffer = new short[pageBufferSize];
		objectBuffer = new short[objectBufferSize];
		pupBuffer = new short[pupBufferSize];
	}

	/**
	 * Resets contents but keeps the current array lengths, including any growth from earlier
	 * loadIndex calls.
	 */
	public final synchronized void clear() {
		index = null;
		pageCount = 0;
		pupCount = 0;

		fillWithNegativeOne(pageIds);
		CacheArrays.clear(pages);
		resetSlots(pageSlots);

		fillWithNegativeOne(pupIds);
		CacheArrays.clear(pups);
		resetSlots(pupSlots);

		fillWithNegativeOne(itemIds);
		CacheArrays.clear(pupHeaders);
		resetSlots(itemSlots);

		fillWithNegativeOne(objectIds);
		resetSlots(objectSlots);
	}

	/**
	 * Example: 150 entry ints give pageCount 30, which exceeds a length of 25, so fresh arrays of
	 * 30 are built; with 15 ints, pageCount is 3 and the existing arrays are cleared in place.
	 */
	public final synchronized void loadIndex(CacheIndex ci) {
		index = ci;
		int[] ep = ci.getEntries();
		pageCount = ep.length / 5;
		pupCount = 0;

		if (pages.length < pageCount) {
			resizePages(pageCount, false);
		} else {
			CacheArrays.clear(pages);
			fillWithNegativeOne(pageIds);
			resetSlots(pageSlots);
		}

		// The pups array is also sized to pageCount, so each top-level page has room for one pup.
		if (pups.length < pageCount) {
			resizePups(pageCount, false);
		} else {
			CacheArrays.clear(pups);
			fillWithNegativeOne(pupIds);
			resetSlots(pupSlots);
		}

		fillWithNegativeOne(itemIds);
		CacheArrays.clear(pupHeaders);
		resetSlots(itemSlots);

		fillWithNegativeOne(objectIds);
		resetSlots(objectSlots);

		System.gc();

		// Must come after the resets, because loadPage claims ids and stores into the freshly
		// cleared arrays.
		applyIndexOffsets(0, 0, ep);
	}

	/**
	 * Leaves output untouched when there is no index or the lookup returns -1; otherwise it copies
	 * the two ints at position+2 and position+3.
	 */
	public final synchronized void getPagePosition(int id, int[] output) {
		int position;
		if (index != null && (position = CacheArrays.findOffset(id, index.getEntries())) != -1) {
			int dx = index.getEntries()[position + 2];
			int dy = index.getEntries()[position + 3];

			output[0] = dx;
			output[1] = dy;
		}
	}

	public final synchronized int findPageIndex(int id) {
		int result = -1;

		if (index != null)
			result = CacheArrays.findIndex(id, index.getEntries());

		return result;
	}

	/**
	 * Checks the cache first, then fetches through loadPage, which can still return null.
	 */
	public final synchronized CachedPacket getPage(int pageId) {
		CachedPacket page;

		if ((page = findCachedPage(pageId)) == null)
			page = loadPage(pageId);

		return page;
	}

	/**
	 * The result only says whether the id had been claimed; a claimed page is always refetched,
	 * and the reload event fires only when a cached copy exists.
	 */
	public final synchronized boolean removePage(int pageId) {
		boolean result = false;

		if (index != null) {
			if (result = indexOf(pageId, pageIds) != -1) {
				CachedPacket page;

				if ((page = findCachedPage(pageId)) != null)
					CacheEvents.pageReloading();

				loadPage(pageId);
			}
		}

		return result;
	}

	/**
	 * After the call, out[0] holds the count; the buffer holds that many ids followed by -1
	 * values.
	 */
	public final synchronized short[] takeExpiredPages(int[] out) {
		collectExpired(pageBuffer, out, pageSlots);
		return pageBuffer;
	}

	/**
	 * copyOld keeps the existing entries during nested growth; slot rows are copied by reference,
	 * and rows beyond the old length start as {-1,-1}.
	 */
	private synchronized void resizePages(int newSize, boolean copyOld) {
		if (copyOld) {
			CachedPacket[] np = new CachedPacket[newSize];
			System.arraycopy(pages, 0, np, 0, pages.length);
			pages = np;

			int[] npids = newIdArray(newSize);
			System.arraycopy(pageIds, 0, npids, 0, pageIds.length);
			pageIds = npids;

			short[][] npss = newSlotTable(newSize);
			System.arraycopy(pageSlots, 0, npss, 0, pageSlots.length);
			pageSlots = npss;
		} else {
			pages = new CachedPacket[newSize];
			pageIds = newIdArray(newSize);
			pageSlots = newSlotTable(newSize);
		}

		System.gc();
	}

	private synchronized CachedPacket findCachedPage(int pageId) {
		CachedPacket page = null;

		for (int i = 0; i < pages.length; i++) {
			CachedPacket cached = pages[i];
			if (cached != null && cached.id == pageId) {
				page = cached;
				break;
			}
		}

		return page;
	}

	/**
	 * A matching id is replaced in place, otherwise the first null entry is used. Example: with
	 * [A, null, B], storing a new B replaces index 2. Returns false when the array is full and has
	 * no match, and the page then stays uncached.
	 */
	private synchronized boolean storePage(CachedPacket pup) {
		boolean result = false;

		int nullPos = -1;
		int matchPos = -1;

		for (int i = 0; i < pages.length; i++) {
			CachedPacket page;

			if ((page = pages[i]) == null) {
				if (nullPos == -1)
					nullPos = i;
			} else if (page.id == pup.id) {
				matchPos = i;
			}

			if (nullPos != -1 && matchPos != -1)
				break;
		}

		if (matchPos != -1) {
			pages[matchPos] = pup;
			result = true;
		} else if (nullPos != -1) {
			pages[nullPos] = pup;
			result = true;
		}

		return result;
	}

	public final synchronized PupRecord getPup(int id) {
		PupRecord pup;

		if ((pup = findCachedPup(id)) == null)
			pup = loadPup(id);

		return pup;
	}

	/**
	 * The return value reflects whether the id was claimed before this call; loadPup then
	 * refetches the record anyway.
	 */
	public final synchronized boolean removePup(int id) {
		boolean result = indexOf(id, pupIds) != -1;

		loadPup(id);

		return result;
	}

	public final synchronized short[] takeExpiredPupIds(int[] out) {
		collectExpired(pupBuffer, out, pupSlots);
		return pupBuffer;
	}

	private synchronized void resizePups(int newSize, boolean copyOld) {
		if (copyOld) {
			PupRecord[] np = new PupRecord[newSize];
			System.arraycopy(pups, 0, np, 0, pups.length);
			pups = np;

			int[] npids = newIdArray(newSize);
			System.arraycopy(pupIds, 0, npids, 0, pupIds.length);
			pupIds = npids;

			short[][] npss = newSlotTable(newSize);
			System.arraycopy(pupSlots, 0, npss, 0, pupSlots.length);
			pupSlots = npss;
		} else {
			pups = new PupRecord[newSize];
			pupIds = newIdArray(newSize);
			pupSlots = newSlotTable(newSize);
		}

		System.gc();
	}

	private synchronized PupRecord findCachedPup(int id) {
		PupRecord pup = null;

		for (int i = 0; i < pups.length; i++) {
			PupRecord cached = pups[i];
			if (cached != null && cached.id == id) {
				pup = cached;
				break;
			}
		}

		return pup;
	}

	private synchronized boolean storePup(PupRecord pup) {
		boolean result = false;

		int nullPos = -1;
		int matchPos = -1;

		for (int i = 0; i < pups.length; i++) {
			PupElement page;

			if ((page = pups[i]) == null) {
				if (nullPos == -1)
					nullPos = i;
			} else if (page.id == pup.id) {
				matchPos = i;
			}

			if (nullPos != -1 && matchPos != -1)
				break;
		}

		if (matchPos != -1) {
			pups[matchPos] = pup;
			result = true;
		} else if (nullPos != -1) {
			pups[nullPos] = pup;
			result = true;
		}

		return result;
	}

	/**
	 * Stamps a slot without claiming the id.
	 */
	public final synchronized void releaseItem(int id) {
		touchSlot(id, itemSlots);
	}

	public final synchronized boolean removeItem(int id) {
		boolean result = indexOf(id, itemIds) != -1;

		loadItem(id);

		return result;
	}

	/**
	 * Claims the id without fetching anything.
	 */
	public final synchronized boolean removeItemSlot(int id) {
		boolean result = indexOf(id, itemIds) != -1;

		markIdUsed(id);

		return result;
	}

	public final synchronized short[] takeExpiredItems(int[] out) {
		collectExpired(itemBuffer, out, itemSlots);
		return itemBuffer;
	}

	private synchronized boolean storeHeader(PupHeader header) {
		boolean result = false;

		int nullPos = -1;
		int matchPos = -1;

		for (int i = 0; i < pupHeaders.length; i++) {
			PupElement page;

			if ((page = pupHeaders[i]) == null) {
				if (nullPos == -1)
					nullPos = i;
			} else if (page.id == header.id) {
				matchPos = i;
			}

			if (nullPos != -1 && matchPos != -1)
				break;
		}

		if (matchPos != -1) {
			pupHeaders[matchPos] = header;
			result = true;
		} else if (nullPos != -1) {
			pupHeaders[nullPos] = header;
			result = true;
		}

		return result;
	}

	/**
	 * Claims the id, then stamps its slot.
	 */
	public final synchronized void releaseObject(int id) {
		claimId(id, objectIds);
		touchSlot(id, objectSlots);
	}

	public final synchronized boolean removeObjectSlot(int id) {
		return indexOf(id, objectIds) != -1;
	}

	public final synchronized short[] takeExpiredObjects(int[] out) {
		collectExpired(objectBuffer, out, objectSlots);
		return objectBuffer;
	}

	/**
	 * True only when every page reachable from the index, together with its pup and any nested
	 * type-4 entries, is available; getPage fetches on a miss, so this check can load data.
	 */
	public final synchronized boolean hasValidIndex() {
		boolean result = false;

		if (index != null)
			result = checkIndexDependencies(index.getEntries());

		return result;
	}

	/**
	 * Types 1 and 2 need both the page and its pup, type 4 recurses into its offsets, and other
	 * types are skipped; empty data yields true.
	 */
	private synchronized boolean checkIndexDependencies(int[] inData) {
		boolean result = true;

		for (int i = 0; i < inData.length; i += 5) {
			int dataType = inData[i];

			int id = inData[i + 1];
			CachedPacket page;

			if (dataType == 1 || dataType == 2) {
				if ((page = getPage(id)) == null)
					return false;

				if (page.hasPup() && getPup(page.getPupId()) == null)
					return false;
			} else {
				if (dataType == 4) {
					if ((page = getPage(id)) == null)
						return false;

					if (!checkIndexDependencies(((PupIndexedEntry) page).offsets))
						return false;
				}
			}
		}

		return result;
	}

	/**
	 * Offsets add up through nesting. Example: a nested entry with ints 10 and 5 at +3 and +4,
	 * under a parent at (3, 4), gives (13, 9). A single try covers the whole loop, so one
	 * exception skips all remaining entries.
	 */
	private void applyIndexOffsets(int dx, int dy, int[] indexData) {
		try {
			for (int i = 0; i < indexData.length; i += 5) {
				CachedPacket page;

				if ((page = loadPage(indexData[i + 1])) != null) {
					int pageX = dx + indexData[i + 3];
					int pageY = dy + indexData[i + 4];

					switch (page.type) {
						case 4 :
							loadIndexedPage(pageX, pageY, (PupIndexedEntry) page);
							break;
						default :
							break;
					}
				}
			}
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Example: pageCount 3 and an offsets array of length 10 add 2 to pupCount, giving newSize 5;
	 * both arrays grow and keep their contents before the recursion.
	 */
	private synchronized void loadIndexedPage(int pageX, int pageY, PupIndexedEntry page) {
		pupCount += page.offsets.length / 5;
		int newSize = pageCount + pupCount;

		if (pages.length < newSize)
			resizePages(newSize, true);

		if (pups.length < newSize)
			resizePups(newSize, true);

		System.gc();

		applyIndexOffsets(pageX, pageY, page.offsets);
	}

	public final synchronized void fetchPage(int id) {
		try {
			claimId(id, pageIds);
			touchSlot(id, pageSlots);
		} catch (Exception e) {
			// ignored
		}
	}

	public final synchronized void preparePage(int id) {
		try {
			claimId(id, pageIds);
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Order: claim the id, fetch, store, expand type 4, scan packets, then load the pup. A null
	 * reply stamps the slot so the miss can expire. Exceptions are swallowed, so a page that was
	 * fetched before the failure is still returned.
	 */
	private synchronized CachedPacket loadPage(int id) {
		CachedPacket page = null;

		try {
			claimId(id, pageIds);

			if ((page = loader.getReply(id)) != null) {
				storePage(page);

				if (page.type == 4)
					loadIndexedPage(0, 0, (PupIndexedEntry) page);

				loadPacketsOf(page);

				if (page.hasPup())
					loadPup(page.getPupId());
			} else {
				touchSlot(id, pageSlots);
			}
		} catch (Exception e) {
			// ignored
		}

		return page;
	}

	private synchronized PupRecord loadPup(int id) {
		PupRecord result = null;

		try {
			claimId(id, pupIds);

			if ((result = loader.getPacket(id)) != null) {
				storePup(result);
			} else {
				touchSlot(id, pupSlots);
			}
		} catch (Exception e) {
			// ignored
		}

		return result;
	}

	/**
	 * Type-0 packets hold 3-byte records whose ids get claimed; type-5 packets list items to load.
	 */
	private synchronized void loadPacketsOf(CachedPacket page) {
		PUPRawPacket[] packetEntries = page.getPackets();

		for (int k = 0; k < packetEntries.length; k++) {
			PUPRawPacket packet;

			if ((packet = packetEntries[k]).type == 0) {
				try {
					PupDataPacket dp = (PupDataPacket) packet.decode();

					// 3-byte records; bytes 1 and 2 hold a big-endian id
					int count = dp.count;
					byte[] data = dp.data;

					// The first offset++ skips byte 0 of each record. Example: bytes {x, 0x01,
					// 0x2C} give id 0x012C = 300.
					for (int n = 0, offset = 0; n < count; n++) {
						offset++;
						int id = (data[offset] << 8) & 0xFF00;
						offset++;
						id |= (data[offset] & 0xFF);

						markIdUsed(id);
						offset++;
					}
				} catch (ClientException e) {
					// ignored
				} finally {
					// Runs even when decoding fails, so the shared codec never keeps this packet's
					// data.
					ObjectPools.pupCodec.data = null;
				}
			} else if (packet.type == 5) {
				try {
					// Cleared before decoding, so it stays false even if decoding throws.
					page.itemsPending = false;
					PupListPacket lp = (PupListPacket) packet.decode();

					for (int k2 = 0; k2 < lp.count; k2++) {
						loadItem(lp.ids[k2]);
					}
				} catch (ClientException e) {
					// ignored
				}
			}
		}
	}

	private synchronized void markIdUsed(int id) {
		try {
			claimId(id, itemIds);
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * On a miss, releaseItem stamps the item's slot so the miss can later expire.
	 */
	private synchronized PupHeader loadItem(int id) {
		PupHeader pupH = null;

		try {
			claimId(id, itemIds);

			if ((pupH = loader.getResult(id)) != null) {
				storeHeader(pupH);
			} else {
				releaseItem(id);
			}
		} catch (Exception e) {
			// ignored
		}

		return pupH;
	}

	/**
	 * Example: with now=1000, a stamp of 400 and maxAge 500, the age is 600, so the id expires. On
	 * wraparound, now=-32000 minus a stamp of 32000 gives -64000, which cast to short is 1536. The
	 * loop stops once the buffer is full, and leftover slots wait for the next call.
	 */
	private synchronized void collectExpired(short[] buffer, int[] output, short[][] slots) {
		int expired = 0;
		// timestamps are truncated to 16 bits; the short subtraction handles wraparound
		short now = (short) System.currentTimeMillis();

		for (int i = 0; i < slots.length; i++) {
			short[] slot = slots[i];

			if (slot == null)
				continue;

			if (slot[0] == -1)
				continue;

			short age;

			if ((age = (short) (now - slot[1])) >= maxAge) {
				buffer[expired++] = slot[0];
				slot[0] = -1;
				slot[1] = 0;
			}

			if (expired == buffer.length)
				break;
		}

		for (int i = expired; i < buffer.length; i++) {
			buffer[i] = -1;
		}

		output[0] = expired;
	}

	/**
	 * Stamps only when the id is not already present and a free slot exists: an existing entry
	 * keeps its old time, and a full table records nothing. The id is truncated to a short.
	 */
	private synchronized void touchSlot(int id, short[][] slots) {
		int free = -1;
		int pos = -1;

		for (int i = 0; i < slots.length; i++) {
			short[] slot = slots[i];

			if (slot == null)
				continue;

			if (slot[0] == -1) {
				if (free == -1)
					free = i;
			} else if (slot[0] == id) {
				pos = i;
			}

			if (free != -1 && pos != -1)
				break;
		}

		if (pos == -1 && free != -1) {
			slots[free][0] = (short) id;
			slots[free][1] = (short) System.currentTimeMillis();
		}
	}

	private static int indexOf(int id, int[] ids) {
		int pos = -1;

		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				pos = i;
				break;
			}
		}

		return pos;
	}

	/**
	 * Returns true only when a new id is inserted; it returns false when the id is already present
	 * or the array is full.
	 */
	private static boolean claimId(int id, int[] ids) {
		boolean result = false;

		int free = -1;
		int pos = -1;

		for (int i = 0; i < ids.length; i++) {
			int value = ids[i];

			if (value == -1) {
				if (free == -1)
					free = i;
			} else if (value == id) {
				pos = i;
			}

			if (free != -1 && pos != -1)
				break;
		}

		if (pos == -1 && free != -1) {
			ids[free] = id;
			result = true;
		}

		return result;
	}

	private static int[] newIdArray(int length) {
		int[] ids = new int[length];

		for (int i = 0; i < length; i++) {
			ids[i] = -1;
		}

		return ids;
	}

	/**
	 * The rows allocated by new short[size][2] are replaced by rows filled with -1.
	 */
	private static short[][] newSlotTable(int size) {
		short[][] slots = new short[size][2];

		for (int i = 0; i < size; i++) {
			slots[i] = new short[] {
					-1,
					-1
			};
		}

		return slots;
	}

	/**
	 * Keeps the same row arrays, which are shared with any table copied from this one, and resets
	 * both fields to -1.
	 */
	private static void resetSlots(short[][] slots) {
		for (int i = 0; i < slots.length; i++) {
			short[] slot = slots[i];

			if (slot != null) {
				slot[0] = -1;
				slot[1] = -1;
			}
		}
	}

	private static void fillWithNegativeOne(int[] a) {
		for (int i = 0; i < a.length; i++)
			a[i] = -1;
	}
}

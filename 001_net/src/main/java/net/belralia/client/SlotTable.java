package net.belralia.client;

/**
 * Tracks short keys in fixed-capacity parallel arrays for key, occupancy, timestamp, hit count and
 * a reported flag, and keeps a separate bounded list of pending keys. record inserts a key or
 * re-arms it, drainReady emits entries that are due and marks them reported, and remove frees a
 * slot. Every lookup is a linear scan, and ids are truncated to short.
 */
public final class SlotTable {
	private short[] keys;
	private long[] timestamps;
	private boolean[] occupied;
	private byte[] hits;
	private boolean[] reported;
	private int capacity;
	private int count;
	private boolean useTimeout;
	private long timeoutMs;
	private short[] pending;
	private int pendingSize;
	private int pendingCapacity;

	public SlotTable(int cap, @SuppressWarnings("unused") boolean timeoutFlag, long timeout, int pendingCap) {
		capacity = cap;
		useTimeout = true;
		timeoutMs = timeout;
		keys = new short[cap];
		timestamps = new long[cap];
		occupied = new boolean[cap];
		reported = new boolean[cap];
		hits = new byte[cap];
		pendingCapacity = pendingCap;
		pending = new short[pendingCap];
		pendingSize = 0;
		count = 0;
	}

	public final int getCount() {
		return count;
	}

	public final void clear() {
		for (int i = 0; i < capacity; i++) {
			occupied[i] = false;
			hits[i] = 0;
		}
		pendingSize = 0;
		count = 0;
	}

	/**
	 * With keepData, each array keeps its first min(old, new) entries, so shrinking drops the
	 * higher slots. Pending capacity moves by the same amount as capacity: going from capacity 10
	 * with pending 4 to 16 gives pending 10.
	 */
	public final void resize(int newCap, boolean keepData) {
		if (keepData) {
			short[] bak = new short[newCap];
			System.arraycopy(keys, 0, bak, 0, Math.min(keys.length, bak.length));
			keys = bak;
		} else {
			keys = new short[newCap];
		}
		if (keepData) {
			long[] bak = new long[newCap];
			System.arraycopy(timestamps, 0, bak, 0, Math.min(timestamps.length, bak.length));
			timestamps = bak;
		} else {
			timestamps = new long[newCap];
		}
		if (keepData) {
			boolean[] bak = new boolean[newCap];
			System.arraycopy(occupied, 0, bak, 0, Math.min(occupied.length, bak.length));
			occupied = bak;
		} else {
			occupied = new boolean[newCap];
		}
		if (keepData) {
			boolean[] bak = new boolean[newCap];
			System.arraycopy(reported, 0, bak, 0, Math.min(reported.length, bak.length));
			reported = bak;
		} else {
			reported = new boolean[newCap];
		}
		if (keepData) {
			byte[] bak = new byte[newCap];
			System.arraycopy(hits, 0, bak, 0, Math.min(hits.length, bak.length));
			hits = bak;
		} else {
			hits = new byte[newCap];
		}
		int newPendingCap = pendingCapacity + (newCap - capacity);
		if (keepData) {
			short[] bak = new short[newPendingCap];
			System.arraycopy(pending, 0, bak, 0, Math.min(pending.length, bak.length));
			pending = bak;
		} else {
			pending = new short[newPendingCap];
			pendingSize = 0;
		}
		pendingCapacity = newPendingCap;
		capacity = newCap;
	}

	/**
	 * Looks only in the pending list, not in the main slots.
	 */
	public final boolean contains(int id) {
		boolean result = false;
		short key = (short) id;
		if (indexOfPending(key) != -1) {
			result = true;
		}

		return result;
	}

	/**
	 * Returns true if the id was already pending or has just been added, and false only when the
	 * pending list is full.
	 */
	public final boolean addPending(int id) {
		boolean result = false;
		short key = (short) id;
		if (indexOfPending(key) == -1) {
			if (pendingSize >= pending.length) {
				return result;
			}

			pending[pendingSize++] = key;
		}

		result = true;
		return result;
	}

	/**
	 * One scan finds both the first free slot and an occupied slot with the same key. A new key
	 * goes into the free slot with one hit and becomes reportable; it returns false only if no
	 * slot is free. An existing key that has already been reported gains a hit and a fresh
	 * timestamp; an unreported one is left as is. hits is a byte, so it wraps negative after 127.
	 */
	public final boolean record(int id) {
		boolean result = false;
		short key = (short) id;
		int freeSlot = -1;
		int existingSlot = -1;

		for (int i = 0; i < capacity; i++) {
			short existing = keys[i];
			boolean used = occupied[i];
			if ((freeSlot == -1) && (!used)) {
				freeSlot = i;
			} else if ((existing == key) && (used)) {
				existingSlot = i;
				break;
			}
		}

		if (existingSlot == -1) {
			if (freeSlot == -1) {
				return result;
			}

			keys[freeSlot] = key;
			timestamps[freeSlot] = System.currentTimeMillis();
			occupied[freeSlot] = true;
			reported[freeSlot] = false;
			hits[freeSlot] = 1;
			count++;
		} else {
			boolean wasReported = reported[existingSlot];
			if (wasReported) {
				hits[existingSlot]++;
				reported[existingSlot] = false;
				timestamps[existingSlot] = System.currentTimeMillis();
			}
		}

		result = true;
		return result;
	}

	/**
	 * Returns true whether or not the key was found.
	 */
	public final boolean remove(int id) {
		boolean result = false;
		short key = (short) id;
		int foundSlot = -1;
		for (int i = 0; i < capacity; i++) {
			short slotKey = keys[i];
			boolean used = occupied[i];
			if (slotKey == key && used) {
				foundSlot = i;
				break;
			}
		}

		if (foundSlot != -1) {
			occupied[foundSlot] = false;
			hits[foundSlot] = 0;
			count--;
		}

		result = true;
		return result;
	}

	public final void drainReady(short[] out, int[] report, long currentTime) {
		int total = 0;
		for (int i = 0; i < capacity; i++) {
			short key = keys[i];
			boolean occ = occupied[i];
			boolean already = reported[i];
			if (occ && !already) {
				boolean allowed = false;
				// An entry is due on its first hit, or once timeoutMs has passed since it was last
				// recorded. Example: with timeoutMs 500 and a second hit at 1200, it becomes due
				// at currentTime 1700.
				allowed = (!useTimeout || hits[i] == 1) ? true : (currentTime - timestamps[i] >= timeoutMs);
				if (allowed) {
					out[total++] = key;
					reported[i] = true;
					// Stops once out is full; entries not yet emitted stay unreported for a later
					// call. report[0] receives the count written.
					if (total == out.length) {
						break;
					}
				}
			}
		}

		report[0] = total;
	}

	private int indexOfPending(short id) {
		int pos = -1;
		for (int i = 0; i < pendingSize; i++) {
			if (pending[i] == id) {
				pos = i;
				break;
			}
		}

		return pos;
	}
}

/*
 * Tracks short keys in a fixed table of slots, each with a time stamp, a sent flag and a repeat
 * count, plus a separate bounded list of pending keys. add and remove maintain the slots, and
 * collectReady hands out unsent keys and marks them sent. resize grows or shrinks every array
 * together. All int keys are cut to short, so 65537 and 1 are the same key.
 */
package net.belralia.client;

public final class KeySlotCache {
	private int capacity;
	private int usedCount;
	private boolean timed;
	private long timeoutMillis;
	/**
	 * keys, stamps, inUse, sent and counts are parallel arrays indexed by slot. A slot's other
	 * values mean nothing while its inUse is false.
	 */
	private short[] keys;
	private long[] stamps;
	private boolean[] inUse;
	private boolean[] sent;
	private byte[] counts;
	private int pendingCapacity;
	private short[] pending;
	private int pendingCount;

	public KeySlotCache(int capacity, boolean timed, long timeoutMillis, int pendingCapacity) {
		this.capacity = capacity;
		this.timed = timed;
		this.timeoutMillis = timeoutMillis;
		keys = new short[capacity];
		stamps = new long[capacity];
		inUse = new boolean[capacity];
		sent = new boolean[capacity];
		counts = new byte[capacity];
		this.pendingCapacity = pendingCapacity;
		pending = new short[pendingCapacity];
		pendingCount = 0;
		usedCount = 0;
	}

	public final int size() {
		return usedCount;
	}

	/**
	 * Only inUse and counts are cleared. keys, stamps and sent are overwritten when add reuses a
	 * slot.
	 */
	public final void clear() {
		for (int i = 0; i < capacity; i++) {
			inUse[i] = false;
			counts[i] = 0;
		}

		pendingCount = 0;
		usedCount = 0;
	}

	public final void resize(int capacity, boolean keep) {
		short[] newKeys;
		if (keep) {
			newKeys = new short[capacity];
			System.arraycopy(keys, 0, newKeys, 0, Math.min(keys.length, capacity));
			keys = newKeys;
		} else {
			keys = new short[capacity];
		}

		long[] newStamps;
		if (keep) {
			newStamps = new long[capacity];
			System.arraycopy(stamps, 0, newStamps, 0, Math.min(stamps.length, capacity));
			stamps = newStamps;
		} else {
			stamps = new long[capacity];
		}

		boolean[] newInUse;
		if (keep) {
			newInUse = new boolean[capacity];
			System.arraycopy(inUse, 0, newInUse, 0, Math.min(inUse.length, capacity));
			inUse = newInUse;
		} else {
			inUse = new boolean[capacity];
		}

		boolean[] newSent;
		if (keep) {
			newSent = new boolean[capacity];
			System.arraycopy(sent, 0, newSent, 0, Math.min(sent.length, capacity));
			sent = newSent;
		} else {
			sent = new boolean[capacity];
		}

		byte[] newCounts;
		if (keep) {
			newCounts = new byte[capacity];
			System.arraycopy(counts, 0, newCounts, 0, Math.min(counts.length, capacity));
			counts = newCounts;
		} else {
			counts = new byte[capacity];
		}

		// The pending list changes by the same amount as the slot table: capacity 10 to 15 with
		// pending capacity 4 gives 9. With keep, the leading entries of each array survive up to
		// the new size.
		int added = capacity - this.capacity;
		int newPendingCapacity = pendingCapacity + added;
		if (keep) {
			short[] newPending = new short[newPendingCapacity];
			System.arraycopy(pending, 0, newPending, 0, Math.min(pending.length, newPendingCapacity));
			pending = newPending;
		} else {
			pending = new short[newPendingCapacity];
			pendingCount = 0;
		}

		pendingCapacity = newPendingCapacity;
		this.capacity = capacity;
	}

	/**
	 * Looks only at the pending list, not at the slots.
	 */
	public final boolean contains(int key) {
		if (this.indexOfPending((short) key) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True if the key was already pending or was appended. False only when the key is new and the
	 * list is full.
	 */
	public final boolean addPending(int key) {
		boolean result = false;
		short shortKey = (short) key;
		if (this.indexOfPending(shortKey) == -1) {
			if (pendingCount >= pending.length) {
				return result;
			}

			pending[pendingCount++] = shortKey;
		}

		result = true;
		return result;
	}

	/**
	 * Scans once, remembering the first free slot until a live match turns up. A new key takes
	 * that slot with count 1 and unsent. A key already sent is marked unsent again, with its count
	 * raised and its stamp renewed. An unsent key is left untouched. Returns false only when the
	 * key is new and no slot is free.
	 */
	public final boolean add(int key) {
		boolean result = false;
		short shortKey = (short) key;
		int freeIndex = -1;
		int foundIndex = -1;

		for (int index = 0; index < capacity; index++) {
			short slotKey = keys[index];
			boolean slotInUse = inUse[index];
			if (freeIndex == -1 && !slotInUse) {
				freeIndex = index;
			} else if (slotKey == shortKey && slotInUse) {
				foundIndex = index;
				break;
			}
		}

		if (foundIndex == -1) {
			if (freeIndex == -1) {
				return result;
			}

			keys[freeIndex] = shortKey;
			stamps[freeIndex] = System.currentTimeMillis();
			inUse[freeIndex] = true;
			sent[freeIndex] = false;
			counts[freeIndex] = 1;
			++usedCount;
		} else {
			if (sent[foundIndex]) {
				++counts[foundIndex];
				sent[foundIndex] = false;
				stamps[foundIndex] = System.currentTimeMillis();
			}
		}

		result = true;
		return result;
	}

	public final boolean remove(int key) {
		short shortKey = (short) key;
		int foundIndex = -1;

		for (int index = 0; index < capacity; index++) {
			short slotKey = keys[index];
			boolean slotInUse = inUse[index];
			if (slotKey == shortKey && slotInUse) {
				foundIndex = index;
				break;
			}
		}

		if (foundIndex != -1) {
			inUse[foundIndex] = false;
			counts[foundIndex] = 0;
			--usedCount;
		}

		// Reports true whether or not the key was present.
		return true;
	}

	// Marks unsent keys as sent and copies them into ready; repeated keys wait for the timeout.
	public final void collectReady(short[] ready, int[] count, long now) {
		int n = 0;

		for (int slot = 0; slot < capacity; slot++) {
			short key = keys[slot];
			boolean slotInUse = inUse[slot];
			boolean wasSent = sent[slot];
			if (slotInUse && !wasSent) {
				int ok = 0;
				// Timing example: with timeout 500 and stamp 1000, a key added more than once is
				// held at now 1400 and released at 1500. Once ready is full the scan stops, and
				// the remaining keys wait for a later call.
				if (timed && counts[slot] != 1) {
					if (now - stamps[slot] >= timeoutMillis) {
						ok = 1;
					}
				} else {
					ok = 1;
				}

				if (ok != 0) {
					ready[n++] = key;
					sent[slot] = true;
					if (n == ready.length) {
						break;
					}
				}
			}
		}

		// The number of valid entries goes back through count[0], because the length of ready does
		// not tell it.
		count[0] = n;
	}

	private int indexOfPending(short key) {
		int found = -1;

		for (int index = 0; index < pendingCount; index++) {
			if (pending[index] == key) {
				found = index;
				break;
			}
		}

		return found;
	}
}

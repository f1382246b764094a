/*
 * Keeps up to a fixed number of payloads in first-in, first-out order, reusing a preallocated
 * array of TimedSlot objects. Adding a key that is already queued overwrites that slot in place
 * instead of appending. Adding, removing and lookup all share head, tail and size, which are -1,
 * -1 and 0 whenever the buffer is empty.
 */
package net.belralia.client;

// fixed-capacity ring buffer of slots keyed by id and type
public final class RingBuffer {
    private TimedSlot[] slots;
    private int head;
    private int tail;
    private int size;
    private int capacity;

    public RingBuffer(int cap) {
        capacity = cap;
        slots = new TimedSlot[capacity];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new TimedSlot();
        }
        // The -1 values mean no slot is occupied; add restarts at slot 0 whenever size is 0.
        head = -1;
        tail = -1;
        size = 0;
    }

    public final boolean isFull() {
        return size == capacity;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    public final int getSize() {
        return size;
    }

    public final void clear() {
        for (int i = 0; i < slots.length; i++) {
            slots[i].reset();
        }
        head = -1;
        tail = -1;
        size = 0;
    }

    /**
     * Returns false only when the key is new and all slots are occupied, in which case the payload
     * is dropped.
     */
    public final boolean add(int idx, int type, Object payload) {
        boolean retVal = false;

        if (isEmpty()) {
            head = 0;
            tail = 0;
            TimedSlot slot = slots[head];
            slot.assign(idx, type, payload);
            size = 1;
            retVal = true;
        } else {
            // A matching entry keeps its queue position, so updating it does not move it to the
            // back.
            int i = indexOf(idx, type);
            if (i != -1) {
                TimedSlot slot = slots[i];
                slot.assign(idx, type, payload);
                retVal = true;
            } else {
                if (!isFull()) {
                    // Wraps past the array end, e.g. capacity 4 with tail 3 writes slot 0.
                    tail = (tail + 1) % capacity;
                    TimedSlot slot = slots[tail];
                    slot.assign(idx, type, payload);
                    size++;
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * Takes the oldest entry at head and returns its payload, or null when the buffer is empty.
     */
    public final Object remove() {
        Object retVal = null;
        if (!this.isEmpty()) {
            TimedSlot frame = slots[head];
            retVal = frame.payload;
            frame.reset();
            size--;
            // Restoring -1 once the last entry leaves keeps the empty-state values add expects.
            if (this.isEmpty()) {
                head = -1;
                tail = -1;
            } else {
                head = (head + 1) % capacity;
            }
        }
        return retVal;
    }

    public final TimedSlot getByKey(int idx) {
        TimedSlot retVal = null;
        int ix = indexOf(idx, -1);
        if (ix != -1) {
            retVal = slots[ix];
        }
        return retVal;
    }

    public final TimedSlot getByKeys(int idx, int type) {
        TimedSlot retVal = null;
        int ix = indexOf(idx, type);
        if (ix != -1) {
            retVal = slots[ix];
        }
        return retVal;
    }

    /**
     * Scans from head to tail inclusive with wraparound, e.g. capacity 4, head 3 and tail 1 visits
     * slots 3, 0 and 1. A type of -1 matches on tag alone. The scan never stops early, so the last
     * match in queue order wins.
     */
    private int indexOf(int idx, int type) {
        int retVal = -1;

        if (!isEmpty()) {
            boolean ended = false;
            int i = head;
            while (!ended) {
                ended = (i == tail);
                TimedSlot frame = slots[i];
                if (type == -1) {
                    if (frame.tag == idx) {
                        retVal = i;
                    }
                } else {
                    if (frame.tag == idx && frame.index == type) {
                        retVal = i;
                    }
                }
                i = ((i + 1) % capacity);
            }
        }
        return retVal;
    }
}

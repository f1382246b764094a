/*
 * Fixed-capacity circular store of preallocated ValueHolder entries keyed by a pair of ints. add
 * overwrites the holder whose key matches or appends at tail, remove takes entries from head in
 * insertion order, and lookups scan from head to tail. head and tail are -1 whenever the buffer is
 * empty.
 */
package net.belralia.client;

public final class RingBuffer {

    private ValueHolder[] slots;
    private int size;
    private int head;
    private int tail;
    private int capacity;

    /**
     * Rejects a capacity of zero or less; all holders are created up front and reused.
     */
    public RingBuffer(int slots) {
        if (slots <= 0) {
            throw new IllegalArgumentException("Invalid capacity");
        }

        capacity = slots;
        this.slots = new ValueHolder[slots];
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = new ValueHolder();
        }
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
            ValueHolder holder = slots[i];

            holder.reset();
        }
        head = -1;
        tail = -1;
        size = 0;
    }

    /**
     * Returns false only when no key matches and the buffer is full. With capacity 3, after three
     * adds and one remove, head is 1 and tail is 2, so the next new key goes to (2 + 1) % 3 = 0. A
     * second key of -1 matches any entry with the same first.
     */
    public final boolean add(int first, int second, Object value) {
        boolean added = false;
        if (isEmpty()) {
            head = 0;
            tail = 0;
            ValueHolder holder = slots[head];

            holder.set(first, second, value);
            size = 1;
            added = true;
        } else {
            int index = indexOf(first, second);
            if (index != -1) {
                ValueHolder holder = slots[index];

                holder.set(first, second, value);
                added = true;
            } else if (!isFull()) {
                tail = (tail + 1) % capacity;
                ValueHolder holder = slots[tail];

                holder.set(first, second, value);
                size++;
                added = true;
            }
        }
        return added;
    }

    /**
     * Returns null when empty. The removed holder is reset for reuse, and emptying the buffer puts
     * head and tail back to -1.
     */
    public final Object remove() {
        Object value = null;
        if (!isEmpty()) {
            ValueHolder holder = slots[head];

            value = holder.value;
            holder.reset();
            size--;
            if (isEmpty()) {
                head = -1;
                tail = -1;
            } else {
                head = (head + 1) % capacity;
            }
        }
        return value;
    }

    /**
     * Matches on first alone by passing -1 as the second key.
     */
    public final ValueHolder findEntry(int first) {
        ValueHolder holder = null;

        int index = indexOf(first, -1);
        if (index != -1) {
            holder = slots[index];
        }
        return holder;
    }

    public final ValueHolder findEntry(int first, int second) {
        ValueHolder holder = null;

        int index = indexOf(first, second);
        if (index != -1) {
            holder = slots[index];
        }
        return holder;
    }

    /**
     * finished is set before the slot is examined, so the tail slot is still checked; with
     * capacity 4, head 3 and tail 1, the scan visits 3, 0 and 1. The last match in that order
     * wins.
     */
    private int indexOf(int first, int second) {
        int found = -1;
        if (!isEmpty()) {
            boolean finished = false;
            int index = head;
            while (!finished) {
                finished = index == tail;
                ValueHolder holder = slots[index];

                if (second == -1) {
                    if (holder.first == first) {
                        found = index;
                    }
                } else {
                    if ((holder.first == first) && (holder.second == second)) {
                        found = index;
                    }
                }
                index = (index + 1) % capacity;
            }
        }
        return found;
    }
}

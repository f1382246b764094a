/*
 * Fixed-capacity stack over preallocated Slot objects, so pushing never allocates. top indexes the
 * last used slot and size stays equal to top plus one. push reports failure when full, and pop or
 * popId on an empty stack return null or -1.
 */
package net.belralia.client;

public class SlotStack {
    private int capacity;
    private int size;
    private Slot[] slots;
    private int top;

    public SlotStack(int capacity) {
        this.capacity = capacity;
        this.slots = new Slot[capacity];
        this.size = 0;
        this.top = -1;

        for (int i = 0; i < capacity; i++) {
            this.slots[i] = new Slot();
        }
    }

    public final boolean isFull() {
        return this.size == this.capacity;
    }

    public final boolean isEmpty() {
        return this.size == 0;
    }

    public final int getSize() {
        return this.size;
    }

    public final int getCapacity() {
        return this.capacity;
    }

    public final void clearAll() {
        // Every slot is reset, not only those in use.
        this.top = -1;

        int i = 0;
        for (int len = this.slots.length; i < len; i++) {
            Slot slot;
            (slot = this.slots[i]).reset();
        }

        this.size = 0;
    }

    public final boolean push(int id) {
        return this.push(id, null);
    }

    public final boolean push(Object value) {
        return this.push(-1, value);
    }

    public final boolean push(int id, Object value) {
        boolean success = false;

        // A full stack rejects the push and returns false; the tag is always stored as -1.
        if (this.top < this.capacity - 1) {
            Slot slot = this.slots[++this.top];
            slot.set(id, -1, value);
            this.size++;
            success = true;
        }

        return success;
    }

    public final Object pop() {
        Object value = null;

        // An empty stack returns null, the same result as a pushed null value.
        if (this.top >= 0) {
            Slot slot;
            value = (slot = this.slots[this.top--]).value;
            slot.reset();
            this.size--;
        }

        return value;
    }

    public final int popId() {
        int id = -1;

        if (this.top >= 0) {
            // Unlike pop, this leaves the slot's contents in place until a later push or clearAll
            // overwrites them.
            id = this.slots[this.top--].id;
            this.size--;
        }

        return id;
    }

    public final Object peek() {
        Object result = null;
        Slot slot;
        if (this.top >= 0 && (slot = this.slots[this.top]) != null) {
            result = slot.value;
        }

        return result;
    }

    private SlotStack() {
    }

    // Codes from -200 down to -298 form the error range.
    public static boolean isErrorCode(int code) {
        // Example: -200 and -298 are error codes, while -299 and -199 are not.
        return code <= -200 && code > -299;
    }
}

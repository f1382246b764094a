/*
 * A fixed-capacity FIFO queue of preallocated BufferEntry objects keyed by id and hash, with head
 * and tail indexes that wrap modulo capacity. push overwrites an entry with the same id and hash
 * in place instead of queuing a duplicate, and otherwise appends at the tail while room remains;
 * pop removes from the head. head and tail are -1 whenever the buffer is empty.
 */
package net.belralia.client;

final public class RingBuffer {
    private BufferEntry[] entries;
    private int capacity;
    private int head;
    private int tail;
    private int count;

    public RingBuffer(final int capacity) {
        super();
        this.capacity = capacity;
        this.entries = new BufferEntry[capacity];
        for (int i = 0; i < this.entries.length; ++i) {
            this.entries[i] = new BufferEntry();
        }
        this.head = -1;
        this.tail = -1;
        this.count = 0;
    }

    public final boolean isFull() {
        return this.count == this.capacity;
    }

    public final boolean isEmpty() {
        return this.count == 0;
    }

    public final int size() {
        return this.count;
    }

    public final void clear() {
        for (int i = 0; i < this.entries.length; ++i) {
            this.entries[i].clear();
        }
        this.head = -1;
        this.tail = -1;
        this.count = 0;
    }

    /**
     * Returns false only when the key is new and the buffer is full. An overwrite keeps the
     * entry's queue position. Example: capacity 3, head 1, tail 2: a new key goes to (2+1)%3 = 0.
     */
    public final boolean push(final int id, final int hash, final Object data) {
        boolean ret = false;
        BufferEntry entry;
        if (this.isEmpty()) {
            this.head = 0;
            this.tail = 0;
            (entry = this.entries[this.head]).set(id, hash, data);
            this.count = 1;
            ret = true;
        }
        else {
            final int index;
            if ((index = this.indexOf(id, hash)) != -1) {
                (entry = this.entries[index]).set(id, hash, data);
                ret = true;
            }
            else if (!this.isFull()) {
                this.tail = (this.tail + 1) % this.capacity;
                (entry = this.entries[this.tail]).set(id, hash, data);
                ++this.count;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns null when empty. The slot is cleared after its data is read, and emptying the buffer
     * resets head and tail to -1 so the next push starts at 0.
     */
    public final Object pop() {
        Object data = null;
        if (!this.isEmpty()) {
            data = this.entries[this.head].data;
            this.entries[this.head].clear();
            --this.count;
            if (this.isEmpty()) {
                this.head = -1;
                this.tail = -1;
            }
            else {
                this.head = (this.head + 1) % this.capacity;
            }
        }
        return data;
    }

    /**
     * Matches by id only; because indexOf keeps scanning, the match returned is the one nearest
     * the tail.
     */
    public final BufferEntry findFirst(final int id) {
        BufferEntry bufferEntry = null;
        final int index;
        if ((index = this.indexOf(id, -1)) != -1) {
            bufferEntry = this.entries[index];
        }
        return bufferEntry;
    }

    public final BufferEntry find(final int id, final int hash) {
        BufferEntry bufferEntry = null;
        final int index;
        if ((index = this.indexOf(id, hash)) != -1) {
            bufferEntry = this.entries[index];
        }
        return bufferEntry;
    }

    // A hash of -1 matches entries by id only.
    private int indexOf(final int id, final int hash) {
        int result = -1;
        if (!this.isEmpty()) {
            int i = 0;
            int tail = this.head;
            // The flag turns 1 once the tail position is visited, so each occupied entry is
            // checked exactly once even when the range wraps past capacity-1. A later match
            // overwrites an earlier one.
            while (i == 0) {
                i = ((tail == this.tail) ? 1 : 0);
                final BufferEntry bufferEntry = this.entries[tail];
                if (hash == -1) {
                    if (bufferEntry.id == id) {
                        result = tail;
                    }
                }
                else if (bufferEntry.id == id && bufferEntry.hash == hash) {
                    result = tail;
                }
                tail = (tail + 1) % this.capacity;
            }
        }
        return result;
    }
}

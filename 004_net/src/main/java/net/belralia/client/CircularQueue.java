/*
 * Fixed-capacity ring buffer of preallocated IndexNode slots, addressed by an integer key and sub
 * key. add appends at the tail or overwrites a slot whose keys already match, and poll takes from
 * the head. add and the find methods share indexOf's scan from head to tail. head and tail are -1
 * exactly when count is 0.
 */
package net.belralia.client;

public final class CircularQueue  {

    private IndexNode[] nodes;
    private int capacity;
    private int head;
    private int tail;
    private int count;

    public CircularQueue(int size) {
        // Capacity must be positive because every index step takes a remainder by it.
        if (size <= 0) {
            throw new IllegalArgumentException("Invalid capacity");
        }
        capacity = size;
        nodes = new IndexNode[size];
        // Slots are created once here and reused; add and poll only set or clear them.
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new IndexNode();
        }
        head = -1;
        tail = -1;
        count = 0;
    }

    public final boolean isFull() {
        if (count == capacity) {
            return true;
        }
        return false;
    }

    public final boolean isEmpty() {
        if (count == 0) {
            return true;
        }
        return false;
    }

    public final int size() {
        return count;
    }

    public final void clear() {
        for (int i = 0; i < nodes.length; i++) {
            IndexNode node;
            (node = nodes[i]).clear();
        }
        head = -1;
        tail = -1;
        count = 0;
    }

    public final boolean add(int key, int subKey, Object item) {
        boolean result = false;
        if (isEmpty()) {
            head = 0;
            tail = 0;
            IndexNode node;
            (node = nodes[head]).set(key, subKey, item);
            count = 1;
            result = true;
        } else {
            int i;
            // An entry with matching keys is overwritten in place, so count is unchanged and this
            // succeeds even when the queue is full; a sub key of -1 matches any entry with that
            // key.
            if ((i = indexOf(key, subKey)) != -1) {
                IndexNode node;
                (node = nodes[i]).set(key, subKey, item);
                result = true;
            } else if (!isFull()) {
                // Wraps around: with capacity 2, tail 1 becomes 0. When the queue is full and no
                // key matches, add returns false and the item is dropped.
                tail = (tail + 1) % capacity;
                IndexNode node;
                (node = nodes[tail]).set(key, subKey, item);
                count++;
                result = true;
            }
        }
        return result;
    }

    public final Object poll() {
        Object result = null;
        if (!isEmpty()) {
            IndexNode node;
            result = (node = nodes[head]).item;
            node.clear();
            count--;
            // Resetting to -1 on the last removal lets the next add restart at slot 0.
            if (isEmpty()) {
                head = -1;
                tail = -1;
            } else {
                head = (head + 1) % capacity;
            }
        }
        return result;
    }

    /**
     * Returns the stored slot itself rather than its item, so changes to it affect the queue.
     */
    public final IndexNode findByKey(int key) {
        IndexNode node = null;
        int i;
        if ((i = indexOf(key, -1)) != -1) {
            node = nodes[i];
        }
        return node;
    }

    public final IndexNode findByKeys(int key, int subKey) {
        IndexNode node = null;
        int i;
        if ((i = indexOf(key, subKey)) != -1) {
            node = nodes[i];
        }
        return node;
    }

    // A sub key of -1 matches any sub key.
    private int indexOf(int key, int subKey) {
        int index = -1;
        if (!isEmpty()) {
            boolean done = false;
            int i;
            // The scan runs from head to tail inclusive and does not stop at a hit, so the match
            // nearest the tail wins.
            for (i = head; !done; i = (i + 1) % capacity) {
                done = i == tail;
                IndexNode node = nodes[i];
                if (subKey == -1) {
                    if (node.key == key) {
                        index = i;
                    }
                } else if (node.key == key && node.subKey == subKey) {
                    index = i;
                }
            }
        }

        return index;
    }

}

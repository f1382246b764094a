/*
 * A fixed-capacity int array with a separate logical size that bounds get and set, so pooled
 * instances can change size without reallocating unless they must grow.
 */
package net.belralia.client.caching;

import net.belralia.shared.Resettable;

public class UberIntArray implements Resettable {
    private int[] values;
    public int size;
    private int capacity;
    private int fillValue;

    public UberIntArray() {
        this(200, 0);
    }

    public UberIntArray(int cap) {
        this(cap, 0);
    }

    /**
     * fillValue is 0 from both public constructors, so every fill writes zeros.
     */
    private UberIntArray(int cap, int fill) {
        capacity = cap;
        values = new int[cap];
        size = 0;
        fillValue = fill;
    }

    /**
     * Growing allocates a new array and sets size to the new capacity without copying old values.
     * Shrinking, or asking for the same capacity, keeps the array and zero-fills the first newCap
     * entries. For example, with capacity 200, setCapacity(300) gives size 300 of zeros, and
     * setCapacity(50) gives size 50.
     */
    public final void setCapacity(int newCap) {
        if (newCap > capacity) {
            if (newCap == capacity) {
                return;
            }
            int[] grown = new int[newCap];
            if (fillValue != 0) {
                for (int i = 0; i < newCap; i++) {
                    grown[i] = fillValue;
                }
            }
            capacity = newCap;
            values = grown;
            size = capacity;
        } else {
            setSize(newCap, true);
        }
    }

    public final int[] getValues() {
        return values;
    }

    public final int get(int idx) {
        if (idx < 0 || idx >= size) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return values[idx];
    }

    public final void set(int idx, int val) {
        if (idx < 0 || idx >= size) {
            throw new ArrayIndexOutOfBoundsException("Invalid index : " + idx + " for max len : " + size);
        }
        values[idx] = val;
    }

    /**
     * Only drops size to 0; old values stay in the array until the next fill.
     */
    public final void reset() {
        setSize(0, false);
    }

    /**
     * Throws IllegalArgumentException for a size above capacity, so get and set never index past
     * the array.
     */
    private void setSize(int newSize, boolean fill) {
        if (newSize > capacity) {
            throw new IllegalArgumentException("Cannot reset to length " + newSize + " absolute capacity is " + capacity);
        }
        size = newSize;
        if (fill) {
            for (int i = 0; i < size; i++) {
                values[i] = fillValue;
            }
        }
    }
}

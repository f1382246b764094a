/*
 * Int buffer whose get and set are checked against a logical length rather than the backing array,
 * with a fill value applied when resizing. The public constructors always use fill value 0 and
 * start at length 0. setCapacity must therefore be called before any set succeeds.
 */
package net.belralia.client.caching;

import net.belralia.shared.Parsable;

public class UberIntArray implements Parsable {

    private int[] data;
    private int capacity;
    private int fillValue;
    public int length;

    public UberIntArray() {
        this(200, 0);
    }

    public UberIntArray(int capacity) {
        this(capacity, 0);
    }

    private UberIntArray(int capacity, int fillValue) {
        try {
            this.capacity = capacity;
            this.data = new int[capacity];
            this.length = 0;
            this.fillValue = fillValue;
        } catch (OutOfMemoryError oome) {
            throw oome;

        }
    }

    /**
     * Growing allocates a new array without copying the old values and sets length to the new
     * capacity. A size at or below capacity keeps the array and sets length to newSize, refilling
     * those slots. For example, capacity 200 and setCapacity(50) give length 50, with slots 0 to
     * 49 set to the fill value.
     */
    public final void setCapacity(int newSize) {

        if (newSize > capacity) {
            if (newSize == capacity) {
                return;
            }
            try {
                int[] newData = new int[newSize];
                // pre-fill new array
                if (fillValue != 0) {
                    for (int i = 0; i < newSize; i++) {
                        newData[i] = fillValue;
                    }
                }

                capacity = newSize;
                data = newData;
                length = capacity;
            } catch (OutOfMemoryError oome) {
                throw oome;
            }

        } else {
            resetTo(newSize, true);
        }
    }

    /**
     * Returns the backing array itself, which may be longer than length.
     */
    public final int[] getData() {
        return data;
    }

    public final int get(int index) {
        if (index >= 0 && index < length) {
            return data[index];
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    public final void set(int index, int value) {
        if (index >= 0 && index < length) {
            data[index] = value;
        } else {
            String msg = ("Invalid index : " + index + " for max len : " + length);
            throw new ArrayIndexOutOfBoundsException(msg);
        }
    }

    /**
     * Sets length to 0 and keeps both the contents and the capacity.
     */
    public final void clear() {
        resetTo(0, false);
    }

    private void resetTo(int newLength, boolean applyFill) {
        if (newLength <= capacity) {
            length = newLength;
        } else {
            String msg = "Cannot reset to length " + newLength + " absolute capacity is " + capacity;
            throw new IllegalArgumentException(msg);
        }

        if (applyFill) {
            for (int i = 0; i < length; i++) {
                data[i] = fillValue;
            }
        }
    }

}

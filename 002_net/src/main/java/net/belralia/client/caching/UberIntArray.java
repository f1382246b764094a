/*
 * Keeps an int array whose logical length is tracked apart from its capacity. get and set check
 * indexes against that length, not against the capacity. resize to a larger size swaps in a fresh
 * array filled with fillValue and sets the length to the new capacity without copying old values.
 * A smaller or equal size only changes the length and fills the live range with fillValue. reset
 * drops the length to 0 and leaves the contents in place.
 */
package net.belralia.client.caching;

import net.belralia.shared.Resettable;

public class UberIntArray implements Resettable {
    private int[] data;
    private int capacity;
    public int length;
    private int fillValue;
    
    /**
     * Defaults to a capacity of 200.
     */
    public UberIntArray() {
        this(200);
    }

    public UberIntArray(int maxSize) {
        super();
        
        try {
            capacity = maxSize;
            data= new int[capacity];
            length = 0;
            fillValue = 0;
        } catch (OutOfMemoryError e) {
            throw e;
        }
    }
    
    /**
     * Example: with capacity 200, resize(300) makes a 300-slot array and sets the length to 300,
     * discarding the old values; resize(50) sets the length to 50 and fills slots 0 to 49 with
     * fillValue.
     */
    public final void resize(int size) {
        int[] newData = null;
        int position;

        if (size > capacity) {
            if (size != capacity) {
                try {
                    newData = new int[size];

                    // New Java arrays already hold zeros, so filling is needed only for a nonzero
                    // fillValue.
                    if (fillValue != 0) {
                        position = 0;

                        while (position < size) {
                            newData[position] = fillValue;
                            position++;
                        }
                    }

                    capacity = size;
                    data = newData;
                    length = capacity;
                } catch (OutOfMemoryError oom) {
                    throw oom;
                }
            }
        } else {
            setLength(size, true);
        }
    }
    
    public final int[] getData() {
        return data;
    }
    
    public final int get(int index) {
        if (index < 0 || index >= length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        
        return data[index];
    }

    public final void set(int index, int value) {
        if (index < 0 || index >= length) {
            throw new ArrayIndexOutOfBoundsException("Invalid index : " + index + 
                    " for max len : " + length);
        }

        data[index] = value;
    }

    public final void reset() {
        setLength(0, false);
    }

    /**
     * Throws when the length exceeds capacity. With clear set, fillValue is written over slots 0
     * to length-1, and slots beyond the length keep their old values.
     */
    private void setLength(int length, boolean clear) {
        int position;

        if (length > capacity) {
            throw new IllegalArgumentException("Cannot reset to length " + length + " absolute capacity is " + capacity);
        }

        this.length = length;

        if (clear) {
            position = 0;

            while (position < this.length) {
                data[position] = fillValue;
                position++;
            }
        }
    }
}

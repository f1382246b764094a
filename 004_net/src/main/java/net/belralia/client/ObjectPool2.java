package net.belralia.client;

import net.belralia.shared.BufferException;
import net.belralia.shared.Resettable;

/**
 * 
 * Thread-safe object pool that pre-allocates Resettable objects from
 * a specified class and tracks acquire/release usage. Dynamically grows
 * the pool when exhausted and can reset the whole pool.
 * 
 */
public final class ObjectPool2  {

    private Resettable[] pool;
    private boolean[] inUse;
    private int inUseCount;
    private int peakCount;
    private int capacity;
    private String className;
    private int growthShift;

    /**
     * Creates a new ObjectPool2 with the specified initial capacity and class
     * name, pre-allocating the requested number of instances of the given
     * class for later acquisition. Failures while creating instances are
     * ignored.
     *
     * @param capacity    initial number of instances to create
     * @param className   fully-qualified name of the class to instantiate
     * @param growthShift ignored; the growth shift is always 2
     */
    public ObjectPool2(int capacity, String className, int growthShift) {
        // Any failure is swallowed. Slots not yet created stay null and acquire can hand them out.
        // If className cannot be loaded, every slot is null.
        try {
            this.capacity = capacity;
            this.className = className;
            this.growthShift = 2;
            pool = new Resettable[capacity];
            inUse = new boolean[capacity];

            Class c = Class.forName(className);
            for (int i = 0; i < capacity; i++) {
                pool[i] = (Resettable) c.newInstance();
            }

            this.inUseCount = 0;
            this.peakCount = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Resets all pooled objects and marks them as no longer in use.
     */
    public synchronized void clear() {
        // Resets every slot, including objects still held by callers.
        for (int i = 0; i < capacity; i++) {
            if (pool[i] != null) {
                pool[i].reset();
            }
            inUse[i] = false;
        }
        inUseCount = 0;
        peakCount = 0;
    }

    /**
     * Acquires an available Resettable instance from the pool. If all instances
     * are in use, the pool grows automatically by creating new instances using
     * the class name supplied at construction.
     *
     * @return an available Resettable instance
     * @throws BufferException if the class cannot be loaded or instantiated
     */
    public synchronized Resettable acquire() throws BufferException {
        Resettable p = null;

        try {
            int i = 0;

            while (i < capacity) {
                if (!inUse[i]) {
                    p = (Resettable) pool[i];
                    inUse[i] = true;
                    inUseCount++;
                    // peakCount is the highest number in use at once since construction or the
                    // last clear.
                    if (inUseCount > peakCount) {
                        peakCount = inUseCount;
                    }
                    break;
                }
                i++;
            }

            if (p == null) {
                int newCapacity;
                // Grows by a quarter, so 8 becomes 10. Below 4 the shift adds nothing and the size
                // doubles instead, so 3 becomes 6.
                if ((newCapacity = capacity + (capacity >> growthShift)) == capacity) {
                    if ((newCapacity = capacity + (capacity >> 2)) == capacity) {
                        newCapacity = 2 * capacity;
                    }
                }
                boolean[] newInUse = new boolean[newCapacity];
                System.arraycopy(inUse, 0, newInUse, 0, capacity);
                Resettable[] newArray = new Resettable[newCapacity];
                System.arraycopy(pool, 0, newArray, 0, capacity);
                Class c = Class.forName(className);

                for (int j = capacity; j < newCapacity; j++) {
                    newArray[j] = (Resettable) c.newInstance();
                }

                inUse = newInUse;
                pool = newArray;
                // The first new slot sits at the old capacity. Capacity is updated only
                // afterwards, so this index still refers to the old size.
                p = (Resettable) pool[capacity];
                inUse[capacity] = true;
                inUseCount++;
                if (inUseCount > peakCount) {
                    peakCount = inUseCount;
                }
                capacity = newCapacity;
            }
        } catch (OutOfMemoryError e) {
            // Out-of-memory propagates unchanged. Reflection failures become BufferException code
            // -25.
            throw e;
        } catch (ClassNotFoundException e) {
            throw new BufferException(-25);
        } catch (InstantiationException e) {
            throw new BufferException(-25);
        } catch (IllegalAccessException e) {
            throw new BufferException(-25);
        }

        return p;
    }

    /**
     * Releases the given Resettable instance back to the pool by resetting
     * it and storing it in the first slot that is in use, marking that slot
     * as available.
     *
     * @param p the object to release back into the pool
     */
    public synchronized void release(Resettable p) {
        if (p != null) {
            p.reset();

            // The released object goes into the first in-use slot, not necessarily the one it came
            // from. If no slot is in use, the object is reset but not stored.
            for (int i = 0; i < capacity; i++) {
                if (inUse[i]) {
                    pool[i] = p;
                    inUse[i] = false;
                    inUseCount--;
                    break;
                }
            }
        }
    }

}

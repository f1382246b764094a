/*
 * Keeps a growable array of reusable Resettable objects, created by reflection from a class name,
 * alongside a parallel inUse flag array and counts of active and peak use. acquire hands out the
 * first free instance, or grows both arrays and returns the first new one. release and releaseAll
 * reset objects and clear flags. All three are synchronized on the pool.
 */
package net.belralia.client;

import net.belralia.shared.ProtocolException;
import net.belralia.shared.Resettable;

public final class ObjectPool {

    private boolean[] inUse;
    private int capacity;
    private int peakCount;
    private int growShift;
    private Resettable[] instances;
    private String className;
    private int activeCount;

    /**
     * Fills every slot at construction. The named class needs an accessible no-argument
     * constructor and must implement Resettable.
     */
    public ObjectPool(int capacity, String className, int growthRatio) {
        super();
        try {
            this.capacity = capacity;
            this.className = className;
            growShift = 2;
            instances = new Resettable[capacity];
            inUse = new boolean[capacity];
            Class type = Class.forName(className);
            for (int i = 0; i < capacity; i++) {
                instances[i] = (Resettable) type.newInstance();
            }
            activeCount = 0;
            peakCount = 0;
        } catch (Exception ex) {
        }
    }

    /**
     * Resets each non-null instance and clears every flag and both counters, the peak included.
     */
    public final synchronized void releaseAll() {
        for (int i = 0; i < capacity; i++) {
            if (instances[i] != null) {
                instances[i].reset();
            }
            inUse[i] = false;
        }
        activeCount = 0;
        peakCount = 0;
    }

    public final synchronized Resettable acquire() {
        Resettable instance;
        try {
            instance = null;
            for (int index = 0; index < capacity; index++) {
                if (!inUse[index]) {
                    instance = instances[index];
                    inUse[index] = true;
                    activeCount++;
                    if (activeCount > peakCount) {
                        peakCount = activeCount;
                    }
                    break;
                }
            }
            if (instance == null) {
                int newCapacity;

                boolean[] tempFlags;
                Resettable[] tempInstances;
                Class type;
                int index;

                // Growth adds a quarter, so a capacity of 8 becomes 10. Below 4 the shift adds
                // nothing, the repeated check falls through to doubling, and 3 becomes 6.
                newCapacity = capacity + (capacity >> growShift);
                if (newCapacity == capacity) {
                    newCapacity = capacity + (capacity >> 2);
                    if (newCapacity == capacity) {
                        newCapacity = 2 * capacity;
                    }
                }

                tempFlags = new boolean[newCapacity];
                System.arraycopy(inUse, 0, tempFlags, 0, capacity);

                tempInstances = new Resettable[newCapacity];
                System.arraycopy(instances, 0, tempInstances, 0, capacity);

                type = Class.forName(className);
                for (index = capacity; index < newCapacity; index++) {
                    tempInstances[index] = (Resettable) type.newInstance();
                }

                inUse = tempFlags;
                instances = tempInstances;

                // The first new slot, at the old capacity, is returned and marked used.
                instance = instances[capacity];
                inUse[capacity] = true;

                activeCount++;

                if (activeCount > peakCount) {
                    peakCount = activeCount;
                }

                // capacity is updated last so the indexes above still refer to the old size.
                capacity = newCapacity;
            }
        } catch (OutOfMemoryError oome) {
            throw oome;
        } catch (ClassNotFoundException cnfe) {

            // acquire declares no checked exceptions, so ProtocolException must be unchecked. Any
            // reflection failure during growth becomes ProtocolException(-25).
            throw new ProtocolException(-25);
        } catch (InstantiationException ie) {

            throw new ProtocolException(-25);
        } catch (IllegalAccessException iae) {

            throw new ProtocolException(-25);
        }
        return instance;
    }

    /**
     * The object is reset and then stored in the first slot flagged in use, and that slot's flag
     * is cleared; this slot need not be the one the object came from. Null is ignored. When no
     * slot is in use the object is reset but not stored.
     */
    public final synchronized void release(Resettable object) {
        if (object != null) {
            object.reset();
            for (int i = 0; i < capacity; i++) {
                if (inUse[i]) {
                    instances[i] = object;
                    inUse[i] = false;
                    activeCount--;
                    break;
                }
            }
        }
    }
}

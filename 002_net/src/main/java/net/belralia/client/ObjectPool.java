/*
 * Keeps Resettable instances created by reflection from a class name, with a parallel inUse flag
 * per slot. acquire takes the first free slot or grows both arrays when every slot is taken, and
 * release and releaseAll reset objects and clear flags. All three methods synchronize on the pool.
 */
package net.belralia.client;

import net.belralia.shared.BitReadException;
import net.belralia.shared.Resettable;

public final class ObjectPool {
	private int capacity;
	private String className;
	private int growthShift;
	private Resettable[] instances;
	private boolean[] inUse;
	/**
	 * activeCount is the number of slots flagged in use; peakCount is the highest it has reached
	 * since construction or the last releaseAll.
	 */
	private int activeCount;
	private int peakCount;

	public ObjectPool(int capacity, String className, int growthShift) {
		try {
			this.capacity = capacity;
			this.className = className;
			this.growthShift = 2;
			this.instances = new Resettable[capacity];
			this.inUse = new boolean[capacity];
			Class cls = Class.forName(className);

			for (int i = 0; i < capacity; ++i) {
				this.instances[i] = (Resettable) cls.newInstance();
			}

			this.activeCount = 0;
			this.peakCount = 0;
		} catch (Exception e) {
			// swallow
		}
	}

	/**
	 * Resets every created instance and frees every slot, keeping the current capacity; peakCount
	 * is zeroed as well.
	 */
	public final synchronized void releaseAll() {
		for (int i = 0; i < this.capacity; ++i) {
			if (this.instances[i] != null) {
				this.instances[i].reset();
			}
			this.inUse[i] = false;
		}

		this.activeCount = 0;
		this.peakCount = 0;
	}

	/**
	 * Reflection failures while creating new instances become BitReadException(-25); an
	 * OutOfMemoryError from the larger arrays is rethrown unchanged.
	 */
	public final synchronized Resettable acquire() throws BitReadException {
		Resettable instance = null;

		try {
			for (int i = 0; i < this.capacity; ++i) {
				if (!this.inUse[i]) {
					instance = this.instances[i];
					this.inUse[i] = true;
					++this.activeCount;
					if (this.activeCount > this.peakCount) {
						this.peakCount = this.activeCount;
					}
					break;
				}
			}

			if (instance == null) {
				// grow by a quarter, or double when that adds nothing
				int candidate = this.capacity + (this.capacity >> this.growthShift);
				if (candidate == this.capacity && (candidate = this.capacity + (this.capacity >> 2)) == this.capacity) {
					candidate = 2 * this.capacity;
				}
				int newCapacity = candidate;
				boolean[] newInUse = new boolean[newCapacity];
				System.arraycopy(this.inUse, 0, newInUse, 0, this.capacity);
				Resettable[] newInstances = new Resettable[newCapacity];
				System.arraycopy(this.instances, 0, newInstances, 0, this.capacity);
				Class cls = Class.forName(this.className);

				for (int i = this.capacity; i < newCapacity; ++i) {
					newInstances[i] = (Resettable) cls.newInstance();
				}

				this.inUse = newInUse;
				this.instances = newInstances;
				// The first new slot sits at the old capacity, so capacity is only updated after
				// this block.
				instance = this.instances[this.capacity];
				this.inUse[this.capacity] = true;
				++this.activeCount;
				if (this.activeCount > this.peakCount) {
					this.peakCount = this.activeCount;
				}

				this.capacity = newCapacity;
			}
		} catch (OutOfMemoryError e) {
			throw e;
		} catch (ClassNotFoundException e) {
			throw new BitReadException(-25);
		} catch (InstantiationException e) {
			throw new BitReadException(-25);
		} catch (IllegalAccessException e) {
			throw new BitReadException(-25);
		}
		return instance;
	}

	/**
	 * Resets obj and stores it in the first slot flagged in use, clearing that flag; a null obj
	 * changes nothing.
	 */
	public final synchronized void release(Resettable obj) {
		if (obj != null) {
			obj.reset();

			for (int i = 0; i < this.capacity; ++i) {
				if (this.inUse[i]) {
					this.instances[i] = obj;
					this.inUse[i] = false;
					--this.activeCount;
					break;
				}
			}
		}
	}
}

/*
 * Keeps a growable array of reusable instances of a class named at construction, created by
 * reflection with its no-argument constructor, alongside a parallel in-use flag for each slot.
 * acquire hands out the first free slot and grows both arrays when none is free, release resets an
 * object and clears a flag, and reset clears every flag and resets every instance. All three lock
 * the pool, and inUseCount and peakCount track current and highest use.
 */
package net.belralia.client;

public final class ObjectPool {
	private boolean[] inUse;
	private int growthShift;
	private int inUseCount;
	private int peakCount;
	private net.belralia.shared.PooledObject[] pool;
	private String className;
	private int size;

	public ObjectPool(int size, String className, int extra) {
		try {
			this.size = size;
			this.className = className;
			growthShift = 2;
			// All size instances are created up front.
			pool = new net.belralia.shared.PooledObject[size];
			inUse = new boolean[size];
			Class type = Class.forName(className);
			
			for (int index = 0; index < size; ++index)
				pool[index] = (net.belralia.shared.PooledObject) type.newInstance();
			
			inUseCount = 0;
			peakCount = 0;
		}
		catch (Exception ex) {
		}
	}

	public final synchronized void reset() {
		for (int index = 0; index < size; ++index) {
			// Slots may be null if construction stopped partway.
			if (pool[index] != null)
				pool[index].reset();

			inUse[index] = false;
		}

		inUseCount = 0;
		peakCount = 0;
	}

	public final synchronized net.belralia.shared.PooledObject acquire() throws net.belralia.shared.ClientException {
		net.belralia.shared.PooledObject instance = null;

		try {
			for (int index = 0; index < size; ++index) {
				if (inUse[index])
					continue;

				instance = pool[index];
				inUse[index] = true;
				++inUseCount;
				if (inUseCount > peakCount)
					peakCount = inUseCount;
				break;
			}

			if (instance == null) {
				// Grow by size >> growthShift, falling back to a quarter and then to doubling for small pools
				int newSize = size + (size >> growthShift);
				// With size 8 the pool grows to 10 and hands out slot 8; with size 3 both shifts
				// give 0, so it doubles to 6.
				if (newSize == size) {
					newSize = size + (size >> 2);
					if (newSize == size)
						newSize = 2 * size;
				}

				boolean[] newInUse = new boolean[newSize];
				System.arraycopy(inUse, 0, newInUse, 0, size);

				net.belralia.shared.PooledObject[] newPool = new net.belralia.shared.PooledObject[newSize];
				System.arraycopy(pool, 0, newPool, 0, size);

				Class type = Class.forName(className);
				for (int index = size; index < newSize; ++index)
					newPool[index] = (net.belralia.shared.PooledObject) type.newInstance();

				inUse = newInUse;
				pool = newPool;
				instance = pool[size];
				inUse[size] = true;
				++inUseCount;
				if (inUseCount > peakCount)
					peakCount = inUseCount;

				// size changes last because it served as the old length for the copies and as the
				// first new slot.
				size = newSize;
			}
		} catch (OutOfMemoryError ex) {
			throw ex;
		} catch (ClassNotFoundException ex) {
			throw new net.belralia.shared.ClientException(-25);
		} catch (InstantiationException ex) {
			throw new net.belralia.shared.ClientException(-25);
		} catch (IllegalAccessException ex) {
			throw new net.belralia.shared.ClientException(-25);
		}

		return instance;
	}

	public final synchronized void release(net.belralia.shared.PooledObject released) {
		if (released != null) {
			released.reset();

			// The object is stored in the first slot marked in use, whichever that is, and that
			// flag is cleared.
			for (int index = 0; index < size; ++index) {
				if (inUse[index]) {
					pool[index] = released;
					inUse[index] = false;
					--inUseCount;
					break;
				}
			}
		}
	}
}

/*
 * Int array whose logical size is separate from its allocated capacity. get and set check indices
 * against size, so positions past size throw ArrayIndexOutOfBoundsException even when they are
 * allocated.
 */
package net.belralia.client.caching;

import net.belralia.shared.Resettable;

public class UberIntArray implements Resettable {
	private int[] values;
	private int capacity;
	private int fillValue;
	public int size;
	
	public UberIntArray() {
		this(200);
	}
	
	public UberIntArray(int maxLength) {
		super();
	
		try {
			this.capacity = maxLength;
			this.values = new int[this.capacity];
			this.size = 0;
			this.fillValue = 0;
		} catch (OutOfMemoryError e) {
			throw e;
		}
	}

	/**
	 * Growing past capacity allocates a new array without copying old values and sets size to the
	 * new length. Otherwise resetTo refills the first newLength slots with fillValue. Example:
	 * with capacity 200, setLength(50) gives size 50 with slots 0-49 set to the constructor's 0.
	 */
	public final void setLength(int newLength) {
		if (newLength > this.capacity) {
			try {
				final int[] newValues = new int[newLength];
				if (this.fillValue != 0) {
					for (int i = 0; i < newLength; i++) {
						newValues[i] = this.fillValue;
					}
				}
				this.capacity = newLength;
				this.values = newValues;
				this.size = this.capacity;
			} catch (OutOfMemoryError e) {
				throw e;
			}
		} else {
			this.resetTo(newLength, true);
		}
	}
	
	/**
	 * Returns the backing array itself, which may be longer than size.
	 */
	public final int[] getValues() {
		return this.values;
	}

	public final int get(int index) {
		int result;
		
		if ((index < 0)
		||  (index >= this.size)) {
			throw new ArrayIndexOutOfBoundsException(); 
		}

		result = this.values[index];
		
		return result;
	}

	public final void set(int index, int value) {
		if ((index < 0)
		||  (index >= this.size)) {
			throw new ArrayIndexOutOfBoundsException(new StringBuffer().append("Invalid index : ").append(index).append(" for max len : ").append(this.size).toString()); 
		}

		this.values[index] = value;
	}

	/**
	 * Sets size to 0 without clearing or freeing the values.
	 */
	public final void reset() {
		this.resetTo(0, false);
	}

	private void resetTo(int newLength, boolean fillNow) {
		
		if (newLength > this.capacity) throw new IllegalArgumentException("Cannot reset to length " + newLength + " absolute capacity is " + this.capacity);
		this.size = newLength;
		
		if (fillNow) {
			for (int i = 0; i < this.size; i++) {
				this.values[i] = this.fillValue;
			}
		}
	}
}

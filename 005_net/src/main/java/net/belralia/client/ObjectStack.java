/*
 * Fixed-capacity stack whose slots are preallocated ValueHolder objects, each carrying an int and
 * an object. top indexes the highest filled slot and size stays equal to top + 1. A push onto a
 * full stack returns false, and a pop from an empty one returns null or -1.
 */
package net.belralia.client;

public class ObjectStack
{
	public static boolean isErrorCode(int code)
	{
		// True only for codes from -298 up to -200 inclusive; -299 is excluded.
		return (code <= -200) && (code > -299);
	}

	public ObjectStack(int capacity)
	{
		if (capacity <= 0)
		{
			throw new IllegalArgumentException("Invalid capacity");
		}
		this.capacity = capacity;
		// Slots are created once here and reused, so pushes never allocate.
		this.slots = new ValueHolder[capacity];
		this.size = 0;
		this.top = -1;
		for (int i = 0; i < capacity; i++)
		{
			this.slots[i] = new ValueHolder();
		}
	}

	public final boolean isFull()
	{
		return this.size == this.capacity;
	}

	public final int getSize()
	{
		return this.size;
	}

	public final int getCapacity()
	{
		return this.capacity;
	}

	public final void clear()
	{
		this.top = -1;
		for (int i = 0; i < this.slots.length; i++)
		{
			ValueHolder vh = this.slots[i];
			vh.reset();
		}
		this.size = 0;
	}

	public final boolean pushInt(int symbol)
	{
		return push(symbol, null);
	}

	public final boolean push(Object value)
	{
		return push(-1, value);
	}

	public final boolean push(int firstVal, Object secondVal)
	{
		boolean pushed = false;
		// Leaves the stack unchanged and returns false when it is full.
		if (this.top < this.capacity - 1)
		{
			ValueHolder vh = this.slots[(++this.top)];
			// The holder's second int is always set to -1 here.
			vh.set(firstVal, -1, secondVal);
			this.size += 1;
			pushed = true;
		}
		return pushed;
	}

	public final Object pop()
	{
		Object value = null;
		if (this.top >= 0)
		{
			ValueHolder vh = this.slots[(this.top--)];
			value = vh.value;
			vh.reset();
			this.size -= 1;
		}
		return value;
	}

	/**
	 * Unlike pop, this leaves the slot's contents in place; the next push into it overwrites them.
	 */
	public final int popInt()
	{
		int value = -1;
		if (this.top >= 0)
		{
			ValueHolder vh = this.slots[(this.top--)];
			value = vh.first;
			this.size -= 1;
		}
		return value;
	}

	public final Object peek()
	{
		Object value = null;
		if (this.top >= 0)
		{
			ValueHolder vh = this.slots[top];
			if (vh != null)
			{
				value = vh.value;
			}
		}
		return value;
	}

	private ObjectStack()
	{
	}

	private ValueHolder[] slots;
	private int capacity;
	private int size;
	private int top;
}

package net.belralia.client;

/**
 * Basic object stack implementation. 
 *
 */
public class ObjectStack {

	// ------------------------------------------------
	// SECTION: Variables
	// ------------------------------------------------
	
	private int capacity;
	private int size;
	private TimedRef[] items;
	private int top;
	
	// ------------------------------------------------
	// SECTION: Constructors
	// ------------------------------------------------
	
	public ObjectStack(int maxSize)
	{
		capacity = maxSize;
		// Entries are preallocated and reused, so push never allocates.
		items = new TimedRef[maxSize];
		size = 0;
		top = -1;
		// We need this to reuse the objects
		for(int loopA = 0; loopA < maxSize; loopA++)
		{
			items[loopA] = new TimedRef();
		}
	}

	private ObjectStack() {}

	// ------------------------------------------------
	// SECTION: Accessors
	// ------------------------------------------------
	
	public final boolean isFull()
	{
		boolean aResult = false;
		
		if(size == capacity) aResult = true;
		
		return aResult;
	}
	
	public final int getSize()
	{
		return size;
	}
	
	public final int getCapacity()
	{
		return capacity;
	}
	
	// ------------------------------------------------
	// SECTION: Class methods
	// ------------------------------------------------
	
	public static boolean isCodeInRange(int aCode)
	{
		boolean aResult = false;
		
		// True for -298 through -200. -299 itself is excluded.
		if(aCode <= -200 && aCode > -299) aResult = true;
		
		return aResult;
	}
	
	// ------------------------------------------------
	// SECTION: Public methods
	// ------------------------------------------------
	
	/**
	 * Resets the stack and all of its entries.
	 */	
	public final void clear()
	{
		top = -1;
		
		for(int loopA = 0; loopA < items.length; loopA++)
		{
			TimedRef aTref = items[loopA];
			aTref.reset();
		}
		
		size = 0;
	}
	
	/**
	 * Fast push operation without returning the object.
	 */
	public final boolean push(int aCode)
	{
		return pushWithValue(aCode, null);
	}	

	/**
	 * Fast push operation without returning the object.
	 * 
	 * @param aValue Optional value to add to the timed reference
	 */
	public final boolean pushWithValue(int aCode, Object aValue)
	{
		boolean aResult = false;
		
		// When full, nothing is stored and false is returned.
		if(top < (capacity -1))
		{
			top++;
			TimedRef aTRef = items[top];
			// The second field is always stored as -1.
			aTRef.store(aCode, -1, aValue);
			size++;
			aResult = true;
		}
		
		
		return aResult;
	}
	
	/**
	 * Pops the next object from the stack.
	 */	
	public final Object popObject()
	{
		Object aResult = null;
		
		if(top >= 0)
		{
			TimedRef aTRef = items[top];
			top--;
			aResult = aTRef.value;
			aTRef.reset();
			size--;
		}
		
		return aResult;
	}	

	/**
	 * Pops the next entry from the stack and returns its code.
	 */	
	public final int popInt()
	{
		// -1 on an empty stack, which cannot be told apart from a pushed code of -1.
		int aResult = -1;
		
		if(top >= 0)
		{
			// Unlike popObject, the entry is not reset, so its value stays referenced until it is
			// overwritten or clear runs.
			TimedRef aTRef = items[top];
			top--;
			aResult = aTRef.major;
			size--;
		}
		
		return aResult;
	}

	/**
	 * Peeks the next one on the actual stack, without extracting.
	 * 
	 * @return Object (Depending on what was stored)
	 */	
	public final Object peekObject()
	{
		Object aResult = null;
		TimedRef aTRef = null;
		
		if(top >= 0)
		{
			aTRef = items[top];
			if( aTRef != null) aResult = aTRef.value;
		}
		
		return aResult;
	}

}

package net.belralia.client;

import java.util.Calendar;
import java.util.Date;

import net.belralia.shared.BufferException;

/**
 * A fixed-capacity stack of pooled nodes, each holding an int and an object.
 * Also provides static date and time helpers.
 */
public class ObjectPool {
    
    /** the maximum size */
    private int capacity;
    
    /** the current size */
    private int size;
    
    /** the nodes in the pool */
    private IndexNode[] items;
    
    /** index of the top used {@link IndexNode} */
    private int top;

    /**
     * Constructor requiring a capacity
     *
     * @param capacity
     */
    public ObjectPool(final int capacity) {
        super();
        // Capacity must be positive. All nodes are created up front, so push never allocates.
        if (capacity > 0) {
	        this.capacity = capacity;
	        this.items = new IndexNode[capacity];
	        this.size = 0;
	        // top -1 means empty, and size always equals top + 1.
	        this.top = -1;

	        for (int i = 0; i < capacity; i++) {
	        	this.items[i] = new IndexNode();
	        }
        } else {
        	throw new IllegalArgumentException("Invalid capacity");
        }
    }

    /**
     * Checks if this is full.
     *
     * @return true if the pool is full
     */
    public final boolean isFull() {
        return this.size == this.capacity;
    }

	/**
	 * Returns the size.
	 *
	 * @return int
	 */
	public final int getSize() {
		return this.size;
	}

	/**
	 * Returns the capacity.
	 *
	 * @return int
	 */
	public final int getCapacity() {
		return this.capacity;
	}		

	/**
     * Clears the object pool and any items contained within
     * it.
     *
     * @see IndexNode#reset()
     */
    public final void clear() {
    	// All nodes are reset, not only the ones in use.
    	this.top = -1;
    	for (int i = 0; i < this.items.length; i++) {
    		IndexNode node = this.items[i];
    		node.reset();
    	}
    	this.size = 0;
    }

    /**
     * Push the int onto the stack.  Object value is set to null.
     * 
     * @param value the integer value
     * @return false if there isn't room
     */
    public final boolean pushInt(final int value) {
        return push(value, null);
    }
    
    /**
     * Push the specified object.  Integer value is set to -1.
     * 
     * @param obj the object
     * @return false if there isn't room
     */
    public final boolean pushObject(final Object obj) {
        return push(-1, obj);
    }

    /**
     * Push the value and object onto the stack.  
     *
     * @param value the integer value
     * @param obj the object
     * @return false if there isn't room
     */
    public final boolean push(final int value, final Object obj) {
    	boolean result = false;

    	// check if there is a free node
        if (this.top < this.capacity - 1) {
        	IndexNode node = this.items[++this.top];
        	node.set(value, -1, obj);
        	this.size++;
        	result = true;
        }

        return result;
    }

    /**
     * Pop the object from the stack. Clears references to object.
     *
     * @return Object
     */
    public final Object popObject() {
    	// Returns null when empty, which looks the same as a node pushed with pushInt.
    	Object result = null;
        if (this.top >= 0) {
        	IndexNode node = this.items[this.top--];
        	result = node.item;
        	// The node is reset, so the pool no longer holds the popped object.
        	node.reset();
        	this.size--;
        }
        return result;
    }
    
    /**
     * Pop the int from the stack.
     *
     * @return int
     */
    public final int popInt() {
        // Returns -1 when empty, which looks the same as a node pushed with pushObject.
        int result = -1;
        if (this.top >= 0) {
        	// Unlike popObject, the node is not reset, so its object stays referenced until
        	// overwritten or cleared.
        	IndexNode node = this.items[this.top--];
        	result = node.value;
        	this.size--;
        }
        return result;
    }
    
    /**
     * Peeks at the object from the stack.  It peeks with out removing it from
     * internal storage.
     *
     * @return Object
     */
    public final Object peekObject() {
    	Object result = null;
        if (this.top >= 0) {
        	IndexNode node = this.items[this.top];
        	if (node != null) {
	        	result = node.item;
        	}
        }
        return result;
    }

	/**
	 * Hidden constructor
	 */
    private ObjectPool() {
    }
    

    // Date and time helpers
    
    /** 
     * Determines if this is a date/time type
     * 
     * @param type the type to check
     * @return boolean
     */
    public static boolean isDateType(final int type) {
    	boolean result = false;
    	switch(type) {
    	// Only type codes 6, 7 and 8 count as date or time.
    	case 6:
    	case 7:
    	case 8:
    		result = true;
    	}
    	return result;
    }

    /**
     * Formats a date and time as yyyy-mm-dd hh:mm:ss eg. 2005-08-07 17:38:25
     * 
     * @param date
     * @return String
     * @throws BufferException 
     */
    public static String formatDateTime(final Date date) throws BufferException {
    	if (date == null) {
    		// The error codes -32 (date-time), -33 (date) and -34 (time) are shared with the
    		// parsers below.
    		throw new BufferException(-32);
    	}
    	
    	// Calendar.getInstance uses the default time zone, so the text shows device-local time.
    	Calendar c = Calendar.getInstance();
        c.setTime(date);
        
        StringBuffer buffer = new StringBuffer();
        buffer.append(formatDatePart(c));
        buffer.append(' ');
        buffer.append(formatTimeOfDay(c));
        
        return buffer.toString();
    }
    
    /**
     * Formats a date according to yyyy-mm-dd eg. 2004-12-31
     * 
     * @param date the date to format
     * @return String
     * @throws BufferException 
     */
    public static String formatDate(final Date date) throws BufferException {
    	if (date == null) {
    		throw new BufferException(-33);
    	}
    	
    	Calendar c = Calendar.getInstance();
        c.setTime(date);
        
        return formatDatePart(c);
    }

    /**
     * Formats a time according to hh:mm:ss eg. 23:59:00 (hour is in 24 hour format)
     * 
     * @param date the date to format
     * @return String
     * @throws BufferException 
     */
    public static String formatTime(Date date) throws BufferException {
    	if (date == null) {
    		throw new BufferException(-34);
    	}
    	
    	Calendar c = Calendar.getInstance();
        c.setTime(date);
        
        return formatTimeOfDay(c);
    }
    
    /**
     * Parses a string of the form yyyy-mm-dd hh:mm:ss into a date.
     * 
     * @param str the string to parse
     * @return the date
     * @throws BufferException 
     */
    public static Date parseDateTime(final String str) throws BufferException {
    	Date result = null;
    	
    	// Exactly 19 characters are required, split at the first space into a 10-character date
    	// and an 8-character time.
    	if (str != null && str.length() == 19) {
    		int spaceAt = str.indexOf(' ');
    		String dateStr = str.substring(0, spaceAt);
    		String timeStr = str.substring(spaceAt + 1);
    		
    		int[] date = new int[3];
    		parseDateParts(dateStr, date);

    		int[] time = new int[3];
    		parseTimeParts(timeStr, time);
    		
    		// A new Calendar starts at the current moment, so fields not set here, such as
    		// milliseconds, keep their current values.
    		Calendar c = Calendar.getInstance();
    		c.set(Calendar.YEAR, date[0]);
    		// Calendar months are zero-based, so "2004-12-31" sets MONTH to 11.
    		c.set(Calendar.MONTH, date[1] - 1);
    		c.set(Calendar.DATE, date[2]);
    		c.set(Calendar.HOUR_OF_DAY, time[0]);
    		c.set(Calendar.MINUTE, time[1]);
    		c.set(Calendar.SECOND, time[2]);
    		
    		result = c.getTime();
    	} else {
    		throw new BufferException(-32);
    	}
    	return result;
	}

    /**
     * Parses a string of the form yyyy-mm-dd into a date.
     * 
     * @param str the string to parse
     * @return the date
     * @throws BufferException 
     */
	public static Date parseDate(final String str) throws BufferException {
		int[] date = new int[3];
		parseDateParts(str, date);
		
		// Only the date is set, so the result carries the current time of day.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, date[0]);
		c.set(Calendar.MONTH, date[1] - 1);
		c.set(Calendar.DATE, date[2]);

		return c.getTime();
	}

    /**
     * Parses a string of the form hh:mm:ss into a date.
     * 
     * @param str the string to parse
     * @return the date
     * @throws BufferException 
     */
	public static Date parseTime(final String str) throws BufferException {
		int[] time = new int[3];
		parseTimeParts(str, time);
		
		// Only the time is set, so the result carries today's date.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, time[0]);
		c.set(Calendar.MINUTE, time[1]);
		c.set(Calendar.SECOND, time[2]);

		return c.getTime();
	}
	
	/**
     * Parses a date of the form yyyy-mm-dd.
     * 
     * @param str the string to parse
     * @param date receives year, month and day
     * @throws BufferException if the string is not a valid date
     */
    private static void parseDateParts(final String str, final int[] date) throws BufferException {
		boolean badDate = false;
		
		// Only the length and the dashes are checked. A non-digit part makes parseInt throw
		// NumberFormatException instead of BufferException.
		if (str == null || str.length() != 10) {
			badDate = true;
		} else {
			int firstAt = str.indexOf('-');
			int lastAt = str.lastIndexOf('-');

			// Needs at least two dashes. The month is the text between the first and last dash.
			if (firstAt == -1 || lastAt == -1 || firstAt == lastAt) {
				badDate = true;
			} else {
				int year = Integer.parseInt(str.substring(0, firstAt));
		        if (year < 0 || year > 9999) {
		            badDate = true;
		        } else {
		        	int month = Integer.parseInt(str.substring(firstAt + 1, lastAt));
			        if (month <= 0 || month > 12) {
			            badDate = true;
			        } else {
				        int day = Integer.parseInt(str.substring(lastAt + 1));
				        
				        int maxDay = 31;
				        switch (month) {
	                    // thirty days in September, April, June, and November
				        case  4: case  6: case  9: case 11:
				        	maxDay = 30;
				        	break;
	                    // leap year
				        case  2:
				        	// Gregorian rule: 2000 is a leap year and 1900 is not.
				        	if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
				        		maxDay = 29;
				        	} else {
				        		maxDay = 28;
				        	}
				        	break;
				        }
				        
			            if (day < 0 || day > maxDay) {
			                badDate = true;
			            } else {
				            date[0] = year;
				            date[1] = month;
				            date[2] = day;
			            }
			        }
		        }
			}
		}
		
		if (badDate) {
            throw new BufferException(-33);
        }
    }
    
	/**
     * Parses a time of the form hh:mm:ss.
     * 
     * @param str the string to parse
     * @param time receives hour, minute and second
     * @throws BufferException if the string is not a valid time
     */
    private static void parseTimeParts(final String str, final int[] time) throws BufferException {
		boolean badTime = false;
		
		if (str == null || str.length() != 8) {
			badTime = true;
		} else {
	        int firstAt = str.indexOf(':');
	        int lastAt = str.lastIndexOf(':');
	        
	        if (firstAt == -1 || lastAt == -1 || firstAt == lastAt) {
	            badTime = true;
	        } else {
	            // The hour uses the 24-hour range 0 to 23.
	            int hour = Integer.parseInt(str.substring(0, firstAt));
	            if (hour < 0 || hour > 23) {
		            badTime = true;
	            } else {
		            int minute = Integer.parseInt(str.substring(firstAt + 1, lastAt));
		            if (minute < 0 || minute > 59) {
			            badTime = true;
		            } else {
			            int second = Integer.parseInt(str.substring(lastAt + 1));
			            if (second < 0 || second > 59) {
				            badTime = true;
			            } else {
				            time[0] = hour;
				            time[1] = minute;
				            time[2] = second;
			            }
		            }
	            }
	        }
		}
		
		if (badTime) {
            throw new BufferException(-34);
        }
    }

	/**
	 * Formats a time
	 * 
	 * @param c
	 * @return String
	 */
	private static String formatTimeOfDay(final Calendar c) {
	        StringBuffer buffer = new StringBuffer();
	        int time;
	        
	        time = c.get(Calendar.HOUR_OF_DAY);
	        // Each part is padded to two digits, so 9:05:07 becomes "09:05:07".
	        if (time < 10) {
	        	buffer.append('0').append(time);
	        } else {
	        	buffer.append(time);
	        }
	        
	        buffer.append(':');
	        
	        time = c.get(Calendar.MINUTE);
	        if (time < 10) {
	        	buffer.append('0').append(time);
	        } else {
	        	buffer.append(time);
	        }
	        
	        buffer.append(':');
	        
	        time = c.get(Calendar.SECOND);
	        if (time < 10) {
	        	buffer.append('0').append(time);
	        } else {
	        	buffer.append(time);
	        }
	        
	        return buffer.toString();
	}

	/**
	 * Formats a date part
	 * 
	 * @param c the calendar
	 * @return the string representation of the date
	 */
	private static String formatDatePart(final Calendar c) {
	        StringBuffer buffer = new StringBuffer();
	        // The year is not padded. Only years 1000 to 9999 give the 10-character form that
	        // parseDate accepts.
	        buffer.append(c.get(Calendar.YEAR)).append('-');

        	// Converts the zero-based Calendar month back to 1 to 12.
        	int month = c.get(Calendar.MONTH) + 1;
	        if (month < 10) {
	        	buffer.append('0').append(month);
	        } else {
	        	buffer.append(month);
	        }
	        
	        buffer.append('-');
	        
	        int day = c.get(Calendar.DAY_OF_MONTH);
	        if (day < 10) {
	        	buffer.append('0').append(day);
	        } else {
	        	buffer.append(day);
	        }
	        
	        return buffer.toString();
	}
}

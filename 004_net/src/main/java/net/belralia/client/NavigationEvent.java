package net.belralia.client;

import net.belralia.shared.Resettable;

/**
 * Navigation events encapsulate navigation and control 
 * events generated through a user's interaction with the 
 * application.
 */
public class NavigationEvent implements Resettable {

	/**
	 * A flag event where the specified flag has changed
	 */
	private static final int RESULT_FLAG = 1;
	
	/**
	 * A submit event
	 */
	private static final int RESULT_SUBMIT = 2;
	
	/**
	 * A value changed event
	 */
	private static final int RESULT_VALUE = 3;

	/**
	 * type 0 is no event; the RESULT_ constants give the other kinds.
	 */
	private int type; // type of event
	private boolean flag; // the selected flag
	private int target; // the target index
	private int value; // value, for an item where a value has changed this is the new state
	private boolean confirmed; // confirmed or cancelled
	private byte[] data; // data, for example field types for a dispatch event
	private String[] strings; // strings, usually form data when dispatching events
	
	/**
	 * Constructor - resets internal state
	 */
	public NavigationEvent() {
		// Starting from reset makes a new event match a pooled one, with target and value at -1.
		reset();
	}
	
	/**
	 * Get target - the index that received the event.
	 * 
	 * @return int the target that received the event
	 */
	public final int getTarget() {
		return this.target;
	}
	
	/**
	 * Get the flag value.
	 * 
	 * @return boolean the selected state of the flag
	 */
	public final boolean getFlag() {
		return this.flag;
	}
	
	/**
	 * Get index - the index that received the event.
	 * 
	 * @return int the index that received the event
	 */
	public final int getIndex() {
		// This is the same field as getTarget.
		return this.target;
	}
	
	/**
	 * Get value - for item value events this is the new value setting
	 * 
	 * @return int the value
	 */
	public final int getValue() {
		return this.value;
	}
	
	/**
	 * Get confirmed
	 * 
	 * @return boolean is confirmed or cancelled
	 */
	public final boolean isConfirmed() {
		return this.confirmed;
	}
	
	/**
	 * Get data
	 * 
	 * @return byte[] the data
	 */
	public final byte[] getData() {
		return this.data;
	}
	
	/**
	 * Get strings
	 * 
	 * @return String[] the string array
	 */
	public final String[] getStrings() {
		return this.strings;
	}
	
	/**
	 * Determines if the event is a value changed event
	 * 
	 * @return boolean
	 */
	public final boolean isValueChanged() {
		return this.type == RESULT_VALUE;
	}
	
	/**
	 * Determines if the event is a submit
	 * 
	 * @return boolean
	 */
	public final boolean isSubmit() {
		return this.type == RESULT_SUBMIT;
	}
	
	/**
	 * Resets the event for pooling
	 */
	public final void resetEvent() {
		reset();
	}
	
	/**
	 * Sets the event as a flag
	 * 
	 * @param target the flag offset
	 * @param flag the selected state of the flag
	 */
	public final void setFlag(final int target, final boolean flag) {
		// Every setter starts with reset, so fields from an earlier event kind, such as submit
		// strings, do not carry over.
		reset();
		this.type = RESULT_FLAG;
		this.target = target;
		this.flag = flag;
	}
	
	/**
	 * Sets the event as a value changed
	 * 
	 * @param target offset
	 * @param value the new value
	 */
	public final void setValue(final int target, final int value) {
		reset();
		this.type = RESULT_VALUE;
		this.target = target;
		this.value = value;
	}
	
	/**
	 * Sets the event as a submit event
	 * 
	 * @param target target
	 * @param confirmed confirmed or cancelled
	 * @param data data
	 * @param strings strings
	 */
	public final void setSubmit(final int target, final boolean confirmed, final byte[] data, final String[] strings) {
		reset();
		this.type = RESULT_SUBMIT;
		this.target = target;
		this.confirmed = confirmed;
		// The arrays are stored as given, not copied, so later changes by the caller show through.
		this.data = data;
		this.strings = strings;
	}
	
	/**
	 * reset implementation
	 */
	public final void reset() {
		this.type = 0;
		this.target = -1;
		this.value = -1;
		this.confirmed = false;
		this.data = null;
		this.strings = null;
		this.flag = false;
	}
}

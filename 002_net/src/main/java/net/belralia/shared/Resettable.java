package net.belralia.shared;

/**
 * An object that can be reset or re-initialized
 */
public interface Resettable {

	/**
	 * Called to reset or re-initialize the state of the object
	 */
	void reset();

}

/*
 * Holds two int keys and a value in public fields; -1 keys with a null value mark the empty state.
 */
package net.belralia.client;

import net.belralia.shared.Region;

public final class TimedRef implements Region {

	public int major;
	public int minor;
	public Object value;

	public TimedRef() {
		reset();
	}


	public final void store(final int major, final int minor, final Object value) {
		this.major = major;
		this.minor = minor;
		this.value = value;

		System.currentTimeMillis();
	}


	/**
	 * The constructor calls this too, so new and cleared instances look the same.
	 */
	public final void reset() {
		major = -1;
		minor = -1;
		value = null;
	}
}

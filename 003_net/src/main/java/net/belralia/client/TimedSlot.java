/*
 * Pooled holder of a tag, an index and a payload; reset, which the constructor also runs, puts
 * them back to -1, -1 and null.
 */
package net.belralia.client;

import net.belralia.shared.Poolable;

public final class TimedSlot implements Poolable {
	public int tag;
	public int index;
	public Object payload;

	public TimedSlot() {
		reset();
	}

	public final void assign(int id, int oper, Object data) {
		this.tag = id;
		this.index = oper;
		this.payload = data;
		System.currentTimeMillis();
	}

	public final void reset() {
		this.tag = -1;
		this.index = -1;
		this.payload = null;
	}
}

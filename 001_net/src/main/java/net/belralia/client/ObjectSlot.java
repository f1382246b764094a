/*
 * Holds a value with its row and column, where -1, -1 and null mean the slot is empty.
 */
package net.belralia.client;

import net.belralia.shared.Parsable;

public final class ObjectSlot implements Parsable {

	public int rowIndex;
	public int colIndex;
	public Object value;

	public ObjectSlot() {
		clear();
	}

	public final void set(int row, int col, Object val) {
		rowIndex = row;
		colIndex = col;
		value = val;
	}

	public final void clear() {
		rowIndex = -1;
		colIndex = -1;
		value = null;
	}

}

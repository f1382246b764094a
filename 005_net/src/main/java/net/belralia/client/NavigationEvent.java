/*
 * Pooled request record holding one of several argument shapes, chosen by type: 1 from setFlagged,
 * 2 from setData, 3 from setPair, 4 from setStrings, and 0 after reset. Each setter resets first,
 * so values from an earlier use do not carry into the new one. The isType methods let a consumer
 * tell which shape it holds.
 */
package net.belralia.client;

import net.belralia.shared.Resettable;

public class NavigationEvent implements Resettable {
	private int type;
	private boolean flag;
	private int primary;
	private int secondary;
	private int tertiary;
	private boolean flagTwo;
	private byte[] data;
	private String[] strings;
	private int extra;

	public NavigationEvent() {
		this.reset();
	}

	public final int getPrimary() {
		return this.primary;
	}

	public final boolean isFlag() {
		return this.flag;
	}

	public final int getSecondary() {
		return this.primary;
	}

	public final int getTertiary() {
		return this.secondary;
	}

	public final int getExtra() {
		return this.tertiary;
	}

	public final boolean isFlagTwo() {
		return this.flagTwo;
	}

	public final byte[] getData() {
		return this.data;
	}

	public final String[] getStrings() {
		return this.strings;
	}

	public final int getIndex() {
		return this.extra;
	}

	public final boolean isType3() {
		if (this.type == 3) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isType2() {
		if (this.type == 2) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isType4() {
		if (this.type == 4) {
			return true;
		} else {
			return false;
		}
	}

	public final void clear() {
		this.reset();
	}

	public final void setFlagged(int primary, boolean flag, int tertiary) {
		this.reset();
		this.type = 1;
		this.primary = primary;
		this.flag = flag;
		this.tertiary = tertiary;
	}

	public final void setPair(int primary, int secondary) {
		this.reset();
		this.type = 3;
		this.primary = primary;
		this.secondary = secondary;
		this.tertiary = 0;
	}

	public final void setData(int primary, boolean flagTwo, byte[] data, String[] strings) {
		this.reset();
		this.type = 2;
		this.primary = primary;
		this.flagTwo = flagTwo;
		// Both arrays are stored by reference, not copied.
		this.data = data;
		this.strings = strings;
	}

	public final void setStrings(int primary, int extra, String first, String second) {
		this.reset();
		this.type = 4;
		this.primary = primary;
		this.extra = extra;
		// The two strings are wrapped in a new two-element array, which getStrings returns.
		this.strings = new String[]{first, second};
	}

	@Override
	public final void reset() {
		// Identifiers return to -1 rather than 0, and the references to data and strings are
		// dropped.
		this.type = 0;
		this.primary = -1;
		this.secondary = -1;
		this.extra = -1;
		this.flagTwo = false;
		this.data = null;
		this.strings = null;
		this.flag = false;
	}
}

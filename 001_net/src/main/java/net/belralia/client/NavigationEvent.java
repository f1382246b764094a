/*
 * One reusable event object holds one of four variants chosen by kind: 1 flag, 2 payload, 3 range
 * and 4 strings, with 0 meaning cleared. Each setter clears the object first so fields from the
 * previous variant do not linger. getKey returns value, which holds the item, the index or the
 * lower range bound.
 */
package net.belralia.client;

import net.belralia.shared.Parsable;

public class NavigationEvent implements Parsable {
	
	private int kind;
    private int value;
    private boolean flag;
    private int param;
    private int sub;
    private int count;
    private boolean enabled;
    private byte[] payload;
    private String[] strings;
    
    public NavigationEvent() {
    	clear();
    }

    public final int getKey() {
	    return value;
	}

	public final boolean isFlag() {
	    return flag;
	}

	public final int getValue() {
	    return value;
	}

	public final int getSub() {
	    return sub;
	}

	public final int getParam() {
	    return param;
	}

	public final boolean isEnabled() {
	    return enabled;
	}

	public final byte[] getPayload() {
	    return payload;
	}

	public final String[] getStrings() {
	    return strings;
	}

	public final int getCount() {
	    return count;
	}

	public final boolean isRange() {
	    return kind == 3;
	}

	public final boolean isStrings() {
	    return kind == 4;
	}

	public final boolean isPayload() {
	    return kind == 2;
	}

	public final void reset() {
	    clear();
	}

	public final void setFlagEvent(int value, boolean flag, int param) {
	    clear();
	    kind = 1;
	    this.value = value;
	    this.flag = flag;
	    this.param = param;
	}

	public final void setRangeEvent(int minIndex, int maxIndex) {
	    clear();
	    kind = 3;
	    value = minIndex;
	    sub = maxIndex;
	    param = 0;
	}

	/**
	 * Keeps the caller's arrays by reference, so later changes to them show through the getters.
	 */
	public final void setPayloadEvent(int itemId, boolean success, byte[] payload, String[] args) {
	    clear();
	    kind = 2;
	    value = itemId;
	    enabled = success;
	    this.payload = payload;
	    strings = args;
	}

	public final void setStringEvent(int index, int size, String title, String body) {
	    clear();
	    kind = 4;
	    value = index;
	    count = size;
	    strings = new String[] { title, body };
	}

	/**
	 * param is left as it was, which is why setRangeEvent zeroes it itself; value, sub and count
	 * use -1 to mean unset.
	 */
	public final void clear() {
	    kind = 0;
	    value = -1;
	    sub = -1;
	    count = -1;
	    enabled = false;
	    payload = null;
	    strings = null;
	    flag = false;
	}
}

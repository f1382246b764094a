/*
 * Reusable holder of an id, a tag and a value; reset marks it empty with -1, -1 and null, the
 * state a new slot starts in.
 */
package net.belralia.client;

import net.belralia.shared.Resettable;

public final class Slot implements Resettable {
    public int id;
    public int tag;
    public Object value;

    public Slot() {
        this.reset();
    }

    public final void set(int id, int tag, Object value) {
        this.id = id;
        this.tag = tag;
        this.value = value;
        System.currentTimeMillis();
    }

    public final void reset() {
        this.id = -1;
        this.tag = -1;
        this.value = null;
    }
}

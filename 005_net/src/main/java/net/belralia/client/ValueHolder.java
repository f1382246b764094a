/*
 * A reusable holder whose set overwrites all three values at once.
 */
package net.belralia.client;

import net.belralia.shared.Resettable;

// Holds two ints and an object; reset() clears them
public final class ValueHolder
  implements Resettable {

  public Object value;

  public int first;

  public int second;

  public ValueHolder() {
    reset();
  }

  public final void set(int first, int second, Object value) {
    this.first = first;
    this.second = second;
    this.value = value;
  }

  public final void reset() {
    // -1 in both ints marks an empty holder, and the constructor starts in this state.
    first = -1;
    second = -1;
    value = null;
  }
}

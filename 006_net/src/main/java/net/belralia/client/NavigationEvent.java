/*
 * A reusable event record that holds one of four kinds: navigation, data, selection or text. Each
 * setter resets every field first, so values from a previous kind never carry into the new one,
 * and unset numbers read as -1. A single code field backs both getCode and getNumber. strings
 * holds either the data strings or the two text values.
 */
package net.belralia.client;

import net.belralia.shared.ResettableData;

public class NavigationEvent implements ResettableData {

  // Event kind: 0 none, 1 navigation, 2 data, 3 selection, 4 text
  private int type;
  
  /**
   * Set only by setNavigation; setData stores its flag in flag2 instead.
   */
  private boolean flag;
  
  private int code;
  private int value;
  
  private boolean flag2;
  private byte[] data;
  private String[] strings;
  /**
   * value2 is set only by setText, and value only by setSelection.
   */
  private int value2;
  
  
  public NavigationEvent() {
    reset();
  }
  
  
  public final int getCode() {
    return code;
  }
  public final boolean isFlagged() {
    return flag;
  }
  
  public final int getNumber() {
    return code;
  }
  
  public final int getValue() {
    return value;
  }
  
  public final boolean isFlag2() {
    return flag2;
  }
  public final byte[] getData() {
    return data;
  }
  public final String[] getStrings() {
    return strings;
  }
  public final int getValue2() {
    return value2;
  }

  
  /**
   * A navigation event and a cleared one both make all three of these predicates false.
   */
  public final boolean isSelection() {
    if (type == 3) {
      return true;
    }
    return false;
  }
  
  public final boolean isData() {
    if (type == 2) {
      return true;
    }
    return false;
  }
  
  public final boolean isText() {
    if (type == 4) {
      return true;
    }
    return false;
  }
  
  public final void clear() {
    reset();
  }
  
  public final void setNavigation(int code, boolean flag) {
    reset();
    type = 1;
    this.code = code;
    this.flag = flag;
  }
  public final void setSelection(int code, int value) {
    reset();
    type = 3;
    this.code = code;
    this.value = value;
  }
  public final void setData(int number, boolean flag, byte[] data, String[] strings) {
    reset();
    type = 2;
    this.code = number;
    this.flag2 = flag;
    this.data = data;
    this.strings = strings;
  }
  public final void setText(int code, int value, String text1, String text2) {
    reset();
    type = 4;
    this.code = code;
    this.value2 = value;
    // setText wraps its two strings in a new two-element array, which getStrings returns.
    this.strings = new String[]{text1,text2};
  }
  
  
  // ResettableData
  
  public final void reset() {
    // code, value and value2 reset to -1, so an unset number can be told apart from 0.
    type = 0;
    code = -1;
    value = -1;
    value2 = -1;
    flag2 = false;
    data = null;
    strings = null;
    flag = false;
  }
}

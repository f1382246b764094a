/*
 * Mutable holder for a font, bounds, position, line height, margin and labels.
 */
package app.ui;

import javax.microedition.lcdui.Font;

final class Layout {
  public Font font;
  public int height;
  public int width;
  public int x;
  public int y;
  public int lineHeight;

  public int margin;
  public String[] labels;

  Layout() {}
}

/*
 * Mutable holder of public fields (a font, sizes, an options array, counts) with no logic; every
 * field starts at Java's default value.
 */
package app.ui;

import javax.microedition.lcdui.Font;

final class ItemStyle {
    public int alignment;
    public Font font;
    public int columnWidth;
    public int rowHeight;
    public String[] options;
    public int count;
    public int padding;
    public int maxLength;

    ItemStyle() {
    }
}

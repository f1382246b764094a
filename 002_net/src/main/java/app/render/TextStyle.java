/*
 * Plain holder of mutable public fields for a label list's layout, selection and font; it has no
 * behaviour.
 */
package app.render;

import javax.microedition.lcdui.Font;

final class TextStyle {
    public String[] labels;
    public int padding;
    public int count;
    public int selected;
    public int scrollPos;
    public int spacing;
    public int lineHeight;
    public Font font;

    TextStyle() {
    }
}

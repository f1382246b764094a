/*
 * Wraps an lcdui Font so the pixel width of a string can be measured through stringWidth.
 */
package net.belralia.client;

import javax.microedition.lcdui.Font;

public class TextMeasurer {
    private Font font;

    public int stringWidth(String txt) {
        return font.stringWidth(txt);
    }

    public TextMeasurer(Font font) {
        this.font = font;
    }
}

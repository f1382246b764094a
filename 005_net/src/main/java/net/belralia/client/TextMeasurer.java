/*
 * Measures the pixel width of strings in the one Font given to the constructor.
 */
package net.belralia.client;

import javax.microedition.lcdui.Font;

public class TextMeasurer {

    private Font font;

    public int measureWidth(String text) {
        return font.stringWidth(text);
    }

    public TextMeasurer(Font font) {
        this.font = font;
    }
}

package app.ui;

import javax.microedition.lcdui.Font;

/**
 * A cached text block for optimized rendering.
 *
 * <p>Stores the wrapped lines, font, colour and measured dimensions
 * of a decoded text payload.</p>
 */
class TextBlock
{
    /**
     * The key of the cached packet.
     */
    public int key;

    /**
     * The font used for the text.
     */
    public Font font;

    /**
     * The height of each line.
     */
    public int lineHeight;

    /**
     * The colour of the text.
     */
    public int color;

    /**
     * The lines of text.
     */
    public String[] lines;

    /**
     * The gap between lines.
     */
    public int lineGap;

    /**
     * The maximum width for wrapping.
     */
    public int maxWidth;

    /**
     * The height of the text block.
     */
    public int height;
}

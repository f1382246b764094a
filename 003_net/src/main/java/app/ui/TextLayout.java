package app.ui;

import javax.microedition.lcdui.Font;

// cached layout of a wrapped block of text
class TextLayout {
	// id of the source text
	public int key;
	
	// wrapped lines of text
	public String[] lines;
	
	// sizing (metrics) information
	public Font font;
	public int lineHeight;
	public int lineSpacing;
	public int wrapWidth;
	/**
	 * totalHeight is the line count times lineHeight plus lineSpacing between lines.
	 */
	public int totalHeight;
	
	// primary (foreground) colour for this text
	public int color;
}

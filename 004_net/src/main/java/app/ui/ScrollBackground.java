package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.belralia.client.ScrollBar;
import net.belralia.client.ScrollableItem;
import net.belralia.platform.javame.ImageAssets;

/**
 * Builds a background image from a top, a repeated tile and a bottom image
 * and scrolls it.
 */
public final class ScrollBackground extends ScrollableItem {
	
	/** the image to use as the top */
	private Image topImage;
	
	/** the image to use as the tile */
	private Image tileImage;
	
	/** the image to use as the bottom */
	private Image bottomImage;
	
	/** the image (buffer) to use to implement scrolling */
	private Image buffer;

	/**
	 * Constructor
	 */
	public ScrollBackground() {
		super();
		// The three images are fetched once. buildImage uses their sizes without null checks.
		this.topImage = ImageAssets.getTopImage();
		this.tileImage = ImageAssets.getTileImage();
		this.bottomImage = ImageAssets.getBottomImage();
	}

	/**
	 * set this to null to force a rebuild on the next redraw
	 */
	public final void clearBuffer() {
		// Resets the scroll state and drops the buffer, so the next buildImage rebuilds it.
		reset();
		this.buffer = null;
	}

	/**
	 * Advances the position by one step, limited so that the bottom of the
	 * buffer does not pass the end.
	 */
	protected final void updatePosition() {
		if (this.buffer != null) {
			this.position += this.step;
			// The position may go past endY by at most the buffer height and then stops. For
			// example, endY 300 with a 400-pixel buffer caps the position at -100. There is no
			// lower bound.
			int limit = this.endY - buffer.getHeight();
			if (this.position > limit) {
				this.position = limit;
			}
		}
	}

	/**
	 * Returns the background image for the given height, rebuilding it
	 * when the height changed or no image was built yet.
	 * 
	 * @param height the overall height to use
	 * @param bar the bar object it holds the extent, total size etc.
	 * @return the image, or null if the width or height is zero
	 */
	public final Image buildImage(int height, ScrollBar bar) {
		// startX holds the height the buffer was last built for. A rebuild happens only when the
		// height changes or no buffer exists.
		if (height != this.startX || this.buffer == null) {
			this.startX = height;

			// Create the buffer if necessary
			int tileWidth = this.tileImage.getWidth();
			int tileHeight = this.tileImage.getHeight();
			// The width is never less than one tile.
			int width = Math.max(bar.extent, tileWidth);

			// if can't create an image
			if (width == 0 || height == 0) {
				return null;
			}

			// Generate the image
			this.buffer = Image.createImage(width, height);
			int middleSpace = height - this.topImage.getHeight() - this.bottomImage.getHeight();
			// This rounds up, so a partial tile still covers the remainder. For example, 70 pixels
			// of middle space with 16-pixel tiles gives 4 remainder 6, so 5 tiles.
			int middleImageCount = middleSpace / tileHeight;
			if (middleSpace % tileHeight != 0) {
				middleImageCount++;
			}

			Graphics g = this.buffer.getGraphics();

			// draw the top part
			int y = 0;
			g.drawImage(this.topImage, 0, y, Graphics.TOP | Graphics.LEFT);
			y += this.topImage.getHeight();

			// draw the tile part
			int tileY = y;
			g.drawImage(this.tileImage, 0, y, Graphics.TOP | Graphics.LEFT);

			// draw the rest of the tiles
			for (int i = 1; i < middleImageCount; i++) {
				y += tileHeight;
				// The first tile is copied from the buffer itself rather than redrawn, and tiles
				// only cover x from 0 to tileWidth.
				g.copyArea(0, tileY, tileWidth, tileHeight, 0, y, Graphics.TOP | Graphics.LEFT);
			}

			// draw the bottom part
			y += tileHeight;
			g.drawImage(this.bottomImage, 0, y, Graphics.TOP | Graphics.LEFT);
		}
		return this.buffer;
	}		
}

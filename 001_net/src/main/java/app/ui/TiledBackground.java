/*
 * Builds three cached skin images: a bar of left edge, repeated middle and right edge; an end
 * image that is the bar flipped top to bottom; and a banner filled with rows made of a left cap,
 * fill tiles and a mirrored cap. layout rebuilds them only when the height changes or no banner
 * exists yet, and reuses the bar, tile row and end image when the width matches cachedWidth. The
 * getters return null until layout has run, and clear drops the banner so the next layout
 * rebuilds.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import net.belralia.client.SkinRenderer;
import net.belralia.platform.javame.ImageLoader;

public final class TiledBackground
extends SkinRenderer
{
	private Image edgeTop = ImageLoader.loadImageCopy("tec.png", true);
	private Image edgeLeft = ImageLoader.loadImageCopy("telc.png", true);
	private Image edgeRight = ImageLoader.loadImageCopy("terc.png", true);
	private Image fillTile = ImageLoader.loadImageCopy("tint.png", true);
	private Image capLeft = ImageLoader.loadImageCopy("tml.png", true);
	private Image barImage;
	private Image endImage;
	private Image tileStrip;
	private Image bannerImage;
	
	//============================================= PUBLIC INTERFACE ======================================================
	
	public final void clear()
	{
		releaseImages();
		this.bannerImage = null;
	}
	
	public final Image getBarImage()
	{
		return this.barImage;
	}
	
	public final Image getEndImage()
	{
		return this.endImage;
	}
	
	public final Image getBannerImage()
	{
		return this.bannerImage;
	}
	
	public final void layout(int height, int width)
	{
		try {
			if ((height != this.cachedHeight) || (this.bannerImage == null)) {
				this.cachedHeight = height;
				Image strip = buildStrip(width);
				Image tileRow = null;
				if ((width == this.cachedWidth) && (this.tileStrip != null)) {
					tileRow = this.tileStrip;
				} else {
					// The row is at least two caps wide, so tileCount below cannot go negative;
					// with width 105, caps 10 wide and tiles 16 wide, (105 - 20) / 16 gives 5
					// tiles and 5 pixels stay blank.
					int capsWidth = this.capLeft.getWidth() << 1;
					int capHeight = this.capLeft.getHeight();
					tileRow = Image.createImage(Math.max(width, capsWidth), capHeight);
					Graphics rowGraphics = tileRow.getGraphics();
					int tileWidth = this.fillTile.getWidth();
					int rowWidth = tileRow.getWidth();
					int tileCount = (rowWidth - capsWidth) / tileWidth;
					// Anchor 20 is TOP | LEFT.
					rowGraphics.drawImage(this.capLeft, 0, 0, 20);
					int x = 0 + this.capLeft.getWidth();
					for (int tile = 0; tile < tileCount; tile++) {
						rowGraphics.drawImage(this.fillTile, x, 0, 20);
						x += tileWidth;
					}
					// the right cap is the left cap mirrored
					Sprite capRight = new Sprite(this.capLeft);
					capRight.setPosition(x + this.capLeft.getWidth(), 0);
					capRight.setTransform(2);
					capRight.paint(rowGraphics);
				}
				Image flipped = null;
				if ((width == this.cachedWidth) && (this.endImage != null)) {
					flipped = this.endImage;
				} else {
					Image source = buildStrip(width);
					// Transform 1 is Sprite.TRANS_MIRROR_ROT180, which flips the strip top to
					// bottom.
					flipped = Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), 1);
				}
				int stripWidth = strip.getWidth();
				this.cachedWidth = stripWidth;
				this.barImage = strip;
				this.tileStrip = tileRow;
				this.endImage = flipped;
				int stripHeight = strip.getHeight();
				int rowHeight = tileRow.getHeight();
				int endHeight = flipped.getHeight();
				// Space left for tile rows, at least 1: height 200 with a 20-high bar and end
				// leaves 160, which fits 5 rows 30 high with 10 pixels undrawn.
				int fillHeight = height - stripHeight - endHeight;
				if (fillHeight <= 0) {
					fillHeight = 1;
				}
				int rowCount = fillHeight / rowHeight;
				this.bannerImage = Image.createImage(stripWidth, fillHeight);
				Graphics graphics = this.bannerImage.getGraphics();
				int y = 0;
				for (int row = 0; row < rowCount; row++) {
					graphics.drawImage(tileRow, 0, y, 20);
					y += rowHeight;
				}
			}
		} catch (Exception exception) {
			throw exception;
		}
	}
	
	private Image buildStrip(int width)
	{
		Image strip = null;
		if ((width == this.cachedWidth) && (this.barImage != null)) {
			strip = this.barImage;
		} else {
			int leftWidth = this.edgeLeft.getWidth();
			int leftHeight = this.edgeLeft.getHeight();
			int[] leftPixels = new int[leftWidth * leftHeight];
			this.edgeLeft.getRGB(leftPixels, 0, leftWidth, 0, 0, leftWidth, leftHeight);
			int centerWidth = this.edgeTop.getWidth();
			int centerHeight = this.edgeTop.getHeight();
			int[] centerPixels = new int[centerWidth * centerHeight];
			this.edgeTop.getRGB(centerPixels, 0, centerWidth, 0, 0, centerWidth, centerHeight);
			int rightWidth = this.edgeRight.getWidth();
			int rightHeight = this.edgeRight.getHeight();
			int[] rightPixels = new int[rightWidth * rightHeight];
			this.edgeRight.getRGB(rightPixels, 0, rightWidth, 0, 0, rightWidth, rightHeight);
			int edgesWidth = leftWidth + rightWidth;
			
			int imageWidth = width;
			// Never narrower than the two edges, so tileCount stays at or above zero.
			imageWidth = Math.max(imageWidth, edgesWidth);
			// Height comes from the left edge, and right-edge rows are read by the same row index,
			// so the right edge must be at least as tall.
			int imageHeight = this.edgeLeft.getHeight();
			
			// Width 100 with 8-pixel edges and a 4-pixel center gives (100 - 16) / 4 = 21 tiles, a
			// strip 16 + 84 = 100 wide; any remainder is dropped.
			int tileCount = (imageWidth - edgesWidth) / centerWidth;
			int[] pixels = new int[(edgesWidth + tileCount * centerWidth) * imageHeight];
			int offset = 0;
			for (int row = 0; row < imageHeight; row++) {
				System.arraycopy(leftPixels, row * leftWidth, pixels, offset, leftWidth);
				offset += leftWidth;
				if (tileCount != 0)
				{
					// the middle of each row repeats pixel [row] of the center image
					int[] middle = new int[tileCount * centerWidth];
					for (int index = 0; index < middle.length; index++) {
						middle[index] = centerPixels[row];
					}
					System.arraycopy(middle, 0, pixels, offset, middle.length);
					
					offset += middle.length;
				}
				System.arraycopy(rightPixels, row * rightWidth, pixels, offset, rightWidth);
				offset += rightWidth;
			}
			// processAlpha true keeps the pixels' alpha channel.
			strip = Image.createRGBImage(pixels, edgesWidth + tileCount * centerWidth, imageHeight, true);
		}
		return strip;
	}
}

package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import net.belralia.client.LayoutItem;
import net.belralia.platform.javame.ImageLoader;

public final class TiledBarImages extends LayoutItem
{
	private Image leftEnd;
	private Image rightEnd;
	private Image tile;
	private Image bar;
	private Image tecImage;
	private Image telcImage;
	private Image tercImage;
	private Image tintImage;
	private Image tmlImage;


public TiledBarImages() {
	tecImage = ImageLoader.loadImageRgb("tec.png", true);
	telcImage = ImageLoader.loadImageRgb("telc.png", true);
	tercImage = ImageLoader.loadImageRgb("terc.png", true);
	tintImage = ImageLoader.loadImageRgb("tint.png", true);
	tmlImage = ImageLoader.loadImageRgb("tml.png", true);

}


	/**
	 * Nulling bar forces the next layout call to rebuild even if size is unchanged.
	 */
	public final void reset2()
	{
		reset();
		bar = null;
	}


	public final Image getLeftEnd()
	{
		return leftEnd;
	}
	
	
	public final Image getRightEnd()
	{
		return rightEnd;
	}
	
	
	public final Image getBar()
	{
		return bar;
	}
	
	
	public final void layout(int size, int width)
	{
		if (size != lastSize || bar == null) {
			lastSize = size;
			Image leftEnd = buildLeftEnd(width);
			Image tile;
			// Cached pieces are reused only when width matches the width of the last built left
			// end.
			if (width == leftWidth && this.tile != null) {
				tile = this.tile;
			} else {
				int tmlW = tmlImage.getWidth(); 
				int totalTmlWidth = tmlW + tmlW;
				int tmlH = tmlImage.getHeight();
				
				// E.g. width 40, tmlW 6, tintW 4: image 40 wide, (40 - 12) / 4 = 7 middle tiles.
				int imgWidth = Math.max(width, totalTmlWidth);
				tile = Image.createImage(imgWidth, tmlH);
				Graphics g = tile.getGraphics();
				
				int tintW = tintImage.getWidth();
				int tintNum = (imgWidth - totalTmlWidth) / tintW ;
				g.drawImage(tmlImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				int x = tmlW;	
				for (int n = 0; n < tintNum; n++ ) {
					g.drawImage(tintImage, x, 0, Graphics.TOP | Graphics.LEFT);
					x += tintW;
				}
			
				// closing edge is the left edge image mirrored
				Sprite sprite = new Sprite(tmlImage);
				sprite.setPosition(x + tmlW, 0); 
				sprite.setTransform(Sprite.TRANS_MIRROR);
				sprite.paint(g);


			}
			Image rightEnd;
			if (width == leftWidth && this.rightEnd != null) {
				rightEnd = this.rightEnd;
			} else {
				// The right end is the left end flipped top to bottom by TRANS_MIRROR_ROT180.
				rightEnd = buildLeftEnd(width);
				rightEnd = Image.createImage(rightEnd,
					0, 0, rightEnd.getWidth(), rightEnd.getHeight(),
					Sprite.TRANS_MIRROR_ROT180
				);
			}
			this.leftWidth = leftEnd.getWidth();
			this.leftEnd = leftEnd;
			this.tile = tile;
			this.rightEnd = rightEnd;
			int height = leftEnd.getHeight();
			int tileHeight = tile.getHeight();
			// The bar fills the height between the two ends, at least 1. E.g. size 100, ends 10
			// each, tiles 6 high: 80 px, 13 tiles cover 78.
			int barHeight = size - height - rightEnd.getHeight();
			if (barHeight <= 0) {
				barHeight = 1;
			}
			int numTiles = barHeight / tileHeight;
			bar = Image.createImage(leftWidth, barHeight);
			Graphics g = bar.getGraphics();
			int y = 0;
			for (int n = 0; n < numTiles; n++ ) {
				g.drawImage(tile, 0, y, Graphics.TOP | Graphics.LEFT);
				y += tileHeight;
			}
		}
	}
	
	
	/**
	 * Each row is telc, then tec repeated, then terc; tec and terc must be at least as tall as
	 * telc or the arraycopy calls throw.
	 */
	private Image buildLeftEnd(int width)
	{
		Image leftEnd;
		if (width == leftWidth && this.leftEnd != null) {
			leftEnd = this.leftEnd;
		} else {
			int telcWidth = telcImage.getWidth();
			int telcHeight = telcImage.getHeight();
			int[] telc2D = new int[telcWidth * telcHeight];
			telcImage.getRGB(telc2D, 0, telcWidth, 0, 0, telcWidth, telcHeight);
			
			int tecWidth = tecImage.getWidth();
			int tecHeight = tecImage.getHeight();
			int[] tec2D = new int[tecWidth * tecHeight];
			tecImage.getRGB(tec2D, 0, tecWidth, 0, 0, tecWidth, tecHeight);
			
			int tercWidth = tercImage.getWidth();
			int tercHeight = tercImage.getHeight();
			int[] terc2D = new int[tercWidth * tercHeight]; 
			tercImage.getRGB(terc2D, 0, tercWidth, 0, 0, tercWidth, tercHeight); 	
			
			int totalFixedWidth = telcWidth + tercWidth;
			int imgWidth = Math.max(width, totalFixedWidth);
			int imgHeight = telcImage.getHeight();
			int tecNum = (imgWidth - totalFixedWidth) / tecWidth;
			int[] img2D = new int[imgWidth * imgHeight];
			int n = 0;
			for (int h = 0; h < imgHeight; h++) {
				System.arraycopy(telc2D, telcWidth * h, img2D, n, telcWidth);
				n += telcWidth;
				if (tecNum != 0) {
					int[] tec2DLine = new int[tecWidth * tecNum];
					for (int i = 0; i < tec2DLine.length; i++) {
						tec2DLine[i] = tec2D[h];
					}
					System.arraycopy(tec2DLine, 0, img2D, n, tec2DLine.length);
					n += tec2DLine.length;				
				}
				System.arraycopy(terc2D, tercWidth * h, img2D, n, tercWidth);
				// Jumps to the next row start so rows stay aligned when the repeats fall short.
				// E.g. width 50, telc and terc 8, tec 4: 8 repeats fill 48 px, and 2 stay zero,
				// which is transparent.
				n = imgWidth * (h + 1);
			}
			leftEnd = Image.createRGBImage(img2D, imgWidth, imgHeight, true);
		}
		return leftEnd;
	}
}

/*
 * Scroll panel whose backdrop image is built from a top image, a repeated middle tile and a bottom
 * image, and cached until the requested height changes. buildTiledImage draws that image. advance
 * moves the inherited offset by the inherited step, capped using the cached image's height.
 * clearCache resets the panel and drops the image, so the next build redraws it.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.belralia.client.ContentBlock;
import net.belralia.client.ScrollPanel;
import net.belralia.platform.javame.Resources;

public final class TiledBackground extends ScrollPanel {
   private Image topImage = Resources.getPanelTopImage();
   private Image middleImage = Resources.getPanelMiddleImage();
   private Image bottomImage = Resources.getPanelBottomImage();
   private Image cachedImage;

   public final void clearCache() {
      this.reset();
      this.cachedImage = null;
   }

   /**
    * Does nothing before an image is cached. The cap is the view height minus the image height;
    * for a 200-pixel view and a 150-pixel image the offset stops at 50.
    */
   protected final void advance() {
      if (this.cachedImage != null) {
         this.offset += this.step;
         int maxScrollOffset = this.viewHeight - this.cachedImage.getHeight();
         if (this.offset > maxScrollOffset) {
            this.offset = maxScrollOffset;
         }
      }

   }

   /**
    * Rebuilds only when the height changes or nothing is cached; otherwise it returns the cached
    * image. The width is at least one tile wide, and a zero width or height returns null after the
    * new height has been stored.
    */
   public final Image buildTiledImage(int newHeight, ContentBlock dataTable) {
      try {
         if (newHeight != this.imageHeight || this.cachedImage == null) {
            this.imageHeight = newHeight;
            int tileWidth = this.middleImage.getWidth();
            int tileHeight = this.middleImage.getHeight();
            int newWidth;
            if ((newWidth = Math.max(dataTable.width, tileWidth)) == 0 || newHeight == 0) {
               return null;
            }

            this.cachedImage = Image.createImage(newWidth, newHeight);
            int availableHeight = newHeight - this.topImage.getHeight() - this.bottomImage.getHeight();
            // The tile count rounds up so the middle area is covered. For a height of 100 with a
            // 10-pixel top, 15-pixel bottom and 25-pixel tiles, 75 / 25 gives 3 tiles at y 10, 35
            // and 60, and the bottom goes at 85.
            int noTiles = availableHeight / tileHeight;
            if (availableHeight % tileHeight != 0) {
               ++noTiles;
            }

            Graphics g = this.cachedImage.getGraphics();
            int y = 0;
            g.drawImage(this.topImage, 0, y, 20);
            y += this.topImage.getHeight();
            int firstTileY = y;
            // The first tile is drawn even when no middle space is left; later tiles are copied
            // from it with copyArea instead of being drawn again.
            g.drawImage(this.middleImage, 0, y, 20);

            // Repeat the first middle tile down the image.
            for(int i = 1; i < noTiles; ++i) {
               y += tileHeight;
               g.copyArea(0, firstTileY, tileWidth, tileHeight, 0, y, 20);
            }

            g.drawImage(this.bottomImage, 0, y + tileHeight, 20);
         }
      } catch (Exception ex) {
         throw ex;
      }

      return this.cachedImage;
   }
}

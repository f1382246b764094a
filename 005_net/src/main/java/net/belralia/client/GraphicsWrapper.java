/*
 * Forwards clip, colour and line calls to an LCDUI Graphics that setGraphics can replace at any
 * time.
 */
package net.belralia.client;

import javax.microedition.lcdui.Graphics;

public class GraphicsWrapper {
    private Graphics graphics;
    
    public int getClipX() { return graphics.getClipX(); }
    
    public int getClipY() { return graphics.getClipY(); }
    
    public int getClipWidth() { return graphics.getClipWidth(); }
    
    public int getClipHeight() { return graphics.getClipHeight(); }
    
    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }
    
    public int getColor() { return graphics.getColor(); }
    
    public void setColor(int rgb) { graphics.setColor(rgb); }
    
    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }
    
    /**
     * Leaves the clip set to rect and the colour set to white, so a caller drawing elsewhere must
     * set a new clip and colour first.
     */
    public void clearRect(Rectangle rect) {
        graphics.setClip(rect.x, rect.y, rect.width, rect.height);
        // white
        graphics.setColor(16777215);
        graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
    }
    
    public GraphicsWrapper(Graphics graphics) {
        this.graphics = graphics;
    }
    
    /**
     * Every later call goes to g instead of the Graphics given to the constructor.
     */
    public void setGraphics(Graphics g) {
        this.graphics = g;
    }
}
